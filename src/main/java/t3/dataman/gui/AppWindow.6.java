package t3.dataman.gui;
import java.io.IOException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.dataman.gui.welcometab.WelcomeTabFactory;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.Refreshable;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * Main window that owns the shell, menus and split tab folders, and switches menu state to match
 * the kind of tab that is active.
 */
public class AppWindow implements NotificationHost {
  private final Shell shell;
  public DatabaseController controller;
  MenuItem mnShowLicenseManager;
  protected AccMenuItem mnCollectionAddDoc;
  protected AccMenuItem mnRefreshView;
  protected AccMenuItem mnTreeView, mnTableView, mnJsonView;
  protected AccMenuItem mnCloseTab, mnNextTab, mnPrevTab;
  protected AccMenuItem mnSplitVertical, mnSplitHorizontal, mnSearchQueryHistory;
  private DTabFolderComposite splitViewFolders;
  private DTabItem welcomeTabItem;
  /**
   * Null until assigned elsewhere; the Refresh View handler and enableToolbarIntelliShellView()
   * dereference it without a check.
   */
  private OpenConnectionsTree openConnectionsTree = null;
  /**
   * Records which kind of view was last activated by an enableToolbar...() method; starts as None.
   */
  private ExportTab exportTab = ExportTab.None;


  public enum ExportTab {
    CollectionView,
    AggregationView,
    IntelliShellView,
    MapReduceView,
    None
  }

  private void createViewMenu(final Menu menuBar) {
    MenuItem mnView = new MenuItem(menuBar, SWT.CASCADE);
    mnView.setText("&View");

    final Menu viewSubMenu = new Menu(shell, SWT.DROP_DOWN);
    mnView.setMenu(viewSubMenu);

    mnRefreshView = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnRefreshView.setText("&Refresh View");
    // Disabled until a collection view is activated by enableToolbarCollectionView().
    mnRefreshView.setAccelerator(SWT.MOD1 + 82, true); //Ctrl+R
    mnRefreshView.setEnabled(false);
    mnRefreshView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // When the connections tree has focus, Ctrl+R refreshes the tree and not the selected tab.
        if (openConnectionsTree.getConnTree().isFocusControl()) {
          openConnectionsTree.refreshAll();
          return;
        }

        Control control = getSelectedControl();
        if (control instanceof Refreshable) {
          ((Refreshable) control).refresh();
        }
      }
    });

    MenuItem mnRefreshDoc = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnRefreshDoc.setText("Refres&h Document");
    mnRefreshDoc.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        if (cTab != null) {
          cTab.refreshDocument();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    MenuItem mnStepInto = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepInto.setText("&Step Into");
    mnStepInto.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        // A collection tab takes precedence over a task monitor tab; with neither selected the
        // item does nothing.
        if (cTab != null) {
          cTab.stepInto();
        } else if (tTab != null) {
          tTab.stepInto();
        }
      }
    });

    MenuItem mnStepIntoIndividually = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepIntoIndividually.setText("Step Into &Individually");
    mnStepIntoIndividually.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        if (cTab != null) {
          cTab.stepIntoIndividually();
        } else if (tTab != null) {
          tTab.stepIntoIndividually();
        }
      }
    });

    MenuItem mnStepIntoOut = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepIntoOut.setText("Step &Out");
    mnStepIntoOut.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        if (cTab != null) {
          cTab.stepOut();
        } else if (tTab != null) {
          tTab.stepOut();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnTreeView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnTreeView.setEnabled(false);
    mnTreeView.setText("&Tree View");
    mnTreeView.setAccelerator(SWT.MOD1+SWT.ALT+49, true); /* Ctrl+Alt+1 */

    mnTableView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnTableView.setText("Ta&ble View");
    mnTableView.setEnabled(false);
    mnTableView.setAccelerator(SWT.MOD1+SWT.ALT+50, true); /* Ctrl+Alt+2 */
    
    mnJsonView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnJsonView.setText("&JSON View");
    mnJsonView.setEnabled(false);
    mnJsonView.setAccelerator(SWT.MOD1+SWT.ALT+51, true); /* Ctrl+Alt+3 */

    // The target is looked up in a fixed order: collection tab, task monitor tab, aggregation
    // result, IntelliShell result. The first two are cast to DocsViewContainer below, so those tab
    // classes must implement it or the cast throws ClassCastException.
    mnTreeView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        // The three radio items are set explicitly only when the container accepts the switch.
        if (control != null && ((DocsViewContainer) control).activateTreeView()) {
          mnTreeView.setSelection(true);
          mnTableView.setSelection(false);
          mnJsonView.setSelection(false);
        }
      }
    });

    mnTableView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control != null && ((DocsViewContainer) control).activateTableView()) {
          mnTreeView.setSelection(false);
          mnTableView.setSelection(true);
          mnJsonView.setSelection(false);
        }
      }
    });
    
    mnJsonView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control != null && ((DocsViewContainer) control).activateJsonView()) {
          mnTreeView.setSelection(false);
          mnTableView.setSelection(false);
          mnJsonView.setSelection(true);
        }
      }
    });


    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnNextTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnNextTab.setText("Ne&xt Tab");
    mnNextTab.setEnabled(false);
    mnNextTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Both Ctrl+PageDown and Ctrl+PageUp are assigned only in menuShown(), so these items have
        // no shortcut until the menu has opened once.
        splitViewFolders.getSelectedFolder().traverse(SWT.TRAVERSE_PAGE_NEXT);
      }
    });

    mnPrevTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnPrevTab.setText("&Previous Tab");
    mnPrevTab.setEnabled(false);
    mnPrevTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        splitViewFolders.getSelectedFolder().traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
      }
    });

    mnCloseTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnCloseTab.setText("C&lose Tab");
    // Ctrl+F4 closes a tab on Windows; other platforms use Ctrl+W.
    if (OperatingSystem.isWindows()) {
      mnCloseTab.setAccelerator(SWT.MOD1+SWT.F4, true); /* Ctrl+F4 */
    } else {
      mnCloseTab.setAccelerator(SWT.MOD1+87, true); /* Ctrl+W */
    }
    mnCloseTab.setEnabled(false);
    mnCloseTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Any selected tab is disposed, including the welcome tab, whose close button is hidden.
        DTabItem selectedTab = getSelectedTabItem();
        if (selectedTab != null) {
          selectedTab.dispose();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnSplitVertical = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSplitVertical.setEnabled(false);
    mnSplitVertical.setText("Split Vertically");
    mnSplitVertical.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // "Split Vertically" passes SWT.HORIZONTAL and "Split Horizontally" passes SWT.VERTICAL;
        // swapping either constant changes which item produces which layout.
        splitViewFolders.split(splitViewFolders.getSelection(), SWT.HORIZONTAL);
      }
    });

    mnSplitHorizontal = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSplitHorizontal.setEnabled(false);
    mnSplitHorizontal.setText("Split Horizontally");
    mnSplitHorizontal.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        splitViewFolders.split(splitViewFolders.getSelection(), SWT.VERTICAL);
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnSearchQueryHistory = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSearchQueryHistory.setEnabled(false);
    mnSearchQueryHistory.setText("Search Query History...");
    mnSearchQueryHistory.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        if (cTab != null) {
          cTab.showHistorySearchWindow();
        }
      }
    });
    // On macOS Cmd+H is the system shortcut for hiding the application, so Cmd+Y is used there.
    if (OperatingSystem.isMac()) {
      mnSearchQueryHistory.setAccelerator(SWT.MOD1 + 89, true); /* Cmd+Y */
    } else {
      mnSearchQueryHistory.setAccelerator(SWT.MOD1 + 72, true); /* Ctrl+H */
    }

    viewSubMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        // The items listed here are excluded; Refresh View and Search Query History get their
        // enabled state from the enableToolbar...() methods.
        activateAllExcept(viewSubMenu,
            mnRefreshView,
            mnTreeView, mnTableView, mnJsonView, 
            mnNextTab, mnPrevTab, mnCloseTab,
            mnSplitHorizontal, mnSplitVertical, mnSearchQueryHistory);

        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        AggregationComposite aTab = getSelectedAggregationTab();
        IntelliShellComposite iTab = getSelectedIntelliShellTab();

        // cStates stays null unless a collection or task monitor tab is selected; every later read
        // of it is guarded by a cTab or tTab null check, and any new use needs the same guard.
        DocsView.MenuItemStates cStates = null;
        boolean allowUpdates = false;
        if (cTab != null) {
          cStates = cTab.determineMenuOptions();
          allowUpdates = cTab.isAllowUpdates();
          mnTreeView.setSelection(cTab.isTreeViewActive());
          mnTableView.setSelection(cTab.isTableViewActive());
          mnJsonView.setSelection(cTab.isJsonViewActive());
        } else if (tTab != null) {
          cStates = tTab.determineMenuOptions();
        } else if (aTab != null) {
          // If the aggregation or IntelliShell tab has no current result view, the radio items
          // keep whatever selection they had before.
          DocsViewContainer resultView = aTab.getCurrentResultDocsViewContainer();
          if (resultView != null) {
            mnTreeView.setSelection(resultView.isTreeViewActive());
            mnTableView.setSelection(resultView.isTableViewActive());
            mnJsonView.setSelection(resultView.isJsonViewActive());
          }
        } else if (iTab != null) {
          DocsViewContainer resultView = iTab.getCurrentResultDocsViewContainer();
          if (resultView != null) {
            mnTreeView.setSelection(resultView.isTreeViewActive());
            mnTableView.setSelection(resultView.isTableViewActive());
            mnJsonView.setSelection(resultView.isJsonViewActive());
          }
        }

        // The accelerators for Refresh Document and the step items are only assigned while the
        // menu is shown, and these items are not in the list passed to resetAllAccelerators() on
        // hide.
        mnRefreshDoc.setAccelerator(SWT.MOD1 + SWT.MOD2 + 82);
        if (cTab != null) {
          // Refreshing a single document requires both the view's menu state and update permission
          // on the collection tab.
          mnRefreshDoc.setEnabled(cStates.mnCollectionRefreshDoc && allowUpdates);
        } else {
          mnRefreshDoc.setEnabled(false);
        }
        
        // Plain Enter and Backspace are used as shortcuts here, so they are only attached once the
        // menu opens.
        mnStepInto.setAccelerator(SWT.CR);
        mnStepIntoIndividually.setAccelerator(SWT.MOD2 + SWT.CR);
        mnStepIntoOut.setAccelerator(SWT.BS);
        
        if (cTab == null && tTab == null) {
          mnStepInto.setEnabled(false);
        } else {
          mnStepInto.setEnabled(cStates.mnCollectionStepInto);
        }
        if (cTab == null && tTab == null) {
          mnStepIntoIndividually.setEnabled(false);
        } else {
          mnStepIntoIndividually.setEnabled(cStates.mnCollectionStepIntoIndividually);
        }
        if (cTab == null && tTab == null) {
          mnStepIntoOut.setEnabled(false);
        } else {
          mnStepIntoOut.setEnabled(cStates.mnCollectionStepOut);
        }

        mnNextTab.setAccelerator(SWT.CTRL + SWT.PAGE_DOWN);
        mnPrevTab.setAccelerator(SWT.CTRL + SWT.PAGE_UP);
      }

      @Override
      public void menuHidden(MenuEvent e) {
        resetAllAccelerators(viewSubMenu,
            mnRefreshView,
            mnTreeView, mnTableView, mnJsonView,
            mnCloseTab, mnSearchQueryHistory);
      }
    });
  }

  private void createHelpMenu(Menu menuBar, boolean isMacOSX) {
    MenuItem mnHelp = new MenuItem(menuBar, SWT.CASCADE);
    mnHelp.setText("&Help");

    Menu subMenuHelp = new Menu(shell, SWT.DROP_DOWN);
    mnHelp.setMenu(subMenuHelp);
    
    mnShowLicenseManager = new MenuItem(subMenuHelp, SWT.PUSH);
    mnShowLicenseManager.setText("&License Manager...");
    mnShowLicenseManager.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        LicenseManager.getInstance().openManagerDialog(shell);
      }
    });

    // About is added only off macOS; its separator is added with it so that no two separators end
    // up adjacent.
    if (!isMacOSX) {
      new MenuItem(subMenuHelp, SWT.SEPARATOR);

      MenuItem mnAbout = new MenuItem(subMenuHelp, SWT.PUSH);
      mnAbout.setText("&About...");
      mnAbout.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          showAboutDlg();
        }
      });
    }

    new MenuItem(subMenuHelp, SWT.SEPARATOR);

    MenuItem aggregationScreenTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
    aggregationScreenTutorialMenuItem.setText("How to Do Aggregation Queries");
    aggregationScreenTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Program.launch("http://docs.example/blog/aggregation-queries/?utm_source=HelpAggScreen&utm_medium=app&utm_campaign=inapp");
      }
    });

    MenuItem intelliShellTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
    intelliShellTutorialMenuItem.setText("Getting Started with IntelliShell");
    intelliShellTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Program.launch("http://docs.example/blog/getting-started-with-intellishell/?utm_source=HelpIntelliShell&utm_medium=app&utm_campaign=inapp");
      }
    });
  }

  private void showAboutDlg() {
    // If the manifest cannot be read, the error is logged and the dialog still opens with an empty
    // version.
    String appVersion = "";
    try {
      final Metadata metadata = JarReader.getManifestMetadata(getClass());
      appVersion = metadata.getLongVersionNumber();
    } catch (IOException e) {
      Logger.error("Failed to read the metadata.");
    }
    AboutDialog dlg = new AboutDialog(shell, MongoChef.getAppName(), appVersion);
    dlg.open();
  }

  /**
   * Adds a non-closable Welcome tab at the end of the selected folder and selects and focuses it.
   */
  private void showWelcomeTab() {
    DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
    // Passing the current item count as the index appends the tab after all existing tabs.
    welcomeTabItem = new DTabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    welcomeTabItem.setShowClose(false);
    welcomeTabItem.setText("Welcome");
    // When the tab is moved, it is replaced by a new item; updating the field keeps
    // closeWelcomeTab() pointed at the live item.
    welcomeTabItem.addItemMovedCallback((oldItem, newItem) -> welcomeTabItem = newItem);
    WelcomeTab welcomeTab = WelcomeTabFactory.createWelcomeTab(tabFolder);
    welcomeTab.setController(controller);
    welcomeTabItem.setControl(welcomeTab);
    splitViewFolders.setSelection(welcomeTabItem);
    welcomeTab.setFocus();
  }

  /**
   * Calling this again is harmless: the field is cleared after dispose and the null check skips
   * the second call.
   */
  public void closeWelcomeTab() {
    if (welcomeTabItem != null) {
      welcomeTabItem.dispose();
      welcomeTabItem = null;
    }
  }

  /**
   * Switches menus and toolbar for a collection tab: the document-related items and the docs view
   * switches are enabled.
   */
  public void enableToolbarCollectionView() {
    exportTab = ExportTab.CollectionView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    enableAggregationScreen(true);
    enableIntelliShell(true);
    enableScriptFileItems(false);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, true);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    // Menu items may already be disposed during shutdown, and setEnabled on a disposed SWT widget
    // throws SWTException.
    if (!mnCollectionAddDoc.isDisposed()) {
      mnCollectionAddDoc.setEnabled(true);
    }
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(true);
    }
    if (!mnSearchQueryHistory.isDisposed()) {
      mnSearchQueryHistory.setEnabled(true);
    }
    setTabActionsEnabled(true);
    enableDocsViews(true);
  }

  /**
   * Same as the collection view, except that script file items are enabled, Refresh View and the
   * docs view switches are disabled, and the collection-menu flag is false.
   */
  public void enableToolbarAggregationView() {
    exportTab = ExportTab.AggregationView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    enableAggregationScreen(true);
    enableIntelliShell(true);
    enableScriptFileItems(true);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, false);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(false);
    }
    setTabActionsEnabled(true);
    enableDocsViews(false);
  }

  public void enableToolbarIntelliShellView() {
    exportTab = ExportTab.IntelliShellView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    // Unlike the aggregation view, the aggregation screen is enabled only when a collection is
    // selected in the connections tree.
    enableAggregationScreen(openConnectionsTree.isCollectionSelected());
    enableIntelliShell(true);
    enableScriptFileItems(true);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, false);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(false);
    }
    setTabActionsEnabled(true);
    enableDocsViews(false);
  }

}
