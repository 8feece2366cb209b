package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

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

    public void setCustomData(Document customData) {
        this.customData = customData;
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
        throw new UnsupportedOperationException("gap");
    }

    public void revokeRole(Role role) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True when the user has a role matching the given one; the empty role of {@link Role#Role()}
     * matches every user.
     */
    public boolean hasRole(Role role) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True when both users have the same name and database.
     */
    public boolean matches(User other) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Makes this user equal to source.
     */
    public void copyFrom(User source) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A copy with its own role list.
     */
    @Override
    public User clone() {
        throw new UnsupportedOperationException("gap");
    }
}
