package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;
import t3.utils.userrolemanagement.containers.Role;

/**
 * Users and roles of a server taken as MongoDB 2.4: its roles are the fixed built-in roles of 2.4,
 * and custom roles are refused. The MongoDB driver used here talks to servers of 2.6 and later
 * only, so a server taken as 2.4 is one whose version was given by hand; its users are kept
 * through the user management commands as with 2.6.
 */
public class UserManagementController24 extends UserManagementController26 {

    private static final List<String> DATABASE_ROLES_2_4 = List.of("read", "readWrite", "dbAdmin", "userAdmin");
    private static final List<String> ADMIN_ROLES_2_4 = List.of("clusterAdmin", "readAnyDatabase",
            "readWriteAnyDatabase", "userAdminAnyDatabase", "dbAdminAnyDatabase");
    private static final String NO_CUSTOM_ROLES = "Custom roles need MongoDB 2.6 or later.";

    /** The built-in roles of 2.4 that the server has, as it describes them. */
    @Override
    protected List<Role> readRoles(Connection connection, String database, boolean showBuiltinRoles,
            boolean showPrivileges) {
        List<Role> roles = new ArrayList<>();
        if (!showBuiltinRoles)
            return roles;
        for (Role role : super.readRoles(connection, database, true, showPrivileges)) {
            if (DATABASE_ROLES_2_4.contains(role.getName())
                    || ("admin".equals(database) && ADMIN_ROLES_2_4.contains(role.getName())))
                roles.add(role);
        }
        return roles;
    }

    @Override
    protected void writeRole(Connection connection, Role role, boolean isNew) {
        throw new IllegalArgumentException(NO_CUSTOM_ROLES);
    }

    @Override
    protected void dropRole(Connection connection, Role role) {
        throw new IllegalArgumentException(NO_CUSTOM_ROLES);
    }
}
