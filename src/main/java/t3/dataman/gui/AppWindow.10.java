package t3.dataman.gui;

import com.google.common.base.Strings;
import java.util.List;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.storedjs.StoredJSManager;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.utils.MongoChef;
import t3.utils.PathScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutableNotFoundException;
import t3.utils.properties.ShellExecutablePath.Source;
import t3.utils.ssh.SshException;
import t3.utils.swt.Colored;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Main window. Hosts the notification bar, opens tabs in the split-view folders, and receives
 * operation callbacks that keep open tabs and the connection tree in step with server changes.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;
    public DatabaseController controller;
    private NotificationBar notificationBar;
    private DTabFolderComposite splitViewFolders;
    private DTabItem welcomeTabItem;
    private OpenConnectionsTree openConnectionsTree = null;



    /**
     * The style picks the tooltip header and the label on its second line. Only GridFS changes
     * that label, to "Bucket".
     */
    private enum TooltipStyles {Collection, GridFS, Index}

    /**
     * The new tab goes into whichever split-view folder is currently selected, and becomes the
     * selected tab only after the CollectionTab has been built.
     */
    public CollectionTab createCollectionTab(String database, String collection, Connection connection, String title) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        updateTooltip(tabItem, TooltipStyles.Collection, database, collection);
        tabItem.setShowClose(true);
        CollectionTab collTab = new CollectionTab(tabFolder, AppWindow.this, connection, tabItem, database, collection);
        splitViewFolders.setSelection(tabItem);

        return collTab;
    }


    public void refreshWelcomePage() {
        // The welcome tab may never have been created or may already have been closed. In either
        // case nothing is refreshed.
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab) welcomeTabItem.getControl();
            tab.refreshWelcomePage();
        }
    }

    public NotificationBar getNotificationBar() {
        return notificationBar;
    }


    /**
     * Example: Collection style with "shop" and "orders" gives "COLLECTION VIEW\nDatabase:
     * shop\nCollection: orders". Index style keeps the "Collection" label.
     */
    private void updateTooltip(DTabItem tabItem, TooltipStyles style, String database, String details) {
        String header = "";
        String detailsHeader = "Collection";
        switch (style) {
            case Collection:
                header = "COLLECTION VIEW\n";
                break;
            case GridFS:
                header = "GRIDFS VIEW\n";
                detailsHeader = "Bucket";
                break;
            case Index:
                header = "INDEX\n";
                break;
        }
        tabItem.setToolTipText(String.format("%sDatabase: %s\n%s: %s", header, database, detailsHeader, details));
    }


    /**
     * Same placement rule as the other tabs: the selected folder gets the tab, it is selected, and
     * the toolbar switches to the stats view.
     */
    private DTabItem createStatsTab(String title, Composite statsTab) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(title);
        tabItem.setControl(statsTab);

        splitViewFolders.setSelection(tabItem);
        enableToolbarStatsView();

        return tabItem;
    }


    /**
     * Opens the tab with no preset query, sort or limit.
     */
    public void openMapReduceTab() {
        openMapReduceTab(null, null, null);
    }

    public void openMapReduceTab(String query, String sort, String limit) {
        // Only the first selected tree item counts. An empty selection or a node that is neither a
        // database nor a collection opens nothing.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) return;

        Object selData = sel[0].getData();
        DatabaseNode databaseNode = null;
        CollectionNode collectionNode = null;
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            collectionNode = (CollectionNode) selData;
            // A selected collection also supplies its database. When a database is selected, the
            // collection name passed on stays null.
            databaseNode = collectionNode.getParent();
        } else {
            return;
        }

        Connection connection = databaseNode.getParent().getConnection();

        // The welcome tab is closed only once a usable selection has been found.
        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Map-Reduce");
        tabItem.setControl(
            new MapReduceTab(
                tabFolder,
                AppWindow.this,
                connection,
                databaseNode.getName(),
                collectionNode == null ? null : collectionNode.getName(),
                query, sort, limit));
        splitViewFolders.setSelection(tabItem);
        enableToolbarMapReduceView();
    }

    public void openStoredJSManagerTab() {
        // Same selection rules as the Map-Reduce tab, but the tab is always scoped to a database.
        // A selected collection only leads to its parent database.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) return;

        Object selData = sel[0].getData();
        DatabaseNode databaseNode;
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
        } else {
            return;
        }

        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Stored Functions: " + databaseNode.getName());
        tabItem.setControl(new StoredJSManager(tabFolder, AppWindow.this, connection, databaseNode.getName()));
        splitViewFolders.setSelection(tabItem);
        enableToolbarJSManagerView();

    }

    /**
     * The tab title is the bucket name. The database appears only in the tooltip.
     */
    GridFsViewTab createGridFSTab(String database, String bucket, Connection connection) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(bucket);
        updateTooltip(tabItem, TooltipStyles.GridFS, database, bucket);

        GridFsViewTab gridFsTab = new GridFsViewTab(tabFolder, AppWindow.this, controller, connection);
        tabItem.setControl(gridFsTab);
        splitViewFolders.setSelection(tabItem);
        return gridFsTab;
    }

    // ---- Operations callbacks ----

    public void collectionCleared(CollectionNode collectionNode) {
        // Clearing keeps open tabs but reloads them. Without a connection or a parent database,
        // neither the tabs nor the cached stats are touched.
        Connection connection = collectionNode.getConnection();
        if (connection == null) {
            return;
        }
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        // A tab matches when its ConnectionInfo is equal and both database and collection names
        // match. Tabs without a connection never match.
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            if (tab.getConnection() == null) continue;
            if (connection.getConnectionInfo().equals(tab.getConnection().getConnectionInfo()) &&
                    databaseNode.getName().equals(tab.getDatabase()) &&
                    collectionNode.getName().equals(tab.getCollection())) {
                tab.refresh();
            }
        }
        // Cached stats for the collection are cleared after the matching tabs have been refreshed.
        connection.clearCollectionStats(databaseNode.getName(), collectionNode.getName());
    }


    /**
     * For each dropped collection, every tab showing it on the same connection is closed, and then
     * the node is removed from the tree.
     */
    public void collectionsDropped(List<CollectionNode> collectionNodes) {
        if (shell.isDisposed()) return;
        for (CollectionNode collectionNode : collectionNodes) {
            DatabaseNode databaseNode = collectionNode.getParent();
            if (databaseNode == null) {
                return;
            }
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                return;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                return;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (DTabItem tabItem : splitViewFolders.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) continue;
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) continue;
                if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
                if (databaseNode.getName().equals(tab.getDatabase()) && collectionNode.getName().equals(tab.getCollection())) {
                    tabItem.dispose();
                }
            }
            // The node leaves the model before the viewer refresh, so the refresh no longer shows
            // it. refresh(..., true) also relabels the children. update(..., null) redraws the
            // database's own label.
            databaseNode.removeCollection(collectionNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }
    }


    /**
     * An index without a parent collection is skipped, and the remaining indexes are still
     * processed.
     */
    public void indicesDropped(List<IndexNode> indexNodes) {
        if (shell.isDisposed()) return;
        for (IndexNode indexNode : indexNodes) {
            CollectionNode collectionNodeNode = indexNode.getParent();
            if (collectionNodeNode == null) continue;
            collectionNodeNode.removeIndex(indexNode);
            openConnectionsTree.getConnTreeViewer().refresh(collectionNodeNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNodeNode, null);
        }
    }


    /**
     * context must be the IndexTab that started the creation, otherwise the cast throws. A null
     * collectionNode skips only the tree refresh; the tab is still told.
     */
    public void indexAdded(CollectionNode collectionNode, String indexName, Object context) {
        if (collectionNode != null) {
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
        }
        ((IndexTab) context).indexCreated(indexName);
    }

    /**
     * context must be an IndexTab, the same as for indexAdded.
     */
    public void indexCreationFailed(String errMsg, Object context) {
        ((IndexTab) context).indexCreationFailed(errMsg);
    }


    /**
     * Refreshes every collection tab in all folders, whatever its connection.
     */
    private void refreshAllCollectionTabs() {
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            tab.refresh();
        }
    }


    /**
     * Tabs are matched against the old collection name. The node is renamed only after the loop,
     * so moving setName above it would make no tab match.
     */
    public void collectionRenamed(CollectionNode collectionNode, String newName) {
        if (shell.isDisposed()) return;
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        String dbName = databaseNode.getName();
        ConnectionNode connectionNode = databaseNode.getParent();
        if (connectionNode == null) {
            return;
        }
        Connection connection = connectionNode.getConnection();
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        ConnectionInfo info = connection.getConnectionInfo();
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            if (tab.getConnection() == null) continue;
            if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
            if (!(databaseNode.getName().equals(tab.getDatabase()) && collectionNode.getName().equals(tab.getCollection()))) {
                continue;
            }
            // Title, tooltip and the tab's own database and collection are all switched, so later
            // matches and queries use the new name.
            tabItem.setText(newName);
            updateTooltip(tabItem, TooltipStyles.Collection, dbName, newName);
            tab.resetCollection(dbName, newName);
        }
        collectionNode.setName(newName);
        openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
    }

    public void collectionOperationFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Collection operation failed", errMsg);
    }


    public void collectionAdded(DatabaseNode databaseNode, String collName) {
        if (shell.isDisposed()) return;
        // if the database's collections are loaded, then add the new node to the tree
        // if not loaded yet, when they will be loaded will get the new collection too
        if (databaseNode.hasLoadedCollections()) {
            new CollectionNode(collName, databaseNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }

        // Runs whether or not the node was added, so the new collection always opens in a tab.
        openCollection(databaseNode.getParent().getConnection(), databaseNode.getName(), collName);
    }


    /**
     * A bucket shows in the tree as two collections. For example, bucket "fs" adds "fs.chunks" and
     * "fs.files".
     */
    public void gridFSBucketAdded(DatabaseNode databaseNode, String bucket) {
        if (shell.isDisposed()) return;
        new CollectionNode(bucket + ".chunks", databaseNode);
        new CollectionNode(bucket + ".files", databaseNode);
        openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
    }


    public void databaseAdded(ConnectionNode connectionNode, String dbName) {
        if (shell.isDisposed()) return;
        // The connection's own database list is updated only when a connection exists. The tree
        // node is added either way.
        if (connectionNode.getConnection() != null) {
            connectionNode.getConnection().addDatabase(dbName);
        }
        new DatabaseNode(dbName, connectionNode);
        openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
    }

    public void databaseAddFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Failed to add database", errMsg);
    }


    /**
     * Dropping a database closes every collection tab on it for the same connection, then removes
     * the database from the connection and from the tree.
     */
    public void databasesDropped(List<DatabaseNode> databaseNodes) {
        if (shell.isDisposed()) return;
        for (DatabaseNode databaseNode : databaseNodes) {
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                return;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                return;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (DTabItem tabItem : splitViewFolders.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) continue;
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) continue;
                if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
                if (databaseNode.getName().equals(tab.getDatabase())) {
                    tabItem.dispose();
                }
            }
            if (connectionNode.getConnection() != null) {
                connectionNode.getConnection().removeDatabase(databaseNode.getName());
            }
            connectionNode.removeDatabase(databaseNode);
            openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
        }
    }

    public void databaseDropFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Failed to drop database", errMsg);
    }

    // ---- End of Operations callbacks ----

    public void openIntelliShell(Connection connection, String db, String collection, MongoMegaShell.ServerSupplier serverSupplier, Colored colorSupplier) {
        // Without a connection or its ConnectionInfo, nothing happens and no dialog is shown.
        if (connection == null || connection.getConnectionInfo() == null) return;

        String errorTitle = "Unable to open shell";
        String errorMessage = null;

        // The source decides both which executable is used and which error text appears when it
        // cannot be found.
        Source source = AppProperties.INSTANCE.getShellExecutablePathSource();

        Logger.debug("Opening IntelliShell on " + connection.getConnectionInfo().toDumpString() + "...");

        try {
            // The bundled shell cannot do KERBEROS or LDAP. After the information dialog, the
            // thrown Exception reaches the generic catch below, which then offers the Configure
            // dialog with that message.
            if (Source.BUNDLED.equals(source)) {
                switch (connection.getConnectionInfo().getAuthenticationMode()) {
                    case KERBEROS:
                    case LDAP:
                        String errorLink = "https://www.mongodb.com/download-center?jmp=nav#enterprise";
                        new MessageDialog(getShell(),
                                "Unsupported Authentication Method", null,
                                "KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                                        + "You can download the Enterprise 'mongo' shell from",
                                MessageDialog.INFORMATION, new String[]{"OK"}, 0) {
                            @Override
                            protected Control createCustomArea(Composite parent) {
                                Composite linkComposite = new Composite(parent, SWT.NONE);
                                linkComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
                                linkComposite.setLayout(DpiGridLayoutFactory.fillDefaults().create());

                                Link link = new Link(linkComposite, SWT.NONE);
                                link.setText("<a href=\"" + errorLink + "\">" + errorLink + "</a>");
                                link.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).create());
                                link.addSelectionListener(new SelectionAdapter() {
                                    @Override
                                    public void widgetSelected(SelectionEvent e) {
                                        Program.launch(errorLink);
                                    }
                                });

                                return linkComposite;
                            }
                        }.open();

                        throw new Exception("KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                                + "Please configure " + MongoChef.getAppName() + " to use the Enterprise 'mongo' shell.");

                }
            }

            // The tab is created first. If creation throws, the welcome tab stays open and the
            // toolbar is not switched.
            createIntelliShellTab(connection, db, collection, serverSupplier, colorSupplier);
            closeWelcomeTab();
            enableToolbarIntelliShellView();
            // Returning here skips the error dialog at the end, which is reached only from a catch
            // block.
            return;
        } catch (ShellExecutableNotFoundException e) {
            // These specific handlers must stay above catch (Exception) or they are never reached.
            errorTitle = "Shell Configuration";

            if (Source.BUNDLED.equals(source)) {
                errorMessage
                    =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                        + "A little configuration is required before we get going.\n\n"
                        + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                        + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                        + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                        + "The current settings state to use the 'mongo' shell executable that is bundled with "
                        + MongoChef.getAppName() + ", but that executable cannot be found.\n\n"
                        + "Please select 'Configure' below if you wish to update the shell settings.";
            } else if (Source.ON_PATH.equals(source)) {
                errorMessage
                    =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                        + "A little configuration is required before we get going.\n\n"
                        + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                        + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                        + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                        + "The current settings state to use the 'mongo' shell executable that is found on the 'PATH' "
                        + "environment variable, but no executable can currently be found.\n\n"
                        + "Please select 'Configure' below if you wish to update the shell settings.";
            } else {
                // A null path is treated as empty, and whitespace is trimmed. A blank path counts
                // as "not set"; anything else counts as an invalid location.
                String megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                if (megaShellExecutablePath.isEmpty()) {
                    errorMessage
                        =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                            + "A little configuration is required before we get going.\n\n"
                            + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                            + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                            + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                            + "The current settings state to use the 'mongo' shell executable at a specified file path, "
                            + "but the file path is currently not set.\n\n"
                            + "Please select 'Configure' below if you wish to update the shell settings.";
                } else {
                    errorMessage
                        =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                            + "A little configuration is required before we get going.\n\n"
                            + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                            + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                            + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                            + "The current settings state to use the 'mongo' shell executable at a specified file path, "
                            + "but it is currently set to an invalid location.\n\n"
                            + "Please select 'Configure' below if you wish to update the shell settings.";
                }
            }
        } catch (SshException e) {
            errorMessage
                    =   "Unable to open SSH session.\n\n"
                    + e.getMessage()
                    + "\n\n"
                    + "Please select review your connection settings.";
        } catch (Exception e) {
            // An exception whose cause is an IllegalArgumentException with message "X509" gets
            // only an information dialog, with no Configure offer.
            if (e.getCause() instanceof IllegalArgumentException) {
                if ("X509".equals(e.getCause().getMessage())) {
                    MessageDialog.openInformation(getShell(), "IntelliShell", e.getMessage());
                    return;
                }
            }
            // The path shown is the one found on PATH when the source is ON_PATH, and otherwise
            // the configured path. Null is shown as an empty string.
            String megaShellExecutablePath = Strings.nullToEmpty(Source.ON_PATH.equals(source) ? PathScanner.findShell() : AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
            errorMessage
                =   "The 'mongo' shell executable, which is currently configured as '" + megaShellExecutablePath + "', "
                    + "cannot be run due to the following reason:\n\n"
                    + e.getMessage()
                    + "\n\n"
                    + "Please select 'Configure' below if you wish to update the shell settings.";
        }

        if (errorMessage != null) {
            // Button index 0 is "Configure", which opens the preferences at the shell category.
            // Cancel closes the dialog without changes.
            if (MessageDialogs.openDialog(getShell(), errorTitle, errorMessage, 3, "Configure", "Cancel", true) == 0) {
                showPreferencesDialog(PropertiesDialog.Category.MEGA_SHELL);
            }
        } else {
            Logger.error("Something went wrong but NO error message was set. Report to developers");
        }
    }
}
