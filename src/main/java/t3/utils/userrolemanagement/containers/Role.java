package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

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
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Adds the roles to the inherited roles, skipping those already there.
     */
    public void grantRoles(List<Role> grantedRoles) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Removes the roles from the inherited roles.
     */
    public void revokeRoles(List<Role> revokedRoles) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True when both roles have the same name and database.
     */
    public boolean matches(Role other) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A copy with its own privilege and role lists.
     */
    @Override
    public Role clone() {
        throw new UnsupportedOperationException("gap");
    }
}
