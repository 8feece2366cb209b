package t3.dataman.gui.storedjs;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.Connected;
import t3.utils.Daemon3TThread;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;
import t3.utils.mongodb.javascript.parser.JSFunctionExpression;
import t3.utils.storedjs.StoredJSManagementController;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

/**
 * MongoDB allows registration of functions for re-use. This class allows for
 * the management of these functions.
 */
public class StoredJSManager extends Composite implements Connected {

	public static final String ACTIONNAME = "Manage Stored Functions";
	public static final String TABNAME = "Stored Functions";

	// Automatically generated function names count up from this number
	protected int unname_func_counter = 0;

	protected final AppWindow appWindow;
	protected final StoredJSManagementController controller;
	protected final Connection connection;
	protected final String database;

	/**
	 * Main window area. Contains the list with stored function names on the left,
	 * and a CTabFolder with the status bar below it on the right.
	 * <p>
	 * GUI element. Initialized by
	 * {@link #makeContentArea}.
	 * </p>
	 */
	protected DpiSashForm contentArea;

	/**
	 * List of functions stored in the database, and the time it was last updated.
	 *
	 */
	protected Date funcGUIListLastUpdate = new Date();
	protected List<String> funcNamesList = new ArrayList<>();
	protected org.eclipse.swt.widgets.List funcGUIList;
	
	protected CTabFolder tabFolder;
	protected Label statusLabel;

	
	protected boolean commandInProgress = false;

	protected final FocusListener onGainCallGotOverallFocus = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			gotOverallFocus();
		}
	};

	/**
	 * Shared by the toolbar button and the context menu. One selected name uses the single-removal
	 * path, and several use the batch path with one confirmation.
	 */
	protected final SelectionListener removeListSelectionListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			super.widgetSelected(e);
			if (funcGUIList.isEnabled()) {
				List<String> selection = Arrays.asList(funcGUIList.getSelection());
				if (selection.size() == 1) {
					asyncRemoveFunctionOperation(selection.get(0));
				}
				else if (selection.size() > 1){
					asyncRemoveManyFunctionsOperation(selection);
				}
				else {
					MessageDialog.openInformation(getShell(), "Remove function(s)",
							"Please select the function you would like to remove from the database.");
				}
			}
		}
	};
		
	/**
	 * Constructor for GUI to manage functions (javaScript code) stored in the database.
	 * @param parent Parent composite needed to make initialize the widget on
	 * @param appWindow AppWindow that controls this object
	 * @param connection T3 Connection to the database where functions are stored
	 * @param database Database within the connection where functions are stored
	 */
	public StoredJSManager(Composite parent, AppWindow appWindow, Connection connection, String database) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		controller = appWindow.controller.getStoredJSManagementController();
		this.connection = connection;
		this.database = database;
		setLayout(DpiGridLayoutFactory.fillDefaults().create());
		setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		// The same listener is added to the toolbar, list, tab folder and editors, so focus
		// anywhere in the view enables the manager's application toolbar.
		addFocusListener(onGainCallGotOverallFocus); // listen when this tab is brought to focus
		makeInfoBar(); // Information bar with connection details
		makeActionToolbar(this);
		makeContentArea(); // Content area with editor and function list
		// statusLabel is created inside makeContentArea, so this call has to come after it.
		setInProgress(false);
	}

	

	/**
	 * Toggles visual indicators in the GUI to display that a slow-executing process
	 * is currently in progress.
	 * @param inProgress When true, the GUI will reflect that an action is in
	 * progress. When false, the GUI will reflect that the app is available for
	 * additional commands.
	 * @param newStatusMessage Operation description displayed in the status bar
	 */
	protected void setInProgress(boolean inProgress, String newStatusMessage) {
		Logger.debug("commandInProgress = " + inProgress);
		commandInProgress = inProgress;
		// A null message is shown as blank. The label is padded with two spaces on each side, and
		// the parent is laid out again so the label is resized to fit the new text.
		statusLabel.setText("  " + Strings.nullToEmpty(newStatusMessage) + "  ");
		statusLabel.getParent().layout();
	}
	
	protected void setInProgress(boolean inProgress) {
		setInProgress(inProgress, "");
	}

	/**
	 * If an operation is currently in progress, shows an alert to the user.
	 * Otherwise, sets UI indicators to show an action is in progress and shows
	 * the specified @newStatusMesage.
	 * @return true if an operation was already in progress and no action was taken
	 */
	protected boolean testAndSetInProgress(String newStatusMessage) {
		// The return value is inverted: true means busy and nothing was done. Callers must return
		// on true, and when false they own the in-progress flag until they clear it.
		if (commandInProgress) { // User needs to wait until previous operation completes
			MessageDialog.openInformation(
					getShell(), "In progress", "Another operation is still in progress");
			return true;
		} 
		else {
			setInProgress(true, newStatusMessage);
			return false;
		}
	}
	
	public void renameFunction(String currentName) {
		InputDialog inputDialog = new InputDialog(
				getShell(), 
				"Rename function", 
				"Rename " + currentName + " to ...", 
				currentName, 
				new SwtUtils.FunctionNameValidator());
		inputDialog.setBlockOnOpen(true);
		// If user clicks ok on dialog
		if (inputDialog.open() == InputDialog.OK) {
			String newName = inputDialog.getValue();
			// An unchanged name is not sent to the database. The dialog's validator already keeps
			// invalid names from being confirmed.
			if (!currentName.equals(newName))
				asyncRenameFunction(currentName, newName);
		}
	}

	/**
	 * Initiates an asynchronous operation to rename a stored function in the db.
	 */
	public void asyncRenameFunction(String oldName, String newName) {		
		// Another operation is in progress, so ignore this command
		if (testAndSetInProgress("Renaming " + oldName + " to " + newName))
			return;
		
		controller.asyncRenameFunction(
				connection, 
				database,
				oldName,
				newName,
				iShouldOverwrite("Rename function"),
				success -> {
				setInProgress(false);
				asyncRefreshFunctionList(); // Refresh the gui function list
				if (success) {
					MessageDialogs.openDontAskAgainDialog(
							getShell(), 
							"Rename function", 
							String.format("Function %s has been renamed to %s", oldName, newName), 
							MessageDialog.INFORMATION, 
							"StoredJSManager.asyncRenameFunction.success_dialog",
							"OK", 
							true);
					// Once the rename succeeds, the old name no longer exists in the database.
					// Tabs still editing it are flagged as deleted, which marks them dirty and
					// disables reload and delete.
					getOpenFunctionTabsList().stream()
						.filter(tab -> oldName.equals(tab.funcName))
						.forEach(FunctionTab::notifyDeleted);
				}
			}, 
			this::showErrorAndUnsetProgress);		
	}
	
	/**
	 * Creates a supplier that can be used to get the user's input to whether 
	 * they are okay with overwriting a function (used in case of duplicate
	 * function names). The input is received in the UI thread and detection of
	 * user's current intent is done in the asynchronous thread.<p>
	 * The String parameter passed to this class will be the title of the dialog
	 * that appears.
	 */
	protected Supplier<Boolean> iShouldOverwrite(String title) {
		// The supplier runs on the controller's worker thread. syncExec blocks that thread until
		// the user answers on the UI thread. The one-element list carries the answer out, because
		// the lambda cannot assign a local variable.
		return () -> {
			List<Boolean> result = new ArrayList<>(1);
			Display.getDefault().syncExec(() -> {
				result.add(MessageDialogs.openDialog(
						getShell(), 
						title, 
						String.format(
								"A function with this name already exists in this database.%n%n"
								+ "Do you want to overwrite?"), 
						MessageDialog.CONFIRM, 
						"Overwrite", 
						"Cancel", 
						true) == MessageDialog.OK);
			});
			// If the dialog produced no answer, the supplier reports true, meaning overwrite.
			return result.isEmpty() ? true : result.get(0);
		};
	}	

	/**
	 * Initiates an asynchronous operation to get the newest functions available
	 * from the database and populates the left-hand list with those values.
	 */
	public void asyncRefreshFunctionList() {
		controller.asyncGetFunctionNameList(
				connection, 
				database, 
				this::populateFuncGUIList, 
				this::showError);
	}
	
	/**
	 * Creates a list of function tabs that are currently open.
	 */
	protected List<FunctionTab> getOpenFunctionTabsList() {
		List<FunctionTab> result = new ArrayList<>();
		for (CTabItem tab : tabFolder.getItems()) {
			Control ctrl = tab.getControl();
			// Tab items whose control is already disposed are skipped, so callers never act on a
			// closed tab.
			if (ctrl instanceof FunctionTab && !ctrl.isDisposed())
				result.add((FunctionTab) ctrl);
		}
		return result;
	}
	
	/**
	 * Initiates a request that the specified stored function should be opened in
	 * its own tab. Does nothing if the function is already open in a tab.
	 */
	public void openFunctionTab(String funcName) {
		// A null name bypasses the duplicate check and always loads into a new tab.
		if (funcName != null) {
			for (FunctionTab functionTab : getOpenFunctionTabsList()) {
				if (funcName.equals(functionTab.funcName)) {
					functionTab.selectTab();
					return;
				}
			}
		}
		asyncOpenNewFunctionTab(funcName);
	}
	
	/**
	 * Starts an asynchronous query to load the function named @funcName in a
	 * new FunctionTab.
	 */
	public void asyncOpenNewFunctionTab(String funcName) {
		if (!testAndSetInProgress("Loading " + funcName + " ..."))
			controller.asyncGetFunctionBody(
					connection, 
					database, 
					funcName, 
					(String funcBody) -> {
						setInProgress(false);
						new FunctionTab(funcName, funcBody, true);
					},
					this::showErrorAndUnsetProgress);
	}	
	
	public void asyncOpenNewFunctionTabList(List<String> listOfNamesToOpen) {
		if (!testAndSetInProgress("Loading " + listOfNamesToOpen.size() + " functions ..."))
			// Create a list of function names requested to open, but that aren't already open
			// This prevents the same function from being listed multiple times.
			// Used after the open operation completes to indicate which functions
			// need to be added to the tab list or if one of the function names
			// was invalid.
			{
				// Already open names are dropped from a copy, so the caller's list is not changed.
				// remove() drops only the first match, so a name given twice stays once. Names
				// still left after the load are those the controller returned no body for, and
				// they trigger the error below.
				List<String> funcNameListToOpen = new ArrayList<>(listOfNamesToOpen);
				// select any open function tabs so user can see this happening
				// and remove these functions from the list to open.
				for (FunctionTab tab : getOpenFunctionTabsList()) {
					tab.selectTab();
					funcNameListToOpen.remove(tab.funcName);
				}
				
				// Nothing left to load.
				if (funcNameListToOpen.isEmpty()) {
					setInProgress(false);
					return;
				}
				controller.asyncGetFunctionBodyList(
						connection, 
						database, 
						funcNameListToOpen, 
						(Map<String,String> mapOfBodies) -> {
							setInProgress(false);
							// Each loaded name is struck from the pending list. Whatever remains
							// was requested but not returned.
							for (String name : mapOfBodies.keySet()) {
								new FunctionTab(name, mapOfBodies.get(name), true).selectTab();
								funcNameListToOpen.remove(name);
							}
							if (!funcNameListToOpen.isEmpty()) {
								showError("Could not load some of the functions");
							}
						},
						this::showErrorAndUnsetProgress);
			}
	}
	
	/**
	 * Starts an asynchronous operation to remove the function named @funcName
	 * from  the current database.
	 */
	public void asyncRemoveFunctionOperation(String funcName) {
		if (!testAndSetInProgress("Removing " + funcName + " ...")) {
			// Declining the confirmation must release the in-progress flag taken just above.
			if (userAgreesToDelete(funcName))
				controller.asyncRemoveFunction(
					connection, 
					database, 
					funcName, 
					() -> {
						setInProgress(false);
						MessageDialogs.openDontAskAgainDialog(
								getShell(), 
								"Remove function", 
								String.format("The following function has been removed from the database:%n%n%s", funcName), 
								MessageDialog.INFORMATION, 
								"StoredJSManager_single_func_remove_success", 
								"OK", 
								true);
						notifyTabsFunctionsDeleted(Arrays.asList(funcName));
						asyncRefreshFunctionList();
					} ,
					this::showErrorAndUnsetProgress);
			else
				setInProgress(false); // user cancelled the removal
		}
	}
	
	/**
	 *  Notifies open tabs that the specified function names were deleted.
	 *  Has no effect if none of the tabs are editing the deleted functions.
	 */
	protected void notifyTabsFunctionsDeleted(List<String> functionNames) {
		for (CTabItem tab : tabFolder.getItems()) {
			Control ctrl = tab.getControl();
			if (ctrl instanceof FunctionTab) {
				FunctionTab functionTab = (FunctionTab) ctrl;
				if (functionNames.contains(functionTab.funcName))
					functionTab.notifyDeleted();
			}
		}
	}
	
	/**
	 * Asynchronous operation to remove all of the functions listed
	 * in @functionNames from the current database.
	 */
	public void asyncRemoveManyFunctionsOperation(List<String> functionNames) {
		// At most 20 names are listed. With more, a total is appended, for example 25 names end
		// with "... (25 total)".
		StringBuilder joinedFuncNames = new StringBuilder(StringHelpers.joinMax("\n", functionNames, 20));
		if (functionNames.size() > 20)
			joinedFuncNames.append("\n... (" + functionNames.size() + " total)");
		// Unlike single removal, confirmation is asked before the in-progress check. A user can
		// therefore confirm and then be told another operation is running.
		if (userAgreesToDelete(joinedFuncNames.toString())) {
			// another operation is still in progress
			if (testAndSetInProgress("Removing multiple functions..."))
				return;
			controller.asyncRemoveFunctionList(
				connection, 
				database, 
				functionNames, 
				() -> {
					setInProgress(false);
					asyncRefreshFunctionList();	
					notifyTabsFunctionsDeleted(functionNames);
					MessageDialogs.openDontAskAgainDialog(
							getShell(), 
							"Remove functions",
							"The following functions were successfully removed from the database:\n\n" + joinedFuncNames, 
							MessageDialog.INFORMATION, 
							"StoredJSManager_multi_func_remove_info", 
							"OK", 
							true);
				} ,
				this::showErrorAndUnsetProgress);
		}
	}
	
	/**
	 * Sets up the main body area of the GUI. Includes a left-hand list containing
	 * stored functions and a right-hand area containing the editor tabs and the
	 * status bar.
	 */
	protected void makeContentArea() {
		contentArea = new DpiSashForm(this, SWT.HORIZONTAL);
		contentArea.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
		contentArea.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		// Functions list
		initFuncList(contentArea);
		
		// Coding area and status bar
		Composite codingAndStatusArea = new Composite(contentArea, SWT.NONE);
		codingAndStatusArea.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		codingAndStatusArea.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		initTabFolder(codingAndStatusArea);
		
		// Status area
		Composite statusTextArea = SwtUtils.createStatusBar(codingAndStatusArea, 1);
		statusLabel = new Label(statusTextArea, SWT.NONE);
		statusLabel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(true, false).create());
		statusLabel.setText(" ");
		
		// The weights are relative. 25 to 85 gives the function list about 23% of the width and
		// the editors about 77%.
		contentArea.setWeights(new int[] {25, 85});
		
		// Populates the list with the current functions
		asyncRefreshFunctionList();
		}

	/**
	 * Initializes the central tab folder area where editor tabs will be placed.
	 */
	protected void initTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		tabFolder.addFocusListener(onGainCallGotOverallFocus);
		// Closing a tab goes through the inquirer, which asks the tab's shouldClose before it
		// closes.
		tabFolder.addCTabFolder2Listener(new SwtUtils.CTabCloserInquirer());
	}

	/**
	 * Helps place a GUI list of functions available to the current database.
	 * This function is used for selecting a tab to edit.
	 */
	protected void initFuncList(Composite parent) {
		Composite functionListArea = new Composite(parent, SWT.NONE);
		functionListArea.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		functionListArea.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		
		// GUI element that displays a list of functions for selection
		// Its entries are filled in by populateFuncGUIList().
		funcGUIList = new org.eclipse.swt.widgets.List(functionListArea,
				SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		funcGUIList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				super.mouseDoubleClick(e);
				// Only the first selected name is opened on double-click, even when several are
				// selected.
				if (funcGUIList.isEnabled() && funcGUIList.getSelectionCount() > 0) {
				String selected = funcGUIList.getSelection()[0];
					openFunctionTab(selected);
				}
			}
		});
		funcGUIList.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		funcGUIList.addFocusListener(onGainCallGotOverallFocus);
		// The list starts disabled with a placeholder until the first function list arrives.
		funcGUIList.setEnabled(false);
		funcGUIList.add("Loading...");
		
		/*
		 *  Context menu 
		 */
		Menu listMenu = new Menu(funcGUIList);
		
		// Open function(s) for editing
		MenuItem openMn = new MenuItem(listMenu, SWT.NONE);
		openMn.setText("Edit selected function(s)");
		openMn.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_gt.png"));
		openMn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (funcGUIList.isEnabled()) {
					if (funcGUIList.getSelectionCount() > 1) {
						asyncOpenNewFunctionTabList(Arrays.asList(funcGUIList.getSelection()));
					}
					else if (funcGUIList.getSelectionCount() == 1) {
						openFunctionTab(funcGUIList.getSelection()[0]);
					}
					else {
						MessageDialog.openInformation(getShell(), "Edit function(s)",
								"Please select the function you would like to edit.");					
					}					
				}
			}
		});
		// Delete function(s)
		MenuItem removeMn = new MenuItem(listMenu, SWT.NONE);
		removeMn.setText("Remove selected function(s)");
		removeMn.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
		removeMn.addSelectionListener(removeListSelectionListener);

		// Rename
		MenuItem renameMn = new MenuItem(listMenu, SWT.NONE);
		renameMn.setText("Rename selected function");
		renameMn.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
		renameMn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (funcGUIList.isEnabled()) {
					if (funcGUIList.getSelectionCount() > 1) {
						MessageDialog.openInformation(getShell(), "Rename function",
								"Please select only one function to rename.");
					}
					else if (funcGUIList.getSelectionCount() == 1) {
						renameFunction(funcGUIList.getSelection()[0]);
					}
					else {
						MessageDialog.openInformation(getShell(), "Rename function",
								"Please select the function you would like to rename.");					
					}					
				}
			}
		});
		funcGUIList.setMenu(listMenu);
	}

	protected void populateFuncGUIList(List<String> funcNamesList, Date timestamp) {
		synchronized (funcGUIListLastUpdate) {
			// Results that arrive out of order are discarded: a list stamped earlier than the last
			// applied one is ignored. An equal timestamp is still applied. Nothing is touched once
			// the widget is disposed, since the callback can arrive after the tab closes.
			if (!timestamp.before(funcGUIListLastUpdate) && !funcGUIList.isDisposed()) {
				this.funcNamesList = funcNamesList;
				funcGUIList.removeAll();
				funcNamesList.forEach(funcGUIList::add);
				funcGUIListLastUpdate = timestamp;
				if (funcNamesList.isEmpty())
					funcGUIList.add("Click (+) to add a function.");
				else
					funcGUIList
					.setToolTipText(
						String.format(
							"Functions stored in this database.%n"
							+ "Double-click on a function name to open it."));
				// The list stays disabled while it shows only the placeholder. Every handler
				// checks isEnabled(), so "Loading..." or the hint text can never be opened,
				// renamed or removed as if it were a function name.
				funcGUIList.setEnabled(!funcNamesList.isEmpty());
			}
		}
	}

	/**
	 * Creates a small info bar displaying information about the currently
	 * viewer connection and database. 
	 */
	protected void makeInfoBar() {
		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.fillDefaults().create());
		container.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER)
				.span(1, 1)
				.grab(true, false)
				.create());
		Composite infoBar = new Composite(container, SWT.NONE);
		infoBar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(8)
				.equalWidth(false)
				.spacing(2, 0)
				.margins(0, 0)
				.extendedMargins(5, 5, 7, 0)
				.create());

		// Display Host data
		Label hostImage = new Label(infoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		
		Label lblHostDescription = new Label(infoBar, SWT.NONE);
		lblHostDescription.setText(connection.getShortString());
		lblHostDescription.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		Label dbImage = new Label(infoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		dbImage.setLayoutData(DpiGridDataFactory.fillDefaults().create());

		Label lblDB = new Label(infoBar, SWT.NONE);
		lblDB.setText(database);
		lblDB.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		Label collImage = new Label(infoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
		collImage.setLayoutData(DpiGridDataFactory.fillDefaults().create());
		
		Label lblColl = new Label(infoBar, SWT.NONE);
		lblColl.setText("system.js");
		lblColl.setLayoutData(DpiGridDataFactory.fillDefaults().create());

	}

	protected void makeActionToolbar(Composite parent) {

		ToolBar toolBar = new ToolBar(parent, SWT.NONE);
		toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		toolBar.addFocusListener(onGainCallGotOverallFocus);

		// Add a new function
		ToolItem newFuncButton = new ToolItem(toolBar, SWT.PUSH);
		newFuncButton
				.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
		newFuncButton.setToolTipText("Add a new function to the collection");
		newFuncButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				super.widgetSelected(e);
				new FunctionTab();
			}
		});

		// Remove function(s)
		ToolItem deleteButton = new ToolItem(toolBar, SWT.PUSH);
		deleteButton
				.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
		deleteButton.setToolTipText("Remove selected functions from the database");
		deleteButton.addSelectionListener(removeListSelectionListener);
					
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		// Reloads the function list
		ToolItem reloadButton = new ToolItem(toolBar, SWT.PUSH);
		reloadButton.setImage(ImageSource
				.getImage("/t3/utils/fc/16x16/arrow_refresh.png"));
		reloadButton.setToolTipText("Refresh the list of functions from the database");
		reloadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				super.widgetSelected(e);
				asyncRefreshFunctionList();

			}
		});
	}
	
	/**
	 * Asks the user to confirm deletion of the specified set of function names.
	 * @return true if user responds affirmatively, false otherwise.
	 */
	protected boolean userAgreesToDelete(String forRemoval) {
		return MessageDialogs.openDialog(
				getShell(), 
				"Remove function(s)", 
				String.format("Are you sure you want to remove the following function(s)?%n%n%s", forRemoval), 
				MessageDialog.CONFIRM, 
				"Remove", 
				"Cancel", 
				true) == MessageDialog.OK;
	}

	private Label makeSpacer(Composite parent) {
		Label space = new Label(parent, SWT.NONE);
		space.setText("  ");
		return space;
	}
	
	/**
	 * Displays information about the function and handles saving, reloading, and
	 * deleting of function data to/from the database. There may be more than
	 * one of these FunctionTab per Function Manager.
	 */
	public class FunctionTab extends Composite implements SwtUtils.CTabCloserInquirer.CanBeAskedWhetherToClose {

		protected Text funcNameInput;
		JSFunctionExpression funcExpr = new JSFunctionExpression("");
		protected CTabItem tabItem;
		protected String funcName;
		protected JsonEditor editor;

		protected final KeyListener saveOnCtrlSListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);

				// Save function
				boolean shouldSave = (e.stateMask & SWT.MOD1) != 0;
				// SWT reports letter keys by character code, so 115 and 83 are 's' and 'S'. MOD1
				// is Ctrl, or Command on macOS.
				if (shouldSave) shouldSave = (e.keyCode == 115 || e.keyCode == 83);
				if (shouldSave) {
					actionAsyncSaveOperation();
				}

			}
		};

		protected final KeyListener saveOnEnterListener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				// Save function
				if (e.keyCode == SWT.CR) {
					actionAsyncSaveOperation();
				}				
			}
		};

		protected final KeyListener reloadOnCtrlShiftRListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);

				// Reload the function
				boolean shouldReload = (e.stateMask & SWT.MOD1) != 0;
				if (shouldReload) shouldReload = (e.stateMask & SWT.SHIFT) != 0;
				// 114 and 82 are 'r' and 'R'. The keys must be pressed together with MOD1 and
				// Shift.
				if (shouldReload) shouldReload = (e.keyCode == 114 || e.keyCode == 82);
				if (shouldReload) {
					asyncReloadCodeOperation();
				}				
			}
			
		};

		protected ToolItem reloadButton;
		protected ToolItem deleteButton;
		protected boolean needsSave;

		
		/**
		 * Creates a function tab.
		 * @param funcName Name of the stored function, or null for a new function.
		 * @param body Source of the function, or null to start from a template.
		 * @param selectMe When true, the new tab is selected.
		 */

		public FunctionTab(String funcName, String body, boolean selectMe) {
			super(tabFolder, SWT.NONE);
			setLayout(DpiGridLayoutFactory.fillDefaults().create());
			setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

			// This must run first. It creates editor, funcNameInput, reloadButton and
			// deleteButton, which the rest of the constructor uses.
			initEditorArea(this);

			// The tab item must exist before setTabInfo or setFuncAndTabInfo run, because both
			// write its text and tooltip.
			tabItem = SwtUtils.createControlDisposingCTabItem(tabFolder, SWT.NONE);
			tabItem.setShowClose(true);
			tabItem.setControl(this);
			this.funcName = funcName;

			// A tab without a stored name starts dirty, so closing it prompts and its label shows
			// "* <new>".
			needsSave = (funcName == null);

			if (body == null) body = "function () {\n\treturn;\n}";

			if (body.length() > 1000) {
				// For long bodies the expression is parsed on a background thread. The tab is
				// labelled here first so it is not blank while that thread runs.
				setTabInfo(); // Give tab a name before thread generates parse
												// tree
				setFuncAndTabInfo(body, true); // initialize body & has to occur
																				// AFTER
																				// editor
																				// has
																				// been
																				// added
			}
			else {
				setFuncAndTabInfo(body, false); // initialize body & has to
																				// occur AFTER
																				// editor has
																				// been added
			}

			// The listener is added only after the initial body has been set. Loading a tab
			// therefore does not mark it as changed. The same ordering applies to the name field's
			// modify listener below.
			editor.getDocument().addDocumentListener(new IDocumentListener() {
				@Override
				public void documentAboutToBeChanged(DocumentEvent event) {
				}
				@Override
				public void documentChanged(DocumentEvent event) {					
					setNeedsSave(true);
				}
			});

			editor.addFocusListenerToTextWidget(onGainCallGotOverallFocus);
			editor.getViewer().getTextWidget().addKeyListener(saveOnCtrlSListener);
			editor.getViewer().getTextWidget().addKeyListener(reloadOnCtrlShiftRListener);

			if (funcName == null) {
				// The counter belongs to this manager and is never reset. The first new tab is
				// "new_func_0", the next "new_func_1", whether or not earlier ones were saved.
				funcNameInput.setText("new_func_" + unname_func_counter);
				unname_func_counter++;
			}
			else {
				funcNameInput.setText(funcName);				
			}
			funcNameInput.addModifyListener(
				new ModifyListener() {
					SwtUtils.FunctionNameValidator validator = new SwtUtils.FunctionNameValidator();
					@Override
					public void modifyText(ModifyEvent e) {
						setNeedsSave(true);
						String valErr = validator.isValid(funcNameInput.getText());
						if (valErr != null)
							funcNameInput.setToolTipText(valErr);
						else 
							funcNameInput.setToolTipText("");
					}
			});
			funcNameInput.addKeyListener(saveOnCtrlSListener);
			funcNameInput.addKeyListener(saveOnEnterListener);
			funcNameInput.addKeyListener(reloadOnCtrlShiftRListener);

			// Delete and reload are only available if a function name is provided.
			boolean validButtons = (funcName != null);
			// Delete and reload need a stored name, so they are enabled only for tabs opened from
			// the database.
			deleteButton.setEnabled(validButtons);
			reloadButton.setEnabled(validButtons);	

			if (selectMe) selectTab();
		}

		public FunctionTab() {
			this(null, null, true);
		}

		public void selectTab() {
			tabFolder.setSelection(tabItem);
		}

		protected void initEditorArea(Composite parent) {
			Composite editorArea = new Composite(parent, SWT.NONE);
			editorArea.setLayout(DpiGridLayoutFactory.fillDefaults().create());
			editorArea.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

			makeTopBar(editorArea);

			editor = new JsonEditor(editorArea, SWT.NONE, 13);
			editor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
		}

		protected void makeTopBar(Composite parent) {
			Composite topBar = new Composite(parent, SWT.NONE);
			topBar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3).create());
			topBar.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 10).grab(true, false).create());

			new Label(topBar, SWT.NONE).setText("Function name: ");

			funcNameInput = new Text(topBar, SWT.BORDER);
			funcNameInput.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.grab(true, false)
					.create());

			Composite docToolbox = new Composite(topBar, SWT.NONE);
			docToolbox.setLayout(DpiGridLayoutFactory.fillDefaults().create());
			docToolbox.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.FILL).create());

			ToolBar toolBar = new ToolBar(docToolbox, SWT.NONE);

			// Save function
			ToolItem saveButton = new ToolItem(toolBar, SWT.PUSH);
			saveButton.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
			saveButton
					.setToolTipText("Save to database ("
													+ SwtUtils
															.getShortCutString(SWT.MOD1 + 'S') + ")");
			saveButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {					
					super.widgetSelected(e);
					actionAsyncSaveOperation();
				}
			});

			// Reload function from DB
			reloadButton = new ToolItem(toolBar, SWT.PUSH);
			reloadButton
					.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_refresh.png"));
			reloadButton
					.setToolTipText("Reload this function from the database ("
													+ SwtUtils.getShortCutString(
															SWT.MOD1 + SWT.SHIFT + 'R') + ")");
			reloadButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {					
					super.widgetSelected(e);
					asyncReloadCodeOperation();
				}
			});
			new ToolItem(toolBar, SWT.SEPARATOR);

			// Remove this function from the DB
			deleteButton = new ToolItem(toolBar, SWT.PUSH);
			deleteButton
					.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
			deleteButton.setToolTipText("Remove this function from the database.");
			deleteButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {					
					super.widgetSelected(e);
					actionAsyncDeleteOperation();

				}
			});
		}

		


		/**
		 * Reloads the function body from the database. Does nothing if the function
		 * has no name yet.
		 */
		public void asyncReloadCodeOperation() {
			if (funcName != null) {
				if (!testAndSetInProgress("Loading function " + funcName + "..."))
					controller.asyncGetFunctionBody(
								connection, 
								database,
								funcName,
								(String funcBody) -> {
									setInProgress(false);
									// Setting the document fires the document listener, which
									// marks the tab dirty. setNeedsSave(false) must therefore come
									// after this call and the name reset, or the reloaded tab
									// would appear unsaved.
									setFuncAndTabInfo(funcBody);
									funcNameInput.setText(funcName);
									setNeedsSave(false);									
								} ,
								StoredJSManager.this::showErrorAndUnsetProgress);					
			}
		}

		/**
		 * Deletes the function from the database after asking the user. Does nothing
		 * if the function has no name yet.
		 */
		public void actionAsyncDeleteOperation() {
			// Confirmation is asked before the in-progress check. Tabs without a stored name do
			// nothing.
			if (funcName != null && StoredJSManager.this.userAgreesToDelete(funcName))
				if (!testAndSetInProgress("Removing " + funcName + "..."))
					controller.asyncRemoveFunction(
						connection, 
						database,
						funcName,
						() -> {
							setInProgress(false);
							// The tab is marked dirty before being disposed, and disposing it
							// removes its item. Any other tab still open on the same name is then
							// flagged as deleted.
							setNeedsSave(true); 
							asyncRefreshFunctionList();
							MessageDialogs.openDontAskAgainDialog(
								getShell(), 
								"Success",
								String.format("The following function has been successfully removed from the database:%n%n%s", funcName), 
								MessageDialog.INFORMATION, 
								getClass() + "success_delete", 
								"OK", 
								true);
							tabItem.dispose();
							notifyTabsFunctionsDeleted(Arrays.asList(funcName));
						},
						StoredJSManager.this::showErrorAndUnsetProgress);				
		}

		/**
		 * Saves function to the database asynchronously.
		 * Fails if an invalid function name is provided in the function name GUI field.
		 * Calls {@link StoredJSManager#asyncRefreshFunctionList}, which updates the list
		 * of functions displayed in the GUI  list.
		 * Does nothing if another operation is already in progress.
		 */
		public void actionAsyncSaveOperation() {
			// The name is trimmed and validated before the in-progress flag is taken, so a
			// rejected name leaves the manager free.
			final String newName = funcNameInput.getText().trim();
			final boolean nameChanged = !newName.equals(funcName);
			final String valError = new SwtUtils.FunctionNameValidator().isValid(newName);
			if (valError != null) {
				showError(valError);
				return;
			}
			
			final String inProgressStatus = nameChanged && funcName != null ? 
				"Saving " + funcName + " as " + newName + " ..." : 
				"Saving " + newName + " ...";
			if (testAndSetInProgress(inProgressStatus))
				return; // another operation is still in progress
						
			Supplier<Boolean> shouldOverwritePermissionSupplier = null;
			
			// If the name was changed, ensure that the function should overwrite
			// existing func of the same name
			if (nameChanged) {
				shouldOverwritePermissionSupplier = iShouldOverwrite("Save function");
			}
			
			try {
				final String body;
				// The editor text goes through the JSON parser before saving. A parse failure must
				// release the in-progress flag, which the catch below does.
				body = getJsonParser().parseJsonString(editor.getDocument().get());
				controller.asyncSaveFunction(
					connection, 
					database, 
					newName,
					body, 
					shouldOverwritePermissionSupplier,
					saveHappened -> {
						setInProgress(false); // Set as soon as finished writing changes to db
						asyncRefreshFunctionList();
						if (saveHappened) {
							// Only after a confirmed write does the tab adopt the new name and
							// enable reload and delete. Bodies over 5000 characters are re-parsed
							// on a background thread.
							funcName = newName; // success
							setNeedsSave(false);// success
							setFuncExprAndTabInfo(body, body.length() > 5000);
							deleteButton.setEnabled(true);
							reloadButton.setEnabled(true);
							MessageDialogs.openDontAskAgainDialog(
									getShell(), 
									"Save",
									String.format("The following function has been successfully saved to database:%n%n%s", funcName), 
									MessageDialog.INFORMATION, 
									getClass() + "save_success", 
									"OK", 
									true);
						}
					},
					StoredJSManager.this::showErrorAndUnsetProgress);
			} 
			catch (JsonParseException ex) {
				showErrorAndUnsetProgress(ex.getMessage());
			}
		}
		
		
		/**
		 * Puts the parsed function body into the editor, then updates the function
		 * expression and the tab information.
		 * 
		 * @param body
		 *          String representing a function in valid JSON syntax.
		 * @param doAsync
		 *          If true, the function expression is built in a separate thread.
		 * @return true if the body could be parsed and was put into the editor.
		 */
		public boolean setFuncAndTabInfo(String body, boolean doAsync) {
			// try-parse the body to ensure it's in the correct format.
			// Actual parse happens in the thread below
			// Do it here because will fail much faster than the thread
			try {
				// The editor text is replaced only when the body parses. On failure the previous
				// text stays, and the tab info is not updated.
				editor.getDocument().set(
						getJsonParser().parseJsonString(body));
			} catch (JsonParseException ex) {
				showError(ex.getMessage());
				return false;
			}
			setFuncExprAndTabInfo(body, doAsync);
			return true;
		}
		
		public boolean setFuncAndTabInfo(String body) {
			// Bodies longer than 1000 characters are parsed on a background thread, matching the
			// constructor's threshold.
			return setFuncAndTabInfo(body, body.length() > 1000);
		}

		/**
		 * Generates a functional expression object, optionally in a separate thread,
		 * then updates the tab accordingly, if not already disposed.
		 * 
		 * Immediately visible tab elements should be updated before calling this
		 * function. This includes the code area and the function name.
		 * 
		 * @param body
		 *          String representing a JS function
		 * @param doAsync
		 *          When true, generates the JSFunctionExpression in a different
		 *          thread.
		 */
		protected void setFuncExprAndTabInfo(final String body, boolean doAsync) {
			// With doAsync false, run() executes the body on the calling thread, so the expression
			// is built before this method returns. The tab update is still posted through guiRun,
			// so it happens on a later event-loop pass either way.
			Thread thread = new Daemon3TThread(() -> {
				synchronized (FunctionTab.this) {
					funcExpr = new JSFunctionExpression(body);
					if (funcExpr.isValid()) {
						guiRun(() -> setTabInfo());
					}
				}
			} , "StoredJSManager::refreshDetails");
			if (doAsync) {
				thread.start();
			}
			else {
				thread.run();
			}
		}

		/** 
		 * Renames the tab and adjusts its tooltip to represent the current function data. 
		 */
		protected void setTabInfo() {
			// This may run from guiRun after the tab has been closed.
			if (isDisposed())
				return;
			// Generates the name of the function tab...
			StringBuilder name = new StringBuilder();

			// ... add an asterisk to indicate changes have not been saved
			if (needsSave) name.append("* ");

			// ... add the function name to the tab label
			if (funcName == null)
				name.append("<new>");
			else
				name.append(funcName);

			// ... set the tab label, then add the arguments for the tooltip
			tabItem.setText(name.toString());
			if (funcExpr != null && funcExpr.isValid()) {
				String argStr = String.join(", ", funcExpr.getArgumentList());
				// Long argument lists are summarised by count. "alpha, beta, gamma" is 18
				// characters, over 15, so it becomes "...3 args...".
				if (argStr.isEmpty())
					argStr = "no args";
				else if (argStr.length() > 15)
					argStr = "..." + funcExpr.getArgumentList().size() + " args...";

				name.append(" (" + argStr + ")");
			}
			// ... change the tooltip of the tab
			if (needsSave) {
				tabItem.setToolTipText(name.toString() + " - changes not saved");
			}
			else {
				tabItem.setToolTipText(name.toString());
			}			
		}

		/**
		 * Returns true only when the flag actually changed. For example, true then true again
		 * returns false the second time. The tab label is redrawn only on a change.
		 */
		public boolean setNeedsSave(boolean newValue) {
			boolean oldval = needsSave;
			needsSave = newValue;
			if (oldval != newValue) 
				setTabInfo();
			return oldval ^ newValue;
		}

		/**
		 * Marking the tab dirty makes closing it prompt. Reload and delete are disabled because
		 * there is no stored function left to act on.
		 */
		public void notifyDeleted() {
			setNeedsSave(true);
			reloadButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}

		@Override
		public boolean shouldClose() {
			// No prompt is shown when there are no unsaved changes.
			return !needsSave || MessageDialogs.openDialog(
				getShell(), 
				"Close tab",
				String.format("There are unsaved changes to this function.%n%nAre you sure you want to close this tab?"), 
				MessageDialog.CONFIRM, 
				"Close", 
				"Cancel", 
				true) == MessageDialog.OK;
		}

		private JsonParser getJsonParser() {
			return new JsonParser();
		}
	}




	
	protected void showError(String errMSg, String title) {
		MessageDialog.openError(getShell(), title, errMSg);
	}

	protected void showError(String errMsg) {
		showError(errMsg, "Error");
	}
	
	/**
	 * Used as the failure callback of every operation that took the in-progress flag, so errors
	 * always release it.
	 */
	protected void showErrorAndUnsetProgress(String errMsg) {
		showError(errMsg);
		setInProgress(false);
	}
	
	/**
	 * asyncExec does not wait. The runnable runs later on the UI thread.
	 */
	protected void guiRun(Runnable r) {
		Display.getDefault().asyncExec(r);
	}
	
	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public String getCollection() {
		return controller.getJSCollectionName();
	}

	protected void gotOverallFocus() {
		appWindow.enableToolbarJSManagerView();
	}


}
