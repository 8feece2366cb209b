/*
 * Opens a fresh main window before each test and disposes it afterwards, then drives the window
 * through its menus, toolbar, notification bar and operations pane and checks what they show.
 * Dialogs are answered by handlers registered with whenShellOpens before the menu selection that
 * opens them. Preferences persist through AppProperties.INSTANCE and window size across a close
 * and reopen, so those two tests read state that outlives one window.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.dataman.gui.AppWindow;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.properties.AppProperties;

class MainWindowTest {

    /**
     * Both fields are replaced whenever open runs, including the second call inside
     * sizeComesBackAtTheNextStart.
     */
    private AppWindow window;
    private Shell shell;

    @BeforeEach
    void open() {
        window = ProgramFixture.openWindow();
        shell = window.getShell();
    }

    @AfterEach
    void close() {
        // The shell may already be gone, as after exitClosesTheWindow or for the first window of
        // sizeComesBackAtTheNextStart, so a second dispose is skipped.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    @Test
    void windowOpensWithItsMenusAndWelcomeTab() {
        List<String> menus = Arrays.stream(shell.getMenuBar().getItems()).map(ProgramFixture::label)
                .collect(Collectors.toList());
        assertEquals(List.of("File", "Edit", "Database", "Collection", "Index", "Document", "GridFS", "View", "Help"),
                menus);
        assertTrue(shell.getText().startsWith("Data Manager"));
        // The first CTabFolder found is taken as the main tab area.
        assertEquals("Welcome", findAll(shell, CTabFolder.class).get(0).getSelection().getText());
        ToolBar toolBar = findAll(shell, ToolBar.class).get(0);
        // Aggregate is looked up by its text, and get fails the test if no such item exists; the
        // item must start disabled.
        assertFalse(Arrays.stream(toolBar.getItems()).filter(i -> i.getText().equals("Aggregate")).findFirst()
                .get().isEnabled());
    }

    @Test
    void sizeComesBackAtTheNextStart() {
        shell.setBounds(60, 40, 900, 640);
        // Events are processed for 100 ms so the new bounds are handled before the shell goes
        // away.
        ProgramFixture.spin(100);
        shell.dispose();

        // Calling open again starts a second window that replaces window and shell; the AfterEach
        // method disposes that one.
        open();

        Rectangle bounds = shell.getBounds();
        // Only the size, 900 by 640, is compared; the position is not checked.
        assertEquals(900, bounds.width);
        assertEquals(640, bounds.height);
    }

    @Test
    void closingTheLastTabBringsTheWelcomeTabBack() {
        CTabItem welcome = findAll(shell, CTabFolder.class).get(0).getSelection();

        // With only the Welcome tab open, closing it leaves no tab, so the old item must be
        // disposed while a new selection titled Welcome takes its place.
        select(menuItem(shell, "View", "Close Tab"));

        assertTrue(welcome.isDisposed());
        assertEquals("Welcome", findAll(shell, CTabFolder.class).get(0).getSelection().getText());
    }

    @Test
    void operationsPaneListsOperationsAndMinimizes() {
        window.maximizeTaskBar();
        // The nulls and the 0 are passed as they stand; only the title and the detail line matter
        // here.
        BackgroundOperation op = window.backgroundOperationController.createBackgroundOperation(null, null,
                null, "Export collection", 0, new String[] { "to a file" });
        // Polls for up to 2000 ms until any Tree has a first row containing the operation title.
        runUntil(() -> findAll(shell, Tree.class).stream()
                .anyMatch(t -> t.getItemCount() > 0 && t.getItem(0).getText().contains("Export collection")), 2000);

        window.minimizeTaskBar();
        // Minimized, the pane shows a summary label counting running operations, here one.
        runUntil(() -> labelTexts(shell).contains("Operations (1 in progress...)"), 2000);
        // Ending the operation must make the summary with its count disappear.
        op.operationDone();
        runUntil(() -> !labelTexts(shell).contains("Operations (1 in progress...)"), 2000);
    }

    @Test
    void notificationBarShowsAMessageUntilClosed() {
        window.getNotificationBar().showMessage("Connection lost");
        assertTrue(window.getNotificationBar().isVisible());

        select(find(window.getNotificationBar(), Button.class, "Close"));

        assertFalse(window.getNotificationBar().isVisible());
    }

    @Test
    void aboutShowsTheNameAndTheVersionOfTheManifest() {
        List<String> seen = new ArrayList<>();
        // The handler records the dialog title and every label, then closes the dialog.
        whenShellOpens(dialog -> {
            seen.add(dialog.getText());
            seen.addAll(labelTexts(dialog));
            dialog.close();
        });
        select(menuItem(shell, "Help", "About..."));

        assertTrue(seen.containsAll(List.of("About Data Manager", "Version 1.0.0")), seen.toString());
    }

    @Test
    void preferencesAreSavedAndInForce() {
        whenShellOpens(dialog -> {
            // The first Spinner in the dialog gets 77 before OK is pressed.
            find(dialog, Spinner.class, null).setSelection(77);
            select(find(dialog, Button.class, "OK"));
        });
        select(menuItem(shell, "Edit", "Preferences..."));

        // The check reads the shared properties object, not the dialog, so it shows the value was
        // stored.
        assertEquals(77, AppProperties.INSTANCE.getInitNumDocsInDocsView());
    }

    @Test
    void licenseManagerShowsNonCommercialUseAndRefusesAKey() {
        List<String> seen = new ArrayList<>();
        whenShellOpens(dialog -> {
            seen.addAll(labelTexts(dialog));
            find(dialog, Text.class, null).setText("AAAA-BBBB-CCCC-DDDD");
            // The refusal handler is registered inside the first handler before Install License is
            // pressed, so it catches the message that press opens; it closes that message and then
            // the license dialog.
            whenShellOpens(refusal -> {
                seen.addAll(labelTexts(refusal));
                refusal.close();
                dialog.close();
            });
            select(find(dialog, Button.class, "Install License"));
        });
        select(menuItem(shell, "Help", "License Manager..."));

        // Labels of both dialogs land in one list, so these checks do not tell which dialog showed
        // which text.
        assertTrue(seen.contains("Non-commercial use"), seen.toString());
        assertTrue(seen.stream().anyMatch(s -> s.contains("not accepted")), seen.toString());
    }

    @Test
    void exitClosesTheWindow() {
        select(menuItem(shell, "File", "Exit"));
        // Exit must dispose the shell; the AfterEach check then skips disposal.
        assertTrue(shell.isDisposed());
    }

}
