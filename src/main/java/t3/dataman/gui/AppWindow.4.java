package t3.dataman.gui;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import t3.utils.ArrayHelpers;
import t3.utils.Edition;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.swt.SwtUtils;

public class AppWindow implements NotificationHost {

	private final Shell shell;

	private AccMenuItem mnDatabaseAddCollection;

	private AccMenuItem mnDatabaseUsers;

	private AccMenuItem mnCollectionOpen;
	private AccMenuItem mnCollectionOpenAggregation;
	private AccMenuItem mnCollectionOpenMapReduce;
	private AccMenuItem mnCollectionQueryBuilder;
	protected AccMenuItem mnCollectionAddDoc;

	protected AccMenuItem mnCollectionAddValidator;

	private AccMenuItem mnIndexModify;

	protected AccMenuItem mnSearchQueryHistory;

	private ToolItem tbitImport;

	private ToolItem tbitExport;

	private ToolItem tbitUsers;

	private ToolItem tbitRoles;

	private ToolItem tbitSE = null;

	private OpenConnectionsTree openConnectionsTree = null;

	private ExportTab exportTab = ExportTab.None;

	public enum ExportTab {
		CollectionView,
		AggregationView,
		IntelliShellView,
		MapReduceView,
		None
	}

	/**
	 * Guards against calls that arrive after the window or its widgets have been disposed; any
	 * disposed check skips the whole update.
	 */
	public void enableDatabaseMenu(boolean enabled, boolean isDollarExternal) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnDatabaseAddCollection.isDisposed()) {
			return;
		}
		if (tbitUsers.isDisposed()) {
			return;
		}

		tbitUsers.setEnabled(enabled);
		mnDatabaseUsers.setEnabled(enabled);

		// From here on, enabled also requires a non-external database. For example,
		// enableDatabaseMenu(true, true) enables Users on both menu and toolbar, but leaves Add
		// Collection, Roles, Export and Import disabled.
		enabled = enabled && !isDollarExternal;
		mnDatabaseAddCollection.setEnabled(enabled);
		tbitRoles.setEnabled(enabled);

		List<DatabaseNode> selectedDBs;
		// With no tree yet, the empty list makes both Export and Import disabled.
		if (openConnectionsTree == null) {
			selectedDBs = new ArrayList<>();
		} else {
			selectedDBs = openConnectionsTree.getActionableDatabases();
		}
		// Export and Import act on exactly one database, so a multi-database selection disables
		// both.
		tbitExport.setEnabled((enabled && selectedDBs.size() == 1 && !disableExportButton()));
		tbitImport.setEnabled((enabled && selectedDBs.size() == 1));
	}

	private void createCollectionMenu(Menu menuBar) {
		MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
		mnCollection.setText("Co&llection");

		Menu collectionSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnCollection.setMenu(collectionSubMenu);

		mnCollectionOpen = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpen.setText("&Open Collection View");
		mnCollectionOpen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openCollection();
			}
		});

		mnCollectionOpenAggregation = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpenAggregation.setText("Open &Aggregation Screen");
		mnCollectionOpenAggregation.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png"));
		mnCollectionOpenAggregation.setAccelerator(SWT.F4, true);
		mnCollectionOpenAggregation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openAggregationScreen();
			}
		});

		mnCollectionOpenMapReduce = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpenMapReduce.setText("Open &Map-Reduce");
		mnCollectionOpenMapReduce.setImage(ImageSource.getImage("/t3/utils/fc/16x16/map_reduce_tz.png"));
		mnCollectionOpenMapReduce.setAccelerator(SWT.MOD1 + 'M', true);
		mnCollectionOpenMapReduce.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openMapReduceTab();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		mnCollectionAddDoc = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddDoc.setText("Add &Document...");
		mnCollectionAddDoc.setAccelerator(SWT.MOD1 + 'D', true);
		mnCollectionAddDoc.setEnabled(false);
		mnCollectionAddDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.addDocument();
				}
			}
		});

		MenuItem miUpdateDialog = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		miUpdateDialog.setText("Update Dialog...");
		miUpdateDialog.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.showUpdateDialog(false);
				}
			}
		});

		MenuItem miRemove = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		miRemove.setText("Remove Dialog...");
		miRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.showRemoveDialog(false);
				}
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		mnCollectionQueryBuilder = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionQueryBuilder.setText("&Query Builder...");
		mnCollectionQueryBuilder.setAccelerator(SWT.MOD1 + 'F', true);
		mnCollectionQueryBuilder.setEnabled(false);

		mnCollectionQueryBuilder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.find();
				}
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		AccMenuItem mnCollectionImport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionImport.setText("&Import...");
		mnCollectionImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_import();
			}
		});

		final AccMenuItem mnCollectionCopy = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionCopy.setText("Cop&y Collection");
		mnCollectionCopy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.copyCollections();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionAddIndex = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddIndex.setText("Add &Index...");
		mnCollectionAddIndex.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openIndexTab();
			}
		});

		mnCollectionAddValidator = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddValidator.setText("Add/Edit &Validator...");
		mnCollectionAddValidator.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addValidator();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionStats = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionStats.setText("S&how Statistics");
		mnCollectionStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showCollectionStats();
			}
		});

		// Schema analysis and Compare To exist only in Pro and Enterprise editions. Otherwise they
		// stay null, which the menuShown listener checks before use.
		AccMenuItem mnCollectionSE;
		AccMenuItem mnCollectionDCS;
		if (Edition.isPro() || Edition.isEnterprise()) {
			mnCollectionSE = new AccMenuItem(collectionSubMenu, SWT.PUSH);
			mnCollectionSE.setText("&Analyze Schema...");
			mnCollectionSE.setImage(ImageSource.getImage("/t3/utils/fc/16x16/chart_pie.png"));
			mnCollectionSE.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					initSchemaAnalysis();
				}
			});

			mnCollectionDCS = new AccMenuItem(collectionSubMenu, SWT.PUSH);
			mnCollectionDCS.setText("&Compare To...");
			mnCollectionDCS.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_diff.png"));
			mnCollectionDCS.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					initCompareSync();
				}
			});
		} else {
			mnCollectionSE = null;
			mnCollectionDCS = null;
		}

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionRename = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionRename.setText("Rena&me Collection...");
		mnCollectionRename.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				renameSelectedCollection();
			}
		});

		final AccMenuItem mnCollectionClear = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionClear.setText("C&lear Collection");
		mnCollectionClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				clearSelectedCollections();
			}
		});

		final AccMenuItem mnCollectionDrop = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionDrop.setText("D&rop Collection");
		mnCollectionDrop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dropSelectedCollections();
			}
		});

		// Enabled states are recomputed each time the menu opens, so they track the current tree
		// selection rather than the last enable call.
		collectionSubMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// These items follow Open Collection View, which enableCollectionMenu sets from
				// the management level.
				mnCollectionAddIndex.setEnabled(mnCollectionOpen.isEnabled());
				mnCollectionStats.setEnabled(mnCollectionOpen.isEnabled());
				if (mnCollectionSE != null) {
					mnCollectionSE.setEnabled(mnCollectionOpen.isEnabled());
				}
				if (mnCollectionDCS != null) {
					mnCollectionDCS.setEnabled(mnCollectionOpen.isEnabled());
				}
				mnCollectionRename.setEnabled(mnCollectionOpen.isEnabled());

				// Ctrl+U, F8, Del and Ctrl+C are attached only while the menu is open and are
				// cleared on hide. When the menu is closed, these common keys reach the focused
				// widget instead of triggering collection actions.
				miUpdateDialog.setAccelerator(SWT.MOD1 + 'U');
				miUpdateDialog.setEnabled(mnCollectionAddDoc.isEnabled());

				miRemove.setAccelerator(SWT.F8);
				miRemove.setEnabled(mnCollectionAddDoc.isEnabled());

				Pair<List<CollectionNode>, Boolean> selectedColls = openConnectionsTree.getActionableCollections();

				final boolean isExportable = selectedColls.getSecond();

				// The label is plural only for two or more collections; zero or one keeps the
				// singular text.
				if (selectedColls.getFirst().size() > 1) {
					mnCollectionDrop.setText("D&rop Collections");
					mnCollectionClear.setText("C&lear Collections");
				} else {
					mnCollectionDrop.setText("D&rop Collection");
					mnCollectionClear.setText("C&lear Collection");
				}

				// Clear needs at least one collection and tree focus. Drop checks only tree focus.
				mnCollectionClear.setEnabled(selectedColls.getFirst().size() > 0 && openConnectionsTree.hasFocus());
				mnCollectionDrop.setEnabled(openConnectionsTree.hasFocus());
				mnCollectionDrop.setAccelerator(SWT.DEL);

				// Copy works on tree selections, so it is off whenever document-level actions are
				// enabled.
				mnCollectionCopy.setEnabled(isExportable && !mnCollectionAddDoc.isEnabled());
				mnCollectionCopy.setAccelerator(SWT.MOD1 + 'C');

				// Import is offered at either management or document level.
				mnCollectionImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
			}

			public void menuHidden(MenuEvent e) {
				resetAllAccelerators(collectionSubMenu, mnCollectionAddDoc, mnCollectionQueryBuilder, mnCollectionOpenAggregation, mnCollectionOpenMapReduce);
			}
		});
	}

	/**
	 * The management level drives open, index, stats, rename and validator items. The document
	 * level drives add-document, query builder, query history, update and remove.
	 */
	public void enableCollectionMenu(boolean enableManagementLevel, boolean enableDocumentLevel) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnCollectionOpen.isDisposed()) {
			return;
		}
		if (tbitExport.isDisposed()) {
			return;
		}
		if (tbitImport.isDisposed()) {
			return;
		}
		if (openConnectionsTree == null) {
			return;
		}
		mnCollectionOpen.setEnabled(enableManagementLevel);
		mnCollectionAddDoc.setEnabled(enableDocumentLevel);
		mnCollectionQueryBuilder.setEnabled(enableDocumentLevel);
		mnSearchQueryHistory.setEnabled(enableDocumentLevel);
		Pair<List<CollectionNode>, Boolean> actionableCollections = openConnectionsTree.getActionableCollections();
		// Aggregation and IntelliShell tabs count as exportable even when the tree selection is
		// not.
		final boolean isExportable = actionableCollections.getSecond() || (exportTab == ExportTab.AggregationView) || (exportTab == ExportTab.IntelliShellView);
		// This reads back the enabled state set just above, so it must stay after the setEnabled
		// calls.
		tbitExport.setEnabled(((mnCollectionAddDoc.isEnabled() || isExportable) && !disableExportButton()));
		tbitImport.setEnabled((mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled()));
		SwtUtils.enable(tbitSE, (mnCollectionAddDoc.isEnabled() || isExportable));
		boolean hasValidation = false;
		// Validation is judged from the first actionable collection only. An empty selection, or a
		// collection without a connection, leaves it off.
		if (ArrayHelpers.isEmptyOrZeroLength((Collection) actionableCollections.getFirst())) {
			hasValidation = false;
		} else {
			CollectionNode selectedCollection = actionableCollections.getFirst().get(0);
			Connection connection = selectedCollection.getConnection();
			if (connection != null) {
				// Validators require a server version of 3.2 or later, and also a collection that
				// reports itself as validatable.
				hasValidation = connection.isVersionOrLater(3, 2);
			}
			hasValidation = hasValidation && selectedCollection.isValidatable();
		}
		mnCollectionAddValidator.setEnabled(enableManagementLevel && hasValidation);
	}

	private void createIndexMenu(Menu menuBar) {
		MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
		mnCollection.setText("Inde&x");

		Menu indexSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnCollection.setMenu(indexSubMenu);

		mnIndexModify = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexModify.setText("&Modify Index...");
		mnIndexModify.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openIndexTab();
			}
		});

		final AccMenuItem mnIndexProperties = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexProperties.setText("&Show Properties");
		mnIndexProperties.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showIndexProperties();
			}
		});

		final AccMenuItem mnIndexDrop = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexDrop.setText("&Drop Index");
		mnIndexDrop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dropSelectedIndices();
			}
		});

		indexSubMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// Show Properties mirrors Modify Index, which enableIndexMenu controls.
				mnIndexProperties.setEnabled(mnIndexModify.getEnabled());

				List<IndexNode> selectedIndexes = openConnectionsTree.getActionableIndexes().getFirst();
				// Drop is refused when the selection includes the id index, and it also needs tree
				// focus and a non-empty selection.
				mnIndexDrop.setEnabled(openConnectionsTree.hasFocus() &&
						selectedIndexes.size() > 0 &&
						!OpenConnectionsTree.containsIdIndex(selectedIndexes));
				// Del is bound only while the menu is shown and is cleared in menuHidden, so the
				// key is free for other widgets otherwise.
				mnIndexDrop.setAccelerator(SWT.DEL);
				if (selectedIndexes.size() > 1) {
					mnIndexDrop.setText("&Drop Indices");
				} else {
					mnIndexDrop.setText("&Drop Index");
				}
			}

			public void menuHidden(MenuEvent e) {
				mnIndexDrop.setAccelerator(0);
			}
		});
	}

	/**
	 * Only Modify Index is set here; the other index items take their state when the menu opens.
	 */
	public void enableIndexMenu(boolean enabled) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnIndexModify.isDisposed()) {
			return;
		}
		mnIndexModify.setEnabled(enabled);
	}
}
