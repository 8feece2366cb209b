package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import t3.utils.document.Document;

/**
 * A database user and the roles granted to it.
 */
public class User {

    private String name;
    private String database;
    private String pwd;
    private Document customData;
    private final List<Role> roles = new ArrayList<>();

    /**
     * A user with empty name and database.
     */
    public User() {
        this("", "");
    }

    public User(String name, String database) {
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

    /**
     * The new password; empty leaves the password unchanged.
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return pwd;
    }

    public void setCustomData(Document customData) {
        this.customData = customData;
    }

    /**
     * The custom data, or null if the user has none.
     */
    public Document getCustomData() {
        return customData;
    }

    /**
     * The roles granted to the user.
     */
    public List<Role> getRoles() {
        return roles;
    }

    /**
     * Grants the role, unless the user has it already.
     */
    public void grantRole(Role role) {
        if (roles.stream().noneMatch(role::matches))
            roles.add(role.assignedTo(this));
    }

    /**
     * Revokes every role with the name and database of the given one.
     */
    public void revokeRole(Role role) {
        roles.removeIf(role::matches);
    }

    /**
     * True when the user has a role matching the given one; the empty role of {@link Role#Role()}
     * matches every user.
     */
    public boolean hasRole(Role role) {
        return role.getName().isEmpty() || roles.stream().anyMatch(role::matches);
    }

    /**
     * True when both users have the same name and database.
     */
    public boolean matches(User other) {
        return other != null && Objects.equals(name, other.name) && Objects.equals(database, other.database);
    }

    /**
     * Makes this user equal to source.
     */
    public void copyFrom(User source) {
        name = source.name;
        database = source.database;
        pwd = source.pwd;
        customData = source.customData;
        List<Role> sourceRoles = new ArrayList<>(source.roles);
        roles.clear();
        for (Role role : sourceRoles)
            roles.add(role.assignedTo(this));
    }

    /**
     * A copy with its own role list.
     */
    @Override
    public User clone() {
        User copy = new User();
        copy.copyFrom(this);
        return copy;
    }
}
