/*
 * Lets the user pick one or more database users, either by typing a name or by choosing rows from
 * a table of the users of the selected database. createDialogArea builds a read-only combo of the
 * connection's database names, a name field and a multi-select table, and updateContents then asks
 * for the default database's users. getDatabaseRoles caches each database's user list in dbUsers
 * once the controller replies, and shows it only if that database is still chosen. okPressed
 * gathers the typed name and the table selection into selectedUsers, which callers read afterwards
 * through getSelectedUsers.
 */
package t3.dataman.gui.userrolemanager;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Users selection dialog
 *
 */
public class UserSelectionDialog extends SmartSizeDialogBase {
	protected UserManagementController controller;
	protected Connection connection;
	protected String defaultDatabase;
	/**
	 * Per-database cache of fetched users. Only the success callback fills it, so a database whose
	 * fetch failed is requested again the next time it is selected.
	 */
	protected HashMap<String, List<User>> dbUsers = new HashMap<>();
	/**
	 * Accumulates across okPressed calls and keeps duplicates. The typed user comes first, then
	 * the selected table rows in table order.
	 */
	protected List<User> selectedUsers = new ArrayList<>();

	protected Text txtUserName;
	protected Label lblUserName;
	protected Label lblChooseUsers;

	private Combo comoDBs;
	private Table usersTable;
	private TableViewer tvUsers;

	public UserSelectionDialog(Shell parentShell, UserManagementController controller, Connection connection, String defaultDatabase) {
		super(parentShell);
		this.controller = controller;
		this.connection = connection;
		this.defaultDatabase = defaultDatabase;

		setShellText("Choose User(s)");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Width hint is 450 and height hint is two thirds of the shell's current height converted
		// to logical units.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
											.grab(true, true).hint(450, SwtUtils.physical2LogicalY(getShell().getSize().y) * 2 / 3).create());

		Label lblDatabase = new Label(container, SWT.NONE);
		lblDatabase.setText("Select database where users are defined");
		comoDBs = new Combo(container, SWT.DROP_DOWN|SWT.READ_ONLY);
		comoDBs.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		comoDBs.setText(defaultDatabase);

		// i is the index each name gets in the combo, so select(i) marks the default database. If
		// defaultDatabase is not among the names, nothing is selected here.
		int i=0;
		for(String database:connection.getDatabaseNames()){
			comoDBs.add(database);
			if (database.equals(defaultDatabase))
				comoDBs.select(i);
			i++;
		}
		comoDBs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A negative index means no item is selected, so no fetch is started.
				int selIndex = comoDBs.getSelectionIndex();
				if (selIndex<0)
					return;
				// get database roles
				getDatabaseRoles(comoDBs.getItem(selIndex));
			}
		});

		lblUserName = new Label(container, SWT.NONE);
		lblUserName.setText("Enter user name:");
		txtUserName = new Text(container, SWT.BORDER);
		txtUserName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		txtUserName.addKeyListener(new KeyAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the name field commits the dialog just as the Add button does.
				if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
					okPressed();
				}
			}
		});

		lblChooseUsers = new Label(container, SWT.NONE);
		lblChooseUsers.setText("Or choose user(s):");

		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		usersTable = new Table(containerTable, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI);
		usersTable.setHeaderVisible(false);
		usersTable.setLinesVisible(false);

		usersTable.addKeyListener(new KeyAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the table also commits, using the rows selected at that moment.
				if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
					okPressed();
				}
			}
		});

		usersTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click anywhere in the table commits with the current selection.
				okPressed();
			}
		});

		TableColumn colUsers = new TableColumn(usersTable, SWT.NONE);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		// A single column with weight 1 takes the table's full width, so the user label uses the
		// whole row.
		tableColumnLayout.setColumnData(colUsers, new ColumnWeightData(1));
		
		containerTable.setLayout(tableColumnLayout);

		tvUsers = new TableViewer(usersTable);
		
		new TableViewerColumn(tvUsers, colUsers);

		tvUsers.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				if (element != null && element instanceof User) {
					User user = (User) element;
					// For example, a user named admin in database sales is shown as "admin @
					// sales".
					return (user.getName() + " @ " + user.getDatabase());
				}
				return "";
			}
			@Override
			public Image getImage(Object element) {
				if ((null != element) && (element instanceof User))
					return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");
				return super.getImage(element);
			}
		});
		// ViewerSorter orders rows by their label text.
		tvUsers.setSorter(new ViewerSorter());
		tvUsers.setContentProvider(new ArrayContentProvider());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create Add and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, "Add", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void okPressed() {
		if (!txtUserName.getText().isEmpty()) {
			// The typed name is paired with the combo's current text as its database. A typed name
			// and selected rows can both be added in one press.
			selectedUsers.add(new User(txtUserName.getText(), comoDBs.getText()));
		}
		TableItem[] selItems = usersTable.getSelection();
		if (selItems != null) {
			for (TableItem selItem: selItems) {
				// The TableViewer stores each row's element as the item data, so only User rows
				// are collected.
				if (selItem.getData() instanceof User) {
					selectedUsers.add((User) selItem.getData());
				}
			}
		}
		super.okPressed();
	}

	@Override
	protected void updateContents() {
		// Loads the default database's users when the dialog contents are first shown, and puts
		// the cursor in the name field.
		getDatabaseRoles(defaultDatabase);
		txtUserName.setFocus();
	}

	protected void showDBUsers(String database) {
		// A database with no cached list gives a null input.
		tvUsers.setInput(dbUsers.get(database));
	}

	public List<User> getSelectedUsers() {
		return selectedUsers;
	}

	public void getDatabaseRoles(final String databaseName) {
		// if we have already retrieved users for this database, show them now
		if (dbUsers.containsKey(databaseName)) {
			showDBUsers(databaseName);
			return;
		}
		// Clears the table while the fetch is pending, so the previous database's users are not
		// left on screen under the new selection.
		tvUsers.setInput(new ArrayList<>());
		// The display is captured now and used by the executor lambda passed last, which posts
		// each Runnable to the UI thread with asyncExec.
		Display display = getShell().getDisplay();
		controller.getUsers(connection, databaseName,
				new Function<UserList, Void>() {
					@Override
					public Void apply(UserList users) {
						// The dialog may close before the reply arrives. Checking disposal first
						// avoids touching disposed widgets.
						if (usersTable.isDisposed())
							return null;
						dbUsers.put(databaseName, users.getUsers());
						// A late reply for a database the user has since left is still cached but
						// not shown, so switching back to it shows the users without a new fetch.
						if (comoDBs.getText().trim().equals(databaseName))	// apply only for the database currently selected
							showDBUsers(databaseName);
						return null;
					}
				}, new Function<String, Void>() {
					@Override
					public Void apply(String errMsg) {
						if (usersTable.isDisposed())
							return null;
						// Nothing is cached on error, so choosing this database again retries the
						// fetch.
						MessageDialog.openInformation(getShell(), "Database Users", "Could not read users from database " +
								databaseName + "\n\n" + errMsg);
						return null;
					}
				}, (r) -> display.asyncExec(r));
	}
}
