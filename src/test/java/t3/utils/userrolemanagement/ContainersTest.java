/*
 * Checks the container classes by value. A User keeps its own copy of each granted role, one per
 * name and database, and each copy points back to its owner. Clones and copyFrom keep roles and
 * privileges independent between objects. UserList filters users by role and groups granted roles
 * by name, and Resource prints a short form with placeholders for empty parts. Roles are compared
 * as "name@database" strings through the names helper, in list order.
 */
package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

class ContainersTest {

    /**
     * Turns roles into "name@database" strings, e.g. read on shop gives "read@shop", so one list
     * compare checks names, databases and order at once.
     */
    private static List<String> names(List<Role> roles) {
        return roles.stream().map(r -> r.getName() + "@" + r.getDatabase()).collect(Collectors.toList());
    }

    @Test
    void aUserHoldsItsOwnCopyOfEachRoleOnceAndRevokesByNameAndDatabase() {
        User user = new User("ann", "shop");
        Role read = new Role("read", "shop");
        user.grantRole(read);
        // A second role equal in name and database is not added again, while read on hr differs by
        // database and is kept, so two roles remain in grant order.
        user.grantRole(new Role("read", "shop"));
        user.grantRole(new Role("read", "hr"));
        assertEquals(List.of("read@shop", "read@hr"), names(user.getRoles()));
        // grantRole stores a copy, not the object passed in, and sets that copy's owner to the
        // user.
        assertNotSame(read, user.getRoles().get(0));
        assertSame(user, user.getRoles().get(0).getAssignedTo());

        // A default-constructed Role, with no name or database set, still counts as held here.
        assertTrue(user.hasRole(new Role()));
        // Revoking matches by name and database, so a fresh Role object removes the granted copy.
        user.revokeRole(new Role("read", "shop"));
        assertEquals(List.of("read@hr"), names(user.getRoles()));
        assertFalse(user.hasRole(read));
    }

    @Test
    void clonesAndCopiesKeepTheirOwnRolesAndPrivileges() {
        User user = new User("ann", "shop");
        user.grantRole(new Role("read", "shop"));
        // The clone's roles are reattached to the clone, so the edits below must not reach the
        // original user.
        User edited = user.clone();
        assertSame(edited, edited.getRoles().get(0).getAssignedTo());
        edited.setName("anna");
        edited.revokeRole(new Role("read", "shop"));
        edited.grantRole(new Role("dbAdmin", "shop"));
        assertEquals(List.of("read@shop"), names(user.getRoles()));
        // copyFrom takes the name and the role list from edited and points the taken roles back at
        // user.
        user.copyFrom(edited);
        assertEquals("anna", user.getName());
        assertEquals(List.of("dbAdmin@shop"), names(user.getRoles()));
        assertSame(user, user.getRoles().get(0).getAssignedTo());

        Role role = new Role("auditor", "shop");
        Privilege privilege = new Privilege(Resource.CreateResource("shop", "orders"));
        privilege.getActionList().add(new Action("find", ""));
        role.getPrivileges().add(privilege);
        // grantRoles drops the duplicate just as grantRole does, leaving one read@shop.
        role.grantRoles(List.of(new Role("read", "shop"), new Role("read", "shop")));
        Role copy = role.clone();
        copy.getPrivileges().get(0).getActionList().add(new Action("insert", ""));
        copy.revokeRoles(List.of(new Role("read", "shop")));
        // The action added on the clone stays out of the original privilege, so a clone copies
        // privileges down to their action lists.
        assertEquals(1, role.getPrivileges().get(0).getActionList().size());
        assertEquals(List.of("read@shop"), names(role.getRoles()));

        // copyTo overwrites the target's actions with the source's, giving find then insert;
        // Action compares by value here.
        copy.getPrivileges().get(0).copyTo(privilege);
        assertEquals(List.of(new Action("find", ""), new Action("insert", "")), privilege.getActionList());
    }

    @Test
    void theUserListFiltersByRoleAndListsTheRolesGranted() {
        UserList list = new UserList();
        User ann = new User("ann", "shop");
        ann.grantRole(new Role("read", "shop"));
        ann.grantRole(new Role("read", "hr"));
        User bob = new User("bob", "shop");
        bob.grantRole(new Role("dbAdmin", "shop"));
        list.addUser(ann);
        list.addUser(bob);
        // A default Role does no filtering and returns the very list held, not a copy.
        assertSame(list.getUsers(), list.getUsers(new Role()));
        assertEquals(List.of(bob), list.getUsers(new Role("dbAdmin", "shop")));
        // Both name and database must match, so dbAdmin on hr matches nobody.
        assertEquals(List.of(), list.getUsers(new Role("dbAdmin", "hr")));
        // Roles of all users are grouped by name into sets of databases.
        assertEquals(Map.of("dbAdmin", Set.of("shop"), "read", Set.of("hr", "shop")), list.generateUserRolesList());
        // Keys and databases come back in alphabetical order, as the asserted key and set orders
        // show.
        assertEquals(List.of("dbAdmin", "read"), List.copyOf(list.generateUserRolesList().keySet()));
        assertEquals(List.of("hr", "shop"), List.copyOf(list.generateUserRolesList().get("read")));
    }

    @Test
    void resourcesInShortForm() {
        assertEquals("anyResource", Resource.CreateAnyResourceResource().toShortString());
        assertEquals("cluster", Resource.CreateClusterResource().toShortString());
        assertEquals("shop.orders", Resource.CreateResource("shop", "orders").toShortString());
        // An empty collection or database prints as a placeholder instead of an empty part.
        assertEquals("shop.<any collection>", Resource.CreateResource("shop", "").toShortString());
        assertEquals("<any database>.<any collection>", Resource.CreateResource("", "").toShortString());
    }
}
