package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A role of a database: its privileges and the roles it inherits from. A role listed among a
 * user's roles also knows that user.
 */
public class Role {

    /**
     * Where a role comes from.
     */
    public enum RoleTypes {
        /** Defined by the server. */
        BUILTIN,
        /** Defined by a user. */
        USER
    }

    private static final String ICON_BUILTIN = "/t3/utils/fc/roles/16x16/role_builtin.png";
    private static final String ICON_USER = "/t3/utils/fc/roles/16x16/role_user.png";

    private String name;
    private String database;
    private RoleTypes roleType;
    private final List<Privilege> privileges = new ArrayList<>();
    private final List<Role> roles = new ArrayList<>();
    private User assignedTo;

    /**
     * A role with empty name and database; as a filter it stands for any role.
     */
    public Role() {
        this("", "");
    }

    public Role(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public RoleTypes getRoleType() {
        return roleType;
    }

    public void setRoleType(RoleTypes roleType) {
        this.roleType = roleType;
    }

    /**
     * The privileges of the role; the list can be changed.
     */
    public List<Privilege> getPrivileges() {
        return privileges;
    }

    /**
     * The roles this role inherits from.
     */
    public List<Role> getRoles() {
        return roles;
    }

    /**
     * The user this role is granted to, for a role listed among a user's roles.
     */
    public User getAssignedTo() {
        return assignedTo;
    }

    /**
     * The resource path of the 16x16 icon for this kind of role.
     */
    public String getIcon16x16() {
        return roleType == RoleTypes.BUILTIN ? ICON_BUILTIN : ICON_USER;
    }

    /**
     * Adds the roles to the inherited roles, skipping those already there.
     */
    public void grantRoles(List<Role> grantedRoles) {
        for (Role granted : grantedRoles) {
            if (roles.stream().noneMatch(granted::matches))
                roles.add(granted);
        }
    }

    /**
     * Removes the roles from the inherited roles.
     */
    public void revokeRoles(List<Role> revokedRoles) {
        roles.removeIf(role -> revokedRoles.stream().anyMatch(role::matches));
    }

    /**
     * True when both roles have the same name and database.
     */
    public boolean matches(Role other) {
        return other != null && Objects.equals(name, other.name) && Objects.equals(database, other.database);
    }

    /**
     * A copy with its own privilege and role lists.
     */
    @Override
    public Role clone() {
        Role copy = assignedTo(assignedTo);
        for (Privilege privilege : privileges) {
            Privilege privilegeCopy = new Privilege(privilege.getResource());
            privilege.copyTo(privilegeCopy);
            copy.privileges.add(privilegeCopy);
        }
        copy.roles.addAll(roles);
        return copy;
    }

    /**
     * A copy of name, database and type, granted to user.
     */
    Role assignedTo(User user) {
        Role copy = new Role(name, database);
        copy.roleType = roleType;
        copy.assignedTo = user;
        return copy;
    }
}
