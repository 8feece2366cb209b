/*
 * Drives the tree of open database connections in the main window. It turns keyboard, mouse, focus
 * and selection events into calls on AppWindow, enables that window's menus to match a single
 * selected node, and rebuilds the right-click menu for whatever node type comes first in the
 * selection. Most actions read the tree selection afresh, resolve it to connection, database,
 * collection, index or replica-member nodes, and pass connections and names on to AppWindow. Copy
 * and paste share two fields: a copy records either a list of source collections or one source
 * database and clears the other, and a later paste onto one selected database hands that source to
 * AppWindow. The getActionable helpers return empty results as soon as the selection mixes node
 * types, so mixed selections get no type-specific actions.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.Edition;
import t3.utils.StringHelpers;
import t3.utils.connectiontreemodel.AbstractConnectionsTree;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connectiontreemodel.ReplicaMemberNode;
import t3.utils.connectiontreemodel.ReplicaSetNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.ColorPickerUtils;
import t3.utils.swt.SwtUtils;

/**
 * Extends the shared connection tree with multi-selection, index nodes, keyboard shortcuts,
 * type-specific popup menus and the copy/paste source state.
 */
public class OpenConnectionsTree extends AbstractConnectionsTree {

    /**
     * Alt+D. The key listener matches it through SwtUtils.isAccelerator and the popup's Disconnect
     * item displays it, so both paths use this one constant.
     */
    private static final int ACCELERATOR_DISCONNECT = SWT.ALT + 'd';


    @Override
    protected int getTreeStyle() {
        // ORs SWT.MULTI into the inherited style so several items can be selected at once. The
        // multi-item branches in the popup menus, copy, drop, export and disconnect depend on this
        // flag.
        return super.getTreeStyle() | SWT.MULTI;
    }

    /**
     * Target of nearly every action. It also supplies the shell for dialogs and the controller
     * used for refreshing and closing connections.
     */
    private final AppWindow appWindow;

    /**
     * Collections marked by the last collection copy. It is non-empty only when every selected
     * item was a collection and all of them shared one parent database. copyDatabaseCollections
     * empties it, and copyCollections nulls copySourceDatabase before filling it, so at most one
     * copy source is set at a time.
     */
    private List<CollectionNode> copySourceCollections = new ArrayList<CollectionNode>();

    /**
     * Database marked by the last whole-database copy, or null when the last copy was of
     * collections or no database copy has been made.
     */
    private DatabaseNode copySourceDatabase = null;
    /**
     * Builds the tree through the superclass, turns on index nodes, and attaches key, mouse, focus
     * and selection listeners. It ends by disabling every menu because nothing is selected yet.
     */
    public OpenConnectionsTree(Composite parent, AppWindow appWindow) {

        super(parent);
        this.appWindow = appWindow;
        // Makes index nodes appear in the tree. The IndexNode branches in the listeners, menus and
        // getActionableIndexes only matter because of this setting.
        connTreeContents.setShowIndexes(true);

        // Central keyboard dispatch. Each shortcut that the tree handles clears e.doit so the
        // tree's own default handling of that key does not also run. Delete is the exception and
        // keeps its default processing.
        connTree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    e.doit = false;
                    // Enter opens the same view as a double-click. openDefaultView decides what
                    // that view is from the first selected node.
                    openDefaultView();
                }
                else if (e.keyCode == SWT.DEL) {
                    // Delete routes to a drop action chosen from the type of the first selected
                    // item.
                    removeSelectedItem();
                }
                else if (e.keyCode == 'r' && (e.stateMask & SWT.MOD1) > 0) {
                    e.doit = false;
                    // With Shift held, refreshAll runs. Otherwise a selection of exactly one
                    // database refreshes that database, and failing that, exactly one actionable
                    // collection refreshes that collection. Any other selection, such as two
                    // databases or a database plus a collection, refreshes nothing.
                    if ((e.stateMask & SWT.SHIFT) > 0)
                        refreshAll();
                    else if (getActionableDatabases().size() == 1) {
                        refreshDatabase();
                    }
                    else if (getActionableCollections().getFirst().size() == 1) {
                        refreshCollection();
                    }
                }
                else if (e.keyCode == 'c' && (e.stateMask & SWT.MOD1) > 0) {
                    e.doit = false;
                    // One selected database becomes the whole-database copy source. Otherwise the
                    // collections are copied only if getActionableCollections reports that they
                    // all belong to one database. For example, two collections from different
                    // databases give false, and nothing is copied.
                    if (getActionableDatabases().size() == 1)
                        copyDatabaseCollections();
                    else if (getActionableCollections().getSecond()) {
                        copyCollections();
                    }
                }
                else if (e.keyCode == 'v' && (e.stateMask & SWT.MOD1) > 0) {
                    e.doit = false;
                    // paste picks whichever copy source is currently set and pastes it onto the
                    // selected database.
                    paste();
                } else if (SwtUtils.isAccelerator(e, ACCELERATOR_DISCONNECT)) {
                    e.doit = false;
                    disconnect();
                }
            }
        });

        // Double-click shares Enter's behaviour through openDefaultView.
        connTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                openDefaultView();
            }
        });

        connTree.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus returning to the tree re-applies the menu enablement that matches the
                // tree's current selection.
                activateMenus();
            }
        });

        connTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every selection change updates the menus and asks for statistics, which
                // fetchStats requests only for a single selected database or collection.
                activateMenus();
                fetchStats();
            }
        });

        // No item is selected at construction, so all menu groups start disabled.
        disableAllMenuItems();
    }

    /**
     * Only one copy source can be set at a time, so at most one of the two paste paths runs. With
     * nothing copied, it does nothing.
     */
    public void paste() {
        if (hasCopySourceCollection()) pasteCollections();
        else if (hasCopySourceDatabase()) pasteDatabaseCollections();
    }

    /**
     * The type of the first selected item alone decides which AppWindow drop method is called.
     * Connection, replica-set and replica-member nodes are ignored.
     */
    private void removeSelectedItem() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        if (sel[0].getData() instanceof CollectionNode) {
            appWindow.dropSelectedCollections();
        }
        else if (sel[0].getData() instanceof DatabaseNode) {
            appWindow.dropSelectedDatabases();
        }
        else if (sel[0].getData() instanceof IndexNode) {
            appWindow.dropSelectedIndices();
        }
    }

    /**
     * Default action for Enter and double-click, chosen from the first selected node. GridFS
     * buckets open the GridFS view, stored-function collections open the stored functions tab,
     * other collections open the collection view, and container nodes expand. The _id index shows
     * its properties, other indexes open the index tab, and replica members open a shell.
     */
    private void openDefaultView() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        Object data = sel[0].getData();
        if (data instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) data;
            if (collectionNode.isGridFsBucket())
                openGridFS();
            else if (collectionNode.isStoredJS())
                appWindow.openStoredJSManagerTab();
            else
                openCollection();
        }
        else if (data instanceof DatabaseNode || data instanceof ConnectionNode || data instanceof ReplicaSetNode) {
            // Container nodes are only expanded in the viewer. Nothing is opened for them.
            connTreeViewer.setExpandedState(data, true);
        }
        else if (data instanceof IndexNode) {
            IndexNode indexNode = (IndexNode) data;
            // The _id index goes to its properties rather than the index editor, matching
            // fillIndexMenuItems, where Modify is disabled for that index.
            if (indexNode.isIdIndex()) appWindow.showIndexProperties();
            else appWindow.openIndexTab();
        }
        else if (data instanceof ReplicaMemberNode) {
            openIntelliShell();
        }
    }


    /**
     * Opens the first selected collection. The Connection comes from the node two levels up, and
     * the database name comes from the collection's direct parent.
     */
    public void openCollection() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        if (sel[0].getData() instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) sel[0].getData();
            // Placeholder collection nodes are ignored.
            if (collectionNode.isPlaceholder()) return;
            Connection connection = collectionNode.getParent().getParent().getConnection();
            appWindow.openCollection(connection, collectionNode.getParent().getName(), collectionNode.getName());
        }
    }

    /**
     * Same resolution as openCollection, but AppWindow's custom-page-size variant is called.
     */
    public void openCollectionWithCustomPageSize() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        if (sel[0].getData() instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) sel[0].getData();
            if (collectionNode.isPlaceholder()) return;
            Connection connection = collectionNode.getParent().getParent().getConnection();
            appWindow.openCollectionWithCustomPageSize(connection, collectionNode.getParent().getName(), collectionNode.getName());
        }
    }


    /**
     * A single selected collection imports into that collection. Every other selection goes to
     * importCollections, which acts only on exactly one selected database, so multi-item
     * selections import nothing.
     */
    public void doImport() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        if(sel.length == 1 && sel[0].getData() instanceof CollectionNode) {
            importIntoCollection();
        } else {
            importCollections();
        }
    }

    /**
     * Requires exactly one selected item, and it must be a database. The import is aimed at that
     * database's connection and name.
     */
    private void importCollections() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length != 1)
            return;
        if (sel[0].getData() instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) sel[0].getData();
            appWindow.importCollections(databaseNode.getConnection(), databaseNode.getName());
        }
    }

    /**
     * Requires exactly one selected item, and it must be a database. The DatabaseNode itself is
     * passed to AppWindow rather than its name.
     */
    public void exportDatabaseCollections() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length != 1)
            return;
        if (sel[0].getData() instanceof DatabaseNode) {
            appWindow.exportDatabaseCollections((DatabaseNode) sel[0].getData());
        }
    }


    /**
     * A single database exports its collections, and a single collection exports its documents.
     * Anything else goes to exportCollections, which needs every item to be a collection from one
     * database. For example, two collections from database A export both, while a collection plus
     * a database exports nothing.
     */
    public void export() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        if(sel.length == 1 && sel[0].getData() instanceof DatabaseNode) {
            exportDatabaseCollections();
        } else if (sel.length == 1 && sel[0].getData() instanceof CollectionNode) {
            exportCollection();
        } else {
            exportCollections ();
        }
    }

    /**
     * With one selected item, it exports the documents of that collection unless it is a
     * placeholder. With several, it defers to exportCollections and its same-database rule.
     */
    private void exportCollection() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0) return;
        if (sel.length == 1) {
            if (sel[0].getData() instanceof CollectionNode) {
                CollectionNode collectionNode = (CollectionNode) sel[0].getData();
                if (collectionNode.isPlaceholder())
                    return;
                Connection connection = collectionNode.getParent().getParent().getConnection();
                appWindow.exportDocuments(connection, collectionNode.getParent().getName(), collectionNode.getName());
            }
        } else {
            exportCollections ();
        }
    }

    /**
     * Uses only the first selected item even when several are selected, and skips placeholders.
     */
    public void importIntoCollection() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        if (sel[0].getData() instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) sel[0].getData();
            if (collectionNode.isPlaceholder()) return;
            Connection connection = collectionNode.getParent().getParent().getConnection();
            appWindow.importIntoCollection(connection, collectionNode.getParent().getName(), collectionNode.getName());
        }
    }

    /**
     * Passes the bucket name rather than the collection name. A selected collection that is not a
     * GridFS bucket does nothing.
     */
    public void openGridFS() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        if (sel[0].getData() instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) sel[0].getData();
            if (collectionNode.isPlaceholder()) return;
            Connection connection = collectionNode.getParent().getParent().getConnection();
            if (collectionNode.isGridFsBucket()) appWindow.openGridFS(connection, collectionNode.getParent().getName(), collectionNode.getBucketName());
        }
    }

    /**
     * Unlike openCollection, this requires exactly one selected item, so a multi-selection opens
     * nothing.
     */
    public void openAggregationScreen() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length != 1)
            return;

        if (sel[0].getData() instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) sel[0].getData();
            if (collectionNode.isPlaceholder()) return;
            Connection connection = collectionNode.getParent().getParent().getConnection();
            appWindow.openAggregationScreen(connection, collectionNode.getParent().getName(), collectionNode.getName());
        }
    }

    /**
     * Opens a shell scoped to the first selected node. A collection supplies its database and
     * collection names, and a database supplies its own name. Connection and replica-member nodes
     * pick a default database, and replica members also target their member server.
     */
    public void openIntelliShell() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length <= 0)
            return;

        // Stays null unless the node is a replica member. The null or non-null value decides which
        // AppWindow call is made below.
        DBServerDescription connectTo = null;

        Object data = sel[0].getData();
        // Items whose data is not a DNode open nothing.
        if (!(data instanceof DNode)) return;
        String db = null;
        String collection = null;
        DNode node = (DNode) data;
        Connection connection = node.getConnection();
        if (node instanceof CollectionNode) {
            db = node.getParent().getName();
            collection = node.getName();
        } else if (node instanceof DatabaseNode) {
            db = node.getName();
        } else if (node instanceof ConnectionNode) {
            ConnectionNode connectionNode = (ConnectionNode) node;
            // Prefers a database named "test" when the connection lists one. Otherwise it uses the
            // first listed database. With no databases, db stays null.
            if (connectionNode.getDatabase("test") != null) db = "test";
            else {
                List<DatabaseNode> dbs = connectionNode.getDatabases();
                if (dbs.size() > 0) db = dbs.get(0).getName();
            }
        } else if (node instanceof ReplicaMemberNode) {
            connectTo = ((ReplicaMemberNode) node).getMember();
            Logger.debug("Opening IntelliShell to replica member {0}", connectTo);
            // The member's grandparent is taken as its ConnectionNode, and the same
            // "test"-then-first rule picks the database.
            ConnectionNode connectionNode = (ConnectionNode) node.getParent().getParent();
            if (connectionNode.getDatabase("test") != null) db = "test";
            else {
                List<DatabaseNode> dbs = connectionNode.getDatabases();
                if (dbs.size() > 0) db = dbs.get(0).getName();
            }
        }

        if (connectTo != null) {
            // connectTo is assigned more than once, so it is not effectively final and the lambda
            // cannot capture it. This single-assignment copy can be captured.
            DBServerDescription finalConnectTo = connectTo;
            // For a replica member, it passes suppliers that yield the member description and the
            // node's current colour. For every other node type, both arguments are null.
            appWindow.openIntelliShell(connection, db, collection, () -> finalConnectTo, node::getColor);
        } else {
            appWindow.openIntelliShell(connection, db, collection, null, null);
        }
    }

    /**
     * Switches off every AppWindow menu group this class controls. It is used for empty,
     * multi-item and unrecognised selections.
     */
    public void disableAllMenuItems() {
        appWindow.enableFileMenu(false);
        appWindow.enableServerStatusOptions(false);
        appWindow.enableAggregationScreen(false);
        appWindow.enableIntelliShell(false);
        appWindow.enableScriptFileItems(false);
        appWindow.enableDatabaseMenu(false);
        appWindow.enableCollectionMenu(false, false);
        appWindow.enableIndexMenu(false);
        appWindow.enableGridFSMenu(false);
        appWindow.enableMapReduce(false);
    }

    /**
     * Enables the main window's menus for a single selected node. Zero or several selected items
     * disable everything, even though the popup menu still offers multi-item actions such as drop
     * and copy.
     */
    public void activateMenus() {

        TreeItem[] selection = connTree.getSelection();

        if(selection == null || selection.length != 1) {
            disableAllMenuItems();
            return;
        }

        Object selData = selection[0].getData();

        // Runs for every single-item selection before the type branches.
        appWindow.disableToolbarConnectionTree();
        // Each type branch sets all ten menu groups explicitly, so no enablement carries over from
        // the previously selected node type.
        if (selData instanceof ConnectionNode) {
            appWindow.enableScriptFileItems(false);
            appWindow.enableDatabaseMenu(false);
            appWindow.enableCollectionMenu(false, false);
            appWindow.enableIndexMenu(false);
            appWindow.enableGridFSMenu(false);
            appWindow.enableFileMenu(true);
            appWindow.enableServerStatusOptions(true);
            appWindow.enableIntelliShell(true);
            appWindow.enableAggregationScreen(false);
            appWindow.enableMapReduce(false);

        } else if (selData instanceof DatabaseNode) {
            appWindow.enableFileMenu(true);
            appWindow.enableServerStatusOptions(true);
            appWindow.enableIntelliShell(true);
            appWindow.enableScriptFileItems(false);
            appWindow.enableCollectionMenu(false, false);
            appWindow.enableIndexMenu(false);
            appWindow.enableGridFSMenu(false);
            // This overload also receives whether the database is $external, so the database menu
            // can adjust to it.
            appWindow.enableDatabaseMenu(true, ((DatabaseNode) selData).isDollarExternal());
            appWindow.enableAggregationScreen(false);
            appWindow.enableMapReduce(false);

        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            boolean isGridFsBucket = collectionNode.isGridFsBucket();
            appWindow.enableFileMenu(false);
            appWindow.enableServerStatusOptions(true);
            appWindow.enableIntelliShell(true);
            appWindow.enableScriptFileItems(false);
            appWindow.enableDatabaseMenu(false);
            appWindow.enableIndexMenu(false);
            // The GridFS menu is enabled only when the selected collection is a GridFS bucket.
            appWindow.enableGridFSMenu(isGridFsBucket);
            appWindow.enableCollectionMenu(true, false);
            appWindow.enableAggregationScreen(true);
            appWindow.enableMapReduce(true);

        } else if (selData instanceof IndexNode) {
            appWindow.enableFileMenu(false);
            appWindow.enableServerStatusOptions(true);
            appWindow.enableIntelliShell(true);
            appWindow.enableScriptFileItems(false);
            appWindow.enableDatabaseMenu(false);
            appWindow.enableCollectionMenu(false, false);
            appWindow.enableGridFSMenu(false);
            appWindow.enableIndexMenu(true);
            appWindow.enableAggregationScreen(false);
            appWindow.enableMapReduce(false);
        } else if (selData instanceof ReplicaMemberNode) {
            // Replica members get only the shell, matching their popup menu.
            disableAllMenuItems();
            appWindow.enableIntelliShell(true);
        } else {
            disableAllMenuItems();
        }
    }

    /**
     * Adds database items to the popup. One database gets the full menu, and several get only a
     * drop item. An empty list, which is what a selection mixing databases with other types
     * produces, adds nothing.
     */
    private void fillDatabaseMenuItems() {
        List<DatabaseNode> selectedDatabases = getActionableDatabases();
        // When any selected database is $external, copy, import, drop, add collection, add bucket,
        // roles, statistics and current-operations items are disabled. Add Database, Paste,
        // Export, Users, Stored Functions, Compare and Refresh stay enabled.
        boolean containsDollarExt = DatabaseNode.containsDollarExternal(selectedDatabases);
        if (selectedDatabases.size() == 1) {
            MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
            openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
            openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
            openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
            openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    OpenConnectionsTree.this.openIntelliShell();
                }
            });
            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileDatabaseAdd = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDatabaseAdd.setImageBlank();
            mnFileDatabaseAdd.setText("&Add Database...");
            mnFileDatabaseAdd.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.addDatabase();
                }
            });
            AccMenuItem mnCopy = new AccMenuItem(connTreeMenu, SWT.NONE);
            mnCopy.setImageBlank();
            mnCopy.setText("&Copy Collections");
            mnCopy.setAccelerator(SWT.MOD1 + 'C');
            mnCopy.setEnabled(!containsDollarExt);
            mnCopy.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    copyDatabaseCollections();
                }
            });
            AccMenuItem mnPasteCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
            mnPasteCollection.setImageBlank();
            // sz is the number of copied collections, for example 3 after copying three. It stays
            // 0 when nothing is copied, and in that case the item below is also disabled.
            int sz = 0;
            if (hasCopySourceCollection())
                sz = copySourceCollections.size();
            else if (hasCopySourceDatabase())
                // any count above one gives the plural label
                sz = 100;
            mnPasteCollection.setText("&Paste " + StringHelpers.pluralise("Collection", sz));
            mnPasteCollection.setAccelerator(SWT.MOD1 + 'V');
            // Paste is clickable only while some copy source is recorded.
            mnPasteCollection.setEnabled(hasCopySourceCollection() || hasCopySourceDatabase());
            mnPasteCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    paste();
                }
            });
            AccMenuItem mnExport = new AccMenuItem(connTreeMenu, SWT.NONE);
            mnExport.setImageBlank();
            mnExport.setText("&Export Collections...");
            mnExport.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    exportDatabaseCollections();
                }
            });
            AccMenuItem mnImport = new AccMenuItem(connTreeMenu, SWT.NONE);
            mnImport.setImageBlank();
            mnImport.setText("&Import Collections...");
            mnImport.setEnabled(!containsDollarExt);
            mnImport.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    importCollections();

                }
            });
            AccMenuItem mnFileDatabaseDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDatabaseDrop.setImageBlank();
            mnFileDatabaseDrop.setText("&Drop Database");
            mnFileDatabaseDrop.setEnabled(!containsDollarExt);
            // Shows Delete as the shortcut. The key itself is handled by the tree's key listener
            // through removeSelectedItem.
            mnFileDatabaseDrop.setAccelerator(SWT.DEL);
            mnFileDatabaseDrop.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedDatabases();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileAddCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileAddCollection.setImageBlank();
            mnFileAddCollection.setText("Add &Collection...");
            mnFileAddCollection.setEnabled(!containsDollarExt);
            mnFileAddCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.addCollection();
                }
            });
            AccMenuItem mnFileAddGridFSBucket = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileAddGridFSBucket.setImageBlank();
            mnFileAddGridFSBucket.setText("Add GridFS &Bucket...");
            mnFileAddGridFSBucket.setEnabled(!containsDollarExt);
            mnFileAddGridFSBucket.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.addGridFSBucket();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileUsers = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileUsers.setImageBlank();
            mnFileUsers.setText("Manage &Users");
            mnFileUsers.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.openUsersTab();
                }
            });

            AccMenuItem miManageRoles = new AccMenuItem(connTreeMenu, SWT.PUSH);
            miManageRoles.setImageBlank();
            miManageRoles.setText("Ma&nage Roles");
            miManageRoles.setEnabled(!containsDollarExt);
            miManageRoles.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.openRolesTab();
                }
            });

            AccMenuItem miStoredJSManager = new AccMenuItem(connTreeMenu, SWT.PUSH);
            miStoredJSManager.setImageBlank();
            miStoredJSManager.setText("Manage Stored Functions");
            miStoredJSManager.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.openStoredJSManagerTab();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileShowDBStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowDBStats.setText("S&how DB Statistics");
            mnFileShowDBStats.setImageBlank();
            mnFileShowDBStats.setEnabled(!containsDollarExt);
            mnFileShowDBStats.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showDatabaseStats();
                }
            });
            AccMenuItem mnFileShowAllCollStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowAllCollStats.setText("Show Collection S&tatistics");
            mnFileShowAllCollStats.setImageBlank();
            mnFileShowAllCollStats.setEnabled(!containsDollarExt);
            mnFileShowAllCollStats.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showAllCollectionStats();
                }
            });
            AccMenuItem mnFileShowTaskMon = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowTaskMon.setText("Show Current &Operations");
            mnFileShowTaskMon.setImageBlank();
            mnFileShowTaskMon.setEnabled(!containsDollarExt);
            mnFileShowTaskMon.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showCurrentOps();
                }
            });
            // Adds the Show Server Info submenu with its three server items.
            createServerInfoMenu();


            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            // Compare To, and the separator after it, appear only when Edition reports a pro or
            // enterprise edition.
            if (Edition.isPro() || Edition.isEnterprise()) {
                AccMenuItem mnFileDCS = new AccMenuItem(connTreeMenu, SWT.PUSH);
                mnFileDCS.setText("Co&mpare To...");
                mnFileDCS.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_diff.png"));
                mnFileDCS.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.initCompareSync();
                    }
                });
                new MenuItem(connTreeMenu, SWT.SEPARATOR);
            }
            AccMenuItem refreshDb = new AccMenuItem(connTreeMenu, SWT.NONE);
            refreshDb.setText("Refres&h Selected Item");
            refreshDb.setImageBlank();
            refreshDb.setAccelerator(SWT.MOD1 + 'R');
            refreshDb.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    // Same action as Ctrl+R with exactly one database selected.
                    refreshDatabase();
                }
            });
        } else if (selectedDatabases.size() > 1) {
            // With several databases selected, only dropping them is offered, still disabled if
            // any of them is $external.
            AccMenuItem mnFileDatabaseDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDatabaseDrop.setImageBlank();
            mnFileDatabaseDrop.setText("&Drop Databases");
            mnFileDatabaseDrop.setAccelerator(SWT.DEL);
            mnFileDatabaseDrop.setEnabled(!containsDollarExt);
            mnFileDatabaseDrop.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedDatabases();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
        }
    }

    /**
     * Adds collection items to the popup. A single collection gets one of three variants chosen by
     * its type, GridFS bucket, stored functions or ordinary, followed by a shared block. Several
     * collections get clear and drop, plus copy and export when all come from one database.
     */
    private void fillCollectionMenuItems() {
        Pair<List<CollectionNode>, Boolean> selectedCollections = getActionableCollections();
        // Empty when the selection mixes collections with other types or holds only placeholders.
        // In both cases no collection items are added.
        if (selectedCollections.getFirst().size() == 0) return;

        if (selectedCollections.getFirst().size() == 1) {
            // GridFS bucket variant. Opening the GridFS view comes first, no aggregation item is
            // added, and no default item is set.
            if (selectedCollections.getFirst().get(0).isGridFsBucket()) {
                AccMenuItem mnOpenGridFS = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenGridFS.setText("&Open GridFS View");
                mnOpenGridFS.setImageBlank();
                mnOpenGridFS.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openGridFS();
                    }
                });
                AccMenuItem mnOpenCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollection.setImageBlank();
                mnOpenCollection.setText("Open (Raw) Collection Vie&w");
                mnOpenCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openCollection();
                    }
                });
                AccMenuItem mnOpenCollectionWithOptions = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollectionWithOptions.setImageBlank();
                mnOpenCollectionWithOptions.setText("Open (Raw) Collection &View...");
                mnOpenCollectionWithOptions.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        openCollectionWithCustomPageSize();
                    }
                });
                MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
                openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
                openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
                openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
                openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        OpenConnectionsTree.this.openIntelliShell();
                    }
                });
                AccMenuItem miMapReduceTab = new AccMenuItem(connTreeMenu, SWT.PUSH);
                miMapReduceTab.setImage(ImageSource.getImage("/t3/utils/fc/16x16/map_reduce_tz.png"));
                miMapReduceTab.setText("Open &Map-Reduce");
                miMapReduceTab.setAccelerator(SWT.MOD1 + 'M');
                miMapReduceTab.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.openMapReduceTab();
                    }
                });

                new MenuItem(connTreeMenu, SWT.SEPARATOR);
                AccMenuItem mnExportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnExportCollection.setImageBlank();
                mnExportCollection.setText("&Export (Raw) Collection...");
                mnExportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        exportCollection();
                    }
                });
                AccMenuItem mnImportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnImportCollection.setImageBlank();
                mnImportCollection.setText("&Import (Raw)...");
                mnImportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        importIntoCollection();
                    }
                });
                new MenuItem(connTreeMenu, SWT.SEPARATOR);

                createServerInfoMenu();

            } else if (selectedCollections.getFirst().get(0).isStoredJS()) {
                // Stored-functions variant. Manage Stored Functions carries Enter and is the
                // default item, matching openDefaultView, which opens the stored functions tab for
                // these collections.
                AccMenuItem mnJSManager = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnJSManager.setImageBlank();
                mnJSManager.setText("Manage Stored Functions");
                mnJSManager.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.openStoredJSManagerTab();
                    }
                });
                mnJSManager.setAccelerator(SWT.CR);
                connTreeMenu.setDefaultItem(mnJSManager);

                AccMenuItem mnOpenCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollection.setImageBlank();
                mnOpenCollection.setText("&Open (Raw) Collection View");
                mnOpenCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openCollection();
                    }
                });
                AccMenuItem mnOpenCollectionWithOptions = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollectionWithOptions.setImageBlank();
                mnOpenCollectionWithOptions.setText("Open (Raw) Collection &View...");
                mnOpenCollectionWithOptions.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        openCollectionWithCustomPageSize();
                    }
                });
                MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
                openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
                openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
                openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
                openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        OpenConnectionsTree.this.openIntelliShell();
                    }
                });
                AccMenuItem mnOpenAggregationScreen = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenAggregationScreen.setText("Open &Aggregation Screen");
                mnOpenAggregationScreen.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png"));
                mnOpenAggregationScreen.setAccelerator(SWT.F4);
                mnOpenAggregationScreen.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openAggregationScreen();
                    }
                });
                AccMenuItem miMapReduceTab = new AccMenuItem(connTreeMenu, SWT.PUSH);
                miMapReduceTab.setImage(ImageSource.getImage("/t3/utils/fc/16x16/map_reduce_tz.png"));
                miMapReduceTab.setText("Open &Map-Reduce");
                miMapReduceTab.setAccelerator(SWT.MOD1 + 'M');
                miMapReduceTab.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        appWindow.openMapReduceTab();
                    }
                });


                new MenuItem(connTreeMenu, SWT.SEPARATOR);
                AccMenuItem mnExportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnExportCollection.setImageBlank();
                mnExportCollection.setText("&Export (Raw) Collection...");
                mnExportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        exportCollection();
                    }
                });
                AccMenuItem mnImportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnImportCollection.setText("&Import Documents...");
                mnImportCollection.setImageBlank();
                mnImportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        importIntoCollection();
                    }
                });

                new MenuItem(connTreeMenu, SWT.SEPARATOR);
                createServerInfoMenu();
            } else {
                // Ordinary collection variant. Opening the collection view is the default item and
                // shows Enter, as openDefaultView does for such collections.
                AccMenuItem mnOpenCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollection.setImageBlank();
                mnOpenCollection.setText("&Open Collection View");
                mnOpenCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openCollection();
                    }
                });
                mnOpenCollection.setAccelerator(SWT.CR);
                connTreeMenu.setDefaultItem(mnOpenCollection);

                AccMenuItem mnOpenCollectionWithOptions = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenCollectionWithOptions.setImageBlank();
                mnOpenCollectionWithOptions.setText("Collection &View With Custom Page Size...");
                mnOpenCollectionWithOptions.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        openCollectionWithCustomPageSize();
                    }
                });
                MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
                openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
                openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
                openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
                openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        OpenConnectionsTree.this.openIntelliShell();
                    }
                });
                AccMenuItem mnOpenAggregationScreen = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnOpenAggregationScreen.setText("Open &Aggregation Screen");
                mnOpenAggregationScreen.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png"));
                mnOpenAggregationScreen.setAccelerator(SWT.F4);
                mnOpenAggregationScreen.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        openAggregationScreen();
                    }
                });
                AccMenuItem miMapReduceTab = new AccMenuItem(connTreeMenu, SWT.PUSH);
                miMapReduceTab.setImage(ImageSource.getImage("/t3/utils/fc/16x16/map_reduce_tz.png"));
                miMapReduceTab.setText("Open &Map-Reduce");
                miMapReduceTab.setAccelerator(SWT.MOD1 + 'M');
                miMapReduceTab.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        appWindow.openMapReduceTab();
                    }
                });


                new MenuItem(connTreeMenu, SWT.SEPARATOR);
                AccMenuItem mnExportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnExportCollection.setImageBlank();
                mnExportCollection.setText("&Export Collection...");
                mnExportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        exportCollection();
                    }
                });
                AccMenuItem mnImportCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnImportCollection.setText("&Import Documents or CSV...");
                mnImportCollection.setImageBlank();
                mnImportCollection.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        importIntoCollection();
                    }
                });
            }
            // Shared block for any single collection, added after whichever variant ran above.
            AccMenuItem mnCopyCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
            mnCopyCollection.setImageBlank();
            mnCopyCollection.setText("&Copy Collection");
            mnCopyCollection.setAccelerator(SWT.MOD1 + 'C');
            mnCopyCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    copyCollections();
                }
            });
            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileRenameCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileRenameCollection.setText("Rena&me Collection...");
            mnFileRenameCollection.setImageBlank();
            mnFileRenameCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.renameSelectedCollection();
                }
            });
            AccMenuItem mnFileClearCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileClearCollection.setText("C&lear Collection");
            mnFileClearCollection.setImageBlank();
            mnFileClearCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.clearSelectedCollections();
                }
            });
            AccMenuItem mnFileDropCollection = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDropCollection.setText("D&rop Collection");
            mnFileDropCollection.setImageBlank();
            mnFileDropCollection.setAccelerator(SWT.DEL);
            mnFileDropCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedCollections();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileAddIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileAddIndex.setText("Add Inde&x...");
            mnFileAddIndex.setImageBlank();
            // Disabled when the selected collection reports itself as the system indexes
            // collection.
            mnFileAddIndex.setEnabled(!selectedCollections.getFirst().get(0).isSystemIndexes());
            mnFileAddIndex.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.openIndexTab();
                }
            });
            CollectionNode selectedCollection = selectedCollections.getFirst().get(0);
            // Offered only for collections that report themselves as validatable, on a connection
            // where isVersionOrLater(3, 2) holds.
            if (selectedCollection.isValidatable() && selectedCollection.getConnection().isVersionOrLater(3, 2)) {
                AccMenuItem mnFileAddValidator = new AccMenuItem(connTreeMenu, SWT.PUSH);
                mnFileAddValidator.setText("Add/Edit &Validator...");
                mnFileAddValidator.setImageBlank();
                mnFileAddValidator.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        appWindow.addValidator();
                    }
                });
            }

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileShowTaskMon = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowTaskMon.setText("Show Current &Operations");
            mnFileShowTaskMon.setImageBlank();
            mnFileShowTaskMon.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showCurrentOps();
                }
            });
            AccMenuItem mnFileShowCollStats = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowCollStats.setText("S&how Statistics");
            mnFileShowCollStats.setImageBlank();
            mnFileShowCollStats.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showCollectionStats();
                }
            });
            // Schema analysis and Compare To appear only in pro or enterprise editions.
            if (Edition.isPro() || Edition.isEnterprise()) {
                AccMenuItem mnFileSE = new AccMenuItem(connTreeMenu, SWT.PUSH);
                mnFileSE.setText("&Analyze Schema...");
                mnFileSE.setImage(ImageSource.getImage("/t3/utils/fc/16x16/chart_pie.png"));
                mnFileSE.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.initSchemaAnalysis();
                    }
                });

                AccMenuItem mnFileDCS = new AccMenuItem(connTreeMenu, SWT.PUSH);
                mnFileDCS.setText("Co&mpare To...");
                mnFileDCS.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_diff.png"));
                mnFileDCS.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.initCompareSync();
                    }
                });
            }

            createServerInfoMenu();

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem refreshCollection = new AccMenuItem(connTreeMenu, SWT.NONE);
            refreshCollection.setText("Refres&h Selected Item");
            refreshCollection.setImageBlank();
            refreshCollection.setAccelerator(SWT.MOD1 + 'R');
            refreshCollection.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    // Same action as Ctrl+R with exactly one collection selected.
                    refreshCollection();
                }
            });
        }
        else {
            // Copy and export need all selected collections to share a database. For example,
            // collections from two databases get only clear, drop and, in pro or enterprise
            // editions, Compare To.
            if (selectedCollections.getSecond()) {
                AccMenuItem mnCopy = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnCopy.setImageBlank();
                mnCopy.setText("&Copy Collections");
                mnCopy.setAccelerator(SWT.MOD1 + 'C');
                mnCopy.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        copyCollections();
                    }
                });
                AccMenuItem mnExport = new AccMenuItem(connTreeMenu, SWT.NONE);
                mnExport.setImageBlank();
                mnExport.setText("&Export Collections...");
                mnExport.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        exportCollections();
                    }
                });
                new MenuItem(connTreeMenu, SWT.SEPARATOR);
            }

            // Clear and drop are offered for any set of selected collections, whatever their
            // databases.
            AccMenuItem mnClear = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnClear.setText("C&lear Collections");
            mnClear.setImageBlank();
            mnClear.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.clearSelectedCollections();
                }
            });
            AccMenuItem mnDrop = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnDrop.setText("&Drop Collections");
            mnDrop.setImageBlank();
            mnDrop.setAccelerator(SWT.DEL);
            mnDrop.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedCollections();
                }
            });
            new MenuItem(connTreeMenu, SWT.SEPARATOR);

            if (Edition.isPro() || Edition.isEnterprise()) {
                AccMenuItem mnFileDCS = new AccMenuItem(connTreeMenu, SWT.PUSH);
                mnFileDCS.setText("Co&mpare To...");
                mnFileDCS.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_diff.png"));
                mnFileDCS.addSelectionListener(new SelectionAdapter() {

                    public void widgetSelected(SelectionEvent e) {
                        appWindow.initCompareSync();
                    }
                });
                new MenuItem(connTreeMenu, SWT.SEPARATOR);
            }
        }
    }


    /**
     * Adds connection items only when exactly one connection is selected. Several connections add
     * nothing here, leaving only the items fillPopupMenu appends for every selection.
     */
    private void fillConnectionMenuItems() {
        if (getActionableConnections().size() == 1) {
            createServerInfoMenu();
            AccMenuItem mnFileShowTaskMon = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileShowTaskMon.setText("Show Current &Operations");
            mnFileShowTaskMon.setImageBlank();
            mnFileShowTaskMon.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showCurrentOps();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);

            MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
            openIntelliShellHereMenuItem.setText("Open Inte&lliShell");
            openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
            openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
            openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    OpenConnectionsTree.this.openIntelliShell();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem mnFileDatabaseAdd = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDatabaseAdd.setText("&Add Database...");
            mnFileDatabaseAdd.setImageBlank();
            mnFileDatabaseAdd.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.addDatabase();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem refreshDb = new AccMenuItem(connTreeMenu, SWT.NONE);
            refreshDb.setText("Refres&h Selected Item");
            refreshDb.setImageBlank();
            refreshDb.setAccelerator(SWT.MOD1 + 'R');
            refreshDb.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    // For a connection, Refresh Selected Item calls refreshAll, which refreshes
                    // that whole connection.
                    refreshAll();
                }
            });
        }
    }


    /**
     * Adds index items. One index gets modify, properties and drop, and several get a single drop
     * item. In every case, including a mixed selection that yields no indexes, a trailing
     * separator is added.
     */
    private void fillIndexMenuItems() {
        List<IndexNode> selectedIndexes = getActionableIndexes().getFirst();
        if (selectedIndexes.size() == 1) {

            AccMenuItem mnFileModifyIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileModifyIndex.setText("&Modify Index...");
            mnFileModifyIndex.setImageBlank();
            // The _id index cannot be modified from this menu. The drop item below is disabled for
            // it as well.
            mnFileModifyIndex.setEnabled(!selectedIndexes.get(0).isIdIndex());
            mnFileModifyIndex.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.openIndexTab();
                }
            });


            AccMenuItem mnFileIndexProperties = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileIndexProperties.setText("&Show Properties");
            mnFileIndexProperties.setImageBlank();
            mnFileIndexProperties.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.showIndexProperties();
                }
            });

            new MenuItem(connTreeMenu, SWT.SEPARATOR);

            AccMenuItem mnFileDropIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDropIndex.setText("&Drop Index");
            mnFileDropIndex.setAccelerator(SWT.DEL);
            mnFileDropIndex.setImageBlank();
            mnFileDropIndex.setEnabled(!selectedIndexes.get(0).isIdIndex());
            mnFileDropIndex.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedIndices();
                }
            });

            // The default item follows openDefaultView: properties for the _id index and modify
            // for any other index.
            if (selectedIndexes.get(0).isIdIndex()) {
                connTreeMenu.setDefaultItem(mnFileIndexProperties);
            }
            else {
                connTreeMenu.setDefaultItem(mnFileModifyIndex);
            }

        }
        else if (selectedIndexes.size() > 1) {

            AccMenuItem mnFileDropIndex = new AccMenuItem(connTreeMenu, SWT.PUSH);
            mnFileDropIndex.setText("&Drop Indices");
            mnFileDropIndex.setAccelerator(SWT.DEL);
            mnFileDropIndex.setImageBlank();
            // Dropping several indexes is disabled when any one of them is the _id index.
            mnFileDropIndex.setEnabled(!containsIdIndex(selectedIndexes));
            mnFileDropIndex.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    appWindow.dropSelectedIndices();
                }
            });
        }
        new MenuItem(connTreeMenu, SWT.SEPARATOR);
    }

    /**
     * Replica members get a shell bound to that member, set as the default item, and a direct
     * connection item.
     */
    private void fillReplicaMemberMenuItems() {
        MenuItem openIntelliShellHereMenuItem = new AccMenuItem(connTreeMenu, SWT.NONE);
        openIntelliShellHereMenuItem.setText("Open Direct Inte&lliShell");
        openIntelliShellHereMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
        openIntelliShellHereMenuItem.setAccelerator(SWT.MOD1 + 'L');
        openIntelliShellHereMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                OpenConnectionsTree.this.openIntelliShell();
            }
        });
        connTreeMenu.setDefaultItem(openIntelliShellHereMenuItem);
        AccMenuItem mnDirectConnect = new AccMenuItem(connTreeMenu, SWT.PUSH);
        mnDirectConnect.setText("Open Direct Connection");
        mnDirectConnect.setImageBlank();
        mnDirectConnect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                appWindow.replicaMemberDirectConnect();
            }
        });

        new MenuItem(connTreeMenu, SWT.SEPARATOR);
    }

    /**
     * Rebuilds the popup menu from scratch on each call. It disposes the old items first so
     * entries from earlier selections do not pile up. With nothing selected, the menu is left
     * empty.
     */
    protected void fillPopupMenu() {

        MenuItem[] items = connTreeMenu.getItems();
        for (MenuItem item : items) {
            item.dispose();
        }
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        // The first item's node type alone chooses which builder runs. Each builder then checks
        // the whole selection through the getActionable helpers.
        DNode node = (DNode) sel[0].getData();
        if (node instanceof CollectionNode) {
            fillCollectionMenuItems();
        } else if (node instanceof DatabaseNode) {
            fillDatabaseMenuItems();
        } else if (node instanceof ConnectionNode) {
            fillConnectionMenuItems();
        } else if (node instanceof IndexNode) {
            fillIndexMenuItems();
        } else if (node instanceof ReplicaMemberNode) {
            fillReplicaMemberMenuItems();
        }
        // Refresh All and the colour submenu are appended for every non-empty selection, after the
        // type-specific items.
        AccMenuItem refreshAll = new AccMenuItem(connTreeMenu, SWT.NONE);
        refreshAll.setText("&Refresh All");
        refreshAll.setImageBlank();
        refreshAll.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'R');
        refreshAll.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                refreshAll();
            }
        });
        // The picked colour is applied to every selected node, then the viewer is refreshed and
        // AppWindow redraws its tabs. The current-colour supplier is given only for a single
        // selection. That bound method reference captures the first selected node when the menu is
        // built, not when it is read.
        ColorPickerUtils.addColorPickerSubmenu(connTreeMenu, color -> {
            for (TreeItem item : sel) {
                DNode dNode = (DNode) item.getData();
                dNode.setColor(color);
            }
            connTreeViewer.refresh();
            appWindow.redrawTabs();
        }, (sel.length==1) ? ((DNode) (connTree.getSelection()[0].getData()))::getColor : null);
        // Collects the distinct connections behind the selected nodes, leaving out replica
        // members. The Set removes duplicates, so a database and a collection on one connection
        // give one entry and the label "Disconnect". Nodes on two connections give "Disconnect
        // All".
        Set<Connection> connectionSet = Arrays.asList(sel)
                .stream()
                .map(Widget::getData)
                .filter(DNode.class::isInstance)
                .map(DNode.class::cast)
                .filter(dNode -> !(dNode instanceof ReplicaMemberNode))
                .map(DNode::getConnection)
                .collect(Collectors.toSet());

        // No disconnect item is added when only replica members or non-DNode items are selected.
        if (!connectionSet.isEmpty()) {
            new MenuItem(connTreeMenu, SWT.SEPARATOR);
            AccMenuItem disconnectItem = new AccMenuItem(connTreeMenu, SWT.NONE);
            disconnectItem.setText(connectionSet.size() == 1 ? "Disconnect" : "Disconnect All");
            disconnectItem.setImageBlank();
            disconnectItem.setAccelerator(ACCELERATOR_DISCONNECT, false);
            disconnectItem.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    disconnect();
                }
            });
        }
    }

    /**
     * Recomputes the connection set from the selection at the moment of the call, using the same
     * filter as the popup, so it also serves the Alt+D shortcut.
     */
    private void disconnect() {
        Set<Connection> connectionSet = Arrays.asList(connTree.getSelection())
                .stream()
                .map(Widget::getData)
                .filter(DNode.class::isInstance)
                .map(DNode.class::cast)
                .filter(dNode -> !(dNode instanceof ReplicaMemberNode))
                .map(DNode::getConnection)
                .collect(Collectors.toSet());

        // Each distinct connection is closed once through the controller.
        connectionSet.forEach(appWindow.controller::closeConnection);
    }

    /**
     * Refreshes only the connection of the first selected node and passes that node as the second
     * argument. Other selected items, even on other connections, do not widen the refresh.
     */
    public void refreshAll() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;

        Object item = sel[0].getData();
        if (item instanceof DNode) {
            appWindow.controller.refreshConnection(((DNode) item).getConnection(), item);
        }

    }


    /**
     * Builds a cascading Show Server Info item whose submenu, parented to the popup, holds status
     * charts, server status and build info entries.
     */
    private void createServerInfoMenu() {

        AccMenuItem mnFileShowServerInfo = new AccMenuItem(connTreeMenu, SWT.CASCADE);
        mnFileShowServerInfo.setText("Show Server In&fo");
        mnFileShowServerInfo.setImageBlank();

        Menu menuServerInfo = new Menu(connTreeMenu);
        mnFileShowServerInfo.setMenu(menuServerInfo);

        MenuItem statusChartMenuItem = new MenuItem(menuServerInfo, SWT.PUSH);
        statusChartMenuItem.setText("Server Status &Charts");
        statusChartMenuItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                appWindow.showServerStatusCharts();
            }
        });

        MenuItem mnFileShowServerStatus = new MenuItem(menuServerInfo, SWT.PUSH);
        mnFileShowServerStatus.setText("Server Stat&us");
        mnFileShowServerStatus.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                appWindow.showServerStatus();
            }
        });

        MenuItem mnFileShowServerBuildInfo = new MenuItem(menuServerInfo, SWT.PUSH);
        mnFileShowServerBuildInfo.setText("Server &Build Info");
        mnFileShowServerBuildInfo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                appWindow.showServerBuildInfo();
            }
        });

    }

    /**
     * Returns true when any selected item is a non-placeholder collection. The disposal check
     * comes first because SWT widgets throw when used after disposal.
     */
    public boolean isCollectionSelected() {

        if (connTree.isDisposed())
            return false;
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return false;

        // anyMatch stops at the first qualifying item. For example, a database plus a real
        // collection still returns true.
        return Arrays.stream(sel).anyMatch(treeItem -> {
            return (treeItem.getData() instanceof CollectionNode) && !(((CollectionNode) treeItem.getData()).isPlaceholder());
        });

    }

    /**
     * Returns the selected collections paired with whether they share one parent database. An
     * empty selection, or any item that is not a collection, gives an empty list and false.
     * Placeholders are skipped and do not affect the flag, so a selection of only placeholders
     * gives an empty list and true. For example, a and b in database X and c in Y give [a, b, c]
     * and false.
     */
    Pair<List<CollectionNode>, Boolean> getActionableCollections() {

        List<CollectionNode> selectedCollections = new ArrayList<CollectionNode>();
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return new Pair<>(selectedCollections, false);
        boolean allFromTheSameDB = true;
        DatabaseNode selectedDB = null;
        for (TreeItem treeItem : sel) {
            if (!(treeItem.getData() instanceof CollectionNode)) {
                selectedCollections.clear();
                return new Pair<>(selectedCollections, false);
            }
            CollectionNode selCollection = (CollectionNode) treeItem.getData();
            if (!selCollection.isPlaceholder()) {
                selectedCollections.add(selCollection);
                if (selectedDB == null)
                    selectedDB = selCollection.getParent();
                else if (!(selectedDB == selCollection.getParent()))
                    allFromTheSameDB = false;
            }
        }
        return new Pair<List<CollectionNode>, Boolean>(selectedCollections, allFromTheSameDB);
    }

    /**
     * Same rules as getActionableCollections, applied to index nodes and their parent collections.
     * An empty selection or any non-index item gives an empty list and false.
     */
    Pair<List<IndexNode>, Boolean> getActionableIndexes() {

        List<IndexNode> selectedIndexes = new ArrayList<IndexNode>();
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return new Pair<>(selectedIndexes, false);
        boolean allFromTheSameCollection = true;
        CollectionNode selectedCollection = null;
        for (TreeItem treeItem : sel) {
            if (!(treeItem.getData() instanceof IndexNode)) {
                selectedIndexes.clear();
                return new Pair<>(selectedIndexes, false);
            }
            IndexNode selIndex = (IndexNode) treeItem.getData();
            if (!selIndex.isPlaceholder()) {
                selectedIndexes.add(selIndex);
                if (selectedCollection == null)
                    selectedCollection = selIndex.getParent();
                else if (!(selectedCollection == selIndex.getParent()))
                    allFromTheSameCollection = false;
            }
        }
        return new Pair<List<IndexNode>, Boolean>(selectedIndexes, allFromTheSameCollection);
    }

    /**
     * True as soon as one index is the _id index. An empty list gives false.
     */
    static boolean containsIdIndex(List<IndexNode> indexNodes) {
        for (IndexNode indexNode : indexNodes) {
            if (indexNode.isIdIndex()) return true;
        }
        return false;
    }


    /**
     * All-or-nothing: it returns every selected database only when all selected items are
     * databases, and an empty list otherwise.
     */
    List<DatabaseNode> getActionableDatabases() {

        List<DatabaseNode> selectedDatabases = new ArrayList<DatabaseNode>();
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return selectedDatabases;

        for (TreeItem treeItem : sel) {
            if (!(treeItem.getData() instanceof DatabaseNode)) {
                selectedDatabases.clear();
                return selectedDatabases;
            }
            DatabaseNode selDatabase = (DatabaseNode) treeItem.getData();
            selectedDatabases.add(selDatabase);
        }
        return selectedDatabases;
    }


    /**
     * All-or-nothing like getActionableDatabases, but for connection nodes.
     */
    List<ConnectionNode> getActionableConnections() {

        List<ConnectionNode> selectedConnections = new ArrayList<ConnectionNode>();
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return selectedConnections;

        for (TreeItem treeData : sel) {
            if (!(treeData.getData() instanceof ConnectionNode)) {
                selectedConnections.clear();
                return selectedConnections;
            }
            ConnectionNode selConnection = (ConnectionNode) treeData.getData();
            selectedConnections.add(selConnection);
        }
        return selectedConnections;
    }

    /**
     * Exports several collections from one database. It does nothing unless
     * getActionableCollections returns at least one collection and confirms a single database.
     */
    private void exportCollections() {

        Pair<List<CollectionNode>, Boolean> selectedCollections = getActionableCollections();

        if (selectedCollections.getFirst().size() == 0 || (!selectedCollections.getSecond())) {
            return;
        }
        List<String> exportCollections = new ArrayList<String>();
        for (CollectionNode collection : selectedCollections.getFirst()) {
            exportCollections.add(collection.getName());
        }

        // The connection and database name come from the first collection. The same-database check
        // makes them valid for the whole list, whose names follow selection order.
        appWindow.exportCollections(selectedCollections.getFirst().get(0).getConnection(), selectedCollections.getFirst().get(0).getDatabaseName(), exportCollections);
    }

    /**
     * Marks the selected collections as the copy source and clears any database source first. A
     * selection containing a non-collection, or collections from two databases, leaves both
     * sources empty, so nothing is pasteable afterwards. Unlike getActionableCollections,
     * placeholders are included here.
     */
    public void copyCollections() {

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0)
            return;
        copySourceDatabase = null;
        copySourceCollections.clear();
        DatabaseNode selectedDB = null;
        for (TreeItem treeItem : sel) {
            if (!(treeItem.getData() instanceof CollectionNode)) {
                copySourceCollections.clear();
                return;
            }
            CollectionNode selCollection = (CollectionNode) treeItem.getData();
            copySourceCollections.add(selCollection);
            if (selectedDB == null)
                selectedDB = selCollection.getParent();
            else if (!(selectedDB == selCollection.getParent())) {
                copySourceCollections.clear();
                return;
            }
        }
        // The hint dialog is reached only after a successful collection copy. Both copy methods
        // use the same dialog key, "copy_collections".
        MessageDialogs.openDontAskAgainDialog(appWindow.getShell(), "Copy Collections",
                "How to copy collections between databases:\n\n"
                        + "Right-click your target database, then choose \"Paste Collections\".",
                MessageDialog.INFORMATION, "copy_collections", IDialogConstants.OK_LABEL, true);
    }

    /**
     * Requires exactly one selected item. For a database that is not $external, it records that
     * database as the source and empties the collection list. An $external database returns at
     * once, leaving the previous source unchanged.
     */
    public void copyDatabaseCollections() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length != 1) return;
        if (sel[0].getData() instanceof DatabaseNode) {
            DatabaseNode selDB = (DatabaseNode) sel[0].getData();
            if (selDB.isDollarExternal()) return;
            copySourceDatabase = (DatabaseNode) sel[0].getData();
            copySourceCollections.clear();
        }
        MessageDialogs.openDontAskAgainDialog(appWindow.getShell(), "Copy Collections",
                    "How to copy collections between databases:\n\n"
                            + "Right-click your target database, then choose \"Paste Collections\".",
                    MessageDialog.INFORMATION, "copy_collections", IDialogConstants.OK_LABEL, true);
    }

    public boolean hasCopySourceCollection() {
        // True whenever the last collection copy succeeded and no database copy has been made
        // since.
        return copySourceCollections.size() > 0;
    }

    public boolean hasCopySourceDatabase() {
        return !(copySourceDatabase == null);
    }

    /**
     * Pastes the copied collections onto the target only when exactly one database, and nothing
     * else, is selected.
     */
    private void pasteCollections() {
        if (!hasCopySourceCollection())
            return;
        List<DatabaseNode> selDBs = getActionableDatabases();
        if (selDBs.size() != 1)
            return;
        // The third argument is passed as false for this paste path.
        appWindow.copyCollections(copySourceCollections, selDBs.get(0), false);
    }

    /**
     * Requires exactly one selected item, a recorded source database, and a database as the
     * selected item. Source and target are then passed to AppWindow.
     */
    public void pasteDatabaseCollections() {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length != 1)
            return;
        if (!hasCopySourceDatabase())
            return;
        if (sel[0].getData() instanceof DatabaseNode) {
            DatabaseNode targetDatabase = (DatabaseNode) sel[0].getData();
            appWindow.copyDatabaseCollections(copySourceDatabase, targetDatabase);
        }
    }

    /**
     * Requests statistics only for a single selected database or collection. Connections, indexes
     * and multi-item selections request nothing.
     */
    public void fetchStats() {
        TreeItem[] selection = connTree.getSelection();
        if(selection == null || selection.length != 1) {
            return;
        }

        Object selData = selection[0].getData();
        if (selData instanceof DatabaseNode) {
            DatabaseNode databaseNode = (DatabaseNode) selData;
            Connection connection = databaseNode.getConnection();
            // Nodes whose connection is null are skipped, so no request is made without a
            // connection.
            if (connection != null) {
                connection.fetchDBStats(databaseNode.getName());
            }
        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            Connection connection = collectionNode.getConnection();
            if (connection != null) {
                connection.fetchCollectionStats(collectionNode.getDatabaseName(), collectionNode.getName());
            }
        }
    }
}
