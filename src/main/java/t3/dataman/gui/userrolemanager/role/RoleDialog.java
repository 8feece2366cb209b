/*
 * A modal SWT/JFace dialog that adds, edits or views a role through a working copy. Its three tabs
 * show the users the role is granted to, the role's privileges as a tree, and the roles it
 * inherits from. Privilege and inherited-role changes touch only the cached copy until OK, when
 * createNewRole or updateRole passes it to the UserManagementController. Grants and revokes on the
 * grantee tab go to the controller at once. Each controller call takes success and failure
 * callbacks plus an executor that posts them with Display.asyncExec, and each grantee callback
 * first checks whether the dialog's widgets are already disposed. setRole must be called before
 * updateContents, since roleCache is read there without a null check.
 */
package t3.dataman.gui.userrolemanager.role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.userrolemanager.EditUserDialog;
import t3.dataman.gui.userrolemanager.RoleSelectionDialog;
import t3.dataman.gui.userrolemanager.UserSelectionDialog;
import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Dialog for one role; the Mode passed to the constructor is fixed for the dialog's lifetime and
 * sets the title, which controls are editable, whether grantees are fetched and what OK does.
 */
public class RoleDialog extends SmartSizeDialogBase {

	/**
	 * ADD_NEW_2_6 and EDIT_2_6 send the role to the controller on OK, while both VIEW modes close
	 * on OK without a controller call and disable the privilege and role editing buttons.
	 */
	public static enum Mode {
		ADD_NEW_2_6,
		EDIT_2_6, VIEW_2_6,
		VIEW_2_4;
	}

	/**
	 * Clone of the role passed to setRole; every tab edits this object and getRole returns it, so
	 * callers read results from here.
	 */
	protected Role roleCache;
	protected Connection connection;
	protected final Mode mode;
	protected final UserManagementController controller;

	/**
	 * Backing list of tvGrantees; getGrantees callbacks replace it wholesale, while grant and
	 * revoke callbacks add or remove entries and then refresh the viewer.
	 */
	protected List<User> grantees = new ArrayList<>();

	/**
	 * True when the last grantee fetch covered only the current database; editGrantee reads it to
	 * repeat a fetch of the same scope.
	 */
	protected boolean isLocalGrantees = true;

	/**
	 * Label texts for the grantee tab; the two refresh buttons swap between them so the label
	 * matches the scope being fetched.
	 */
	protected static final String DISPLAY_LOCAL_GRANTEES = "Users in current DB who have been granted this role:";
	protected static final String DISPLAY_ALL_GRANTEES   = "Users in all DBs who have been granted this role:";


	protected TabFolder tabFolder;
	protected TabItem tabGrantees;
	protected TabItem tabPrivileges;
	protected TabItem tabRoles;

	//Role name and database
	protected Text txtName;
	protected Text txtDatabase;

	//Grantees Tab - Real controls
	protected Table tableGrantees;
	protected TableViewer tvGrantees;

	//Grantees Tab - Button controls
	protected Button btnScanAllDBs;
	protected Button btnAddGrantee;
	protected Button btnRemoveGrantees;
	protected Button btnScanCurrentDB;
	protected Button btnEditGrantee;

	//Privileges Tab - Button controls
	private Button btnAddPrivilege;
	private Button btnEditPrivilege;
	private Button btnRemovePrivilege;

	//Privileges Tree Group
	private Tree treePrivileges;
	protected TreeViewer tvPrivileges = null;

	//Role Table Group
	protected TableViewer tvRoles = null;
	private Table tableRoles;
	private Button btnGrantRoles;
	private Button btnRevokeRoles;

	/**
	 * Stores the controller and mode and sets the window title; no widgets exist yet, they are
	 * built later in createDialogArea.
	 */
	public RoleDialog(final Shell parentShell, final UserManagementController controller, final Mode mode) {
		super(parentShell);
		this.controller = controller;
		this.mode = mode;

		// Blocking open plus APPLICATION_MODAL means open returns only after the dialog closes, so
		// callers can read getRole right afterwards.
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);

		switch (mode) {
		case ADD_NEW_2_6:
			setShellText("Add New Role");
			break;

		case EDIT_2_6:
			setShellText("Edit Role");
			break;

		case VIEW_2_6:
		case VIEW_2_4:
			setShellText("View Role");
			break;
		}
	}

	/**
	 * Keeps a clone rather than the caller's object, so the dialog's edits land on roleCache; role
	 * must not be null.
	 */
	public void setRole(final Role role) {
		roleCache = role.clone();
	}

	public Role getRole() {
		return roleCache;
	}

	public void setConnection(final Connection connection) {
		this.connection = connection;
	}

	/**
	 * Copies the name and database text fields into roleCache just before it is sent to the
	 * controller; with no cached role it does nothing.
	 */
	private void updateCachedRoleFromShell() {
		if (roleCache == null) {
			return;
		}
		roleCache.setName(txtName.getText());
		roleCache.setDatabase(txtDatabase.getText());
	}

	/**
	 * Pushes roleCache into the widgets. Both viewers take the role's own lists as input, so later
	 * add and remove calls on those lists only need a refresh to show.
	 */
	private void updateShellFromRoleCache() {
		txtName.setText(roleCache.getName());
		txtDatabase.setText(roleCache.getDatabase());

		// The viewers stay null until their tabs are built, hence the checks.
		if (tvPrivileges != null) {
			tvPrivileges.setInput(roleCache.getPrivileges());
			tvPrivileges.refresh();
		}

		if (tvRoles != null) {
			tvRoles.setInput(roleCache.getRoles());
			tvRoles.refresh();
		}
	}

	@Override
	protected void updateContents() {
		updateShellFromRoleCache();
		if (enableGrantees()) {
			getGrantees(false);
		}
	}

	/**
	 * True for all modes except ADD_NEW_2_6, so a role being added never triggers a grantee
	 * lookup.
	 */
	protected boolean enableGrantees() {
		return (mode == Mode.EDIT_2_6) || (mode == Mode.VIEW_2_6) || (mode == Mode.VIEW_2_4);
	}

	/**
	 * Disabling turns off all five grantee buttons; enabling turns on Add and both refresh buttons
	 * and leaves Remove and Open to the selection rules in setGranteeButtonStates.
	 */
	protected void enableGranteeButtons(final boolean enabled) {
		btnAddGrantee.setEnabled(enabled);
		btnScanCurrentDB.setEnabled(enabled);
		btnScanAllDBs.setEnabled(enabled);

		if (enabled) {
			setGranteeButtonStates();
		} else {
			btnRemoveGrantees.setEnabled(enabled);
			btnEditGrantee.setEnabled(enabled);
		}
	}

	/**
	 * Remove needs at least one selected row and Open exactly one; for example three selected rows
	 * enable Remove and disable Open, and no selection disables both.
	 */
	protected void setGranteeButtonStates() {
		final TableItem[] selItems = tableGrantees.getSelection();
		if ((selItems == null) || (selItems.length == 0)) {
			btnRemoveGrantees.setEnabled(false);
			btnEditGrantee.setEnabled(false);
		} else {
			btnRemoveGrantees.setEnabled(true);
			btnEditGrantee.setEnabled(selItems.length == 1);
		}

	}

	/**
	 * Records the fetch scope, disables the grantee buttons while the controller works, and lets
	 * the callbacks repopulate the table and re-enable the buttons.
	 */
	protected void getGrantees(final boolean scanAllDBs) {
		isLocalGrantees = !scanAllDBs;
		enableGranteeButtons(false);
		final Display display = getShell().getDisplay();

		// The final argument is the executor: each callback is handed to Display.asyncExec, so the
		// code inside runs on the SWT UI thread even when the controller finishes on a background
		// thread.
		controller.getGrantees(connection, roleCache, scanAllDBs, users -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			grantees = users;
			tvGrantees.setInput(grantees);
			enableGranteeButtons(true);
		}, (users, errMsg) -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			// On failure the error is shown, yet the table is still filled with whatever user list
			// the failure callback received, and the buttons come back on.
			MessageDialog.openError(getShell(), "Retrieving Grantees", "Failed to retrieve grantees.\n\n" + errMsg);
			grantees = users;
			tvGrantees.setInput(grantees);
			enableGranteeButtons(true);
		}, r -> display.asyncExec(r));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(450, 400).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(10, 10).create());

		final Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Name:");

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  false).align(SWT.FILL, SWT.CENTER).create());
		// The name can be typed only when adding a role; the database field is never editable and
		// is filled from the cached role.
		txtName.setEditable(mode == Mode.ADD_NEW_2_6);

		final Label lblDatabase = new Label(container, SWT.NONE);
		lblDatabase.setText("Database:");

		txtDatabase = new Text(container, SWT.BORDER);
		txtDatabase.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  false).align(SWT.FILL, SWT.CENTER).create());
		txtDatabase.setEditable(false);

		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2,1).grab(true, true).create());

		//Create the Grantees Tab
		tabGrantees = new TabItem(tabFolder, SWT.NONE);
		tabGrantees.setText("Granted To");
		createGranteesTab();

		//Create the Privileges Tab
		tabPrivileges = new TabItem(tabFolder, SWT.NONE);
		tabPrivileges.setText("Privileges");
		createPrivilegesTab();

		//Create the Roles Tab
		tabRoles = new TabItem(tabFolder, SWT.NONE);
		tabRoles.setText("Roles");
		createRolesTab();

		// In add mode the Grantees tab is disabled by enableGranteesTab, so the dialog opens on
		// the Privileges tab instead.
		if (mode == Mode.ADD_NEW_2_6) {
			tabFolder.setSelection(tabPrivileges);
		}
		if (mode != Mode.VIEW_2_4) {

		}
		// Packing with the changed flag forces the nested layouts, including the column layouts,
		// to recompute sizes before the dialog is shown.
		container.pack(true);
		return container;
	}

	/**
	 * Lays out the label across both columns, the grantee table on the left, the Add, Open and
	 * Remove column on the right, and a row of two refresh buttons below the table.
	 */
	private void createGranteesTab() {
		final Composite container = new Composite(tabFolder, SWT.NONE);
		tabGrantees.setControl(container);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 5).margins(10, 10).extendedMargins(0, 0, 0, 0).create());

		// Label at the top
		final Label lblGranteeSet = new Label(container, SWT.NONE);
		// The label starts with the local text because updateContents fetches the current database
		// first.
		lblGranteeSet.setText(DISPLAY_LOCAL_GRANTEES);
		lblGranteeSet.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  false).span(2,1).align(SWT.FILL, SWT.CENTER).create());

		// Table with list of grantees
		final Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		containerTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  true).align(SWT.FILL, SWT.FILL).create());
		createGranteesTable(containerTable);

		// Buttons for adding and removing grantees
		final Composite containerButtonCol = new Composite(container, SWT.NONE);
		containerButtonCol.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL,SWT.FILL).grab(false,true).create());
		containerButtonCol.setLayout(Components.zeroMarginGridLayout(1));

		btnAddGrantee = new Button(containerButtonCol, SWT.PUSH);
		btnAddGrantee.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.CENTER).create());
		btnAddGrantee.setText("Add...");
		btnAddGrantee.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addGrantees();
			}
		});

		btnEditGrantee = new Button(containerButtonCol, SWT.PUSH);
		btnEditGrantee.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.TOP).create());
		btnEditGrantee.setText("Open...");
		btnEditGrantee.setEnabled(false);
		btnEditGrantee.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				editGrantee();
			}
		});

		btnRemoveGrantees = new Button(containerButtonCol, SWT.PUSH);
		btnRemoveGrantees.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.TOP).create());
		btnRemoveGrantees.setText("Remove");
		btnRemoveGrantees.setEnabled(false);
		btnRemoveGrantees.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				removeGrantees();
			}
		});

		//Refresh Grantees List Buttons
		final Composite containerScanButtons = new Composite(container, SWT.NONE);
		containerScanButtons.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL,SWT.FILL).grab(true,false).create());
		containerScanButtons.setLayout(Components.zeroMarginGridLayout(2));

		btnScanCurrentDB = new Button(containerScanButtons, SWT.PUSH);
		btnScanCurrentDB.setText("Refresh for current DB");
		btnScanCurrentDB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Updating the label before the fetch keeps the heading in step with the scope
				// requested, even while the result is still pending.
				lblGranteeSet.setText(DISPLAY_LOCAL_GRANTEES);
				getGrantees(false);
			}
		});

		btnScanAllDBs = new Button(containerScanButtons, SWT.PUSH);
		btnScanAllDBs.setText("Refresh for all DBs");
		btnScanAllDBs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				lblGranteeSet.setText(DISPLAY_ALL_GRANTEES);
				getGrantees(true);
			}
		});

		// Actions
		enableGranteesTab(true);
	}

	/**
	 * ADD_NEW_2_6 forces the table and buttons off whatever the argument is; in other modes both
	 * follow the argument.
	 */
	protected void enableGranteesTab(final boolean enabled) {
		boolean isEnabled = enabled;
		if (mode == Mode.ADD_NEW_2_6) {
			isEnabled = false;
		}
		tableGrantees.setEnabled(isEnabled);
		enableGranteeButtons(isEnabled);
	}

	/**
	 * The table sits in its own composite because TableColumnLayout needs a parent that holds only
	 * the table; the single column takes weight 1, that is the full width.
	 */
	protected void createGranteesTable(final Composite container) {

		final Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  true).create());

		tableGrantees = new Table(containerTable, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		tableGrantees.setHeaderVisible(true);
		// Grid lines are hidden on Windows and shown on other platforms.
		if (OperatingSystem.isWindows()) {
			tableGrantees.setLinesVisible(false);
		} else {
			tableGrantees.setLinesVisible(true);
		}
		// Delete goes straight to removeGrantees, which asks for confirmation and does nothing
		// when no row is selected.
		tableGrantees.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					removeGrantees();
				}
			}
		});

		final TableColumn colResource = new TableColumn(tableGrantees, SWT.NONE);
		colResource.setText("User");

		final TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(colResource,   new ColumnWeightData(1));
		containerTable.setLayout(tableColumnLayout);

		tvGrantees = new TableViewer(tableGrantees);
		final TableViewerColumn tvCol1 = new TableViewerColumn(tvGrantees, colResource);
		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				// Each User row shows as name, " @ ", database; anything else shows blank.
				if ((element == null) || !(element instanceof User)) {
					return "";
				} else {
					return ((User) element).getName() + " @ " + ((User) element).getDatabase();
				}
			}

			@Override
			public Image getImage(final Object element) {
				if (element instanceof User) {
					return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");
				}

				return super.getImage(element);
			}
		});

		tvGrantees.setContentProvider(new ArrayContentProvider());

		// Keeps Remove and Open in step with the table selection after every change.
		tvGrantees.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				RoleDialog.this.setGranteeButtonStates();
			}
		});

		//Create the popup menu
		final Menu popupMenu = new Menu(tableGrantees);
		tableGrantees.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(final MenuEvent e) {
				// Destroy old menu items
				final MenuItem[] items = popupMenu.getItems();
				for (final MenuItem item : items) {
					item.dispose();
				}

				final TableItem[] selItems = tableGrantees.getSelection();
				// If the user worked too fast and the selection is empty there is
				// no way to know which resource the user has right click on.
				if (selItems == null) {
					return;
				}

				// Create controls

				AccMenuItem mnEditGrantee = new AccMenuItem(popupMenu, SWT.NONE);
				mnEditGrantee.setText("Open User...");
				// Open User is enabled for exactly one selected row and Remove for at least one,
				// the same rules as the buttons.
				mnEditGrantee.setEnabled(selItems.length == 1);
				mnEditGrantee.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						editGrantee();
					}
				});

				AccMenuItem mnRemoveGrantee = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemoveGrantee.setText("Remove");
				mnRemoveGrantee.setEnabled(selItems.length > 0);
				mnRemoveGrantee.setAccelerator(SWT.DEL);
				mnRemoveGrantee.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						removeGrantees();
					}
				});

			}
		});
	}

	/**
	 * Places the privilege tree spanning five rows of the left column beside the Add, Edit and
	 * Remove buttons, then adds the selection listener that sets the Edit and Remove states.
	 */
	private void createPrivilegesTab() {
		final Composite container = new Composite(tabFolder, SWT.NONE);
		tabPrivileges.setControl(container);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 5).margins(10, 10).extendedMargins(0, 0, 0, 0).create());

		final Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Privileges granted to this role:");
		lblName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  false).align(SWT.FILL, SWT.CENTER).span(2,1).create());

		final Composite containerTree = new Composite(container, SWT.NONE);
		containerTree.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		containerTree.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 5).create());
		createPrivilegesTree(containerTree);

		btnAddPrivilege = new Button(container, SWT.PUSH);
		btnAddPrivilege.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.CENTER).create());
		btnAddPrivilege.setText("Add...");
		btnAddPrivilege.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				RoleDialog.this.addPrivilege();
			}
		});

		btnEditPrivilege = new Button(container, SWT.PUSH);
		btnEditPrivilege.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.CENTER).create());
		btnEditPrivilege.setText("Edit...");
		btnEditPrivilege.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				RoleDialog.this.editPrivilege();
			}
		});

		btnRemovePrivilege = new Button(container, SWT.PUSH);
		btnRemovePrivilege.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.CENTER).create());
		btnRemovePrivilege.setText("Remove");
		btnRemovePrivilege.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				RoleDialog.this.removePrivileges();
			}
		});

		// In add and edit modes this turns all three buttons on even with nothing selected;
		// editPrivilege and removePrivileges check the selection themselves.
		enablePrivilegesTab(true);

		// add a selection listener to the privileges viewer and update the status of the buttons
		tvPrivileges.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// In view modes the buttons stay as enablePrivilegesTab left them, so selecting
				// rows never re-enables them.
				if ((mode == Mode.VIEW_2_6) || (mode == Mode.VIEW_2_4)) {
					// do not change button status: they have been disabled and must stay that way
					return;
				}

				final IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
				boolean editPrivilege = false;
				boolean removePrivilege = false;

				// only a single selected privilege can be edited
				if ((selection.size() == 1) && (selection.getFirstElement() instanceof Privilege)) {
					editPrivilege = true;
				}

				// removal is only possible when every selected element is a privilege
				removePrivilege = selection.size() > 0;
				@SuppressWarnings("rawtypes")
				final
				Iterator privilegesIt = selection.iterator();
				// Stops at the first non-Privilege node; for example a selection of a privilege
				// and one of its actions ends with removePrivilege false, while two privileges
				// leave it true.
				while (privilegesIt.hasNext()) {
					Object element = privilegesIt.next();
					removePrivilege = removePrivilege && (element instanceof Privilege);
					if (!removePrivilege) break;
				}

				RoleDialog.this.btnEditPrivilege.setEnabled(editPrivilege);
				RoleDialog.this.btnRemovePrivilege.setEnabled(removePrivilege);
			}
		});
	}

	/**
	 * Opens PrivilegeDialog on a fresh Privilege whose resource is built from the Database field's
	 * text, and adds the dialog's privilege to roleCache only on OK.
	 */
	protected void addPrivilege() {
		final PrivilegeDialog privilegeDialog = new PrivilegeDialog(getShell(), controller);
		privilegeDialog.setShellText("Add New Privilege");
		privilegeDialog.setPrivilege(new Privilege(Resource.CreateResource(txtDatabase.getText(), "")));
		privilegeDialog.setConnection(connection);
		int dialogResult = privilegeDialog.open();
		// Only on OK is the dialog's privilege appended to roleCache.
		if (Window.OK == dialogResult) {
			// The tree's input was set from roleCache.getPrivileges(), so a refresh is enough to
			// show the new entry.
			roleCache.getPrivileges().add(privilegeDialog.getPrivilege());
			tvPrivileges.refresh();
		}
	}

	/**
	 * Works only on a single selection; a child node is mapped to the privilege at the root of its
	 * tree path, so editing from an action edits its owning privilege.
	 */
	protected void editPrivilege() {
		final IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
		if (selection.size() != 1) {
			return;
		}

		// If the selected element is a privilege of the role, edit it directly.
		// Otherwise the selected element is a child in the tree, so the privilege
		// to edit is the first segment of its tree path.
		Privilege selectedPrivilege = null;
		Object element = selection.getFirstElement();
		if (element instanceof Privilege) {
			selectedPrivilege = (Privilege) selection.getFirstElement();
		} else {
			// retrieve the path from the root of the tree to the selected element and get the
			// first privilege
			final ITreeSelection ts = (ITreeSelection) selection;
			final TreePath[] paths = ts.getPathsFor(element);
			// getPathsFor returns one path per place the element is selected in the tree; anything
			// other than one path is logged and the edit is abandoned.
			if (paths.length != 1) {
				Logger.error("Failed to extract the path {0}", Arrays.toString(paths));
				return;
			}

			// The cast relies on every root of the privilege tree being a Privilege.
			selectedPrivilege = (Privilege) paths[0].getFirstSegment();
		}

		final PrivilegeDialog privilegeDialog = new PrivilegeDialog(getShell(), controller);
		privilegeDialog.setShellText("Edit Privilege");
		privilegeDialog.setPrivilege(selectedPrivilege);
		privilegeDialog.setConnection(connection);
		int dialogResult = privilegeDialog.open();
		if (Window.OK == dialogResult) {
			// copyTo writes the dialog's result into selectedPrivilege, the object already in
			// roleCache's list, so it is updated in place rather than replaced.
			privilegeDialog.getPrivilege().copyTo(selectedPrivilege);
			tvPrivileges.refresh(true);
		}
	}

	/**
	 * The tree follows the argument in every mode, so view-mode users can still browse and select;
	 * the three buttons are forced off in both VIEW modes.
	 */
	protected void enablePrivilegesTab(final boolean enabled) {
		treePrivileges.setEnabled(enabled);

		boolean isEnabled = enabled;
		if ((mode == Mode.VIEW_2_6) || (mode == Mode.VIEW_2_4)) {
			isEnabled = false;
		}
		btnAddPrivilege.setEnabled(isEnabled);
		btnEditPrivilege.setEnabled(isEnabled);
		btnRemovePrivilege.setEnabled(isEnabled);
	}

	/**
	 * Removes, for each selected tree path, the privilege at its root, so selecting an action
	 * removes the whole privilege that owns it.
	 */
	protected void removePrivileges() {
		final IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();
		if (selection.size() == 0) {
			return;
		}

		// retrieve the paths from the root of the tree to the selected privileges
		final ITreeSelection ts = (ITreeSelection) selection;
		// Selecting two children of the same privilege yields two paths with the same first
		// segment; the second remove finds nothing and leaves the list unchanged.
		for (TreePath path : ts.getPaths()) {
			roleCache.getPrivileges().remove(path.getFirstSegment());
		}
		tvPrivileges.refresh();
	}

	private void createPrivilegesTree(final Composite container) {

		final Composite containerTreeCol = new Composite(container, SWT.NONE);
		containerTreeCol.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL ,SWT.FILL).grab(true,  true).create());
		containerTreeCol.setLayout(Components.zeroMarginGridLayout(1));

		final Composite containerTree = new Composite(containerTreeCol, SWT.NONE);
		containerTree.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL ,SWT.FILL).grab(true,  true).create());

		treePrivileges = new Tree(containerTree, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		treePrivileges.setHeaderVisible(true);

		if (OperatingSystem.isWindows()) {
			treePrivileges.setLinesVisible(false);
		} else {
			treePrivileges.setLinesVisible(true);
		}

		final TreeColumn userColumn = new TreeColumn(treePrivileges,  SWT.NONE);
		userColumn.setText("Privilege");

		final TreeColumnLayout layout = new TreeColumnLayout();
		layout.setColumnData(userColumn, new ColumnWeightData(1));
		containerTree.setLayout(layout);

		tvPrivileges = new TreeViewer(treePrivileges);

		// The column wrapper only binds the viewer to the tree column; text and images come from
		// the viewer-wide PrivilegesTreeLabelProvider.
		new TreeViewerColumn(tvPrivileges, userColumn);
		final PrivilegesTreeLabelProvider pr = new PrivilegesTreeLabelProvider();
		tvPrivileges.setLabelProvider(pr);
		final PrivilegesTreeContentProvider cp = new PrivilegesTreeContentProvider();
		tvPrivileges.setContentProvider(cp);

		// Categories order the roots: any-resource privileges first (0), cluster privileges next
		// (1), other privileges (2), then non-Privilege nodes (3); ViewerSorter orders within a
		// category by label text.
		tvPrivileges.setSorter(new ViewerSorter() {
			@Override
			public int category(final Object element) {
				if (element instanceof Privilege) {
					final Privilege p = (Privilege) element;
					if (p.getResource().isAnyResource()) {
						return 0;
					}
					if (p.getResource().isCluster()) {
						return 1;
					}
					return 2;
				} else {
					return 3;
				}
			}
		});

		// Delete and Enter act only when the matching button is enabled, so keyboard use follows
		// the same mode and selection rules as the buttons.
		treePrivileges.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					if (btnRemovePrivilege.isEnabled()) {
						removePrivileges();
					}
				} else if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
					if (btnEditPrivilege.isEnabled()) {
						editPrivilege();
					}
				}
			}
		});

		// Double-click edits through the same Edit button check as Enter.
		treePrivileges.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				if (btnEditPrivilege.isEnabled()) {
					editPrivilege();
				}
			}
		});

		//Create the popup menu
		final Menu popupMenu = new Menu(treePrivileges);
		treePrivileges.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(final MenuEvent e) {
				// Destroy old menu items
				final MenuItem[] items = popupMenu.getItems();
				for (final MenuItem item : items) {
					item.dispose();
				}

				final IStructuredSelection selection = (IStructuredSelection) tvPrivileges.getSelection();

				// Create controls

				AccMenuItem mnEditPrivilege = new AccMenuItem(popupMenu, SWT.NONE);
				mnEditPrivilege.setText("Edit Privilege...");
				mnEditPrivilege.setEnabled(!mode.equals(Mode.VIEW_2_6) && (selection.size() == 1) && (selection.getFirstElement() instanceof Privilege));
				mnEditPrivilege.setAccelerator(SWT.CR);
				mnEditPrivilege.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						// The handlers also check the button, which stays off in both view modes.
						if (btnEditPrivilege.isEnabled()) {
							editPrivilege();
						}
					}
				});

				AccMenuItem mnRemovePrivilege = new AccMenuItem(popupMenu, SWT.NONE);
				mnRemovePrivilege.setText("Remove Privilege");
				mnRemovePrivilege.setEnabled(!mode.equals(Mode.VIEW_2_6) && (selection.size() == 1) && (selection.getFirstElement() instanceof Privilege));
				mnRemovePrivilege.setAccelerator(SWT.DEL);
				mnRemovePrivilege.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						if (btnRemovePrivilege.isEnabled()) {
							removePrivileges();
						}
					}
				});


				// separator
				new MenuItem(popupMenu, SWT.SEPARATOR);

				// Explain Action menu item
				final AccMenuItem mnExplainAction = new AccMenuItem(popupMenu, SWT.NONE);
				mnExplainAction.setText("Explain Action");
				mnExplainAction.setEnabled((selection.size() == 1) && (selection.getFirstElement() instanceof Action));
				mnExplainAction.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						// The selection was captured when the menu opened, and the menu item is
						// enabled only when that single element is an Action, so the cast holds.
						final Action selectedAction = (Action) selection.getFirstElement();
						MessageDialog.openInformation(getShell(), "Explain Action: " + selectedAction.getName(), String.format("%s:%n%n%s", selectedAction.getName(), selectedAction.getDescription()));
					}
				});
			}
		});
	}



	/**
	 * Places the inherited-role table spanning two rows of the left column with the Add and Remove
	 * buttons to its right.
	 */
	private void createRolesTab() {
		final Composite container = new Composite(tabFolder, SWT.NONE);
		tabRoles.setControl(container);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 5).margins(10, 10).extendedMargins(0, 0, 0, 0).create());

		final Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Other roles from which this role inherits privileges:");
		lblName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  false).span(2,1).align(SWT.FILL, SWT.CENTER).create());

		final Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		containerTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,  true).align(SWT.FILL, SWT.FILL).span(1, 2).create());
		createRolesTable(containerTable);

		btnGrantRoles = new Button(container, SWT.PUSH);
		btnGrantRoles.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.CENTER).create());
		btnGrantRoles.setText("Add...");
		btnGrantRoles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addRoles();
			}
		});

		btnRevokeRoles = new Button(container, SWT.PUSH);
		btnRevokeRoles.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL,SWT.TOP).create());
		btnRevokeRoles.setText("Remove");
		btnRevokeRoles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				revokeRoles();
			}
		});

		// actions
		enableRolesTab(true);
	}

	/**
	 * The table follows the argument; the Add and Remove buttons are forced off in both VIEW
	 * modes.
	 */
	protected void enableRolesTab(final boolean enabled) {
		tableRoles.setEnabled(enabled);

		boolean isEnabled = enabled;
		if ((mode == Mode.VIEW_2_6) || (mode == Mode.VIEW_2_4)) {
			isEnabled = false;
		}
		btnGrantRoles.setEnabled(isEnabled);
		btnRevokeRoles.setEnabled(isEnabled);
	}

	/**
	 * Two-column table of role name with icon and database; equal weights of 5 and 5 give each
	 * column half the width.
	 */
	protected void createRolesTable(final Composite container) {

		final Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,  true).create());

		tableRoles = new Table(containerTable, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		tableRoles.setHeaderVisible(true);

		if (OperatingSystem.isWindows()) {
			tableRoles.setLinesVisible(false);
		} else {
			tableRoles.setLinesVisible(true);
		}

		tableRoles.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					// Delete is ignored while the Remove button is off, such as in view modes or
					// while a save is running.
					if (!btnRevokeRoles.isEnabled()) {
						return;
					}
					revokeRoles();
				}
			}
		});

		final TableColumn colRole = new TableColumn(tableRoles, SWT.NONE);
		colRole.setText("Role");

		final TableColumn colDB = new TableColumn(tableRoles, SWT.NONE);
		colDB.setText("Database");

		final TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(colRole,   new ColumnWeightData(5));
		tableColumnLayout.setColumnData(colDB,   new ColumnWeightData(5));
		containerTable.setLayout(tableColumnLayout);

		tvRoles = new TableViewer(tableRoles);
		final TableViewerColumn tvCol1 = new TableViewerColumn(tvRoles, colRole);
		final TableViewerColumn tvCol2 = new TableViewerColumn(tvRoles, colDB);

		tvCol1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				if ((element == null) || !(element instanceof Role)) {
					return "";
				} else {
					return ((Role) element).getName();
				}
			}

			@Override
			public Image getImage(final Object element) {
				// Each role supplies its own icon path through getIcon16x16.
				if ((null != element) && (element instanceof Role)) {
					return ImageSource.getImage(((Role)element).getIcon16x16());
				} else {
					return super.getImage(element);
				}
			}
		});
		tvCol2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				if ((element == null) || !(element instanceof Role)) {
					return "";
				} else {
					return ((Role) element).getDatabase();
				}
			}
		});

		tvRoles.setContentProvider(new ArrayContentProvider());

		//Create the popup menu
		final Menu popupMenu = new Menu(tableRoles);
		tableRoles.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(final MenuEvent e) {
				// Destroy old menu items
				final MenuItem[] items = popupMenu.getItems();
				for (final MenuItem item : items) {
					item.dispose();
				}

				final TableItem[] selItems = tableRoles.getSelection();
				// If the user worked too fast and the selection is empty there is
				// no way to know which resource the user has right click on.
				if (selItems == null) {
					return;
				}

				// Create controls

				AccMenuItem mnRevokeRoles = new AccMenuItem(popupMenu, SWT.NONE);
				mnRevokeRoles.setText((selItems.length == 1) ? "Revoke Role" : "Revoke Roles");
				mnRevokeRoles.setEnabled(selItems.length > 0);
				mnRevokeRoles.setAccelerator(SWT.DEL);
				mnRevokeRoles.setEnabled(btnRevokeRoles.isEnabled());
				mnRevokeRoles.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						if (btnRevokeRoles.isEnabled()) {
							revokeRoles();
						}
					}
				});
			}
		});
	}

	/**
	 * Asks for confirmation, then revokes roleCache from every selected user through the
	 * controller at once, without waiting for OK.
	 */
	protected void removeGrantees() {
		final TableItem[] selItems = tableGrantees.getSelection();
		if ((selItems == null) || (selItems.length == 0)) {
			return;
		}

		boolean confirmed = MessageDialog.openQuestion(getShell(), "Remove Grantees",
				selItems.length == 1 ? "Revoke this role from the selected grantee?" : "Revoke this role from the " + selItems.length + " selected grantees?");
		if (!confirmed) {
			return;
		}

		final List<Role> revokedRoles = new ArrayList<>();
		revokedRoles.add(roleCache);
		// Every user maps to the same single-element list holding roleCache, which is the shape
		// revokeRoles expects for per-user role lists.
		final HashMap<User, List<Role>> revokedUsers = new HashMap<>();
		for (final TableItem selItem : selItems) {
			if (selItem.getData() instanceof User) {
				revokedUsers.put((User) selItem.getData(), revokedRoles);
			}
		}
		final Display display = getShell().getDisplay();

		controller.revokeRoles(connection, revokedUsers, revUsers -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			// The success callback removes only the users the controller reports as revoked from
			// grantees.
			for (final User revokedUser : revUsers) {
				grantees.remove(revokedUser);
			}
			tvGrantees.refresh(true, true);
		}, (revUsers, failedUser, errMsg) -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			// On failure the users revoked before the error are still removed, then the failed
			// user's name, or an empty name when null, goes into the error message.
			for (final User revokedUser : revUsers) {
				grantees.remove(revokedUser);
			}
			tvGrantees.refresh(true, true);
			String failedName = "";
			if (failedUser != null) {
				failedName = failedUser.getName();
			}
			MessageDialog.openError(getShell(), "Removing Grantees", "Failed to remove grantee " + failedName + ".\n\n" + errMsg );
		}, r -> display.asyncExec(r));
	}

	/**
	 * Picks users through UserSelectionDialog, scoped to the Database field's text, and grants
	 * roleCache to them through the controller immediately.
	 */
	protected void addGrantees() {
		final UserSelectionDialog dlg = new UserSelectionDialog(getShell(), controller, connection, txtDatabase.getText());
		final int res = dlg.open();
		if (res != Window.OK) {
			return;
		}

		final List<Role> roles = new ArrayList<>();
		roles.add(roleCache);
		final List<User> users = dlg.getSelectedUsers();
		final Display display = getShell().getDisplay();

		controller.grantRoles(connection, users, roles, newGrantees -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			// Only users with no matching entry already listed are appended, so granting to an
			// existing grantee adds no duplicate row.
			for (final User newGrantee : newGrantees) {
				if (!isGranteeAlreadyShowing(newGrantee)) {
					grantees.add(newGrantee);
				}
				tvGrantees.refresh(true, true);
			}
		}, (newGrantees, failedGrantee, errMsg) -> {
			//The tab being disposed means the dialog was closed while we were working hard in a background thread
			//Therefore we just return to avoid touching disposed controls
			if (tabGrantees.isDisposed()) {
				return;
			}

			// On failure the users granted before the error are still added, then the error names
			// the failed user, or shows an empty name when null.
			for (final User newGrantee : newGrantees) {
				if (!isGranteeAlreadyShowing(newGrantee)) {
					grantees.add(newGrantee);
				}
				tvGrantees.refresh(true, true);
			}
			String failedName = "";
			if (failedGrantee != null) {
				failedName = failedGrantee.getName();
			}
			MessageDialog.openError(getShell(), "Add Grantees", "Failed to grant this role to "  + failedName + ".\n\n" + errMsg);
		}, r -> display.asyncExec(r));
	}

	/**
	 * Linear scan of grantees using User.matches rather than equals; returns false on an empty
	 * list.
	 */
	protected boolean isGranteeAlreadyShowing(final User newGrantee) {
		for (final User grantee : grantees) {
			if (grantee.matches(newGrantee)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Opens EditUserDialog on a clone of the one selected user and, on OK, refetches the grantee
	 * list.
	 */
	protected void editGrantee() {
		final TableItem[] selItems = tableGrantees.getSelection();
		if ((selItems == null) || (selItems.length != 1)) {
			return;
		}

		if (!(selItems[0].getData() instanceof User)) {
			return;
		}

		final User grantee = (User) selItems[0].getData();
		final EditUserDialog userDialog = new EditUserDialog(getShell(), false, controller);
		userDialog.setDatabaseInfo(connection, grantee.getDatabase());
		userDialog.setUser(grantee.clone());

		final int res = userDialog.open();
		if (res != Window.OK) {
			return;
		}

		// Negating isLocalGrantees repeats the last scope: a local list means getGrantees(false),
		// an all-databases list means getGrantees(true).
		getGrantees(!isLocalGrantees);			//Refresh current list of grantees
	}

	/**
	 * Adds inherited roles chosen in RoleSelectionDialog, scoped to the role's database; only
	 * roleCache changes, and the server sees it when OK saves the role.
	 */
	protected void addRoles() {
		final RoleSelectionDialog roleDlg = new RoleSelectionDialog(getShell(), controller, connection, roleCache.getDatabase());
		roleDlg.setOkText("Add");
		final int res = roleDlg.open();
		if (res != Window.OK) {
			return;
		}

		final List<Role> roles = roleDlg.getSelectedRoles();
		roleCache.grantRoles(roles);
		// tvRoles takes roleCache.getRoles() as input, so refreshing shows the roles just granted.
		tvRoles.refresh(true, true);
	}

	/**
	 * Collects the Role behind each selected row and removes them from roleCache; nothing reaches
	 * the server until OK.
	 */
	protected void revokeRoles() {
		final TableItem [] selItems = tableRoles.getSelection();
		if ((selItems == null) || (selItems.length == 0)) {
			return;
		}

		final List<Role> revokedRoles = new ArrayList<>();
		for (final TableItem selItem : selItems) {
			if (selItem.getData() instanceof Role) {
				revokedRoles.add((Role) selItem.getData());
			}
		}

		roleCache.revokeRoles(revokedRoles);
		tvRoles.refresh(true, true);
	}

	@Override
	protected void okPressed() {
		switch (mode) {
		case ADD_NEW_2_6:
			createNewRole();
			break;
		case EDIT_2_6:
			updateRole();
			break;
		default:
			super.okPressed();
			break;
		}
	}

	/**
	 * Disables the tabs, copies the name and database fields into roleCache, and asks the
	 * controller to create the role.
	 */
	protected void createNewRole() {
		enablePrivilegesTab(false);
		enableRolesTab(false);
		enableGranteesTab(false);

		updateCachedRoleFromShell();
		final Display display = getShell().getDisplay();

		// super.okPressed inside the lambda calls the base class, so success closes the dialog
		// without re-entering this override; failure shows the error and re-enables the tabs for
		// another try.
		controller.createRole(connection, roleCache, role -> super.okPressed(), (role, errMsg) -> {
			MessageDialog.openError(getShell(), "Add Role", "Failed to add role:\n\n" + errMsg);
			enablePrivilegesTab(true);
			enableRolesTab(true);
			enableGranteesTab(true);
		}, r -> display.asyncExec(r));
	}

	/**
	 * Same sequence as createNewRole but calls updateRole on the controller; the Grantees tab is
	 * re-enabled on failure because this runs only in EDIT_2_6.
	 */
	protected void updateRole() {
		enablePrivilegesTab(false);
		enableRolesTab(false);
		enableGranteesTab(false);

		updateCachedRoleFromShell();
		final Display display = getShell().getDisplay();

		controller.updateRole(connection, roleCache, role -> super.okPressed(), (role, errMsg) -> {
			MessageDialog.openError(getShell(), "Update Role", "Failed to update role:\n\n" + errMsg);
			enablePrivilegesTab(true);
			enableRolesTab(true);
			enableGranteesTab(true);

		}, r -> display.asyncExec(r));
	}
}
