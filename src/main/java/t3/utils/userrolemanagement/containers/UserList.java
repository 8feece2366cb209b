package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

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
     * all users.
     */
    public List<User> getUsers(Role filterRole) {
        throw new UnsupportedOperationException("gap");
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
        throw new UnsupportedOperationException("gap");
    }
}
