package t3.dataman.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import t3.utils.Edition;
import t3.utils.ScriptableControl;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;

/**
 * Main application window. It owns the menu bar items, the toolbar items and the left-hand split
 * of the connections tree and the operations pane, and keeps their enabled state in step with the
 * selected tab.
 */
public class AppWindow implements NotificationHost {
	public static enum ExportTab {
		CollectionView, AggregationView, IntelliShellView, MapReduceView, None
	}

	private final Shell shell;
	public DatabaseController controller;
	public BackgroundOperationController backgroundOperationController;
	private OpenConnectionsTree openConnectionsTree = null;
	/**
	 * Set to None whenever no known tab is selected, so an export never targets a stale view.
	 */
	private ExportTab exportTab = ExportTab.None;

	private AccMenuItem mnFileOpenIntelliShell, mnFileOpenScript, mnFileSaveScript,
			mnFileSaveScriptAs, mnFileAddDatabase, mnFileShowServerStatusCharts,
			mnFileShowServerStatus, mnFileShowServerBuildInfo;
	private AccMenuItem mnCollectionOpenAggregation, mnCollectionOpenMapReduce;
	protected AccMenuItem mnRefreshView, mnTreeView, mnTableView, mnJsonView;
	private ToolItem tbitAggregation, tbitMapReduce, tbitIntelliShell, tbitExport;

	private DTabFolderComposite splitViewFolders;
	private Composite minimizedTaskBar;

	private BackgroundOperationTree backgroundOperationTree;
	private Label lblMinimizedBar = null;
	private Composite lhsContainer;
	private DpiSashForm lhsSplitView;

	/**
	 * Builds the operations pane inside the sash form. The controller has to exist before the
	 * tree, because the tree is built with it. The tree is then handed back to the controller, so
	 * each holds the other.
	 */
	private void createBackgroundOperationTree(Composite lhsContainer, DpiSashForm parent) {
		Composite backgroundOpsContainer = new Composite(parent, SWT.BORDER);
		backgroundOpsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(1)
				.equalWidth(false)
				.spacing(5,  0)
				.margins(0, 0)
				.extendedMargins(0, 0, 0, 0)
				.create());

		Composite titleBar = new Composite(backgroundOpsContainer, SWT.NONE);
		titleBar.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(GridData.FILL, SWT.CENTER).grab(true,  false).create());
		// Three columns: the title label grabs the spare width, which pushes the clear and hide
		// buttons to the right edge.
		titleBar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(3)
				.equalWidth(false)
				.margins(3, 1)
				.extendedMargins(0, 0, 1, 2)
				.create());

		Label lblTitleBar = new Label(titleBar, SWT.NONE);
		lblTitleBar.setText("Operations");
		lblTitleBar.setBackground(titleBar.getBackground());
		lblTitleBar.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(GridData.FILL, SWT.CENTER).grab(true, false).create());

		ToolBar clearBtn = new ToolBar(titleBar, SWT.FLAT);
		clearBtn.setBackground(titleBar.getBackground());
		ToolItem itmClear = new ToolItem(clearBtn, SWT.PUSH);
		itmClear.setToolTipText("Clears all finished operations");
		itmClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
		itmClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selections on an item whose data is "exited" are ignored. The same check guards
				// every tool item in this class.
				if("exited".equals(e.widget.getData())) return;

				backgroundOperationTree.clear();
			}
		});

		ToolBar hideBtn = new ToolBar(titleBar, SWT.FLAT);
		hideBtn.setBackground(titleBar.getBackground());
		ToolItem itmHide = new ToolItem(hideBtn, SWT.PUSH);
		itmHide.setToolTipText("Minimizes the operations pane");
		itmHide.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_down.png"));
		itmHide.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if("exited".equals(e.widget.getData())) return;

				minimizeTaskBar();
			}
		});

		// Cancelling an operation from the tree cancels its task by id through the database
		// controller. The callback's result is not used, so it returns null.
		backgroundOperationController = new BackgroundOperationController(op -> {
			controller.cancelTask(op.getTaskId());
			return null;
		});
		// Keeps the minimized bar's label showing the running count, e.g. "Operations (2 in
		// progress...)". lblMinimizedBar must be created before the first update fires: only
		// disposal is checked here, not null.
		backgroundOperationController.addUpdateListener(()-> {
			int running = backgroundOperationController.getNumberOfRunningBackgroundOperations();
			if(lblMinimizedBar.isDisposed()) return;
			if(running > 0) {
				lblMinimizedBar.setText(String.format("Operations (%d in progress...)", running));
			}
			else {
				lblMinimizedBar.setText("Operations");
			}
		});

		backgroundOperationTree = new BackgroundOperationTree(backgroundOpsContainer,
				backgroundOperationController);
		backgroundOperationTree.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL)
				.grab(true, true).create());
		backgroundOperationController.setBackgroundOperationTree(backgroundOperationTree);
	}

	/**
	 * Collapses the operations pane and shows the one-line minimized bar in its place. The
	 * container must use a GridLayout, the bar must have GridData, and openConnectionsTree must be
	 * set.
	 */
	public void minimizeTaskBar() {
		lhsSplitView.setMaximizedControl(openConnectionsTree.getConnTree());
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		// The gap between the tree and the minimized bar is made as wide as a sash, so the two
		// still look split.
		lhsContainerLayout.verticalSpacing = lhsSplitView.getSashWidth();

		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		// DEFAULT lets the bar take its natural height again. maximizeTaskBar sets it to 0.
		gd.heightHint = SWT.DEFAULT;
		minimizedTaskBar.setVisible(true);
		// Layout data has changed, so all descendants are laid out again; otherwise the old sizes
		// stay on screen.
		lhsContainer.layout(true, true);
	}

	/**
	 * Inverse of minimizeTaskBar. An invisible control still takes its cell in a GridLayout, so
	 * both the height hint and the spacing go to 0 to remove the row entirely.
	 */
	public void maximizeTaskBar() {
		lhsSplitView.setMaximizedControl(null);
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = 0;

		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		gd.heightHint = 0;
		minimizedTaskBar.setVisible(false);
		lhsContainer.layout(true, true);
	}

	private void createMinimizedTaskBar(final Composite lhsContainer,final DpiSashForm sashForm) {
		minimizedTaskBar = new Composite(lhsContainer, SWT.BORDER);
		// Starts with a height hint of 0 and hidden, matching the expanded pane it starts with.
		minimizedTaskBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).hint(SWT.DEFAULT, 0).grab(true,  false).create());
		minimizedTaskBar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(3)
				.equalWidth(false)
				.spacing(5,  0)
				.margins(3, 1)
				.extendedMargins(0, 0, 1, 0)
				.create());

		lblMinimizedBar = new Label(minimizedTaskBar, SWT.NONE);
		lblMinimizedBar.setText("Operations");
		lblMinimizedBar.setBackground(minimizedTaskBar.getBackground());
		lblMinimizedBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(true, false).create());

		// CLEAR button.
		ToolBar clearBtn = new ToolBar(minimizedTaskBar, SWT.FLAT);
		clearBtn.setBackground(minimizedTaskBar.getBackground());
		ToolItem itmClear = new ToolItem(clearBtn, SWT.PUSH);
		itmClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
		itmClear.setToolTipText("Clears all finished operations");
		clearBtn.setVisible(false);

		// MAXIMIZE button.
		ToolBar showBtn = new ToolBar(minimizedTaskBar, SWT.FLAT);
		showBtn.setBackground(minimizedTaskBar.getBackground());
		ToolItem itmShow = new ToolItem(showBtn, SWT.PUSH);
		itmShow.setToolTipText("Show all operations");
		itmShow.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_up.png"));
		itmShow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if("exited".equals(e.widget.getData())) return;
				
				// Same steps as maximizeTaskBar, written against the sashForm parameter; the two
				// have to be changed together.
				sashForm.setMaximizedControl(null);
				GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
				lhsContainerLayout.verticalSpacing = 0;
				
				GridData gd = (GridData) minimizedTaskBar.getLayoutData();
				gd.heightHint = 0;
				minimizedTaskBar.setVisible(false);
				lhsContainer.layout(true, true);
			}
		});

		minimizedTaskBar.setVisible(false);
	}

	/**
	 * The first tab type that matches wins, so the order of these checks decides which toolbar
	 * setup is used. Users and roles tabs share one setup.
	 */
	private void enableToolbarForTab() {
		if(getSelectedCollectionTab() != null) {
			enableToolbarCollectionView();
		} else if (getSelectedGridFSViewTab() != null) {
			enableToolbarGridFSView();
		} else if (getSelectedTaskMonitorTab() != null) {
			enableToolbarTaskMonitor();
		} else if (getSelectedStatsTab() != null) {
			enableToolbarStatsView();
		} else if (getSelectedAggregationTab() != null) {
			enableToolbarAggregationView();
		} else if (getSelectedIntelliShellTab() != null) {
			enableToolbarIntelliShellView();
		} else if (getSelectedIndexTab() != null) {
			enableToolbarIndexTab();
		} else if (getSelectedUserTab() != null) {
			enableToolbarUserRoleTab();
		} else if (getSelectedRolesTab() != null) {
			enableToolbarUserRoleTab();
		} else if (getSelectedJSManagerTab() != null) {
			enableToolbarJSManagerView();
		} else if (getSelectedCompareSyncTab() != null) {
			enableToolbarCompareSyncTab();
		} else if (getSelectedMapReduceTab() != null) {
			enableToolbarMapReduceView();
		} else {
			// No known tab is selected: every tab-dependent menu and tool item is disabled.
			// Connect and Exit have no enable method and stay as they are.
			exportTab = ExportTab.None;
			enableFileMenu(false);
			enableServerStatusOptions(false);
			enableAggregationScreen(false);
			enableIntelliShell(false);
			enableMapReduce(false);
			enableScriptFileItems(false);
			enableDatabaseMenu(false);
			enableCollectionMenu(false, false);
			enableIndexMenu(false);
			enableGridFSMenu(false);

			// The disposed checks skip items already torn down, so this branch can run while the
			// window closes.
			if(!tbitExport.isDisposed()) tbitExport.setEnabled(false);

			if(!mnRefreshView.isDisposed())
				mnRefreshView.setEnabled(false);
			setTabActionsEnabled(false);

			if(!mnTreeView.isDisposed())
				mnTreeView.setEnabled(false);

			if(!mnTableView.isDisposed())
				mnTableView.setEnabled(false);

			if(!mnJsonView.isDisposed())
				mnJsonView.setEnabled(false);
		}
	}

	/**
	 * Enables every top-level item of the menu except those in exempted, compared by identity.
	 * Exempted items are left as they are, not disabled; items in submenus are not visited. With
	 * no exemptions, every item is enabled.
	 */
	private void activateAllExcept(Menu menu, Object... exempted) {
		MenuItem[] items = menu.getItems();
		for(int i = 0; i < items.length; i++) {
			boolean doit = true;
			for(int j = 0; j < exempted.length; j++) {
				if(items[i]==exempted[j]) {
					doit = false;
					break;
				}
			}
			if(doit)
				items[i].setEnabled(true);
		}
	}

	/**
	 * Same matching as activateAllExcept, but clears the accelerator of each item that is not
	 * exempted.
	 */
	private void resetAllAccelerators(Menu menu, Object...exempted) {
		MenuItem[] items = menu.getItems();
		for(int i = 0; i < items.length; i++) {
			boolean doit = true;
			for(int j = 0; j < exempted.length; j++) {
				if(items[i]==exempted[j]) {
					doit = false;
					break;
				}
			}
			if(doit)
				items[i].setAccelerator(SWT.NONE);
		}
	}

	private void createFileMenu(Menu menuBar, boolean isMacOSX) {
		MenuItem mnFile = new MenuItem(menuBar, SWT.CASCADE);
		mnFile.setText("&File");

		final Menu fileSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnFile.setMenu(fileSubMenu);

		AccMenuItem mnFileConnect = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileConnect.setText("Co&nnect...");
		// MOD1 is Ctrl on Windows and Linux, Command on macOS.
		mnFileConnect.setAccelerator(SWT.MOD1 + 'N', true);
		mnFileConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.connect();
			}
		});


		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileAddDatabase = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileAddDatabase.setText("&Add Database...");
		mnFileAddDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addDatabase();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileOpenIntelliShell = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenIntelliShell.setText("Open Inte&lliShell");
		mnFileOpenIntelliShell.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
		mnFileOpenIntelliShell.setAccelerator(SWT.MOD1 + 'L', true);
		mnFileOpenIntelliShell.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openIntelliShell();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileOpenScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenScript.setText("&Open Script");
		mnFileOpenScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
		mnFileOpenScript.setAccelerator(SWT.MOD1 + 'O', true);
		mnFileOpenScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openScript();
			}
		});

		mnFileSaveScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScript.setText("&Save Script");
		mnFileSaveScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
		mnFileSaveScript.setAccelerator(SWT.MOD1 + 'S', true);
		mnFileSaveScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScript();
			}
		});

		mnFileSaveScriptAs = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScriptAs.setText("Save Script &As...");
		mnFileSaveScriptAs.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save_as.png"));
		mnFileSaveScriptAs.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'S', true);
		mnFileSaveScriptAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScriptAs();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileShowServerStatusCharts = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerStatusCharts.setText("Server Status &Charts");
		mnFileShowServerStatusCharts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerStatusCharts();
			}
		});

		mnFileShowServerStatus = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerStatus.setText("Server Stat&us");
		mnFileShowServerStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerStatus();
			}
		});

		mnFileShowServerBuildInfo = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerBuildInfo.setText("Server &Build Info");
		mnFileShowServerBuildInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerBuildInfo();
			}
		});

		// On macOS, About and Preferences are hooked into the application menu, and the platform
		// supplies Quit, so no Exit item is added. The application name gets " Enterprise" added
		// for that edition.
		if (isMacOSX) {
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("MongoChef" + 
					(Edition.isEnterprise() ? " Enterprise" : ""));
			IAction aboutAction = new Action() {
				public void run() {
					showAboutDlg();
				}
			};
			IAction prefAction = new Action() {
				public void run() {
					showPreferencesDialog(null);
				}
			};
			Listener closeListener = new Listener() {
				@Override
				public void handleEvent(Event event) {

				}
			};
			enhancer.hookApplicationMenu(shell.getDisplay(), closeListener, aboutAction, prefAction);
		} else {
			new MenuItem(fileSubMenu, SWT.SEPARATOR);

			AccMenuItem mnQuit = new AccMenuItem(fileSubMenu, SWT.PUSH);
			mnQuit.setText("E&xit");
			mnQuit.setAccelerator(SWT.MOD1 + 'Q', true);
			mnQuit.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Disposing the shell closes the main window.
					shell.dispose();
				}
			});
		}
	}

	/**
	 * Does nothing when no tab is selected or the tab's control is not a ScriptableControl. The
	 * same holds for saveScript and saveScriptAs.
	 */
	public void openScript() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.openScript();
			}
		}
	}

	public void saveScript() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.saveScript();
			}
		}
	}

	public void saveScriptAs() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.saveScriptAs();
			}
		}
	}

	/**
	 * Only Add Database is switched here; Connect stays enabled.
	 */
	public void enableFileMenu(boolean enabled) {
		if(shell.isDisposed()) return;
		if(mnFileAddDatabase.isDisposed()) return;

		mnFileAddDatabase.setEnabled(enabled);
	}

	public void enableServerStatusOptions(boolean enabled) {
		// If the shell or any one of the items is disposed, none of them are changed. The other
		// enable methods below follow the same all-or-nothing rule.
		if (shell.isDisposed() || mnFileShowServerStatusCharts.isDisposed() || mnFileShowServerStatus.isDisposed()
				|| mnFileShowServerBuildInfo.isDisposed()) {
			return;
		}
		mnFileShowServerStatusCharts.setEnabled(enabled);
		mnFileShowServerStatus.setEnabled(enabled);
		mnFileShowServerBuildInfo.setEnabled(enabled);
	}

	public void enableAggregationScreen(boolean enabled) {
		if (shell.isDisposed() || mnCollectionOpenAggregation.isDisposed() || tbitAggregation.isDisposed()) {
			return;
		}
		mnCollectionOpenAggregation.setEnabled(enabled);
		tbitAggregation.setEnabled(enabled);
	}

	public void enableIntelliShell(boolean enabled) {
		if(shell.isDisposed() || mnFileOpenIntelliShell.isDisposed() || tbitIntelliShell.isDisposed()) {
			return;
		}
		mnFileOpenIntelliShell.setEnabled(enabled);
		tbitIntelliShell.setEnabled(enabled);
	}

	public void enableMapReduce(boolean enabled) {
		if(shell.isDisposed() || mnCollectionOpenMapReduce.isDisposed()
				|| tbitMapReduce.isDisposed()) {
			return;
		}
		mnCollectionOpenMapReduce.setEnabled(enabled);
		tbitMapReduce.setEnabled(enabled);
	}

	public void enableScriptFileItems(boolean enabled) {
		if (shell.isDisposed() || mnFileOpenScript.isDisposed() || mnFileSaveScript.isDisposed()
				|| mnFileSaveScriptAs.isDisposed()) {
			return;
		}
		mnFileOpenScript.setEnabled(enabled);
		mnFileSaveScript.setEnabled(enabled);
		mnFileSaveScriptAs.setEnabled(enabled);
	}

	/**
	 * Unlike the methods above, this one does not check the shell, and it skips each disposed item
	 * on its own.
	 */
	public void enableDocsViews(boolean enabled) {
		if(!mnTreeView.isDisposed())
			mnTreeView.setEnabled(enabled);
		if(!mnTableView.isDisposed())
			mnTableView.setEnabled(enabled);
		if(!mnJsonView.isDisposed())
			mnJsonView.setEnabled(enabled);
	}
}
