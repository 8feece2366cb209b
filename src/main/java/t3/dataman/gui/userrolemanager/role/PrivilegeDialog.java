/*
 * Edits one privilege in a modal dialog with two tabs. The Resource tab chooses between a
 * database/collection pair, the cluster, or anyResource, and the Actions tab moves actions between
 * an available table and an assigned table. setConnection and setPrivilege must be called before
 * the dialog opens, because updateContents reads the connection and the cloned privilege to fill
 * the widgets built in createDialogArea. Action moves edit assignedActionsData and
 * availableActionsData in place, while the resource choice is read back from the radio buttons and
 * combos only in okPressed. getPrivilege returns the edited clone, not the object passed in.
 */
package t3.dataman.gui.userrolemanager.role;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.docsview.T3TableViewer;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;

/** @brief      Dialog for changing/creating new privileges.
 *  
 */
public class PrivilegeDialog extends SmartSizeDialogBase {
	UserManagementController controller;
	Connection connection;
	
	protected TabFolder tabFolder;
	protected TabItem tabResource;
	protected TabItem tabActions;
	
	/**
	 * Working copy of the privilege handed to setPrivilege; the dialog's edits go to this copy.
	 */
	protected Privilege privilegeClone;
	
	Button btnResourceAnyResource;
	Button btnResourceDatabaseCollection;
	Button btnResourceCluster;
	Composite containerDatabaseCollection; // Sub container to disable/enable all controls in the [Database-Collection] resource configuration group.
	Combo comboCollection;
	Combo comboDatabase;
	TableViewer tvAvailableActions;
	TableViewer tvAssignedActions;
	
	/**
	 * Actions offered by the controller minus those already assigned. initAvailableActionsList
	 * rebuilds it each time the widgets are loaded from the clone.
	 */
	List<Action> availableActionsData;
	/**
	 * The list object the clone's getActionList returned. The assigned table displays it and the
	 * move methods add to and remove from it directly.
	 */
	List<Action> assignedActionsData;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	protected PrivilegeDialog(Shell parentShell, UserManagementController controller) {
		super(parentShell);
		this.controller = controller;
		// With blocking on, open() returns only after the dialog closes, so the caller can read
		// getPrivilege right after it.
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	// Mandatory parameter -> should be explicitly set
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	// Privilege privilege is mandatory -> should be explicitly set
	public void setPrivilege(Privilege privilege) {
		try {
			// Edits are made to a clone, so the object passed in is not the one getPrivilege
			// returns.
			this.privilegeClone = (Privilege) privilege.clone();
		} catch (CloneNotSupportedException cnse) {
			// Should not occur
		}
		assignedActionsData = this.privilegeClone.getActionList();
	}
	
	/**
	 * Pushes the clone's resource and actions into the widgets. The radio is chosen by testing
	 * anyResource first, then cluster; any other resource is treated as a database/collection
	 * pair.
	 */
	private void updateShellFromDataCache() {
		if (privilegeClone.getResource().isAnyResource()) {
			btnResourceAnyResource.setSelection(true);
		} else if (privilegeClone.getResource().isCluster()) {
			btnResourceCluster.setSelection(true);
		} else {
			btnResourceDatabaseCollection.setSelection(true);
			String usedDatabase = privilegeClone.getResource().getDatabase();
			String usedCollection = privilegeClone.getResource().getCollection();
			comboDatabase.setText(usedDatabase);
			// Collection names depend on the database, so the combo must be refilled before the
			// stored collection name is written into it.
			updateCollections(usedDatabase);
			comboCollection.setText(usedCollection);
		}
		// setSelection from code does not fire the radio listener, so the enabled state of the
		// database/collection controls is set here explicitly.
		setEnabledRecursive(containerDatabaseCollection, btnResourceDatabaseCollection.getSelection());
		tvAssignedActions.setInput(assignedActionsData);
		tvAssignedActions.refresh(true);
		// Runs last so that the available list is computed from the current assignedActionsData.
		initAvailableActionsList();
	}
	
	/**
	 * Writes only the resource back to the clone, built from whichever radio is selected. Actions
	 * need no write-back because the move methods already edited assignedActionsData. In the
	 * database/collection case both combo texts are taken as they stand, whether typed or picked.
	 */
	private void updateDataCacheFromShell() {
		if (btnResourceAnyResource.getSelection()) {
			privilegeClone.setResource(Resource.CreateAnyResourceResource());
		} else if (btnResourceCluster.getSelection()){
			privilegeClone.setResource(Resource.CreateClusterResource());
		} else {
			privilegeClone.setResource(Resource.CreateResource(comboDatabase.getText(), comboCollection.getText()));	
		}
	}
	public Privilege getPrivilege(){
		return privilegeClone;
	}
	
	/**
	 * Refills the database combo from the connection with a blank entry first, then loads the
	 * clone into the widgets. Needs connection and privilegeClone set and the widgets from
	 * createDialogArea already created.
	 */
	@Override
	protected void updateContents() {
		// Reset and fill combo boxes
		comboDatabase.removeAll(); 
		comboDatabase.add("");
		for (String database : connection.getDatabaseNames()) {
			comboDatabase.add(database);
		}
		updateShellFromDataCache();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The layout will not shrink the dialog area below 500 by 400.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(500, 400).create());
		container.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(2).create());
		
		tabFolder = new TabFolder(container, SWT.NONE);
		// The tab folder spans both columns of the outer grid and takes all extra space.
		tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).create());

		tabResource = new TabItem(tabFolder, SWT.NONE);
		tabResource.setText("Resource");
		createResourceTab();
		
		tabActions = new TabItem(tabFolder, SWT.NONE);
		tabActions.setText("Actions");
		createActionsTab();
		
		container.pack(true);
		return container;
	}
	
	/**
	 * Builds three radio choices on the Resource tab. The database and collection combos sit in
	 * their own sub-container so they can be enabled or disabled as a group.
	 */
	private void createResourceTab() {
		Composite container = new Composite(tabFolder, SWT.NONE);
		tabResource.setControl(container);
		container.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(2).create());
		// Draw configuration controls
		btnResourceDatabaseCollection = new Button(container, SWT.RADIO);
		btnResourceDatabaseCollection.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		btnResourceDatabaseCollection.setText("Resource: Database/Collection");

		containerDatabaseCollection = new Composite(container, SWT.NONE);
		containerDatabaseCollection.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());
		// A left margin of 25 indents the combos under their radio button.
		containerDatabaseCollection.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(25, 0, 0, 0).create());
		// Draw Database related controls
		Label lblDatabase = new Label(containerDatabaseCollection, SWT.NONE);
		lblDatabase.setText("Database:");
		comboDatabase = new Combo(containerDatabaseCollection, SWT.DROP_DOWN);
		comboDatabase.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());
		// Only picking a database from the list repopulates the collection combo. Typing a name
		// does not fire widgetSelected, so collections are not reloaded for typed text.
		comboDatabase.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selected = comboDatabase.getSelectionIndex();
				// An index of -1 means no list item is selected, and the collection combo is then
				// left unchanged.
				if (selected >= 0) {
					updateCollections(comboDatabase.getItem(selected));
				}
			};
		});
		// Draw collection related controls
		Label lblCollection = new Label(containerDatabaseCollection, SWT.NONE);
		lblCollection.setText("Collection:");
		comboCollection = new Combo(containerDatabaseCollection, SWT.DROP_DOWN);
		comboCollection.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).create());

		// Draw Cluster related controls
		Composite containerButtonCluster = new Composite(container, SWT.NONE);
		containerButtonCluster.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		containerButtonCluster.setLayout(Components.zeroMarginGridLayout(2));

		btnResourceCluster = new Button(containerButtonCluster, SWT.RADIO);
		btnResourceCluster.setText("Resource: Cluster");
		Components.createInfoButton(containerButtonCluster, 
				"Use the \"Cluster\" resource for actions that affect the state of the system "
				+ "Rather than act on specific set of databases or collections. "
				+ "Examples of such actions are shutdown, replSetReconfig, and addShard.",
				400);		

		Composite containerButtonAnyResource = new Composite(container, SWT.NONE);
		containerButtonAnyResource.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
		containerButtonAnyResource.setLayout(Components.zeroMarginGridLayout(2));

		btnResourceAnyResource = new Button(containerButtonAnyResource, SWT.RADIO);
		btnResourceAnyResource.setText("Resource: Any Resource (anyResource)");
		Components.createInfoButton(containerButtonAnyResource, 
				"The internal resource \"anyResource\" gives access to "
				+ "every resource in the system and is intended for internal use."
				+ " Do not use this resource, other than in exceptional circumstances.",
				400);		

				
		// Listener to automatically enable/disable dependent controls
		SelectionListener enabledManager = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button currentRadioButton = (Button) e.widget; 
				if (currentRadioButton.getSelection()){
					if (!btnResourceAnyResource.equals(currentRadioButton))
						btnResourceAnyResource.setSelection(false);
					if (!btnResourceDatabaseCollection.equals(currentRadioButton))
						btnResourceDatabaseCollection.setSelection(false);
					if (!btnResourceCluster.equals(currentRadioButton))
						btnResourceCluster.setSelection(false);
				}	
				setEnabledRecursive(containerDatabaseCollection, btnResourceDatabaseCollection.getSelection());
			}
		};
		btnResourceDatabaseCollection.addSelectionListener(enabledManager);
		btnResourceCluster.addSelectionListener(enabledManager);
		btnResourceAnyResource.addSelectionListener(enabledManager);
	}
	
	/**
	 * Clears the collection combo and adds a blank first entry, followed by the connection's
	 * collection names for the database. A null result leaves only the blank entry.
	 */
	private void updateCollections(String database) {
		// Collect available collections
		comboCollection.removeAll();
		comboCollection.add("");
		List<String> collectionSet = connection.
				getCollectionNames(database, true, null);
		if (null != collectionSet) {				
			for (String collection : collectionSet) {
				comboCollection.add(collection);
			}
		};
	}
	
	/**
	 * Lays out three columns: the available table, a column of move buttons, and the assigned
	 * table. Below them come a separator and a read-only description box, both spanning all three
	 * columns.
	 */
	private void createActionsTab() {
		Composite container = new Composite(tabFolder, SWT.NONE);
		tabActions.setControl(container);
		container.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(10, 10, 10, 10).numColumns(3).create());
		Label lblAvailable = new Label(container, SWT.NONE);
		lblAvailable.setText("Available Actions:");
		// An empty label fills the middle column of the caption row, so each caption sits above
		// its table.
		new Label(container, SWT.NONE);
		Label lblUsed = new Label(container, SWT.NONE);
		lblUsed.setText("Assigned Actions:");
		
		tvAvailableActions = createActionsTable(container);
		// Opening (double-click or Enter) on an available action moves the selection to the
		// assigned table, the same as the ">" button.
		tvAvailableActions.addOpenListener(new IOpenListener(){
			@Override
			public void open(OpenEvent event) {
				moveItemsFromAvailableToAssignedActions();
			}
		});
		
		Composite containerButtons = new Composite(container, SWT.NONE);
		containerButtons.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, true).align(SWT.CENTER, SWT.CENTER).create());
		containerButtons.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

		Button btnAdd = new Button(containerButtons, SWT.PUSH);
		btnAdd.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnAdd.setText(">");
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveItemsFromAvailableToAssignedActions();
			}});
		
		Button btnRemove = new Button(containerButtons, SWT.PUSH);
		btnRemove.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnRemove.setText("   <   ");
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveItemsFromAssignedToAvailableActions();
			}});
		
		tvAssignedActions = createActionsTable(container);
		tvAssignedActions.addOpenListener(new IOpenListener(){
			@Override
			public void open(OpenEvent event) {
				moveItemsFromAssignedToAvailableActions();
			}
		});
		
		// Draw separator
		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(DpiGridDataFactory.fillDefaults().span(3, 1).create());
		// Info window on selected action
		Text txtInfoActionDesc = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		// A width hint of 0 lets the grid decide the width. The height hint is three text lines,
		// with the line height passed through physical2LogicalY.
		txtInfoActionDesc.setLayoutData(DpiGridDataFactory.fillDefaults().span(3, 1).hint(0, 3*SwtUtils.physical2LogicalY(txtInfoActionDesc.getLineHeight())).create());
		
		// Shared by both tables. It shows the description only when exactly one action is
		// selected, and clears the box for an empty or multiple selection.
		ISelectionChangedListener hintUpdater = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.size() != 1) {
					txtInfoActionDesc.setText("");
					return;
				}
				txtInfoActionDesc.setText(((Action) selection.getFirstElement()).getDescription());
			}
		};
		tvAvailableActions.addSelectionChangedListener(hintUpdater);
		tvAssignedActions.addSelectionChangedListener(hintUpdater);
	}
	/**
	 * Moves the selected assigned actions into the available list. An action already in the
	 * available list is skipped and stays assigned. For example, with A and B selected and B
	 * already available, only A moves. An empty selection returns without refreshing.
	 */
	private void moveItemsFromAssignedToAvailableActions(){
		IStructuredSelection selection = ((IStructuredSelection)tvAssignedActions.getSelection());
		if (selection.size() == 0)
			return;
		List selectedAssignedActions = selection.toList(); 
		for (Object item : selectedAssignedActions) {
			Action action = (Action) item;    
			// check if it is available
			if (!availableActionsData.contains(action)) {
				// Insert item
				availableActionsData.add(action);
				// Remove item
				assignedActionsData.remove(action);
			}
		}
		// refresh(true) also updates the labels of existing rows; only the table receiving items
		// asks for it.
		tvAssignedActions.refresh(false);
		tvAvailableActions.refresh(true);				
	}
	/**
	 * Mirror of the method above: moves selected available actions into assignedActionsData. Any
	 * action already assigned is skipped and stays in the available list too.
	 */
	private void moveItemsFromAvailableToAssignedActions(){
		IStructuredSelection selection = ((IStructuredSelection)tvAvailableActions.getSelection());
		if (selection.size() == 0)
			return;
		List selectedAvailableActions = selection.toList(); 
		for (Object item : selectedAvailableActions) {
			Action action = (Action) item;    
			// check if it is present in assigned
			if (!assignedActionsData.contains(action)) {
				// Insert item
				assignedActionsData.add(action);
				// Remove item
				availableActionsData.remove(action);
			}
		}
		tvAssignedActions.refresh(true);
		tvAvailableActions.refresh(false);				
	}
	/**
	 * Builds a header-less, multi-select, single-column table whose column gets all the width
	 * through a TableColumnLayout weight of 1. It is wrapped in a viewer that shows action names
	 * with an icon and sorts rows by label. The input is handed to an ArrayContentProvider.
	 */
	protected TableViewer createActionsTable(Composite container){
		Composite containerTable = new Composite(container, SWT.NONE);
		containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		Table tableActions = new Table(containerTable, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tableActions.setHeaderVisible(false);
		tableActions.setLinesVisible(false);
		TableColumn colActions = new TableColumn(tableActions, SWT.NONE);

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableColumnLayout.setColumnData(colActions, new ColumnWeightData(1));
		containerTable.setLayout(tableColumnLayout);
		
		T3TableViewer tv = new T3TableViewer(tableActions);
		// The viewer column is tied to the table column; the label provider set on the viewer
		// supplies its text and image.
		new TableViewerColumn(tv, colActions);
		
		tv.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element != null && element instanceof Action) {
					return ((Action) element).getName();				
				}
				// Placeholder text for any element that is not an Action.
				return "<Action>";
			}
			@Override
			public Image getImage(Object element) {
				if (element instanceof Action){
					return ImageSource.getImage("/t3/utils/fc/roles/16x16/bullet_lightning_3t.png");
				} else {
					// Other item types than Actions are not applicable
					return super.getImage(element);
				}
			}
		});
		// ViewerSorter orders rows by the label provider's text, that is, by action name.
		tv.setSorter(new ViewerSorter()); // Sort actions alphabetically.
		tv.setContentProvider(new ArrayContentProvider());
		return tv;
	}
	/**
	 * Fetches all actions from the controller for the connection and removes those equal to an
	 * assigned action. That list object becomes availableActionsData, so later moves edit it
	 * directly.
	 */
	private void initAvailableActionsList(){
		List<Action> dbActions = controller.getAvailableActions(connection);
		dbActions.removeAll(assignedActionsData);
		availableActionsData=dbActions;
		tvAvailableActions.setInput(availableActionsData);
		tvAvailableActions.refresh(true);				
	}
	
	/**
	 * Copies the radio/combo choice into the clone before the base class closes the dialog, so
	 * getPrivilege reflects it after OK. This method is not on the cancel path, but action moves
	 * already made remain in assignedActionsData.
	 */
	@Override
	protected void okPressed() {
		updateDataCacheFromShell();
		super.okPressed();
	}

}
