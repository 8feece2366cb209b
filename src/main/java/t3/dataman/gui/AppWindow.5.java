package t3.dataman.gui;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.utils.docsview.DocsView;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.notifications.NotificationHost;

/**
 * Main application window. It builds the menu bar and hosts notifications. The GridFS open item is
 * package-visible so it can be toggled through enableGridFSMenu.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;
    AccMenuItem mnGridFSOpen;
 
    private OpenConnectionsTree openConnectionsTree = null;

   
    private void createDocumentMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Docu&ment");

        Menu documentSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(documentSubMenu);

        final MenuItem mnEditValue = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditValue.setText("&Edit Value / Type...");
        mnEditValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// Re-reads the tab's menu states at selection time because an accelerator can fire
            	// this without the menu being shown. Edit is checked before add-new-value, the
            	// same order menuShown uses for the label, so the action matches the text.
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	if (states.mnCollectionEditValue){
                		cTab.editValue();
                	} else if (states.mnCollectionAddNewValue){
                		cTab.addNewValue();
                	} 
                }
            }
        });

        final MenuItem mnRemoveKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRemoveKey.setText("Re&move Field");
        mnRemoveKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Both the field and array-element cases go to removeField; menuShown only
                	// changes the label between them.
                	if (states.mnCollectionRemoveField || states.mnCollectionRemoveElement){
                		cTab.removeField();
                	} 
                }
            }
        });

        final MenuItem mnRenameKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRenameKey.setText("Re&name Field...");
        mnRenameKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	cTab.renameKey();
                }
            }
        });

        final MenuItem mnAddKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnAddKey.setText("&Add Field/Value...");
        mnAddKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Same precedence as the label chain in menuShown: key, then element, then
                	// column.
                	if (states.mnCollectionAddKey){
                		cTab.addKey();
                	} else if (states.mnCollectionAddElement){
                		cTab.addElement();
                	} else if (states.mnCollectionAddColumn){
                		cTab.addTableColumn();
                	} 
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnEditJSON = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditJSON.setText("Edit &JSON...");
        mnEditJSON.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	cTab.editDocumentJson();
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnDelDoc = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnDelDoc.setText("&Remove Document");
        mnDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Deleting a single document wins over removing multiple items, in the same
                	// order as the label and accelerator choice in menuShown.
                	if (states.mnCollectionDeleteDoc){
                		cTab.deleteDocument();
                	} else if (states.mnCollectionRemoveMultiple){
                		cTab.removeMultipleItems();
                	} 
                }
            }
        });

        documentSubMenu.addMenuListener(new MenuAdapter() {

            @Override
            public void menuShown(MenuEvent e) {

                // Runs before any item is enabled or disabled below, so those per-item settings
                // are applied after it.
                activateAllExcept(documentSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                // Used when no collection tab is selected. allowUpdates then stays false, and
                // every item in this menu needs it to be enabled, so the whole menu is disabled.
                DocsView.MenuItemStates cStates = new DocsView.MenuItemStates(); 
                boolean allowUpdates = false;
                if (cTab != null) {
                	cStates = cTab.determineMenuOptions();
                	allowUpdates = cTab.isAllowUpdates();
                }
                // Plain DEL goes to exactly one item per case. For a single document, Remove
                // Document takes Shift+DEL and plain DEL removes a field. For a multi-item
                // selection, DEL removes the selected items and Remove Field gets no accelerator
                // here.
                if (cStates.mnCollectionDeleteDoc){
                	mnDelDoc.setText("De&lete Document");
                	mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                	mnDelDoc.setEnabled(allowUpdates);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                } else if (cStates.mnCollectionRemoveMultiple){
                    mnDelDoc.setText("Remove Se&lected Items");
                    mnDelDoc.setAccelerator(SWT.DEL);
                	mnDelDoc.setEnabled(allowUpdates);
                } else {
                	mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                	mnDelDoc.setEnabled(false);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                }

                mnEditJSON.setEnabled(cStates.mnCollectionEditJSON && allowUpdates);
                mnEditJSON.setAccelerator(SWT.MOD1 + 'J');
                // This must come before the label chain, because the final else overrides it to
                // disabled when no add action applies.
                mnAddKey.setEnabled(allowUpdates);
                mnAddKey.setAccelerator(SWT.MOD1 + 'K');

                if (cStates.mnCollectionAddKey){
                    mnAddKey.setText("&Add Field/Value...");
                } else if (cStates.mnCollectionAddElement){
                    mnAddKey.setText("&Add Element...");
                } else if (cStates.mnCollectionAddColumn){
                    mnAddKey.setText("&Add Field (Column)...");
                } else {
                    mnAddKey.setEnabled(false);
                }
                // For a field or an element, only the label differs; both depend on allowUpdates.
                if (cStates.mnCollectionRemoveField){
                    mnRemoveKey.setEnabled(allowUpdates);
                    mnRemoveKey.setText("Re&move Field");
                } else if (cStates.mnCollectionRemoveElement){
                    mnRemoveKey.setText("Re&move Element");
                    mnRemoveKey.setEnabled(allowUpdates);
                } else {
                    mnRemoveKey.setEnabled(false);
                }
                // Shift+F2 here keeps plain F2 free for Rename File in the GridFS menu.
                mnRenameKey.setEnabled(cStates.mnCollectionRenameKey && allowUpdates);
                mnRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);
                mnEditValue.setAccelerator(SWT.MOD1 + 'E');
                if (cStates.mnCollectionEditValue){
                    mnEditValue.setEnabled(allowUpdates);
                    mnEditValue.setText("&Edit Value / Type...");
                } else if (cStates.mnCollectionAddNewValue){
                    mnEditValue.setText("Add N&ew Value...");
                    mnEditValue.setEnabled(allowUpdates);
                } else {
                    mnEditValue.setEnabled(false);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // Accelerators are set afresh each time the menu opens, so they are reset when it
                // closes.
                resetAllAccelerators(documentSubMenu);
            }
        });
    }

    private void createGridFSMenu(Menu menuBar) {

        final MenuItem mnGridFS = new MenuItem(menuBar, SWT.CASCADE);
        mnGridFS.setText("&GridFS");

        final Menu gridfsSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnGridFS.setMenu(gridfsSubMenu);

	    mnGridFSOpen = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
	    mnGridFSOpen.setText("Open &GridFS View");
	    mnGridFSOpen.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	        	// Opens the GridFS view through the connections tree. The item's enabled state is
	        	// controlled from outside through enableGridFSMenu.
	        	openConnectionsTree.openGridFS();
	        }
	    });
        
        new MenuItem(gridfsSubMenu, SWT.SEPARATOR);
        final MenuItem mnOpenFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnOpenFile.setText("&View File");
        mnOpenFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.viewFile();
                }
            }
        });
        final MenuItem mnRenameFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnRenameFile.setText("Re&name File...");
        mnRenameFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.renameFile();
                }
            }
        });
        final MenuItem mnEditMetaData = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnEditMetaData.setText("Edit &Meta Data...");
        mnEditMetaData.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.editMetaData();
                }
            }
        });
        final MenuItem mnExport = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnExport.setText("&Save To Disk...");
        mnExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.writeOutFiles();
                }
            }
        });
        final MenuItem mnRemoveFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnRemoveFile.setText("Re&move File(s)");
        mnRemoveFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.removeFiles();
                }
            }
        });
        new MenuItem(gridfsSubMenu, SWT.SEPARATOR);
        final MenuItem mnAddFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnAddFile.setText("&Add File(s)...");
        mnAddFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.addFiles();
                }
            }
        });
        
        gridfsSubMenu.addMenuListener(new MenuAdapter() {

            @Override
            public void menuShown(MenuEvent e) {

            	GridFsViewTab tab = getSelectedGridFSViewTab();
                // Default states are used when the selected tab is not a GridFS view.
                GridFsViewTab.MenuItemStates states = new GridFsViewTab.MenuItemStates(); 
                if (tab != null) {
                	states = tab.determineMenuOptions();
                }
                // Each item takes its enabled flag from the tab's states, and its accelerator is
                // assigned again on every show because menuHidden resets them.
                mnOpenFile.setEnabled(states.mnOpenFile);
                mnOpenFile.setAccelerator(SWT.F3);
                mnRenameFile.setEnabled(states.mnRenameFile);
                mnRenameFile.setAccelerator(SWT.F2);
                mnEditMetaData.setEnabled(states.mnEditMetaData);
                // This accelerator comes from the tab class so the menu and the tab use the same
                // key.
                mnEditMetaData.setAccelerator(GridFsViewTab.ACCELERATOR_EDIT_META_DATA);
                mnExport.setEnabled(states.mnExportFiles);
                mnExport.setAccelerator(SWT.MOD1 + 'S');
                mnRemoveFile.setEnabled(states.mnRemoveFiles);
                mnRemoveFile.setAccelerator(SWT.DEL);
                mnAddFile.setEnabled(states.mnAddFiles);
                mnAddFile.setAccelerator(SWT.MOD1 + 'O');
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // Mirrors the document menu: accelerators are only assigned while the menu is
                // being shown.
                resetAllAccelerators(gridfsSubMenu);
            }
        });
    }
    
    /**
     * This can be called after the window or item has been disposed. Calling setEnabled on a
     * disposed widget throws in SWT, so both checks return early. The shell is checked first.
     */
    public void enableGridFSMenu(boolean enabled){
    	if (shell.isDisposed()){
    		return;
    	}
    	if (mnGridFSOpen.isDisposed()){
    		return;
    	}
    	mnGridFSOpen.setEnabled(enabled);
    }
    

}
