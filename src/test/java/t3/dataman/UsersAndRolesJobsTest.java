/*
 * Runs the program's Manage Users and Manage Roles screens end to end against a StandInMongoServer
 * started once on a free port with a shop database. Before each test, alice and bob are created on
 * the server, a window is opened and connected, and the shop node is selected in the connection
 * tree. Each test clicks menus, buttons and dialogs through the ProgramFixture helpers, then
 * checks both the widgets and the server's own usersInfo and rolesInfo answers. A dialog is
 * handled by a whenShellOpens callback, which must be registered before the click that opens it.
 * After each test the shell is disposed and every user and user-defined role is dropped.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;

/**
 * Manage Users and Manage Roles, from the program's start against the stand-in server.
 */
class UsersAndRolesJobsTest {

    /**
     * Shared by every test: set in startServer and closed in stopServer, while shop is the
     * database that every check reads back from.
     */
    private static StandInMongoServer server;
    private static MongoClient client;
    private static MongoDatabase shop;
    /**
     * Made fresh for each test in open and disposed in close.
     */
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // start is given 0 and returns the port it listens on, which both the client and
        // ProgramFixture.connect then use.
        int port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        shop = client.getDatabase("shop");
        // orders holds one document; seedRole and the add-role test name this collection in their
        // privileges.
        shop.getCollection("orders").insertOne(new Document("item", "pen"));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Both users exist before the window opens, so the user list loads them; tests rely on
        // alice holding read, and on bob holding readWrite and dbAdmin, all on shop.
        shop.runCommand(new Document("createUser", "alice").append("pwd", "a").append("roles", List.of("read")));
        shop.runCommand(new Document("createUser", "bob").append("pwd", "b").append("roles", List.of("readWrite", "dbAdmin")));
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
        // Item 0 of the connection tree is the connection just made; its shop node is selected in
        // the viewer and then on the tree, so the commands below work on shop.
        ConnectionNode connection = (ConnectionNode) window.getOpenConnectionsTree().getConnTree().getItem(0).getData();
        window.getOpenConnectionsTree().getConnTreeViewer().setSelection(new StructuredSelection(connection.getDatabase("shop")), true);
        select(window.getOpenConnectionsTree().getConnTree());
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        // Drops every user that usersInfo lists, including ones a test created such as carol, so
        // open can create alice and bob again without a duplicate-user error.
        for (Document user : users()) {
            shop.runCommand(new Document("dropUser", user.getString("user")));
        }
        // rolesInfo with 1 lists only the database's user-defined roles, such as auditor or
        // reporter, so the built-in roles are left alone.
        for (Document role : shop.runCommand(new Document("rolesInfo", 1)).getList("roles", Document.class)) {
            shop.runCommand(new Document("dropRole", role.getString("role")));
        }
    }

    /**
     * Lists shop's users in the order the server returns them; some checks read this list by
     * position, expecting alice and then bob.
     */
    private static List<Document> users() {
        return shop.runCommand(new Document("usersInfo", 1)).getList("users", Document.class);
    }

    /** The user's roles on the server, as "role@db". */
    private static List<String> serverRoles(String user) {
        // Finds the user, maps each role document to role@db and sorts the result, so bob gives
        // [dbAdmin@shop, readWrite@shop]; an unknown user gives null, not an empty list, which is
        // how a drop is detected.
        return users().stream().filter(u -> u.getString("user").equals(user)).findFirst()
                .map(u -> u.getList("roles", Document.class).stream().map(r -> r.get("role") + "@" + r.get("db"))
                        .sorted().collect(Collectors.toList()))
                .orElse(null);
    }

    /**
     * The tab loads its users after the click returns, so this waits up to 5000 ms for the two
     * users that open created; the first UserTab is returned even when more are open.
     */
    private UserTab openUsers() {
        select(menuItem(shell, "Database", "Manage Users"));
        UserTab tab = findAll(shell, UserTab.class).get(0);
        runUntil(() -> find(tab, Tree.class, null).getItemCount() >= 2, 5000);
        return tab;
    }

    private static List<String> texts(Tree tree) {
        return Arrays.stream(tree.getItems()).map(TreeItem::getText).collect(Collectors.toList());
    }

    /**
     * get() throws when no item has the text, so the test fails at that point.
     */
    private static TreeItem item(Tree tree, String text) {
        return Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
    }

    /** The item's children, created as expanding it would. */
    private static List<TreeItem> children(Tree tree, TreeItem item) {
        // setExpanded sends no Expand event, so the event is fired by hand for listeners that fill
        // in children on expansion, and only then is the item expanded.
        Event expand = new Event();
        expand.item = item;
        tree.notifyListeners(SWT.Expand, expand);
        item.setExpanded(true);
        return Arrays.asList(item.getItems());
    }

    private static void selectItems(Tree tree, TreeItem... items) {
        // Tree.setSelection raises no selection event, hence the select call that follows; the
        // given items replace any earlier selection.
        tree.setSelection(items);
        select(tree);
    }

    private static void selectRows(Table table, String... texts) {
        // Rows may still be loading, so it first waits up to 5000 ms for any row. Then every row
        // whose first column matches one of the texts is selected in one call; a text with no row
        // is skipped without error.
        runUntil(() -> table.getItemCount() > 0, 5000);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            if (Arrays.asList(texts).contains(table.getItem(i).getText(0))) {
                rows.add(i);
            }
        }
        table.setSelection(rows.stream().mapToInt(Integer::intValue).toArray());
        select(table);
    }

    /** In the role chooser that the click opens, picks the roles and presses the button. */
    private static void chooseRoles(Button opener, String button, String... roles) {
        // The callback is registered before the click because the chooser opens during it; the
        // chooser's first Table holds the roles to pick from.
        whenShellOpens(chooser -> {
            selectRows(find(chooser, Table.class, null), roles);
            select(find(chooser, Button.class, button));
        });
        select(opener);
    }

    private static void confirm() {
        // This only registers the answer, so callers invoke it before the click that asks the
        // question, as in the revoke, drop and remove steps.
        whenShellOpens(question -> select(find(question, Button.class, "Yes")));
    }

    private static Composite tab(Shell dialog, String text) {
        // Selects the tab with that label so its page shows, and returns the page for widget
        // searches; a missing label makes get() throw.
        TabFolder folder = find(dialog, TabFolder.class, null);
        TabItem tab = Arrays.stream(folder.getItems()).filter(t -> t.getText().equals(text)).findFirst().get();
        folder.setSelection(tab);
        return (Composite) tab.getControl();
    }

    /**
     * Besides the sorted user list with each user's roles as children, this checks that the filter
     * offers <any> and then every role held, that tree focus enables Refresh View, and that the
     * toolbar's Users button opens a second tab.
     */
    @Test
    void manageUsersFromTheMenuAndToolbarListsTheUsersWithTheirRoles() {
        UserTab tab = openUsers();
        Tree tree = find(tab, Tree.class, null);
        assertEquals(List.of("alice", "bob"), texts(tree));
        assertEquals(List.of("dbAdmin@shop", "readWrite@shop"),
                children(tree, item(tree, "bob")).stream().map(TreeItem::getText).collect(Collectors.toList()));
        assertEquals(List.of("<any>", "dbAdmin @ shop", "read @ shop", "readWrite @ shop"),
                Arrays.asList(find(tab, Combo.class, null).getItems()));

        Combo filter = find(tab, Combo.class, null);
        // The entries are <any>, dbAdmin @ shop, read @ shop and readWrite @ shop, so index 2
        // keeps only holders of read, which is alice; Combo.select sends no event, hence
        // select(filter).
        filter.select(2);
        select(filter);
        assertEquals(List.of("alice"), texts(tree));

        // FocusIn is sent as the tree gaining focus would send it; Refresh View should then be
        // enabled.
        tree.notifyListeners(SWT.FocusIn, new Event());
        assertTrue(menuItem(shell, "View", "Refresh View").isEnabled());

        // The connection tree is selected again before Users is pressed; the new tab is the second
        // UserTab and must load the same two users.
        select(window.getOpenConnectionsTree().getConnTree());
        ToolItem users = findAll(shell, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> i.getText().equals("Users")).findFirst().get();
        select(users);
        assertEquals(2, findAll(shell, UserTab.class).size());
        runUntil(() -> find(findAll(shell, UserTab.class).get(1), Tree.class, null).getItemCount() == 2, 5000);
    }

    /**
     * carol is added with read and dbAdmin; the server holds these sorted as dbAdmin@shop and
     * read@shop, and the tree then selects the new user.
     */
    @Test
    void addUserWithRoles() {
        UserTab tab = openUsers();
        // This callback registers the chooser's own callback through chooseRoles before Grant
        // Roles... is clicked, so the two dialogs are handled one inside the other.
        whenShellOpens(dialog -> {
            // Text fields are taken in order: the first holds the name and the second the
            // password.
            List<Text> texts = findAll(dialog, Text.class);
            texts.get(0).setText("carol");
            texts.get(1).setText("secret");
            chooseRoles(find(dialog, Button.class, "Grant Roles..."), "Grant", "read", "dbAdmin");
            // The dialog's table must list both chosen roles before the user is added.
            assertEquals(2, find(dialog, Table.class, null).getItemCount());
            select(find(dialog, Button.class, "Add User"));
        });
        select(find(tab, Button.class, "Add..."));
        assertEquals(List.of("dbAdmin@shop", "read@shop"), serverRoles("carol"));
        Tree tree = find(tab, Tree.class, null);
        assertEquals("carol", tree.getSelection()[0].getText());
    }

    /**
     * Both rounds happen in one dialog: an empty name, then dave with the password left empty.
     * Each must raise an error box and add no user.
     */
    @Test
    void anEmptyUserNameOrANewUserWithoutPasswordIsRefused() {
        UserTab tab = openUsers();
        List<String> errors = new ArrayList<>();
        whenShellOpens(dialog -> {
            for (String name : List.of("", "dave")) {
                findAll(dialog, Text.class).get(0).setText(name);
                // before records this round's count, so the loop waits for this round's error
                // before it changes the name again.
                int before = errors.size();
                whenShellOpens(error -> {
                    // The message is the label whose text holds a line break, as the expected
                    // texts below do.
                    errors.add(labelTexts(error).stream().filter(t -> t.contains("\n")).findFirst().get());
                    select(find(error, Button.class, "OK"));
                });
                select(find(dialog, Button.class, "Add User"));
                runUntil(() -> errors.size() > before, 5000);
            }
            // Cancel ends the dialog without adding anyone, after both refusals.
            select(find(dialog, Button.class, "Cancel"));
        });
        select(find(tab, Button.class, "Add..."));
        assertEquals(List.of("Failed to add user \"\".\n\nThe user name must not be empty.",
                "Failed to add user \"dave\".\n\nThe password must be set."), errors);
        // The server must still hold only the users that open created.
        assertEquals(List.of("alice", "bob"), users().stream().map(u -> u.getString("user")).collect(Collectors.toList()));
    }

    /**
     * bob loses dbAdmin and gains the custom data {team: ops}; both changes are checked on the
     * server and in the tree.
     */
    @Test
    void editUserRevokesARoleAndSetsCustomData() {
        UserTab tab = openUsers();
        Tree tree = find(tab, Tree.class, null);
        selectItems(tree, item(tree, "bob"));
        whenShellOpens(dialog -> {
            Table roles = find(dialog, Table.class, null);
            selectRows(roles, "dbAdmin");
            select(find(dialog, Button.class, "Revoke Roles"));
            // Custom data is entered as JSON text, and the server keeps it as a document.
            find(dialog, StyledText.class, null).setText("{ \"team\": \"ops\" }");
            select(find(dialog, Button.class, "Update User"));
        });
        select(find(tab, Button.class, "Edit..."));
        assertEquals(List.of("readWrite@shop"), serverRoles("bob"));
        // Index 1 is taken as bob, relying on the server listing alice first.
        assertEquals(new Document("team", "ops"), users().get(1).get("customData"));
        assertEquals(List.of("readWrite@shop"),
                children(tree, item(tree, "bob")).stream().map(TreeItem::getText).collect(Collectors.toList()));
    }

    /**
     * Grants userAdmin to both users at once, then revokes alice's read role while the filter is
     * set to that same role.
     */
    @Test
    void grantAndRevokeRolesInTheUserList() {
        UserTab tab = openUsers();
        Tree tree = find(tab, Tree.class, null);
        selectItems(tree, item(tree, "alice"), item(tree, "bob"));
        chooseRoles(find(tab, Button.class, "Grant Roles..."), "Grant", "userAdmin");
        // The grants are checked on the server, so this polls for up to 5000 ms instead of
        // asserting once.
        runUntil(() -> serverRoles("alice").contains("userAdmin@shop") && serverRoles("bob").contains("userAdmin@shop"), 5000);

        Combo filter = find(tab, Combo.class, null);
        // Five entries means <any> plus dbAdmin, read, readWrite and the new userAdmin; index 2 is
        // still read @ shop, which only alice holds.
        runUntil(() -> filter.getItemCount() == 5, 5000);
        filter.select(2);
        select(filter);
        assertEquals(List.of("alice"), texts(tree));
        TreeItem read = children(tree, item(tree, "alice")).stream().filter(i -> i.getText().equals("read@shop")).findFirst().get();
        selectItems(tree, read);
        confirm();
        // The confirm call above answers the question that Revoke Role asks.
        select(find(tab, Button.class, "Revoke Role"));
        runUntil(() -> serverRoles("alice").equals(List.of("userAdmin@shop")), 5000);
        // the filter's role is gone: the filter falls back to <any> and shows every user again
        runUntil(() -> filter.getSelectionIndex() == 0 && texts(tree).equals(List.of("alice", "bob")), 5000);
        assertEquals(List.of("userAdmin@shop"),
                children(tree, item(tree, "alice")).stream().map(TreeItem::getText).collect(Collectors.toList()));
    }

    /**
     * carol also holds dbAdmin, so after bob is dropped under the dbAdmin filter, the filter stays
     * and lists carol.
     */
    @Test
    void dropUserUnderARoleFilter() {
        shop.runCommand(new Document("createUser", "carol").append("pwd", "c").append("roles", List.of("dbAdmin")));
        UserTab tab = openUsers();
        Tree tree = find(tab, Tree.class, null);
        Combo filter = find(tab, Combo.class, null);
        // Index 1 is dbAdmin @ shop, the first role after <any>.
        filter.select(1);
        select(filter);
        assertEquals(List.of("bob", "carol"), texts(tree));
        selectItems(tree, item(tree, "bob"));
        confirm();
        select(find(tab, Button.class, "Drop"));
        // serverRoles returns null once bob is gone from usersInfo.
        runUntil(() -> serverRoles("bob") == null, 5000);
        runUntil(() -> texts(tree).equals(List.of("carol")), 5000);
        // The filter keeps dbAdmin because carol still holds it, unlike the revoke test, where the
        // filtered role vanished.
        assertEquals("dbAdmin @ shop", filter.getText());
    }

    /**
     * Roles load after the click, so this waits for any row; the first RolesTab is used.
     */
    private RolesTab openRoles() {
        select(menuItem(shell, "Database", "Manage Roles"));
        RolesTab tab = findAll(shell, RolesTab.class).get(0);
        runUntil(() -> find(tab, Table.class, null).getItemCount() > 0, 5000);
        return tab;
    }

    private static List<String> rows(Table table) {
        return Arrays.stream(table.getItems()).map(i -> i.getText(0)).collect(Collectors.toList());
    }

    /**
     * auditor inherits read and may run find and collStats on shop.orders; granting it to alice
     * gives the role the single grantee that the Granted To tab shows.
     */
    private static void seedRole() {
        shop.runCommand(new Document("createRole", "auditor").append("roles", List.of("read")).append("privileges",
                List.of(new Document("resource", new Document("db", "shop").append("collection", "orders"))
                        .append("actions", List.of("find", "collStats")))));
        shop.runCommand(new Document("grantRolesToUser", "alice").append("roles", List.of("auditor")));
    }

    /**
     * Built-in roles come first in this order, then the custom auditor. The second filter entry
     * leaves auditor alone, and the third leaves the five built-ins.
     */
    @Test
    void manageRolesListsBuiltInAndCustomRoles() {
        seedRole();
        RolesTab tab = openRoles();
        Table table = find(tab, Table.class, null);
        assertEquals(List.of("read", "readWrite", "dbAdmin", "userAdmin", "dbOwner", "auditor"), rows(table));
        Combo filter = find(tab, Combo.class, null);
        filter.select(1);
        select(filter);
        runUntil(() -> rows(table).equals(List.of("auditor")), 5000);
        filter.select(2);
        select(filter);
        runUntil(() -> rows(table).size() == 5 && !rows(table).contains("auditor"), 5000);
    }

    /**
     * The role reporter is built through nested dialogs: a privilege of find and listIndexes on
     * orders, plus read inherited. The server must hold exactly these.
     */
    @Test
    void addRoleWithAPrivilegeAndAnInheritedRole() {
        RolesTab tab = openRoles();
        whenShellOpens(dialog -> {
            findAll(dialog, Text.class).get(0).setText("reporter");
            // Registered before the Privileges page's Add... click opens the privilege dialog; the
            // second Combo takes the collection name.
            whenShellOpens(privilege -> {
                findAll(privilege, Combo.class).get(1).setText("orders");
                Composite actions = tab(privilege, "Actions");
                // The first table on the Actions page holds the actions to pick from, and the >
                // button adds the selected ones.
                selectRows(findAll(actions, Table.class).get(0), "find", "listIndexes");
                select(find(actions, Button.class, ">"));
                select(find(privilege, Button.class, "OK"));
            });
            select(find(tab(dialog, "Privileges"), Button.class, "Add..."));
            // The role chooser here confirms with Add rather than Grant.
            chooseRoles(find(tab(dialog, "Roles"), Button.class, "Add..."), "Add", "read");
            select(find(dialog, Button.class, "OK"));
        });
        select(find(tab, Button.class, "Add..."));
        Document role = shop.runCommand(new Document("rolesInfo", "reporter").append("showPrivileges", true))
                .getList("roles", Document.class).get(0);
        assertEquals(List.of(new Document("resource", new Document("db", "shop").append("collection", "orders"))
                .append("actions", List.of("find", "listIndexes"))), role.get("privileges"));
        // Inherited roles come back as documents with role and db fields, and db is shop.
        assertEquals(List.of(new Document("role", "read").append("db", "shop")), role.get("roles"));
        Table table = find(tab, Table.class, null);
        // After the dialog closes the table is read again, and the new role is selected.
        runUntil(() -> table.getSelectionCount() == 1 && table.getSelection()[0].getText().equals("reporter"), 5000);
    }

    /**
     * Removes auditor's only privilege through the edit dialog, then removes the role itself;
     * alice is left holding read alone.
     */
    @Test
    void editRoleShowsItsGranteesThenDropIt() {
        seedRole();
        RolesTab tab = openRoles();
        Table table = find(tab, Table.class, null);
        selectRows(table, "auditor");
        // The row's data object is kept so that a reload can be detected, because a reload
        // replaces it with a new object.
        Object listed = table.getSelection()[0].getData();
        List<String> grantees = new ArrayList<>();
        whenShellOpens(dialog -> {
            Table granted = find(tab(dialog, "Granted To"), Table.class, null);
            // Grantees load after the dialog opens, so this waits for the single grantee, alice.
            runUntil(() -> granted.getItemCount() == 1, 5000);
            grantees.add(granted.getItem(0).getText());
            Tree privileges = find(tab(dialog, "Privileges"), Tree.class, null);
            // The first privilege item is the orders privilege that seedRole made; removing it
            // leaves none.
            privileges.setSelection(privileges.getItem(0));
            select(privileges);
            select(find(tab(dialog, "Privileges"), Button.class, "Remove"));
            select(find(dialog, Button.class, "OK"));
        });
        select(find(tab, Button.class, "Edit..."));
        assertEquals(List.of("alice @ shop"), grantees);
        Document role = shop.runCommand(new Document("rolesInfo", "auditor").append("showPrivileges", true))
                .getList("roles", Document.class).get(0);
        assertEquals(List.of(), role.get("privileges"));

        // the list is read again and the edited role selected
        runUntil(() -> table.getSelectionCount() == 1 && table.getSelection()[0].getData() != listed, 5000);
        confirm();
        select(find(tab, Button.class, "Remove"));
        runUntil(() -> !rows(table).contains("auditor"), 5000);
        // Once auditor is removed, no user-defined role is left.
        assertEquals(List.of(), shop.runCommand(new Document("rolesInfo", 1)).getList("roles", Document.class));
        // Removing the role also took it away from alice, so only read remains.
        assertEquals(List.of("read@shop"), serverRoles("alice"));
    }
}
