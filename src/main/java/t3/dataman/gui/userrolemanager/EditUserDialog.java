/*
 * Dialog for adding a new database user or editing an existing one: name, password, granted roles
 * and free-form JSON custom data. The caller builds it, then calls setDatabaseInfo and, when
 * editing, setUser before it opens, because building the roles tab reads user's roles and
 * updateContents reads connection, database and user. On OK the form values are copied into the
 * shared user object and the JSON is checked. The controller then adds or updates the user
 * asynchronously. Its callbacks are posted back to the UI thread and close the dialog only on
 * success.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * In new mode the user object is created here; in edit mode the caller's object is changed in
 * place by okPressed, grantRoles and revokeRoles.
 */
public class EditUserDialog extends SmartSizeDialogBase {
	/**
	 * Hint shown under the password field when editing, since the stored password is never loaded
	 * into the form; updateContents picks between the two messages.
	 */
	private final String INFO_PASSWORD_NOT_SHOWN = "The password is set, but not shown. Use the field above to set a new password.";
	private final String INFO_PASSWORD_SHOWN = "Use the field above to set the password. The password must be set.";
	
    /**
     * An echo character of 0 turns SWT's masking off, so the password text becomes readable.
     */
    private final char PWD_ECHO_CHAR_NONE = 0;
    /**
     * Mask glyph: a circle on macOS and Windows, an asterisk on other platforms.
     */
    private final char PWD_ECHO_CHAR_ASTERISK = OperatingSystem.isMac() || OperatingSystem.isWindows() ? '\u25CF' : '*';

    protected final UserManagementController userController;
    protected boolean isNewUser;    // Whether we're adding a new user or editing an existing one

    protected Connection connection;
    protected String database;
    /**
     * Null in edit mode until setUser is called; createRolesTab and updateContents both
     * dereference it.
     */
    protected User user;

    protected Composite databaseInfoBar;
    protected Label lblHostDescription;
    protected Label lblDB;

    protected Text txtUserPwd;

    Label lblPasswordHint;
    
    // Allows setting a user's custom data
    private JsonEditor customDataEditor;
    
    /** The username field */
    private Text txtUserName;
    /** The roles table */
    private Table roleTable;
    private TableViewer tvRoles;

    private Button btnOK;
    private TabFolder tabFolder;
    private TabItem tabCustomData;
    /**
     * Name at the time setUser was called; updateUser compares it with the edited name to detect a
     * rename. It stays null for new users, but only the edit path reads it.
     */
    private String originalUserName;

	/**
	 * For a new user an empty User is created and the title is set here; for editing, the title is
	 * set later by setUser.
	 */
	public EditUserDialog(Shell parentShell, boolean isNewUser, UserManagementController userController) {
        super(parentShell);

        this.userController = userController;
        this.isNewUser = isNewUser;
        if (isNewUser) {
        	this.user = new User();
        	setShellText("Add User");
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(600, 400).create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

        // Built top to bottom in a one-column grid: database info bar, separator, name/password
        // box, then the tab folder, which is the only row that grabs extra vertical space.
        createDatabaseInfoBar(container);

        Label hline1 = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
        hline1.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        createUserNameBox(container);

        tabFolder = new TabFolder(container, SWT.NONE);
        tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

        TabItem tabRoles = new TabItem(tabFolder, SWT.NONE);
        tabRoles.setText("Roles");
        // createRolesTab binds the table to user.getRoles() immediately, so user must already be
        // set at this point.
        tabRoles.setControl(createRolesTab(tabFolder));

        tabCustomData = new TabItem(tabFolder, SWT.NONE);
        tabCustomData.setText("Custom Data");
        tabCustomData.setControl(createCustomDataTab(tabFolder));

        return container;
    }

    /**
     * Three-column grid filled row by row. Row 1 is label, name field, empty filler. Row 2 is
     * label, password field, visibility toggle. Row 3 is filler, hint, filler. The empty labels
     * keep each widget in its intended column.
     */
    protected void createUserNameBox(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(0, 0, 0, 0).create());

        Label lblName = new Label(container, SWT.NONE);
        lblName.setText("Name:");

        txtUserName = new Text(container, SWT.BORDER);
        txtUserName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());        

        new Label(container, SWT.NONE);

        Label lblPassword = new Label(container, SWT.NONE);
        lblPassword.setText("Password:");

        txtUserPwd = new Text(container, SWT.BORDER);
        txtUserPwd.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(true, false).create());        
        // The password starts masked; the toolbar button below switches between masked and plain
        // text.
        txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);

		ToolBar toogle = new ToolBar(container, SWT.FLAT);
		toogle.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
		final ToolItem itm = new ToolItem(toogle, SWT.PUSH);
		itm.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye.png"));
		itm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if ("exited".equals(e.widget.getData()))
					return; // Ignore selections on items flagged as exited
				// A current echo char of 0 means the text is visible. Pressing the button re-masks
				// it and shows the eye icon; otherwise it unmasks and shows the blocked-eye icon.
				if (txtUserPwd.getEchoChar() == PWD_ECHO_CHAR_NONE) {
					txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
					itm.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye.png"));
				} else {
					txtUserPwd.setEchoChar(PWD_ECHO_CHAR_NONE);
					itm.setImage(ImageSource.getImage("/t3/utils/fc/connman/16x16/eye-blocked_tn.png"));
				}
			}
		});        

        new Label(container, SWT.NONE);

        lblPasswordHint = new Label(container, SWT.NONE);
        // Initial text only; updateContents replaces it based on the database and on whether the
        // user is new.
        lblPasswordHint.setText("Use the field above to set the password. The password must be set.");
        lblPasswordHint.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,false).create());        

        new Label(container, SWT.NONE);
    }

    protected void createDatabaseInfoBar(Composite container) {
        databaseInfoBar = new Composite(container, SWT.NONE);
        databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
        databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).equalWidth(false).spacing(2, 0).margins(0, 0).extendedMargins(3, 3, 5, 0).create());

        Label hostImage = new Label(databaseInfoBar, SWT.NONE);
        hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

        lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
        lblHostDescription.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

        Label dbImage = new Label(databaseInfoBar, SWT.NONE);
        dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        lblDB = new Label(databaseInfoBar, SWT.NONE);
        lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
    }

    /**
     * Custom-data tab: a label, a JSON editor that fills the remaining space, and a button that
     * checks the JSON on demand.
     */
    protected Control createCustomDataTab(Composite parent) {
    	Composite container = new Composite(parent, SWT.NONE);
    	container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 5).margins(10,  10).extendedMargins(0, 0, 0,  0).create());
    	Label lblEditor = new Label(container, SWT.NONE);
    	lblEditor.setText("Custom Data");
    	Composite containerEditor = new Composite(container, SWT.NONE);
    	containerEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    	containerEditor.setLayout(Components.zeroMarginGridLayout(1));

    	// Editor
    	customDataEditor = new JsonEditor(containerEditor, SWT.NONE, 13);
    	customDataEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    	// Start with an empty JSON object
    	customDataEditor.getDocument().set("{\n}");

    	// Add a button for validation
    	Button btnValidate = new Button(container, SWT.PUSH);
    	btnValidate.setText("Validate JSON");
    	btnValidate.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
    	btnValidate.addSelectionListener(new SelectionAdapter() {
    		@Override public void widgetSelected(SelectionEvent e) {
    			// Passing true shows a "JSON ok" message on success. okPressed passes false, so
    			// only errors are reported there.
    			validateJson(true);
    		}
    	});

    	return container;
    }
    
    /**
     * Two-column layout: the roles table on the left, and a column of Grant/Revoke buttons on the
     * right.
     */
    protected Control createRolesTab(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 5).margins(10,  10).extendedMargins(0, 0, 0,  0).create());
        
        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        // MULTI lets several rows be selected at once; revokeRoles walks the whole selection.
        roleTable = new Table(containerTable, SWT.MULTI| SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        roleTable.setHeaderVisible(true);
        // Grid lines are drawn on every platform except Windows.
        if (OperatingSystem.isWindows())
        	roleTable.setLinesVisible(false);
        else
        	roleTable.setLinesVisible(true);
        
        // Colums
        TableColumn col1 = new TableColumn(roleTable, SWT.NONE); col1.setText("Role");
        TableColumn col2 = new TableColumn(roleTable, SWT.NONE); col2.setText("Database");
        
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // Equal weights of 5 and 5 split the table width evenly between the Role and Database
        // columns.
        tableColumnLayout.setColumnData(col1, new ColumnWeightData(5));
        tableColumnLayout.setColumnData(col2, new ColumnWeightData(5));
        containerTable.setLayout(tableColumnLayout);
        
        tvRoles = new T3TableViewer(roleTable);
        TableViewerColumn tvCol1 = new TableViewerColumn(tvRoles, col1);
        TableViewerColumn tvCol2 = new TableViewerColumn(tvRoles, col2);
        tvCol1.setLabelProvider(new ColumnLabelProvider() {
        	@Override public String getText(Object element) {
        		// Rows whose element is not a Role get blank text, and the default image from the
        		// superclass.
        		if (element == null || !(element instanceof Role))
        			return "";
        		return ((Role)element).getName();
        	}
        	@Override public Image getImage(Object element) {
        		if (element == null || !(element instanceof Role))
        			return super.getImage(element);
        		// The icon path comes from the role itself and is resolved through ImageSource.
        		return ImageSource.getImage(((Role)element).getIcon16x16());
        	}
        });
        tvCol2.setLabelProvider(new ColumnLabelProvider() {
        	@Override public String getText(Object element) {
        		if (element == null || !(element instanceof Role))
        			return "";
        		String db = ((Role)element).getDatabase();
        		// A role without a database shows an empty cell rather than the text "null".
        		return db == null ? "" : db;
        	}
        });
        
        tvRoles.setContentProvider(new ArrayContentProvider());
        // The viewer displays the list returned here; grantRoles and revokeRoles change the user
        // and then refresh the viewer to show the result.
        tvRoles.setInput(user.getRoles());
        
        roleTable.addKeyListener(new KeyAdapter() {
        	@Override public void keyPressed(KeyEvent e) {
        		// The Delete key revokes the selected roles, the same action as the button and the
        		// context menu.
        		if (e.keyCode == SWT.DEL) {
        			revokeRoles();
        		}
        	}
        });
        
        Menu popupMenu = new Menu(roleTable);
        roleTable.setMenu(popupMenu);
        popupMenu.addMenuListener(new MenuAdapter() {
        	// The menu is rebuilt each time it opens, so old items are disposed first to avoid
        	// stacking duplicates. The single item is enabled only while at least one row is
        	// selected.
        	public void menuShown(MenuEvent e) {
        		MenuItem items[] = popupMenu.getItems();
        		for (MenuItem item : items)
        			item.dispose();

        		AccMenuItem mnRemoveField = new AccMenuItem(popupMenu, SWT.NONE);
        		mnRemoveField.setText("Revoke Roles");
        		mnRemoveField.setAccelerator(SWT.DEL);

        		// Check if we have a selection
        		TableItem[] sel = roleTable.getSelection();
        		mnRemoveField.setEnabled(sel != null && sel.length > 0);
        		mnRemoveField.addSelectionListener(new SelectionAdapter() {
        			@Override
        			public void widgetSelected(SelectionEvent e) {
        				revokeRoles();
        			}
        		});
        	}
        });
        // end of table creation
        
        Composite containerButtons = new Composite(container, SWT.NONE);
        // The buttons column grabs vertical space but not horizontal space, so the table gets the
        // extra width.
        containerButtons.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
        containerButtons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 2).extendedMargins(0, 0, 0, 0).margins(0, 0).create());
        Button btnGrant = new Button(containerButtons, SWT.PUSH);
        btnGrant.setText("Grant Roles...");
        btnGrant.setAlignment(SWT.CENTER);
        btnGrant.addSelectionListener(new SelectionAdapter() {
        	@Override public void widgetSelected(SelectionEvent e) {
        		grantRoles();
        	}
        });
        Button btnRevoke = new Button(containerButtons, SWT.PUSH);
        btnRevoke.setText("Revoke Roles");
        btnRevoke.setAlignment(SWT.CENTER);
        btnRevoke.addSelectionListener(new SelectionAdapter() {
        	@Override public void widgetSelected(SelectionEvent e) {
        		revokeRoles();
        	}
        });

        return container;
    }

    /** (Re-)Applies database info + user info to the dialog contents */
    @Override
    protected void updateContents() {
        lblHostDescription.setText(connection.getConnectionInfo().toShortString());
        lblDB.setText(database);
        databaseInfoBar.layout(true, true);

        txtUserName.setText(user.getName());
        txtUserPwd.setText("");
        if ("$external".equals(database))
            lblPasswordHint.setText("");        
        else if (isNewUser)
        	lblPasswordHint.setText(INFO_PASSWORD_SHOWN);
        else
        	lblPasswordHint.setText(INFO_PASSWORD_NOT_SHOWN);
        
        // Replaces the "{\n}" placeholder with the custom data the controller renders for this
        // user.
        customDataEditor.getDocument().set(userController.getCustomDataJson(user));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is kept in a field so addUser and updateUser can disable it while a
        // request is pending.
        btnOK = createButton(parent, IDialogConstants.OK_ID, isNewUser ? "Add User" : "Update User", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    /**
     * For a new user the database name is also stored on the user object. For an existing user
     * only the dialog fields change, so the call order relative to setUser does not matter.
     */
    public void setDatabaseInfo(Connection connection, String databaseName) {
        this.connection = connection;
        this.database = databaseName;
        if (isNewUser)
        	user.setDatabase(databaseName);
    }

    public User getUser() {
        return user;
    }
    /**
     * Captures the name before any edit; updateUser uses it both to detect a rename and to address
     * the stored user.
     */
    public void setUser(User user) {
    	this.user = user;
    	setShellText("Edit User " + user.getName());
    	originalUserName = user.getName();
    }
    
    /**
     * This does not close the dialog itself. Closing happens only in the success callback of
     * addUser or updateUser. Name and password are copied as typed, including an empty password,
     * before the JSON check, so invalid JSON leaves them on the user object while the dialog stays
     * open.
     */
    @Override
	protected void okPressed() {
    	// Before saving the user, ensure the custom data is valid JSON.
    	user.setName(txtUserName.getText());
    	user.setPwd(txtUserPwd.getText());

    	Document jsonDoc = validateJson(false);
    	// Null means the parse failed; validateJson has already shown the error and moved the
    	// caret.
    	if (jsonDoc == null)
    		return; // invalid
    	user.setCustomData(jsonDoc);
    	
    	if (isNewUser)
    		addUser();
    	else
    		updateUser();
	}

	/**
	 * Returns the parsed Document, or null on a JsonParseException. On failure it reports message,
	 * line and column, switches to the custom-data tab and puts the caret at the error offset.
	 */
	protected Document validateJson(boolean showConfirmation) {
		Document jsonDoc = null;

		try {
    		jsonDoc = userController.validateCustomData(customDataEditor.getDocument().get());
    		if (showConfirmation)
        		MessageDialog.openInformation(getShell(), "JSON Validation", "JSON ok");
    	} catch (JsonParseException ex) {
    		// Show the problem, and bail
    		MessageDialog.openInformation(getShell(), "JSON Validation",
    				"Custom data contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
    		tabFolder.setSelection(tabCustomData); // bring custom data pane to foreground
    		customDataEditor.setSelection(ex.getErrPos(), ex.getErrPos()); // set the cursor to the error
    	}

		return jsonDoc;
	}

	/**
     * Revokes all selected roles
     */
    protected void revokeRoles() {
    	// Does nothing with an empty selection. Only rows whose data is a Role are revoked; any
    	// other row data is skipped.
    	TableItem[] selItems = roleTable.getSelection();
    	if (selItems == null || selItems.length == 0)
    		return;
    	for (TableItem selItem : selItems) {
    		if (selItem.getData() instanceof Role) {
    			user.revokeRole((Role)selItem.getData());
    		}
    	}
    	tvRoles.refresh(true, true);
    }
    
    /**
     * Select and grant new roles to the user
     */
    protected void grantRoles() {
    	// Role picker for the same connection and database, with its OK button relabelled "Grant".
    	// Anything other than OK, such as Cancel or closing the window, leaves the user unchanged.
    	RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), userController, connection, database);
    	roleDlg.setOkText("Grant");
    	final int res = roleDlg.open();
    	if (res != IDialogConstants.OK_ID)
    		return;
    	List<Role> roles = roleDlg.getSelectedRoles();
    	// Each selected role is passed to user.grantRole in the order returned by the picker.
    	for (Role role : roles)
    		user.grantRole(role);
    	tvRoles.refresh(true, true);
    }
    
    /**
     * The OK button is disabled for the duration of the asynchronous call, so it cannot be pressed
     * again before the result arrives.
     */
    protected void addUser() {
    	// disable UI
    	btnOK.setEnabled(false);
    	final Display display = getShell().getDisplay();
    	userController.addUser(connection, database, user, new Function<User, Void>() {
    		@Override public Void apply(User user) {
    			// The dialog may have been closed while the request was running; a disposed table
    			// means there is no UI left to update.
    			if (roleTable.isDisposed())
    				return null;
    			// Calls the inherited okPressed, bypassing this class's override, so the dialog
    			// closes with the OK code without re-validating or resubmitting.
    			EditUserDialog.super.okPressed();
    			return null;
    		}
    	}, new Function<String, Void>() {
    		@Override public Void apply(String errMsg) {
    			if (roleTable.isDisposed())
    				return null;
    			MessageDialog.openError(getShell(), "Add User", "Failed to add user \"" + user.getName() + "\".\n\n" + errMsg);
    	    	// Re-enabled only after a failure, so the user can correct the input and try
    	    	// again.
    	    	btnOK.setEnabled(true);
    			return null;
    		}
    	}, r -> display.asyncExec(r));
	}
    
	protected void updateUser() {
		// Renaming asks for confirmation first. Declining returns with the dialog open and OK
		// still enabled, but the user object already holds the new name.
		if (!originalUserName.equals(user.getName())) {
			if (!MessageDialog.openQuestion(getShell(), "Update User", "MongoDB doesn't directly support changing the name of an existing user.\n\nDo you want to drop the original user and re-insert it under the new name?"))
				return; // the user doesn't want to drop and re-insert the user
		}
		
    	// disable UI
    	btnOK.setEnabled(false);
    	final Display display = getShell().getDisplay();
    	// The original name is passed so the controller can locate the existing user even when the
    	// name was changed.
    	userController.updateUser(connection, database, user, originalUserName, new Function<User, Void>() {
    		@Override public Void apply(User user) {
    			if (roleTable.isDisposed())
    				return null;
    			EditUserDialog.super.okPressed();
    			return null;
    		}
    	}, new Function<String, Void>() {
    		@Override public Void apply(String errMsg) {
    			if (roleTable.isDisposed())
    				return null;
    			// Same failure handling as addUser: show the error with the controller's message,
    			// then re-enable OK for another attempt.
    			MessageDialog.openError(getShell(), "Update User", "Failed to update user \"" + user.getName() + "\".\n\n" + errMsg);
    	    	btnOK.setEnabled(true);
    			return null;
    		}
    	}, r -> display.asyncExec(r));
	}

}
