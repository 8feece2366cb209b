package t3.dataman.gui;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.StatsTab;
import t3.utils.OperatingSystem;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.IExportable;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * Main application window. Menu items are created once, and their labels, accelerators and enabled
 * states are recomputed each time a menu opens, based on the selected tab and the connections
 * tree.
 */
public class AppWindow implements NotificationHost {
    
	private final Shell shell;
	public DatabaseController controller;
	
	private AccMenuItem mnDatabaseAddCollection;
	private AccMenuItem mnDatabaseUsers;
	protected AccMenuItem mnCloseTab, mnNextTab, mnPrevTab, mnSplitVertical, mnSplitHorizontal;
	private DTabFolderComposite splitViewFolders;
	private OpenConnectionsTree openConnectionsTree = null;
	private PropertiesDialog preferencesDialog;
	/**
	 * Records which view export and import act on. None, the default, sends both to the
	 * connections tree.
	 */
	private ExportTab exportTab = ExportTab.None;
	
	public enum ExportTab {
		CollectionView,
		AggregationView,
		IntelliShellView,
		MapReduceView,
		None
	}

	
	/**
	 * Builds the Edit menu. Each action goes to whichever collection, GridFS or stats tab is
	 * selected, and does nothing when there is none.
	 */
	private void createEditMenu(Menu menuBar) {

		final MenuItem mnEdit = new MenuItem(menuBar, SWT.CASCADE);
		mnEdit.setText("&Edit");

		final Menu editSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnEdit.setMenu(editSubMenu);

		final MenuItem mnEditCopyValueAsText = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyValueAsText.setText("&Copy Value As Text");
		mnEditCopyValueAsText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// If more than one of these is non-null, the collection tab wins, then GridFS,
				// then stats. With none selected, nothing happens.
				CollectionTab cTab = getSelectedCollectionTab();
				GridFsViewTab gTab = getSelectedGridFSViewTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
				else if (gTab != null)
					gTab.copyValues();
				else if (sTab != null)
					sTab.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
			}
		});

		final MenuItem mnEditCopyValue = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyValue.setText("Copy Val&ue");
		mnEditCopyValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) // Currently this feature is not supported on Stats View
					cTab.copySelectionToClipboard(CopyFormat.VALUE);
			}
		});
		
		final MenuItem mnEditCopyField = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyField.setText("Copy &Field");
		mnEditCopyField.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copySelectionToClipboard(CopyFormat.FIELD);
				else if (sTab != null)
					sTab.copySelectionToClipboard(CopyFormat.FIELD);
			}
		});

		final MenuItem mnEditCopyDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyDoc.setText("Copy &Document");
		mnEditCopyDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copyDocumentsToClipboard();
				else if (sTab != null)
					sTab.copyDocumentsToClipboard();
			}
		});
		
		final MenuItem mnEditPasteDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditPasteDoc.setText("&Paste Document(s)");
		mnEditPasteDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null)
					cTab.paste();
			}
		});

		

        editSubMenu.addMenuListener(new MenuAdapter() {

            public void menuShown(MenuEvent e) {
                // The branches below only ever disable items (Paste aside), so they rely on this
                // call running first each time the menu opens. Without it, an item disabled once
                // would stay greyed out.
                activateAllExcept(editSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                // Stays null when neither a collection tab nor a stats tab is selected. Every
                // chain below tests "cTab == null && sTab == null" before reading cStates, so that
                // test has to stay first.
                DocsView.MenuItemStates cStates = null;
                if(cTab != null) {
                    cStates = cTab.determineMenuOptions();
                    // Find applies to collection tabs only. Stats tabs always report it off,
                    // whatever determineMenuOptions returned.
                    cStates.mnCollectionFind = true;
                } else if(sTab != null) {
                    cStates = sTab.determineMenuOptions();
                    cStates.mnCollectionFind = false;
                }

                GridFsViewTab gTab = getSelectedGridFSViewTab();
                
                mnEditCopyValueAsText.setAccelerator(SWT.MOD1 | 'C');
                
                // A GridFS view, or a collection tab in JSON view, shows a plain "Copy". Otherwise
                // the menu states choose between a single value and multiple items, and with
                // neither the item is disabled.
                if (cTab == null && sTab == null) {
                	if (gTab != null) {
                		mnEditCopyValueAsText.setText("&Copy");
                	} else
                		mnEditCopyValueAsText.setEnabled(false);
                } else if (cTab != null && cTab.isJsonViewActive()) {
                	mnEditCopyValueAsText.setText("&Copy");
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyValueAsText.setText("&Copy Value As Text");
                } else if (cStates.mnCollectionCopyMultiple) {
                    mnEditCopyValueAsText.setText("&Copy Selected Items");
                } else
                    mnEditCopyValueAsText.setEnabled(false);

                mnEditCopyValue.setAccelerator(SWT.ALT | SWT.SHIFT | 'C');

                mnEditCopyField.setAccelerator(SWT.MOD1 | SWT.ALT | 'C');

                // Copy Field and Copy Value need a tree selection that has a single value. No tab,
                // JSON view or a multiple selection disables both.
                if (cTab == null && sTab == null) {
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                } else if (cTab != null && cTab.isJsonViewActive()) {
                    mnEditCopyField.setText("Copy &Field");
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyField.setText("Copy &Field");
                } else {
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                }

                mnEditCopyDoc.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'C');

                // Copy Document has no JSON-view branch, so in JSON view it follows the menu
                // states just as the tree view does.
                if (cTab == null && sTab == null) {
                    mnEditCopyDoc.setEnabled(false);
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyDoc.setText("Copy &Document");
                } else if (cStates.mnCollectionCopyMultiple) {
                    mnEditCopyDoc.setText("Copy Selected &Documents");
                } else
                    mnEditCopyDoc.setEnabled(false);

                mnEditPasteDoc.setAccelerator(SWT.MOD1 | 'V');

                // Paste targets collection tabs only, so stats and GridFS views leave it disabled.
                mnEditPasteDoc.setEnabled(cTab != null);
            }

            public void menuHidden(MenuEvent e) {
                // The accelerators set in menuShown are tied to the menu being open and are reset
                // here on close.
                resetAllAccelerators(editSubMenu);
            }
        });

        if(!OperatingSystem.isMac()) {
            new MenuItem(editSubMenu, SWT.SEPARATOR);

            final MenuItem mnProperties = new MenuItem(editSubMenu, SWT.PUSH);
            mnProperties.setText("Pr&eferences...");
            mnProperties.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    showPreferencesDialog(null);
                }
            });
        }
	}

    /**
     * Show the preferences dialog
     */
    private void showPreferencesDialog(PropertiesDialog.Category defaultCategory) {
        // Only one preferences dialog exists at a time. A second request brings the open one to
        // the front instead of creating another.
        if(preferencesDialog != null) {
            preferencesDialog.getShell().setActive();
            return;
        }
        PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
        // Only a REGISTERED license gets the commercial mode. Every other license type gets the
        // non-commercial one.
        if(LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED))
            propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
        preferencesDialog = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode, defaultCategory);
        boolean dateChanged;
        try {
            // A result of 0 from open() counts as confirmed. Any other result returns early and
            // skips both the timezone reset and the tab text refresh.
            if(preferencesDialog.open() == 0) {
                dateChanged = preferencesDialog.isDateChanged();
            } else {
                return;
            }
        }
        finally {
            // Cleared in finally so that a cancel, or an exception from open(), still lets the
            // next call create a new dialog instead of trying to reactivate a closed one.
            preferencesDialog = null;
        }
        // The timezone reset and tab reload happen only when the date setting changed. The text
        // refresh below runs on every confirmed close.
        if (dateChanged) {
        	controller.resetTimezone();
            refreshAllCollectionTabs();
        }
        // Force all text in all tabs to be refreshed (some text areas show the date formats)
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab)control;
                tab.updateTabText();
            }
        }
    }
	
	/**
	 * Disable the export buttons when results component currently being displayed is empty. 
	 * AggregationComposite or IntelliShellComposite requires this check.
	 */
	private boolean disableExportButton() {
		// Returns true only for the Aggregation and IntelliShell views, when the selected tab is
		// that composite and has no result yet. Every other case, including a selected tab of
		// another type, leaves export enabled.
		boolean ret = false;
		if (this.exportTab == ExportTab.AggregationView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof AggregationComposite) {
				AggregationComposite tb = (AggregationComposite)tabItem.getControl();
				DocsViewContainer container = tb.getCurrentResultDocsViewContainer();
				if (container == null)
					ret = true;
			}
		} else if (this.exportTab == ExportTab.IntelliShellView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof IntelliShellComposite) {
				IntelliShellComposite tb = (IntelliShellComposite)tabItem.getControl();
				DocsViewContainer container = tb.getCurrentResultDocsViewContainer();
				if (container == null)
					ret = true;
			}
		}
		return ret;
	}

	private void _export() {
		DTabItem tabItem = splitViewFolders.getSelection();
		// Each view case exports only if the selected tab has the matching type. A mismatch or a
		// non-exportable result just leaves the switch, and nothing is exported. Only None falls
		// back to the connections tree. maximizeTaskBar runs only when exportDocuments returns
		// true.
		switch (this.exportTab) {
			case CollectionView:
				if (tabItem != null && tabItem.getControl() instanceof CollectionTab) {
					CollectionTab tab = (CollectionTab)tabItem.getControl();
					if (tab.exportDocuments())
						maximizeTaskBar();
					return;
				}
				break;
			case AggregationView:
				if (tabItem != null && tabItem.getControl() instanceof AggregationComposite) {
					AggregationComposite tb = (AggregationComposite)tabItem.getControl();
					DocsViewContainer result = tb.getCurrentResultDocsViewContainer();
					if (result instanceof IExportable) {
						if (((IExportable)result).exportDocuments())
							maximizeTaskBar();
						return;
					}
				}
				break;
			case IntelliShellView:
				if (tabItem != null && tabItem.getControl() instanceof IntelliShellComposite) {
					IntelliShellComposite tb = (IntelliShellComposite)tabItem.getControl();
					DocsViewContainer result = tb.getCurrentResultDocsViewContainer();
					if (result instanceof IExportable) {
						if (((IExportable)result).exportDocuments())
							maximizeTaskBar();
						return;
					}
				}
				break;
			case MapReduceView:
				if (tabItem != null && tabItem.getControl() instanceof MapReduceTab) {
					MapReduceTab mapReduceTab = ((MapReduceTab) tabItem.getControl());
					if (mapReduceTab.exportDocuments())
						maximizeTaskBar();
				}
				break;
			default:
				openConnectionsTree.export();
				break;
		}
	}

	/**
	 * Try to import to the collection tab if it is active.  If not use the Open Connections Tree.
	 */
	private void _import() {
		// Unlike export, import falls back to the connections tree whenever the selected tab is
		// not a collection tab, even while the collection view is active.
		if (this.exportTab == ExportTab.CollectionView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof CollectionTab) {
				CollectionTab tab = (CollectionTab)tabItem.getControl();
				importIntoCollection(tab.getConnection(), tab.getDatabase(), tab.getCollection());
				return;
			}
		}
		openConnectionsTree.doImport();
	}
    
    /**
     * Enables the tab related actions
     */
    private void setTabActionsEnabled(boolean enabled) {

    	// Close is enabled if any tab(s) are opened
    	if (!mnCloseTab.isDisposed()) mnCloseTab.setEnabled(enabled);
    	
    	// Next and Prev. tab require more than one tabs are opened
    	boolean enabledANDmoreThanOneTabs = enabled && splitViewFolders.getSelectedFolder().getItemCount() > 1;
    	// Each item is checked for disposal because setEnabled on a disposed SWT widget throws.
    	// The count covers only the selected folder, so tabs in the other split pane do not count.
    	// Splitting also needs at least two tabs in that folder.
    	if (!mnNextTab.isDisposed()) mnNextTab.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnPrevTab.isDisposed()) mnPrevTab.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnSplitHorizontal.isDisposed()) mnSplitHorizontal.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnSplitVertical.isDisposed()) mnSplitVertical.setEnabled(enabledANDmoreThanOneTabs);
    }
	
	private void createDatabaseMenu(Menu menuBar) {

		final MenuItem mnDatabase = new MenuItem(menuBar, SWT.CASCADE);
		mnDatabase.setText("&Database");

		final Menu databaseSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnDatabase.setMenu(databaseSubMenu);
		
		final AccMenuItem mnDatabaseCopy = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseCopy.setText("&Copy Collections");
		mnDatabaseCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.copyDatabaseCollections();
			}
		});
		
		final AccMenuItem mnDatabasePasteCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabasePasteCollection.setText("&Paste Collection");
		mnDatabasePasteCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.paste();
			}
		});
		

		final AccMenuItem mnDatabaseExport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseExport.setText("&Export Collections...");
		mnDatabaseExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.exportDatabaseCollections();
			}
		});
		
		final AccMenuItem mnDatabaseImport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseImport.setText("&Import Collections...");
		mnDatabaseImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.doImport();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);
		
		mnDatabaseAddCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAddCollection.setText("Add C&ollection...");
		mnDatabaseAddCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addCollection();
			}
		});

		final AccMenuItem mnDatabaseAddGridFSBucket = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAddGridFSBucket.setText("Add GridFS &Bucket...");
		mnDatabaseAddGridFSBucket.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addGridFSBucket();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        mnDatabaseUsers = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseUsers.setText("Manage &Users");
        mnDatabaseUsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openUsersTab();
            }
        });

        final AccMenuItem mDatabaseRoles = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mDatabaseRoles.setText("Manage &Roles");
        mDatabaseRoles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRolesTab();
            }
        });
        
        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        
		final AccMenuItem mnDatabaseStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseStats.setText("Database &Statistics");
		mnDatabaseStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showDatabaseStats();
			}
		});
		
		final AccMenuItem mnDatabaseAllCollStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAllCollStats.setText("Collection S&tatistics");
		mnDatabaseAllCollStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showAllCollectionStats();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        final MenuItem mnDatabaseTaskMonitor = new MenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseTaskMonitor.setText("Show Current &Operations");
        mnDatabaseTaskMonitor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCurrentOps();
            }
        });

		final MenuItem mnStoredJSManager = new MenuItem(databaseSubMenu, SWT.PUSH);
		mnStoredJSManager.setText("Manage Stored Functions");
		mnStoredJSManager.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openStoredJSManagerTab();
			}
		});

		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnDatabaseDrop = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseDrop.setText("&Drop Database");
		mnDatabaseDrop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				dropSelectedDatabases();
			}
		});

		databaseSubMenu.addMenuListener(new MenuAdapter() {

			public void menuShown(MenuEvent e) {
				mnDatabaseCopy.setAccelerator(SWT.MOD1 | 'C');
				// Add Collection's enabled state, set elsewhere, serves as the switch for most
				// items here. Manage Users is not touched in this listener.
				mnDatabaseCopy.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseExport.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseImport.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabasePasteCollection.setAccelerator(SWT.MOD1 | 'V');
				// Paste needs the menu enabled and something already copied in the tree, either a
				// collection or a whole database.
				mnDatabasePasteCollection.setEnabled(mnDatabaseAddCollection.isEnabled() && 
						(openConnectionsTree.hasCopySourceCollection() || openConnectionsTree.hasCopySourceDatabase()));
				mnDatabaseAddGridFSBucket.setEnabled(mnDatabaseAddCollection.isEnabled());
				mDatabaseRoles.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseStats.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseAllCollStats.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnStoredJSManager.setEnabled(mnDatabaseAddCollection.isEnabled());
                List<DatabaseNode> selectedDBs = openConnectionsTree.getActionableDatabases();
                // Plural label for two or more selected databases. With zero or one selected, the
                // singular form is shown.
                if(selectedDBs.size() > 1)
                    mnDatabaseDrop.setText("&Drop Databases");
                else
                    mnDatabaseDrop.setText("&Drop Database");
				// Drop also needs at least one selected database and focus in the connections
				// tree.
				mnDatabaseDrop.setAccelerator(SWT.DEL);
				// Disable drop db command if one of the databases being selected is $external which cannot be dropped
				mnDatabaseDrop.setEnabled(selectedDBs.size() > 0 && openConnectionsTree.hasFocus() && !DatabaseNode.containsDollarExternal(selectedDBs));
			}

			public void menuHidden(MenuEvent e) {
				// An accelerator of 0 removes the binding, so Ctrl/Cmd+C, Ctrl/Cmd+V and Del are
				// bound here only while this menu is open.
				mnDatabaseCopy.setAccelerator(0);
				mnDatabasePasteCollection.setAccelerator(0);
				mnDatabaseDrop.setAccelerator(0);
			}
		});
	}

	public void enableDatabaseMenu(boolean enabled) {
		enableDatabaseMenu(enabled, false);
	}
}
