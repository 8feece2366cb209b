package t3.utils.userrolemanagement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Reads and changes the users and roles of a server. The server versions differ in how users and
 * roles are kept, so there is one implementation per version family.
 * <p>
 * The methods work in the background. Where an executor is given, every callback is run through
 * it, for example to get onto the UI thread.
 */
public interface UserManagementController {

    /**
     * Reports an operation on several items that failed part way.
     *
     * @param <T> the item type
     */
    @FunctionalInterface
    interface FailureCallback<T> {

        /**
         * @param done the items processed before the failure
         * @param failedItem the item that failed, may be null
         * @param errorText the error message
         */
        void failed(List<T> done, T failedItem, String errorText);
    }

    void getUsers(Connection connection, String database, Function<UserList, ?> onDone,
            Function<String, ?> onError, Executor executor);

    void addUser(Connection connection, String database, User user, Function<User, ?> onDone,
            Function<String, ?> onError, Executor executor);

    /**
     * originalUserName is the name the user had before editing; a changed name drops the old user.
     */
    void updateUser(Connection connection, String database, User user, String originalUserName,
            Function<User, ?> onDone, Function<String, ?> onError, Executor executor);

    void dropUsers(Connection connection, String database, List<User> users, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor);

    /**
     * Grants every role to every user. onDone gets the users the roles were granted to.
     */
    void grantRoles(Connection connection, List<User> users, List<Role> roles, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor);

    /**
     * Revokes from each user the roles mapped to it. onDone gets the users the roles were revoked
     * from.
     */
    void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor);

    /**
     * Reads the roles of a database. Called on the UI thread, the callbacks run on it too.
     */
    void getRoles(Connection connection, String database, boolean showBuiltinRoles, boolean showPrivileges,
            Function<List<Role>, ?> onDone, Function<String, ?> onError);

    void createRole(Connection connection, Role role, Consumer<Role> onDone, BiConsumer<Role, String> onError,
            Executor executor);

    void updateRole(Connection connection, Role role, Consumer<Role> onDone, BiConsumer<Role, String> onError,
            Executor executor);

    void deleteRoles(Connection connection, List<Role> roles, Consumer<List<Role>> onDone,
            FailureCallback<Role> onError, Executor executor);

    /**
     * Reads the users the role is granted to, in the role's database or, with scanAllDBs, in all
     * databases. onError gets the users found before the error.
     */
    void getGrantees(Connection connection, Role role, boolean scanAllDBs, Consumer<List<User>> onDone,
            BiConsumer<List<User>, String> onError, Executor executor);

    /**
     * All privilege actions the server knows. The list may be changed by the caller.
     */
    List<Action> getAvailableActions(Connection connection);

    /**
     * The custom data of the user as JSON text.
     */
    String getCustomDataJson(User user);

    /**
     * Parses custom data JSON text.
     */
    Document validateCustomData(String json) throws JsonParseException;
}
