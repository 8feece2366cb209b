/*
 * Shows the roles of one database on a connection in a one-column table, with a filter combo,
 * Add/Edit/Remove/Refresh buttons, a context menu, and labels for the host and database. Filter
 * changes and user actions lead to refresh(), which asks the UserManagementController for roles.
 * Its success callback filters them and hands them to the TableViewer through showRoles, which
 * also keeps currentRolesList as the list the viewer shows. Button and menu states are recomputed
 * from the table selection and the server version, since adding and removing need 2.6.0 or later.
 * The database field stays null until setDatabaseInfo runs, and refresh passes it to the
 * controller as it is.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.userrolemanager.role.RoleDialog;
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

public class RolesTab extends Composite implements Connected, Refreshable  {
	
	private static final String EDIT_CAPTION = "Edit...";
	private static final String VIEW_CAPTION = "View...";
	
	protected final AppWindow appWindow;
	protected final UserManagementController userController;
	
	protected Connection connection;
	protected String database;
	
	protected Composite databaseInfoBar;
	protected Label lblHostDescription;
	protected Label lblDB;
	protected Composite bottomStatusBar;
	protected Label lblStatus;
	/**
	 * Same list object the viewer gets as input, so removing entries here and calling
	 * tvRoles.refresh updates the rows without a new setInput; showRoles replaces it on every
	 * reload.
	 */
	protected List<Role> currentRolesList = new ArrayList<Role>();
	
	Combo comboFilter;

	TableViewer tvRoles;
		
	private Button btnAddRole;
	private Button btnEditRole;
	private Button btnDeleteRole;
	private Table tableRoles;
	private Button btnRefresh;
	
	
	public RolesTab(Composite parent, AppWindow appWindow, Connection connection, UserManagementController controller) 
	{
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		this.connection = connection;
		this.userController = controller;
		// Runs from the constructor, so connection and userController must already be assigned:
		// createMainContentArea reads connection for its version checks.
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
	
	/** when ever the focus goes to the dialog we want to get the toolbar to reflect this */
	protected void gotOverallFocus() 
	{
		appWindow.enableToolbarUserRoleTab();
	}

	protected void createDialogArea(Composite parent) 
	{
		// Stacks four rows in one column in this order: info bar, separator, main content, status
		// bar.
		parent.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).extendedMargins(0, 0, 0, 0).margins(2,2).create());
		createDatabaseInfoBar(parent);
		
		// HORIZONTAL LINE:
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());


		Composite mainConatiner = new Composite(parent, SWT.NONE);
		mainConatiner.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		createMainContentArea(mainConatiner);	
		
		createBottomStatusBar(parent);
		
		parent.pack(true);
	}
	
	private void createMainContentArea(Composite container)
	{
		// Two columns: the filter row spans both, the table spans one column and four rows on the
		// left, and the four buttons stack in the right column.
		container.setLayout(Components.zeroMarginGridLayout(2));
		
		Composite containerFilter = new Composite(container, SWT.NONE);
		containerFilter.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		containerFilter.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());

		
		Label lblFilter = new Label(containerFilter, SWT.NONE);
		lblFilter.setText("Filter roles by: ");
		
		comboFilter = new Combo(containerFilter, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFilter.setItems(getRoleComboItems());
		// On servers before 2.6.0 the only entry is "Only Built-In Roles" at index 0, which
		// getSelectedFilter maps to ALL.
		comboFilter.select(0);
		
		comboFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// A filter change reloads from the controller instead of filtering the rows
				// already shown.
				refresh();
			}
		});
		
		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		containerTable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).span(1, 4).create());
		
		createRolesTable(containerTable);
		
		// BUTTONS
		btnAddRole = new Button(container, SWT.PUSH);
		btnAddRole.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnAddRole.setText("Add...");
		// Adding needs server 2.6.0 or later; enableButtons applies the same rule again whenever
		// the selection changes.
		btnAddRole.setEnabled(connection.isVersionOrLater(2, 6, 0));
		btnAddRole.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				gotOverallFocus();
				addRole();
			}
		});
		
		btnEditRole = new Button(container, SWT.PUSH);
		btnEditRole.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnEditRole.setText("Edit...");
		// Edit and Remove stay disabled until a selection exists and enableButtons turns them on.
		btnEditRole.setEnabled(false);
		btnEditRole.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				gotOverallFocus();
				editRole();
			}
		});
		
		btnDeleteRole = new Button(container, SWT.PUSH);
		btnDeleteRole.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
		btnDeleteRole.setText("Remove");
		btnDeleteRole.setEnabled(false);
		
		btnDeleteRole.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				gotOverallFocus();
				removeRoles();
			}
		});
		
		btnRefresh = new Button(container, SWT.PUSH);
		btnRefresh.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).create());
		btnRefresh.setText("Refresh");

		btnRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				gotOverallFocus();
				refresh();
			}
		});
		
	}
	
	private void createRolesTable(Composite container) 
	{	
		Composite containerTable = new Composite(container, SWT.NONE);
		// TableColumnLayout needs the table to be the only child of its composite, so the table
		// gets its own wrapper here.
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		tableRoles = new Table(containerTable, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		tableRoles.setHeaderVisible(true);

		if (OperatingSystem.isWindows()) { 
			tableRoles.setLinesVisible(false);
		} else {	// Linux/Mac
			tableRoles.setLinesVisible(true);
		}
		
		TableColumn colRole = new TableColumn(tableRoles, SWT.NULL);
		colRole.setText("Roles");
				
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// Weight 1 on the only column gives it the whole width of the wrapper as it resizes.
		tableColumnLayout.setColumnData(colRole, new ColumnWeightData(1));
			
		containerTable.setLayout(tableColumnLayout);
			
		// viewer:
		tvRoles = new TableViewer(tableRoles);
		
		// Binds the viewer to the existing column, so the label provider set next draws its cells.
		new TableViewerColumn(tvRoles, colRole);
		tvRoles.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element != null && element instanceof Role) {
					Role role = (Role) element;
					return role.getName();	
				}
				
				return "<unknown>";
			}

			@Override
			public Image getImage(Object element)
			{
				if (null != element && element instanceof Role) {
					return ImageSource.getImage(((Role) element).getIcon16x16());
				}

				return super.getImage(element);
			}
		});
		
		// ArrayContentProvider turns the List given to setInput into one row per Role.
		tvRoles.setContentProvider(new ArrayContentProvider());
		
		tvRoles.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) 
			{
				// Double-click or Enter opens the dialog; editRole does nothing unless exactly one
				// row is selected.
				editRole();
			}
		});

		tvRoles.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				enableButtons();
			}
		});
		
		tableRoles.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) 
			{
				// The Delete key goes through the same path as the Remove button, including its
				// checks and confirmation.
				if (e.keyCode == SWT.DEL) {
					removeRoles();
				}
			}
		});
		
		tableRoles.addFocusListener(new FocusAdapter()  {
			public void focusGained(FocusEvent e) 
			{
				gotOverallFocus();
			}
		});

		// setup main table popup-menu which is dynamically filled with the correct items depending on the number of selected rows. (context-dependent menu)
		final Menu popupMenu = new Menu(tableRoles);
		tableRoles.setMenu(popupMenu);
		popupMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) 
			{
				// The menu is rebuilt each time it opens: old items are disposed so the entries
				// match the current selection.
				final MenuItem[] items = popupMenu.getItems();
				for(final MenuItem item: items)	{
					item.dispose();
				}
				final TableItem selItems[] = tableRoles.getSelection();
				if (selItems == null) {
					return;
				}
				
				// An empty caption means no selection, several rows, or a non-Role row; the item
				// then reads "Edit..." and is disabled.
				String editCaption = getEditCaption();
				
				final AccMenuItem mnEditRole = new AccMenuItem(popupMenu, SWT.NONE);
				if (editCaption.isEmpty()) {
					mnEditRole.setText(EDIT_CAPTION);
					mnEditRole.setEnabled(false);
				} else {
					mnEditRole.setText(editCaption);
				}
				
				
				// SWT.CR and SWT.DEL match the keys already handled by the viewer's open listener
				// and the table's key listener.
				mnEditRole.setAccelerator(SWT.CR);
				mnEditRole.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent ev) 
					{
						editRole();
					}
				});
														
				final AccMenuItem mnRevokeRoles = new AccMenuItem(popupMenu, SWT.NONE);
				mnRevokeRoles.setText("Remove");
				mnRevokeRoles.setAccelerator(SWT.DEL);
				// Enabled only when every selected Role is user-defined, as enableDelete checks.
				mnRevokeRoles.setEnabled(enableDelete());
				mnRevokeRoles.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent ev) 
					{
						removeRoles();
					}
				});
			}
		});
		
		
	}

	
	
	/**
	 * Create bar that shows the connected host and the selected database.
	 * @param container main dialog.
	 */
	protected void createDatabaseInfoBar(Composite container) 
	{		
		databaseInfoBar = new Composite(container, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).equalWidth(false).spacing(2, 0).margins(0, 0).extendedMargins(3, 3, 5, 0).create());

		// HOST
		final Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));		
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

				
		final Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));		
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
	}

	/**
	 * Create the status bar at the bottom of the tab.
	 * @param parent main dialog.
	 * @return the status bar container.
	 */
	protected Composite createBottomStatusBar(Composite parent) 
	{
		bottomStatusBar = new Composite(parent, SWT.BORDER);
		bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(5, 0).margins(0, 0).extendedMargins(3, 3, 2, 2).create());
		
		lblStatus = new Label(bottomStatusBar, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		
		return bottomStatusBar;
	}

	/** set the database whose roles are shown and update the info bar */
	public void setDatabaseInfo(String databaseName)
	{
		// Stored for refresh and addRole, which both pass it on as the target database.
		this.database = databaseName;
		
		lblHostDescription.setText(connection.getConnectionInfo().toShortString());
		lblDB.setText(databaseName);
		
		// Lays out again with the new label texts so longer names are not clipped.
		databaseInfoBar.layout(true, true);
	}
	
	@Override
	public void refresh() 
	{
		refresh(null);
	}

	public void refresh(final Role selectWhenDone) 
	{
		// The filter is read once before the request, so changing the combo while it is pending
		// does not change how this result is filtered.
		final RoleFilters activeFilter = getSelectedFilter();
		
		// Both ALL and BUILTIN ask for built-in roles and only USER leaves them out; BUILTIN then
		// removes user-defined roles on the client side below.
		boolean includeBuiltInRoles = !activeFilter.equals(RoleFilters.USER);
		userController.getRoles(connection, database, includeBuiltInRoles, true, new Function<List<Role>, Void>() 
			{
				@Override
				public Void apply(List<Role> roles) 
				{					
					if (activeFilter.equals(RoleFilters.BUILTIN)) {
						List<Role> onlyBuiltIn = new ArrayList<Role>();
						for (Role role : roles) {
							if (role.getRoleType().equals(Role.RoleTypes.BUILTIN)) {
								onlyBuiltIn.add(role);
							}
						}
						roles = onlyBuiltIn;
					}
					
					// showRoles replaces currentRolesList before the lookup below, so the search
					// runs over the new rows.
					showRoles(roles);
					
					// Do we have a role to select?
					if (selectWhenDone != null && !RolesTab.this.isDisposed()) {
						for (Role role : currentRolesList) {
							if (role.getName().equals(selectWhenDone.getName()) && role.getDatabase().equals(selectWhenDone.getDatabase())) {
								tvRoles.setSelection(new StructuredSelection(role));
								break;
							}
						}
					}
					return null;
				}
			}, 
			new Function<String, Void>() 
			{
				@Override
				public Void apply(String errMsg) 
				{
					// No error dialog is shown if the tab was disposed while the request was
					// pending.
					if (RolesTab.this.isDisposed()) {
						return null;
					}
					
					MessageDialog.openError(RolesTab.this.getShell(), "Roles", "Could not read roles:\n" + errMsg);
					
					return null;
				}
			}
		);
	}

	private void showRoles(List<Role> roles) 
	{		
		// Results can arrive after the tab is closed, and setInput on a disposed viewer must be
		// avoided.
		if (isDisposed()) {
			return;
		}	
		currentRolesList = roles;
		tvRoles.setInput(roles);
	}
	
	protected void addRole()
	{
		RoleDialog dlg = new RoleDialog(getShell(), userController, RoleDialog.Mode.ADD_NEW_2_6);
		dlg.setConnection(connection);
		
		// The new role starts with an empty name, the current database and USER type; after OK,
		// refresh(newRole) reloads and selects it by name and database.
		Role newUserDefRole = new Role("", database);
		newUserDefRole.setRoleType(Role.RoleTypes.USER);
		dlg.setRole(newUserDefRole);
		
		int res = dlg.open();
		if (res != Window.OK) {
			return;
		}
		
		Role newRole = dlg.getRole();
		refresh(newRole);
	}
	
	private void editRole() 
	{
		IStructuredSelection selection = (IStructuredSelection) tvRoles.getSelection();
		if (selection.size() != 1) {
			return;
		}
		
		Role selectedRole = (Role) selection.getFirstElement();
		RoleDialog.Mode mode;
		
		// Non-user roles open read-only in VIEW_2_6 and user roles in EDIT_2_6; servers before
		// 2.6.0 always get VIEW_2_4, whatever the role type.
		if (!selectedRole.getRoleType().equals(Role.RoleTypes.USER)) {
			mode = RoleDialog.Mode.VIEW_2_6;
		} else {
			mode = RoleDialog.Mode.EDIT_2_6;
		}
		
		if (!connection.isVersionOrLater(2, 6, 0)) {	
			mode = RoleDialog.Mode.VIEW_2_4;
		}
		
		RoleDialog editor = new RoleDialog(getShell(), userController, mode);
		editor.setConnection(connection);
		
		editor.setRole(selectedRole);
	
		int res = editor.open();
		
		if (res != Window.OK) {
			return;
		}
		
		// Only edit mode reloads and reselects the edited role; view modes leave the list as it
		// was.
		if (mode != RoleDialog.Mode.VIEW_2_6 && mode != RoleDialog.Mode.VIEW_2_4) { // it gets here only after OK
			refresh(editor.getRole());
		}
	}
	
	protected void removeRoles() 
	{
		TableItem [] selItems = tableRoles.getSelection();
		if (selItems == null || selItems.length == 0) {
			return;
		}
		
		// Returns without a message when any selected Role is not user-defined.
		if (!enableDelete()) {
			return;
		}
		
		if (selItems.length == 1 && selItems[0].getData() instanceof Role && ((Role)selItems[0].getData()).getRoleType().equals(Role.RoleTypes.BUILTIN) ) {
			MessageDialog.openInformation(getShell(), "Remove Role", "Built-in roles cannot be removed."); 
			return;
		}

		List<Role> roles = new ArrayList<Role>();
		for (TableItem selItem : selItems) {
			if (selItem.getData() instanceof Role) {
				Role role = (Role) selItem.getData();
				if (!role.getRoleType().equals(Role.RoleTypes.BUILTIN)) {
					roles.add(role);
				}
			}
		}

		if (roles.size() == 0) {
			MessageDialog.openInformation(getShell(), "Remove Role", "Built-in roles cannot be removed.");
			return;
		}

		// One role asks "Remove selected user-defined role?"; three roles ask "Remove 3 selected
		// user-defined roles?".
		boolean confirmed = MessageDialog.openQuestion(getShell(), "Remove Roles", 
			roles.size() == 1 ? "Remove selected user-defined role?" : "Remove " + roles.size() + " selected user-defined roles?");
		
		if (!confirmed) {
			return;
		}

		// The table and all buttons stay disabled while the delete runs; both callbacks enable
		// them again.
		enableUI(false);
		
		final Display display = getShell().getDisplay();
		
		// The third argument posts each runnable through display.asyncExec, which runs it on the
		// SWT UI thread where widgets may be changed.
		userController.deleteRoles(connection, roles, 
				(List<Role> deletedRoles) -> 
				{
					// Deleted roles are taken out of the viewer's input list and the viewer is
					// refreshed, so nothing needs to be reloaded from the server.
					for (Role deletedRole : deletedRoles)	{
						currentRolesList.remove(deletedRole);
					}
						
					enableUI(true);
					tvRoles.refresh(true, true);
				},
				(List<Role> failedRoles, Role failedRole, String errMsg) -> 
				{
					// Removes the roles in the first list from the shown list, then reports
					// failedRole by name, or with an empty name when it is null.
					for (Role role : failedRoles)	{
						currentRolesList.remove(role);
					}
					tvRoles.refresh(true, true);
					
					String failedName = "";
						
					if (failedRole != null) {
						failedName = failedRole.getName();
					}

					MessageDialog.openError(
						getShell(), 
						"Remove Roles", 
						"Failed to remove role " + failedName + "\n\n" + errMsg);
					enableUI(true);
				},
				(Runnable r) -> display.asyncExec(r)
			);
	}
	
	protected void enableUI(boolean enabled) 
	{
		tableRoles.setEnabled(enabled);
		if (enabled) {
			// Re-enabling goes through enableButtons so the version and selection rules apply,
			// rather than turning every button on.
			enableButtons();  // same as default state
		} else { 
			btnAddRole.setEnabled(enabled);
			btnEditRole.setEnabled(enabled);
			btnDeleteRole.setEnabled(enabled);
			btnRefresh.setEnabled(enabled);
		}
	}
	
	private String[] getRoleComboItems() 
	{
		// Entry order must match the indexes in getSelectedFilter: 0 is ALL, 1 is USER, 2 is
		// BUILTIN.
		if (connection.isVersionOrLater(2, 6, 0)) {
			return new String[] { "Built-In and User-Defined Roles", "Only User-Defined Roles", "Only Built-In Roles" };
		} else {
			return new String[] { "Only Built-In Roles" };
		}
	}
	
	private enum RoleFilters 
	{	
		ALL,
		USER,
		BUILTIN;
	}

	private RoleFilters getSelectedFilter()
	{
		// getSelectionIndex returns -1 when nothing is selected, which falls through to ALL.
		switch (comboFilter.getSelectionIndex()) {
			case 0:
				return RoleFilters.ALL;
			case 1:
				return RoleFilters.USER;
			case 2:
				return RoleFilters.BUILTIN;
		}
		
		// This should never happen.
		return RoleFilters.ALL;
	}
	
	protected void enableButtons() 
	{
		boolean is2_6 = connection.isVersionOrLater(2, 6, 0);

		final TableItem selItems [] = tableRoles.getSelection();
		
		// Refresh is always on; Add depends only on the server version.
		btnRefresh.setEnabled(true);
		btnAddRole.setEnabled(is2_6);
		
		if (selItems == null || selItems.length == 0 ) {
			btnEditRole.setEnabled(false);
			btnDeleteRole.setEnabled(false);
		} else {  
			// With several rows selected, Edit resets to "Edit..." and is disabled; with one Role
			// row, the caption becomes "View..." or "Edit..." from its type.
			if (selItems.length > 1) {
				btnEditRole.setText(EDIT_CAPTION);
				btnEditRole.setEnabled(false);
			} else { 
				if (selItems[0].getData() instanceof Role) {
					btnEditRole.setText(getEditCaption());
					btnEditRole.setEnabled(true);
				} 
			}
			
			// Remove needs both an all-user-defined selection and a 2.6.0 or later server.
			btnDeleteRole.setEnabled(enableDelete() && is2_6);
		}
	}
	
	protected boolean enableDelete() 
	{
		TableItem selItems [] = tableRoles.getSelection();
		if (selItems == null || selItems.length == 0) {
			return false;
		}
		
		for (TableItem selItem : selItems) {
			// Rows whose data is not a Role are skipped. Two user-defined roles give true; adding
			// a built-in one to the selection gives false.
			if (selItem.getData() instanceof Role && !((Role)selItem.getData()).getRoleType().equals(Role.RoleTypes.USER)) {
				return false;
			}
		}
		
		return true;
	}
	
	protected String getEditCaption() 
	{
		TableItem selItems [] = tableRoles.getSelection();
		// The empty string means "no single Role selected"; the popup menu treats it as a reason
		// to disable the edit item.
		if (selItems == null || selItems.length != 1) { return ""; }

		if (selItems[0].getData() instanceof Role) {  
			if (!((Role)selItems[0].getData()).getRoleType().equals(Role.RoleTypes.USER)) {
				return VIEW_CAPTION;
			}
			return EDIT_CAPTION;
		} else {
			return "";
		}
	}
}
