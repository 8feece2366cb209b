/*
 * Shows a dialog where the user either types a role name or picks one or more roles listed for a
 * database, and collects the choices for the caller. The database combo lists the connection's
 * databases, minus those for which DatabaseNode.isDollarExternal is true. Choosing a database
 * calls getDatabaseRoles, which shows a cached list from dbRoles or asks the controller for the
 * roles and caches them when its callback answers. On OK, the typed name and every selected table
 * row are appended to selectedRoles, which getSelectedRoles hands back once the dialog has closed.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Role;

/**
 * Dialog that allows to select roles from a database or to enter a role name
 */
public class RoleSelectionDialog extends SmartSizeDialogBase {
    protected UserManagementController controller;
    protected Connection connection;
    protected String defaultDatabase;
    /**
     * Role lists cached per database name; an entry is stored only when loading succeeds, so a
     * failed database is requested again the next time it is chosen.
     */
    protected HashMap<String, java.util.List<Role>> dbRoles = new HashMap<>();
    /**
     * Filled only by okPressed; a typed name and a selected row are added as separate entries even
     * when they share a name.
     */
    protected java.util.List<Role> selectedRoles = new ArrayList<>();

    protected Text txtRoleName;
    protected Label lblRolerName;
    protected Label lblChooseRoles;
    private Combo comboDBs;
    private Table rolesTable;
    private TableViewer tvRoles;
    /**
     * Read only when the button bar is built, so setOkText has an effect only if called before
     * that.
     */
    protected String okText = "Add";


    /**
     * Create the dialog.
     *
     * @param parentShell  shell
     * @param controller user management controller
     * @param connection connection
     * @param defaultDatabase database selected initially
     */
    public RoleSelectionDialog(Shell parentShell, UserManagementController controller, Connection connection, String defaultDatabase) {
        super(parentShell);

        this.controller = controller;
        this.connection = connection;
        this.defaultDatabase = defaultDatabase;

        setShellText("Choose Role(s)");
    }


    /*
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);

        // The height hint is two thirds of the shell's current height after conversion to logical
        // units, e.g. a logical height of 600 gives a hint of 400.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .hint(450, SwtUtils.physical2LogicalY(getShell().getSize().y) * 2 / 3).create());

        Label lblDatabase = new Label(container, SWT.NONE);
        lblDatabase.setText("Select database where roles are defined:");

        comboDBs = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboDBs.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        comboDBs.setText(defaultDatabase);
        // Counts only the names actually added, so it stays equal to the combo index when names
        // are skipped; if the second name is skipped and the third equals defaultDatabase, index 1
        // is selected.
        int i = 0;
        for (String database : connection.getDatabaseNames()) {
            if( DatabaseNode.isDollarExternal(database) )
                continue;

            comboDBs.add(database);
            if( database.equals(defaultDatabase))
                comboDBs.select(i);
            i++;
        }
        // Falls back to the first database when defaultDatabase was not listed, so the roles table
        // is loaded whenever the combo has any item.
        if((comboDBs.getSelectionIndex() == -1) && (comboDBs.getItemCount() > 0))
            comboDBs.select(0);
        comboDBs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refreshAvailableRoles();
            }
        });

        lblRolerName = new Label(container, SWT.NONE);
        lblRolerName.setText("Enter role name:");
        txtRoleName = new Text(container, SWT.BORDER);
        txtRoleName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtRoleName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the name field confirms the dialog just like the OK button.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }});

        lblChooseRoles = new Label(container, SWT.NONE);
        lblChooseRoles.setText("Or choose role(s):");

        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());


        rolesTable = new Table(containerTable, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        rolesTable.setHeaderVisible(false);
        rolesTable.setLinesVisible(false);
        rolesTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if( (e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR) )
                    okPressed();
            }});
        // Any double click in the table confirms with whatever rows are selected at that moment,
        // including none.
        rolesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                okPressed();
            }});

        TableColumn colRole = new TableColumn(rolesTable, SWT.NONE);

        // The single column gets all the weight so it always spans the full table width.
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(colRole, new ColumnWeightData(1));
        containerTable.setLayout(tableColumnLayout);

        tvRoles = new TableViewer(rolesTable);
        new TableViewerColumn(tvRoles, colRole);

        tvRoles.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The instanceof test alone already rejects null.
                if(element != null && element instanceof Role)
                    return ((Role) element).getName();
                return "";
            }

            @Override
            public Image getImage(Object element) {
                if(null != element && element instanceof  Role)
                    return ImageSource.getImage(((Role) element).getIcon16x16());

                return super.getImage(element);
            }
        });

        // A plain ViewerSorter orders rows by their label text, i.e. by role name.
        tvRoles.setSorter(new ViewerSorter());
        tvRoles.setContentProvider(new ArrayContentProvider());

        // Loads roles for the combo's initial selection; with an empty combo nothing is requested.
        refreshAvailableRoles();

        return container;
    }


    private void refreshAvailableRoles() {
        // Reads the item at the selection index instead of the combo text, and does nothing when
        // no item is selected.
        int selIndex = comboDBs.getSelectionIndex();
        if (selIndex < 0)
            return;

        getDatabaseRoles(comboDBs.getItem(selIndex));
    }

    /**
     * Create contents of the button bar
     *
     * @param parent parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, okText, true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }


    @Override
    protected void okPressed() {
        // The typed name is not trimmed, so whitespace alone still yields a role, tied to the
        // database currently shown in the combo.
        if(!txtRoleName.getText().isEmpty())
            selectedRoles.add(new Role(txtRoleName.getText(), comboDBs.getText()));

        TableItem[] selItems = this.rolesTable.getSelection();
        if(null != selItems) {
            for(TableItem selItem : selItems) {
                // TableViewer stores each displayed Role as the row's data, so this recovers the
                // Role objects behind the selected rows.
                if(selItem.getData() instanceof Role)
                    selectedRoles.add((Role)selItem.getData());
            }
        }

        // Only after all choices are appended does the base handling close the dialog, so
        // getSelectedRoles is complete once it returns.
        super.okPressed();
    }


    @Override
    protected void updateContents() {
        // Requests roles for defaultDatabase even when the combo shows another database; the
        // callback then caches them but shows them only if the combo text matches.
        getDatabaseRoles(defaultDatabase);

        txtRoleName.setFocus();
    }

    protected void showDBRoles(String database) {
        // With no cache entry the input becomes null and the table shows nothing.
        tvRoles.setInput(dbRoles.get(database));
    }

    public List<Role> getSelectedRoles() {
        return selectedRoles;
    }

    /**
     * On a cache hit the stored list is shown at once with no controller call; otherwise the table
     * is emptied and the controller is asked for the roles, with one callback for the list and one
     * for an error message.
     */
    public void getDatabaseRoles(final String databaseName) {
        if (dbRoles.containsKey(databaseName)) {
            showDBRoles(databaseName);
            return;
        }

        // Clears the previous database's rows so they are not shown under the new selection while
        // the roles are loading.
        this.tvRoles.setInput(new ArrayList<Role>());

        controller.getRoles(connection, databaseName, true, false, new Function<java.util.List<Role>, Void>() {
            @Override
            public Void apply(java.util.List<Role> roles) {
                // The callback may arrive after the dialog has closed, when the widgets can no
                // longer be used.
                if( rolesTable.isDisposed() )
                    return null;

                dbRoles.put(databaseName, roles);

                // Shows the list only if its database is still the one chosen, so a late reply for
                // an earlier choice does not replace the current rows.
                if( comboDBs.getText().trim().equals(databaseName) )
                    showDBRoles(databaseName);

                return null;
            }
        }, new Function<String, Void>() {
            @Override
            public Void apply(String errMsg) {
                // Nothing is cached on error, so choosing the database again repeats the request.
                if( rolesTable.isDisposed() )
                    return null;

                MessageDialog.openInformation(getShell(), "Database Roles",
                        "Could not read roles from database " + databaseName + "\n\n" + errMsg);
                return null;
            }
        });
    }

    /**
     * Takes effect only if called before the dialog creates its buttons.
     */
    public void setOkText(String okText) {
        this.okText = okText;
    }
}
