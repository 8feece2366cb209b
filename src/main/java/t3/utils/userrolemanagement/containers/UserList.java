package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The users of a database.
 */
public class UserList {

    private final List<User> users = new ArrayList<>();

    public List<User> getUsers() {
        return users;
    }

    /**
     * The users that have a role matching filterRole; the empty role of {@link Role#Role()} gives
     * all users: this list itself, so that later additions and removals show in it.
     */
    public List<User> getUsers(Role filterRole) {
        if (filterRole.getName().isEmpty())
            return users;
        List<User> filtered = new ArrayList<>();
        for (User user : users) {
            if (user.hasRole(filterRole))
                filtered.add(user);
        }
        return filtered;
    }

    public void addUser(User user) {
        users.add(user);
    }

    public void removeUser(User user) {
        users.remove(user);
    }

    /**
     * The roles granted to any of the users: role name to the names of the databases it was
     * granted on, both sorted.
     */
    public SortedMap<String, SortedSet<String>> generateUserRolesList() {
        SortedMap<String, SortedSet<String>> userRoles = new TreeMap<>();
        for (User user : users) {
            for (Role role : user.getRoles())
                userRoles.computeIfAbsent(role.getName(), name -> new TreeSet<>()).add(role.getDatabase());
        }
        return userRoles;
    }
}
