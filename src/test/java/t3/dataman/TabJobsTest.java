/*
 * Checks how the main window manages its tabs against a StandInMongoServer seeded once with
 * shop.orders, shop.users and one GridFS file in shop. Before each test, a new window connects and
 * opens the orders and users collection views through the Collection menu, so the users tab opens
 * last. Tests drive the tabs as a user would: through View menu items, a middle-click on a header,
 * or the menu that a header's MenuDetect event shows. They then check the folder's items and
 * selection, the enabled state of menu and toolbar items, or the tabs left after a connection
 * closes.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.collectionNode;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectNode;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.CollectionTab;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.stubs.StandInMongoServer;

/**
 * The main window's tabs with two collection tabs open: next, previous, middle-click, the tab menu,
 * split, moving a tab to the front, menus and toolbar following the selected tab, and a closed
 * connection closing its tabs.
 */
class TabJobsTest {

    private static StandInMongoServer server;
    private static int port;
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The port is kept for every test's connect, while the seeding client is closed as soon as
        // the data is in.
        port = server.start(0);
        MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", 1));
        client.getDB("shop").getCollection("users").insert(new BasicDBObject("_id", 2));
        // Saving a GridFS file creates shop's fs.files collection, which
        // movingATabToTheFrontSetsTheMenusForIt opens in a GridFS view.
        GridFSInputFile file = new GridFS(client.getDB("shop")).createFile("a file".getBytes());
        file.setFilename("a.txt");
        file.save();
        client.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void openTwoCollectionTabs() {
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, port);
        openCollection("orders");
        openCollection("users");
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private void openCollection(String name) {
        // The tab count is taken before the click, so the wait can detect the one new
        // CollectionTab even when other tabs are already open.
        window.getOpenConnectionsTree().getConnTreeViewer().setSelection(new StructuredSelection(collectionNode(window, "shop", name)), true);
        int before = findAll(shell, CollectionTab.class).size();
        select(menuItem(shell, "Collection", "Open Collection View"));
        runUntil(() -> findAll(shell, CollectionTab.class).size() == before + 1, 5000);
    }

    private CTabFolder folder() {
        // Returns the first CTabFolder in a depth-first walk of the shell. After a split there are
        // two folders, and this returns whichever comes first in the widget tree.
        return findAll(shell, CTabFolder.class).get(0);
    }

    private List<String> tabTexts() {
        return Arrays.stream(folder().getItems()).map(CTabItem::getText).toList();
    }

    @Test
    void nextAndPreviousTabMoveTheSelection() {
        // The users tab opened last is selected, so Previous moves one to the left and Next moves
        // back to it.
        int last = folder().getItemCount() - 1;
        assertEquals(last, folder().getSelectionIndex());

        select(menuItem(shell, "View", "Previous Tab"));
        assertEquals(last - 1, folder().getSelectionIndex());

        select(menuItem(shell, "View", "Next Tab"));
        assertEquals(last, folder().getSelectionIndex());
    }

    @Test
    void middleClickAndTheTabMenuCloseTabs() {
        int count = folder().getItemCount();
        ProgramFixture.middleClick(folder().getItem(count - 1));
        assertEquals(count - 1, folder().getItemCount());

        // Close Other Tabs is chosen from the menu of the last remaining tab. Afterwards exactly
        // one tab may still show a close button; tabs without one are not counted.
        selectFromTabMenu(folder().getItemCount() - 1, "Close Other Tabs");

        assertEquals(1, Arrays.stream(folder().getItems()).filter(CTabItem::getShowClose).count());
    }

    /** Right-clicks the header of the tab at the index and selects the item of the menu that shows. */
    private void selectFromTabMenu(int index, String label) {
        // A display filter catches the Show event of whichever menu MenuDetect opens, and it is
        // removed once it has fired so later menus are not caught. The tab's centre is converted
        // to display coordinates because MenuDetect events carry them that way.
        Menu[] shown = new Menu[1];
        Listener capture = e -> shown[0] = (Menu) e.widget;
        shell.getDisplay().addFilter(SWT.Show, capture);
        Rectangle bounds = folder().getItem(index).getBounds();
        Point at = folder().toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        Event detect = new Event();
        detect.x = at.x;
        detect.y = at.y;
        folder().notifyListeners(SWT.MenuDetect, detect);
        runUntil(() -> shown[0] != null, 3000);
        shell.getDisplay().removeFilter(SWT.Show, capture);
        select(Arrays.stream(shown[0].getItems()).filter(i -> ProgramFixture.label(i).equals(label)).findFirst().get());
        // The menu is hidden afterwards so that it does not stay open during later steps.
        shown[0].setVisible(false);
    }

    @Test
    void splitMovesTheSelectedTabBesideTheOthers() {
        int count = folder().getItemCount();

        select(menuItem(shell, "View", "Split Vertically"));

        List<CTabFolder> folders = findAll(shell, CTabFolder.class);
        assertEquals(2, folders.size());
        // Two folders whose tab counts add up to the count before the split means no tab was lost
        // or duplicated.
        assertEquals(count, folders.stream().mapToInt(CTabFolder::getItemCount).sum());
    }

    @Test
    void menusAndToolbarFollowTheSelectedTab() {
        assertTrue(menuItem(shell, "Collection", "Add Document...").isEnabled());
        assertTrue(aggregateToolItem().isEnabled());

        // Close Tab acts on the selected tab, so it is repeated until no CollectionTab is left.
        while (!findAll(shell, CollectionTab.class).isEmpty()) {
            select(menuItem(shell, "View", "Close Tab"));
        }

        assertEquals(List.of("Welcome"), tabTexts());
        assertFalse(aggregateToolItem().isEnabled());
    }

    @Test
    void movingATabToTheFrontSetsTheMenusForIt() {
        selectNode(window, collectionNode(window, "shop", "fs.files"));
        select(menuItem(shell, "GridFS", "Open GridFS View"));
        runUntil(() -> findAll(shell, GridFsViewTab.class).size() == 1, 5000);

        // orders, users, fs: fs goes before orders, leaving users selected by the folder on the way.
        selectFromTabMenu(2, "Move Tab to The Front");
        // After the move, the GridFS tab at index 0 must be the selected one, with GridFS items
        // enabled and the collection items disabled.
        assertEquals(0, folder().getSelectionIndex());
        assertTrue(menuItem(shell, "GridFS", "Add File(s)...").isEnabled());
        assertFalse(menuItem(shell, "Collection", "Add Document...").isEnabled());
        assertFalse(toolItem("Import").isEnabled());

        // fs, orders, users: orders goes before fs, leaving fs selected by the folder on the way.
        Event click = new Event();
        // setSelection fires no event, so a Selection event naming the item is sent by hand, as a
        // click would. This lets the window set its menus for orders before the move.
        click.item = folder().getItem(1);
        folder().setSelection(1);
        folder().notifyListeners(SWT.Selection, click);
        selectFromTabMenu(1, "Move Tab to The Front");
        assertTrue(folder().getItem(0).getText().contains("orders"));
        assertEquals(0, folder().getSelectionIndex());
        assertTrue(menuItem(shell, "Collection", "Add Document...").isEnabled());
        assertTrue(toolItem("Export").isEnabled());
        assertTrue(toolItem("Import").isEnabled());
    }

    @Test
    void closingTheConnectionClosesItsTabs() {
        CollectionTab tab = findAll(shell, CollectionTab.class).get(0);

        // Closing the connection of the first collection tab must remove every collection tab and
        // the connection's entry in the tree.
        window.controller.closeConnection(tab.getConnection());

        runUntil(() -> findAll(shell, CollectionTab.class).isEmpty(), 5000);
        assertEquals(0, window.getOpenConnectionsTree().getConnTree().getItemCount());
    }

    private ToolItem aggregateToolItem() {
        return toolItem("Aggregate");
    }

    private ToolItem toolItem(String text) {
        // Uses the first toolbar in the shell and matches the item by its exact text; get throws
        // if no item matches.
        ToolBar toolBar = findAll(shell, ToolBar.class).get(0);
        return Arrays.stream(toolBar.getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
    }
}
