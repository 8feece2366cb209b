/*
 * Builds a tab that lists the users of one database in a tree and lets the operator add, edit and
 * drop users and grant or revoke roles. setDatabaseInfo must come before refresh. refresh asks the
 * UserManagementController for the users and, in callbacks run on the display thread, stores them
 * in userList, shows them filtered by currFilterRole and rebuilds the role filter combo. The edit,
 * drop, grant and revoke actions read the current tree selection, and getActionStates turns that
 * selection into four allow flags that the buttons, the pop-up menu and the Delete key all
 * consult. Changes go to the controller asynchronously, and the local userList and tree are only
 * patched from its success or error callbacks.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.dataman.gui.AppWindow;
import t3.utils.Connected;
import t3.utils.OperatingSystem;
import t3.utils.Refreshable;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Implements Connected by returning the connection and database last set through setDatabaseInfo;
 * both stay null until then.
 */
public class UserTab extends Composite implements Connected, Refreshable
{
    /**
     * Keys of the map built by getActionStates; every map it returns holds all four keys, so
     * unboxing a lookup never meets a missing entry.
     */
    protected final static String ALLOW_EDIT = "allow_edit";
    protected final static String ALLOW_DROP = "allow_drop";
    protected final static String ALLOW_GRANT = "allow_grant";
    protected final static String ALLOW_REVOKE = "allow_revoke";

    // gui elements
    protected final AppWindow appWindow;

    // controller elements
    protected final UserManagementController userController;
    /**
     * Set by setDatabaseInfo and passed to the controller calls; refresh and the actions assume it
     * has been set.
     */
    protected Connection connection;
    protected String database;

    // user/role data
    protected UserList userList = new UserList();
    /**
     * After updateUserRolesList this matches an entry of filterRoles or has been reset to a
     * no-argument Role, which stands for the <any> item.
     */
    protected Role currFilterRole = new Role();
    /**
     * Kept parallel to the items of filterList: index 0 is the <any> entry and index i is the role
     * shown as combo item i, so the combo's selection index can be used directly as an index here.
     */
    protected List<Role> filterRoles = new ArrayList<>();

    // database description bar
    protected Composite databaseInfoBar;
    protected Label lblHostDescription;
    protected Label lblDB;

    // status bar and its components
    protected Composite bottomStatusBar;
    protected Label lblStatus;

    // main data models
    private TreeViewer tvUsers;

    // main control elements
    private Tree userTree;

    private Button btnEditUser;
    private Button btnAddUser;
    private Button btnRemoveUser;

    private Button btnRefresh;

    private Button btnRevokeRoles;
    private Button btnGrantRoles;

    private Combo filterList;

    /**
     * All widgets are built here, but the tab shows no users until setDatabaseInfo and then
     * refresh are called.
     */
    public UserTab(Composite parent, AppWindow appWindow, UserManagementController controller)
    {
        super(parent, SWT.NONE);
        this.appWindow = appWindow;
        userController = controller;
        createDialogArea(this);
    }

    @Override
    public Connection getConnection()
    {
        return connection;
    }

    @Override
    public String getDatabase()
    {
        return database;
    }

    /**
     * Called on tree focus and from each button handler, because pressing a button focuses the
     * button, not the tree, and would not reach the tree's focus listener.
     */
    protected void gotOverallFocus()
    {
        appWindow.enableToolbarUserRoleTab();
    }

    /**
     * Creates a root layout for the whole UI
     *
     * @param parent - root parent for this class
     */
    protected void createDialogArea(Composite parent)
    {
        // create root layout
        parent.setLayout(DpiGridLayoutFactory.swtDefaults()
            .numColumns(1).extendedMargins(0, 0, 0, 0).margins(2, 2).create());

        // create database info bar
        createDatabaseInfoBar(parent);

        // separator
        Label mainSeparator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
        mainSeparator.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        // create the main container component
        Composite mainContainer = new Composite(parent, SWT.NONE);
        mainContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        // Two columns: the filter row and a filler label form the first row, and the user tree and
        // the button column form the second.
        mainContainer.setLayout(Components.zeroMarginGridLayout(2));

        // create other components
        createFilterList(mainContainer);

        // Filler for the second cell of the first row, so the tree that follows starts a new row
        // instead of sitting beside the filter.
        new Label(mainContainer, SWT.NONE);

        // create user tree
        createUsersTree(mainContainer);

        // create buttons
        createButtonRow(mainContainer);

        // create bottom status bar
        createBottomStatusBar(parent);

        // Runs after the tree and all buttons exist, because enableButtons reads the tree
        // selection and sets every button.
        enableButtons();
        parent.pack(true);
    }

    /**
     * Creates a bar to provide information about the currently viewed database.
     *
     * @param container - root parent for this component
     */
    protected void createDatabaseInfoBar(Composite container)
    {
        // container composite
        databaseInfoBar = new Composite(container, SWT.NONE);
        databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
        // Only four widgets are added below, two image and label pairs, so they fill the first
        // four of the eight columns.
        databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).equalWidth(false)
            .spacing(2, 0).margins(0, 0).extendedMargins(3, 3, 5, 0).create());

        // create components
        Label hostImage = new Label(databaseInfoBar, SWT.NONE);
        hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

        lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
        lblHostDescription.setLayoutData(DpiGridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

        Label dbImage = new Label(databaseInfoBar, SWT.NONE);
        dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        lblDB = new Label(databaseInfoBar, SWT.NONE);
        lblDB.setLayoutData(DpiGridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
    }

    protected void createFilterList(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        container.setLayout(Components.zeroMarginGridLayout(2));

        Label lblFilter = new Label(container, SWT.NONE);
        lblFilter.setText("Filter by role:");

        // Read-only, so the filter can only change by picking an item that updateUserRolesList put
        // there.
        filterList = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN);
        filterList.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        // handle events
        filterList.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                int selIndex = filterList.getSelectionIndex();
                // A negative index means no item is selected; the current filter is then left as
                // it is.
                if (selIndex >= 0)
                {
                    // Relies on filterRoles having the same order as the combo items; with items
                    // <any>, admin @ db1, admin @ db2, picking item 2 takes filterRoles.get(2),
                    // the admin role on db2.
                    currFilterRole = filterRoles.get(selIndex);
                    showUsers();
                }
            }
        });
    }

    /**
     * Creates the tree of users to be manipulated via this UI.
     *
     * @param container - root parent
     */
    protected void createUsersTree(Composite container)
    {
        Composite containerTreeCol = new Composite(container, SWT.NONE);
        containerTreeCol.setLayoutData(DpiGridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.FILL).grab(true, true).create());
        containerTreeCol.setLayout(Components.zeroMarginGridLayout(1));

        Composite containerTree = new Composite(containerTreeCol, SWT.NONE);
        containerTree.setLayoutData(DpiGridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.FILL).grab(true, true).create());

        // create tree and pre-define appearance
        userTree = new Tree(containerTree, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
            | SWT.FULL_SELECTION | SWT.MULTI);
        // SWT.MULTI above lets drop, grant and revoke act on several items at once, and it is why
        // getActionStates must handle mixed selections of users and roles.
        userTree.setHeaderVisible(true);
        // Grid lines are drawn only when not running on Windows.
        if (OperatingSystem.isWindows())
            userTree.setLinesVisible(false);
        else
            userTree.setLinesVisible(true);

        // create columns
        TreeColumn userColumn = new TreeColumn(userTree, SWT.NONE);
        userColumn.setText("User");

        TreeColumnLayout layout = new TreeColumnLayout();
        // A single column with weight 1 takes the whole width; TreeColumnLayout has to be set on
        // the tree's parent composite, which is why the tree sits alone in containerTree.
        layout.setColumnData(userColumn, new ColumnWeightData(1));

        containerTree.setLayout(layout);

        // create & bind tree viewer
        tvUsers = new TreeViewer(userTree);

        // Binds the already created column to the viewer so the label provider below renders its
        // cells.
        new TreeViewerColumn(tvUsers, userColumn);
        tvUsers.setLabelProvider(new UserColumnLabelProvider());
        tvUsers.setContentProvider(new UserTreeContentProvider());
        // A plain ViewerSorter orders the elements by their label text.
        tvUsers.setSorter(new ViewerSorter());
        tvUsers.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Each selection change re-evaluates getActionStates, so the buttons always follow
                // the current selection.
                enableButtons();
            }
        });

        // create pop-up menu
        Menu popupMenu = new Menu(userTree);
        userTree.setMenu(popupMenu);
        // Items are rebuilt each time the menu opens, so their enabled state reflects the
        // selection at that moment rather than when the menu was created.
        popupMenu.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                // destroy all old pop-up menu items
                MenuItem[] items = popupMenu.getItems();
                // Old items are disposed first; otherwise each opening would append another full
                // set of entries.
                for (MenuItem item: items)
                    item.dispose();

                // get button states
                Map<String, Boolean> states = getActionStates();

                // add pop-up menu options
                AccMenuItem mnEdit = new AccMenuItem(popupMenu, SWT.NONE);
                mnEdit.setText("Edit...");
                mnEdit.setAccelerator(SWT.CR);
                mnEdit.setEnabled(states.get(ALLOW_EDIT));
                mnEdit.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updateUser();
                    }
                });

                AccMenuItem mnDrop = new AccMenuItem(popupMenu, SWT.NONE);
                mnDrop.setText("Drop");
                mnDrop.setAccelerator(SWT.DEL);
                mnDrop.setEnabled(states.get(ALLOW_DROP));
                mnDrop.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        dropUsers();
                    }
                });

                AccMenuItem mnGrant = new AccMenuItem(popupMenu, SWT.NONE);
                mnGrant.setText("Grant Roles...");
                mnGrant.setEnabled(states.get(ALLOW_GRANT));
                mnGrant.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addRoles();
                    }
                });

                AccMenuItem mnRevoke = new AccMenuItem(popupMenu, SWT.NONE);
                mnRevoke.setText("Revoke Role");
                mnRevoke.setEnabled(states.get(ALLOW_REVOKE));
                // Drop and Revoke Role both show Del; the key listener below decides which of the
                // two the key actually triggers.
                mnRevoke.setAccelerator(SWT.DEL);
                mnRevoke.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        revokeRoles();
                    }
                });

                // Refresh has no enable check and stays available with nothing selected.
                AccMenuItem mnRefresh = new AccMenuItem(popupMenu, SWT.NONE);
                mnRefresh.setText("Refresh");
                mnRefresh.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        refresh();
                    }
                });
            }
        });

        // handle tree focus
        userTree.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                gotOverallFocus();
            }
        });

        // handle keyboard events
        userTree.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter, from either the main keys or the keypad, opens the editor; updateUser
                // ignores it unless exactly one user is selected.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                    updateUser();
                else if (e.keyCode == SWT.DEL)
                {
                    // Delete drops when only users are selected and revokes when only roles are
                    // selected; a mix of both leaves every flag false, so the key does nothing.
                    Map<String, Boolean> states = getActionStates();
                    if (states.get(ALLOW_DROP))
                        dropUsers();
                    else if (states.get(ALLOW_REVOKE))
                        revokeRoles();
                }
            }
        });

        // handle mouse events
        userTree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
                // A double-click on a role, or with several items selected, goes through the same
                // ALLOW_EDIT check in updateUser and does nothing.
                updateUser();
            }
        });
    }

    /**
     * Creates a bar on the right side to control the user management.
     *
     * @param parent - root parent
     * @return container for the components
     */
    protected Composite createButtonRow(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        // The column does not grab horizontal space, so the tree on its left takes the extra
        // width.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
        container.setLayout(Components.zeroMarginGridLayout(1));

        // add new user control
        btnAddUser = new Button(container, SWT.PUSH);
        btnAddUser.setAlignment(SWT.CENTER);
        btnAddUser.setText("Add...");
        btnAddUser.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnAddUser.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                addUser();
            }
        });

        // 'Edit' button
        btnEditUser = new Button(container, SWT.PUSH);
        btnEditUser.setAlignment(SWT.CENTER);
        btnEditUser.setText("Edit...");
        btnEditUser.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnEditUser.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                updateUser();
            }
        });

        // 'Remove' button
        btnRemoveUser = new Button(container, SWT.PUSH);
        btnRemoveUser.setAlignment(SWT.CENTER);
        btnRemoveUser.setText("Drop");
        btnRemoveUser.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnRemoveUser.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                dropUsers();
            }
        });

        // 'Grant Roles' button
        btnGrantRoles = new Button(container, SWT.PUSH);
        btnGrantRoles.setAlignment(SWT.CENTER);
        btnGrantRoles.setText("Grant Roles...");
        btnGrantRoles.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnGrantRoles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                addRoles();
            }
        });

        // 'Revoke roles' button
        btnRevokeRoles = new Button(container, SWT.PUSH);
        btnRevokeRoles.setAlignment(SWT.CENTER);
        btnRevokeRoles.setText("Revoke Role");
        btnRevokeRoles.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnRevokeRoles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                revokeRoles();
            }
        });

        // 'Refresh' button
        btnRefresh = new Button(container, SWT.PUSH);
        btnRefresh.setAlignment(SWT.CENTER);
        btnRefresh.setText("Refresh");
        btnRefresh.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        btnRefresh.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                refresh();
            }
        });

        return container;
    }

    /**
     * Creates the bottom status bar.
     *
     * @param parent - root parent
     * @return container of the status bar
     */
    protected Composite createBottomStatusBar(Composite parent)
    {
        // create the container for status bar row
        bottomStatusBar = new Composite(parent, SWT.BORDER);
        bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL,
            SWT.FILL).span(1, 1).grab(true, false).create());
        bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults()
            .numColumns(1).equalWidth(false).spacing(5, 0).margins(0, 0)
            .extendedMargins(3, 3, 2, 2).create());

        // create components
        lblStatus = new Label(bottomStatusBar, SWT.NONE);
        lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL,
            SWT.FILL).span(1, 1).grab(true, false).create());

        return bottomStatusBar;
    }

    /**
     * Configures the database to be viewed in this tab.
     *
     * @param connection - connection to the database server
     * @param databaseName - name of database to be viewed
     */
    public void setDatabaseInfo(Connection connection, String databaseName)
    {
        // Only stores the target and updates the labels; the user list is loaded by a later call
        // to refresh.
        this.connection = connection;
        this.database = databaseName;

        // connection must not be null here, since its connection info is read for the host label.
        lblHostDescription.setText(connection.getConnectionInfo().toShortString());
        lblDB.setText(databaseName);

        // Lays the bar out again so the labels resize to fit their new text.
        databaseInfoBar.layout(true, true);
    }

    @Override
    public void refresh()
    {
        // disable ui
        userTree.setEnabled(false);
        // Only the tree and the add, edit and drop buttons are disabled while loading; grant,
        // revoke and refresh keep their state.
        btnAddUser.setEnabled(false);
        btnEditUser.setEnabled(false);
        btnRemoveUser.setEnabled(false);

        // refresh users list
        Display display = getShell().getDisplay();
        // The controller gets a success callback, an error callback and an executor that posts
        // each callback to the display thread through asyncExec, so the callbacks can touch
        // widgets.
        userController.getUsers(connection, database, new Function<UserList, Object>()
        {
            @Override
            public Object apply(UserList userList)
            {
                // The tab may have been closed while the users were loading; touching its disposed
                // widgets would throw, so the result is dropped.
                if (isDisposed())
                    return null;

                // enable ui
                userTree.setEnabled(true);
                // These three are switched on unconditionally, but showUsers below ends in
                // enableButtons, which sets edit and drop back according to the selection.
                btnAddUser.setEnabled(true);
                btnEditUser.setEnabled(true);
                btnRemoveUser.setEnabled(true);

                // save received userlist
                UserTab.this.userList = userList;
                // showUsers applies the old filter role to the new list; updateUserRolesList then
                // rebuilds the combo and, if that role no longer exists, resets to <any> and shows
                // the users again.
                showUsers();
                updateUserRolesList();

                return null;
            }
        }, new Function<String, Object>()
        {
            @Override
            public Object apply(String errMsg)
            {
                if (isDisposed())
                    return null;

                // enable ui
                userTree.setEnabled(true);
                // Unlike the success path, userList is left unchanged, so the tree keeps showing
                // the users loaded before.
                enableButtons();

                MessageDialog.openError(getShell(), "Users", "Could not read users from database:\n" + errMsg);
                return null;
            }
        }, r -> display.asyncExec(r));
    }

    /**
     * Shows the users in the tree, filtered by current filter parameters.
     */
    private void showUsers()
    {
        // Replaces the viewer input with what userList.getUsers returns for the current filter
        // role; the selection may vanish with the old input, so the buttons are re-evaluated.
        tvUsers.setInput(userList.getUsers(currFilterRole));
        enableButtons();
    }

    /**
     * Handles add user action
     */
    protected void addUser()
    {
        // get user data from editor window
        EditUserDialog userDialog = new EditUserDialog(getShell(), true, userController);
        // The dialog gets the same connection and database as the tab; any result other than OK
        // adds nothing and leaves the list unchanged.
        userDialog.setDatabaseInfo(connection, database);
        int res = userDialog.open();
        if (res != Window.OK)
            return;
        User user = userDialog.getUser();

        // add the user to the user list
        userList.addUser(user);
        // If the current filter would hide the new user, the filter is reset to <any> so that the
        // selection below can find the user in the tree.
        if (!user.hasRole(currFilterRole))
            currFilterRole = new Role();

        // The combo is rebuilt before showUsers so it includes the roles of the new user and
        // selects <any> after a reset.
        updateUserRolesList();

        showUsers();

        // select the new user
        StructuredSelection sel = new StructuredSelection(user);
        // Selecting with reveal set to true scrolls the tree to the new user.
        tvUsers.setSelection(sel, true);
    }

    /**
     * Handles user edit action
     */
    protected void updateUser()
    {
        TreeItem[] sel = userTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        // ALLOW_EDIT is true only when exactly one user is selected, so sel[0] below is that user;
        // role items and multiple selections stop here.
        boolean allowEdit = getActionStates().get(ALLOW_EDIT);
        if (!allowEdit)
            return;

        Object selData = sel[0].getData();
        if (!(selData instanceof User))
            return;
        User user = (User) selData;

        // prepare and open a dialog for adding/editing a user
        EditUserDialog userDialog = new EditUserDialog(getShell(), false, userController);
        userDialog.setDatabaseInfo(connection, database);
        // The dialog edits a clone, so cancelling leaves the user shown in the tree untouched.
        userDialog.setUser(user.clone());
        int res = userDialog.open();
        if (res != Window.OK)
            return;

        // update the current user with data from the dialog
        user.copyFrom(userDialog.getUser());
        // copyFrom keeps the same User object that backs the tree item, so refreshing that element
        // with label updates shows the edited data.
        tvUsers.refresh(user, true);

        // An edit can change the user's roles, so the filter combo is rebuilt.
        updateUserRolesList();
    }

    /**
     * Handles user deletion action
     */
    protected void dropUsers()
    {
        TreeItem[] sel = userTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        // get list of selected users
        List<User> selectedUsers = new ArrayList<>();
        for (TreeItem selItem : sel)
        {
            // Role items in the selection are skipped; if none of the selected items is a user,
            // nothing happens.
            if (selItem.getData() instanceof User)
                selectedUsers.add((User) selItem.getData());
        }
        if (selectedUsers.size() == 0)
            return;

        // ask for confirmation using modal dialog box
        String msg;
        // A single user is named in the question, while several are counted; for example three
        // selected users give Drop 3 users?.
        if (selectedUsers.size() == 1)
            msg = "Drop user \"" + selectedUsers.get(0).getName() + "\" ?";
        else
            msg = "Drop " + selectedUsers.size() + " users?";
        boolean confirmed = MessageDialog.openQuestion(getShell(), "Drop User", msg);
        if (!confirmed)
            return;

        // drop the selected users
        Display display = getShell().getDisplay();
        // The controller gets the users to drop, a callback with the users it dropped, an error
        // callback and the display-thread executor; local data changes only inside these
        // callbacks.
        userController.dropUsers(connection, database, selectedUsers, droppedUsers ->
        {
            if (isDisposed())
                return;

            // remove dropped users from user-list
            for (User user : droppedUsers)
                userList.removeUser(user);

            showUsers();
            updateUserRolesList();
        }, (failedUsers, failedUser, errorText) ->
        {
            if (isDisposed())
                return;

            // remove dropped users from user-list
            for (User user : failedUsers)
                userList.removeUser(user);

            // By this point each user in the list passed as first argument has been removed from
            // userList and the tree redrawn; a null failed user leaves the name empty in the
            // message.
            showUsers();

            String failedName = "";
            if (failedUser != null)
                failedName = failedUser.getName();
            MessageDialog.openError(getShell(), "Drop Users", "Failed to drop user \"" + failedName + "\".\n\n" + errorText);

            updateUserRolesList();
        }, (r) -> display.asyncExec(r)
        );
    }

    /**
     * Handles add roles to user
     */
    protected void addRoles()
    {
        // The roles are chosen before the tree selection is read; if the selection is empty by
        // then, the chosen roles are discarded.
        RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), userController, connection, database);
        roleDlg.setOkText("Grant");
        int res = roleDlg.open();
        if (res != Window.OK)
            return;

        List<Role> roles = roleDlg.getSelectedRoles();

        // get list of selected users
        List<User> selectedUsers = new ArrayList<>();
        TreeItem[] sel = userTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        for (TreeItem treeItem : sel)
        {
            if (treeItem.getData() instanceof User)
                selectedUsers.add((User) treeItem.getData());
        }

        Display display = getShell().getDisplay();
        // No database is passed here, unlike dropUsers, and userList itself is not changed; both
        // callbacks redraw the tree with label updates.
        userController.grantRoles(connection, selectedUsers, roles, grantedUsers ->
        {
            if (isDisposed())
                return;

            // Granted roles can add new entries to the filter combo, so it is rebuilt before the
            // tree is redrawn.
            updateUserRolesList();
            tvUsers.refresh(true);
        }, (failedUsers, failedUser, errorText) ->
        {
            if (isDisposed())
                return;

            tvUsers.refresh(true);

            String failedName = "";
            if (failedUser != null)
                failedName = failedUser.getName();
            MessageDialog.openError(getShell(), "Grant Roles", "Failed to grant roles to user " + failedName + ":\n\n" + errorText);
        }, (r) -> display.asyncExec(r)
        );
    }

    /**
     * Handles revoke roles action
     */
    protected void revokeRoles()
    {
        // get list of selected roles
        HashMap<User, List<Role>> selectedUserRoles = new HashMap<>();
        TreeItem[] sel = userTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        // display confirmation dialog
        if (!MessageDialog.openQuestion(getShell(), "Revoke Roles", "Revoke selected user roles?"))
            return;

        // Confirmation comes first; the loop then groups the selected roles by the user they
        // belong to, for example roles A and B of user u1 and role C of u2 give {u1: [A, B], u2:
        // [C]}, while selected user items are ignored.
        for (TreeItem treeItem : sel)
        {
            if (treeItem.getData() instanceof Role)
            {
                Role role = (Role) treeItem.getData();
                // getAssignedTo is the map key, so grouping depends on the User object's equals
                // and hashCode.
                List<Role> roles = selectedUserRoles.get(role.getAssignedTo());
                if (roles == null)
                {
                    roles = new ArrayList<>();
                    selectedUserRoles.put(role.getAssignedTo(), roles);
                }
                roles.add(role);
            }
        }

        // perform the revoke roles action
        Display display = getShell().getDisplay();
        // Both callbacks rebuild the filter combo and redraw the tree; the error callback also
        // reports the user it failed on.
        userController.revokeRoles(connection, selectedUserRoles, revokedUsers ->
        {
            if (isDisposed())
                return;

            updateUserRolesList();
            tvUsers.refresh(true);
        }, (failedUsers, failedUser, errorText) ->
        {
            if (isDisposed())
                return;

            updateUserRolesList();
            tvUsers.refresh(true);

            String failedName = "";
            if (failedUser != null)
                failedName = failedUser.getName();
            MessageDialog.openError(getShell(), "Revoke Roles", "Failed to revoke roles from user " + failedName + ":\n\n" + errorText);
        }, (r) -> display.asyncExec(r)
        );
    }

    /**
     * Updates the sorted list of roles for filtering.
     */
    protected void updateUserRolesList()
    {
        // generate the user-role-relationship
        filterRoles.clear();
        // Index 0 of filterRoles and of the combo is always the <any> entry, which keeps the two
        // lists parallel.
        filterRoles.add(new Role());
        filterList.removeAll();
        filterList.add("<any>");
        // removeAll leaves no item selected; an empty filter name means <any>, selected here,
        // while a named filter is selected in the loop if it still exists.
        if (currFilterRole.getName().isEmpty())
            filterList.select(0);

        SortedMap<String, SortedSet<String>> sortedUserRoles = userList.generateUserRolesList();
        // i is the combo index of the next entry and starts at 1 after <any>; for example {admin:
        // {db1, db2}, reader: {db1}} gives <any>, admin @ db1, admin @ db2, reader @ db1 at
        // indexes 0 to 3, with a Role for each at the same index in filterRoles.
        int i = 1;
        for (String roleName : sortedUserRoles.keySet())
        {
            for (String dbName : sortedUserRoles.get(roleName))
            {
                Role role = new Role(roleName, dbName);
                filterRoles.add(role);
                filterList.add(roleName + " @ " + dbName);
                // The current filter keeps its selection when a rebuilt entry matches it.
                if (role.matches(currFilterRole))
                    filterList.select(i);
                i++;
            }
        }

        // No selection means the filtered role no longer occurs among the users, so the filter
        // falls back to <any> and the tree is reloaded without filtering.
        if (filterList.getSelectionIndex() < 0)
        {
            filterList.select(0);
            currFilterRole = new Role();
            showUsers();
        }
    }

    /**
     * Returns valid action ID's and their existance state depending on the
     * current selection (single/multiple item, or does selection has items)
     *
     * @return new hashmap with action ID's and boolean values
     */
    protected Map<String, Boolean> getActionStates()
    {
        // A new map is built on each call; callers only read the flags from it.
        Map<String, Boolean> states = new HashMap<String, Boolean>();

        // any item selected at all?
        TreeItem[] selItems = userTree.getSelection();
        // With nothing selected, every action that needs a selection is off.
        if (selItems == null || selItems.length == 0)
        {
            states.put(ALLOW_EDIT, false);
            states.put(ALLOW_DROP, false);
            states.put(ALLOW_GRANT, false);
            states.put(ALLOW_REVOKE, false);
            return states;
        }

        // check single item selection
        if (selItems.length > 1)
        {
            // Edit requires exactly one selected item, and that item must be a user.
            states.put(ALLOW_EDIT, false);
        }
        else
        {
            if (!(selItems[0].getData() instanceof User))
                states.put(ALLOW_EDIT, false);
            else
                states.put(ALLOW_EDIT, true);
        }

        // check mass-selection for drop/revoke/grant
        boolean allowDrop = false;
        boolean allowGrant = false;
        boolean allowRevoke = false;
        boolean isUserSelected = false;
        boolean isRoleSelected = false;
        for (TreeItem selItem : selItems)
        {
            // Once both a user and a role have been seen the result is fixed, so the scan stops
            // early.
            if (isUserSelected && isRoleSelected)
                break;
            if (selItem.getData() instanceof User)
            {
                isUserSelected = true;
                allowDrop = true;
                allowGrant = true;
            }
            else if (selItem.getData() instanceof Role)
            {
                isRoleSelected = true;
                allowRevoke = true;
            }
        }
        // disallow drop, grant & revoke when mixed selection user and roles
        if (isRoleSelected && isUserSelected)
        {
            allowDrop = false;
            allowGrant = false;
            allowRevoke = false;
        }
        // For example, users only give drop and grant; roles only give revoke; a user together
        // with one of its roles gives all three false.
        states.put(ALLOW_DROP, allowDrop);
        states.put(ALLOW_GRANT, allowGrant);
        states.put(ALLOW_REVOKE, allowRevoke);

        return states;
    }

    protected void enableButtons()
    {
        Map<String, Boolean> states = getActionStates();

        // Add and Refresh do not depend on the selection and are always enabled here; the other
        // buttons follow getActionStates.
        btnAddUser.setEnabled(true);
        btnEditUser.setEnabled(states.get(ALLOW_EDIT));
        btnRemoveUser.setEnabled(states.get(ALLOW_DROP));
        btnGrantRoles.setEnabled(states.get(ALLOW_GRANT));
        btnRevokeRoles.setEnabled(states.get(ALLOW_REVOKE));
        btnRefresh.setEnabled(true);
    }
}
