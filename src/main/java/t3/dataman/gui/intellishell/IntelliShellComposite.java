/*
 * Runs JavaScript shell commands typed in an embedded editor against a background shell process
 * and shows each piece of output as a tab in a results folder below the editor. Commands come from
 * the whole script, the selection, or the statements around the caret. They are syntax-checked
 * with an ECMAScript parser, rewritten by JavaScript.transformShellHelperMethods, and handed to
 * IntelliShellServer on a daemon thread. Each result comes back through a callback that is posted
 * to the UI thread and rendered by displayResultPart. The flags isSessionStarted,
 * currentlyExecuting, currentTaskId and lastCommandExecutedId block overlapping runs, drop stale
 * results and group the tabs of one run. Shell status in the output keeps the connection bar
 * current, and the open/save flags drive a save prompt when the window closes.
 */
package t3.dataman.gui.intellishell;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.Connected;
import t3.utils.Daemon3TThread;
import t3.utils.JavaScript;
import t3.utils.OperatingSystem;
import t3.utils.ScriptableControl;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticArrayView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportSource;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.DurationWidget;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.intellishell.CommandSpan;
import t3.utils.mongodb.intellishell.IntelliShellCommand;
import t3.utils.mongodb.intellishell.IntelliShellCommandSplitter;
import t3.utils.mongodb.intellishell.IntelliShellExecuteCommand;
import t3.utils.mongodb.intellishell.IntelliShellLiveCursor;
import t3.utils.mongodb.intellishell.IntelliShellLiveDocumentCollection;
import t3.utils.mongodb.intellishell.IntelliShellOutputPart;
import t3.utils.mongodb.intellishell.IntelliShellProcessText;
import t3.utils.mongodb.intellishell.IntelliShellRawShellOutput;
import t3.utils.mongodb.intellishell.IntelliShellServer;
import t3.utils.mongodb.intellishell.IntelliShellStaticArrayField;
import t3.utils.mongodb.intellishell.IntelliShellStaticDocumentCollection;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutablePath;
import t3.utils.swt.Colored;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

/**
 * Editor-and-results panel for one connection. The ScriptableControl overrides are openScript,
 * saveScript and saveScriptAs; the Connected overrides report the connection and the current
 * database; Colored delegates to an optional supplier.
 */
public class IntelliShellComposite extends Composite implements ScriptableControl, Connected, Colored
{

    /**
     * Selects the wording used by reportNoExecutableContent. EXECUTE_SCRIPT falls through to the
     * default "script" title and message.
     */
    private enum ExecutionStyle
    {
        EXECUTE_SCRIPT,
        EXECUTE_AT_CURSOR,
        EXECUTE_SELECTION;
    }

    /**
     * Used with matches(), this accepts a whole string made only of whitespace and semicolons,
     * including the empty string.
     */
    public static final Pattern ONLY_EMPTY_STATEMENTS = Pattern.compile("[\\s;]*");
    /**
     * Has no MULTILINE flag, so '^' anchors only at the start of the input. Callers therefore
     * apply it to one line at a time; find() succeeds when a line begins with optional whitespace
     * and then "//".
     */
    public static final Pattern SINGLE_LINE_COMMENT_PREFIX = Pattern.compile("^\\s*//");

    private final AppWindow appWindow;

    private final Connection connection;
    /**
     * These three values are what the connection bar last showed. handleConnectionStatusChanges
     * compares fresh shell status against them to decide whether to redraw the bar.
     */
    private String currConnectionDescription;
    private String currDb;
    private String currUser;
    /**
     * Replaced by restartIntelliShellServer, so other code must read this field each time rather
     * than keep a reference to an old server.
     */
    private IntelliShellServer intelliShellServer;
    /**
     * Cleared in onProcessTerminated and set again on restart. While it is false,
     * setExecutionButtons disables execution and displayResultPart does not refocus the editor.
     */
    private boolean isIntelliShellServerRunning = true;

    private volatile boolean isAssistSessionActive; // True while content assist is open, so editor shortcuts are ignored
    /**
     * Becomes true only in onPreambleReceived. Until then every execute entry point returns at
     * once, because the shell is not yet ready to take commands.
     */
    private boolean isSessionStarted;
    /**
     * Stays false until a result arrives after the session has started. Until then the first part
     * of each new execution clears the tabs even when retaining is on, so the
     * "Connecting..."/"Connected" tabs never survive the first real run.
     */
    private boolean isUserHasAlreadyExecutedACommand;
    /**
     * Volatile because it is read in context-menu handlers and written from UI callbacks that were
     * posted by the worker. It blocks a second run while one is in flight.
     */
    private volatile boolean currentlyExecuting;

    private Composite inputTopPanel;
    
    private Composite messageLinkOrConnectionBarComposite;
    private StackLayout messageLinkOrConnectionBarStackLayout;
    
    private Composite messageLinkComposite;
    private Link messageLink;
    
    private Composite connectionStatusBarComposite;
    private Label userImageLabel;
    private Label userNameLabel;
    private Label connectionImageLabel;
    private Label connectionDescriptionLabel;
    private Label dbImageLabel;
    private Label dbNameLabel;
    
    /**
     * Read by the message link's click handler; only RESTART makes a click restart the shell.
     */
    private MessageLinkAction messageLinkAction = MessageLinkAction.NONE;
    private ToolBar toolBar;
    private ToolItem executeEntireScriptButtonToolItem;
    private ToolItem executeAtCursorButtonToolItem;
    private ToolItem executeSelectionToolItem;
    
    private final JsonEditor shellInput;

    private final CTabFolder resultsTabFolder;

    /**
     * At most one placeholder tab exists at a time. startedExecutingCommands disposes any previous
     * one before creating a new one, and finishedExecutingCommands disposes it and nulls the
     * field.
     */
    private CTabItem executingPlaceholderTab;
    private boolean showRawShellOutput;
    private boolean retainPreviousResultTabs;
    
    /**
     * Starts as a random id so that the first output part ever shown counts as the first result of
     * a new execution.
     */
    private UUID lastCommandExecutedId = UUID.randomUUID();

    // Persisting of script enhancement fields:
    // --------------------------------------------
    private String currentScriptPath;
    /**
     * Starts true, so an untouched editor is not reported as unsaved. The editor's modify listener
     * sets it to false on any edit.
     */
    private boolean currentScriptIsSaved = true;
    /**
     * Limits the save prompt to once per round of edits. It is reset by every edit and by every
     * successful save.
     */
    private boolean alreadyPromptedToSave;
    /**
     * promptToSave asks only when this is true, so scripts that were never opened from or saved to
     * a file are closed without a prompt.
     */
    private boolean currentScriptExistsOnFile;
    /**
     * When non-null, it supplies the server shown in the connection bar and is passed to the
     * IntelliShellServer; otherwise the connection's primary server is used.
     */
    private MongoMegaShell.ServerSupplier serverSupplier = null;
	private Colored colorSupplier = null;
    // --------------------------------------------

    private volatile boolean isAutoRestartShellProcess = false;

	/**
	 * Bumped for every execution and for every discard. Result callbacks capture the value at
	 * launch and ignore their output once this field has moved on.
	 */
	protected int currentTaskId = -1;
    
    /**
     * Builds the whole panel. The shell server is created before the editor because the editor's
     * content assist needs the server's MegaShell, and the editor listeners are attached before
     * the default text is set.
     */
    public IntelliShellComposite(final Composite parent, final int style, final Connection connection, final String db,
            final String collection, final AppWindow appWindow, MongoMegaShell.ServerSupplier serverSupplier, Colored colorSupplier) throws Exception
    {
        super(parent, style);
        this.connection = connection;
        // With a server supplier, its value is cast to DBServerDescription; without one, the
        // connection's primary server gives the host:port text.
        currConnectionDescription = (serverSupplier == null? connection.getPrimaryServer().getHostPortString() :
                ((DBServerDescription) serverSupplier.get()).getHostPortString());
        currDb = db;
        currUser = getUserName(connection);
        this.appWindow = appWindow;
        this.serverSupplier = serverSupplier;
        this.colorSupplier = colorSupplier;
        // Both toggles start from the persisted IntelliShell preferences and are written back when
        // toggled.
        retainPreviousResultTabs = AppProperties.INSTANCE.getIntelliShellProperties().getRetainPreviousResultTabs();
        showRawShellOutput = AppProperties.INSTANCE.getIntelliShellProperties().getShowRawShellOutput();
        // Starting the server starts the shell process. The preamble callback reaches the UI later
        // through asyncExec, after this constructor has finished.
        this.intelliShellServer = createIntelliShellServer();
        // Destroys the shell process when the panel is disposed, so closing the tab does not leave
        // a process behind.
        addDisposeListener(e -> 
        {
            if (intelliShellServer != null)
            {
                intelliShellServer.destroy();
                
            }
        });
        setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        createConnectionBar(this);
        createToolBar(this);
        Composite editorAndResultComposite = new Composite(this, SWT.NONE);
        editorAndResultComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        editorAndResultComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        DpiSashForm sashForm = new DpiSashForm(editorAndResultComposite, SWT.VERTICAL | SWT.SMOOTH);
        sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        sashForm.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        
        sashForm.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // The completion processor is bound to the MegaShell of the server created above. A later
        // restart gives a new server but leaves this processor in place.
        MegaShellContentAssistProcessor megaShellContentAssistProcessor = createShellContentAssistProcessor(intelliShellServer
                .getMegaShell());
        // setExecutionButtons is passed to the editor as a callback, so the editor can ask for the
        // toolbar buttons to be recomputed.
        shellInput = new JsonEditor(sashForm, SWT.BORDER, 13, megaShellContentAssistProcessor, this::setExecutionButtons);
        shellInput.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        shellInput.getViewer()
                .getTextWidget()
                .addVerifyKeyListener(createShellInputVerifyKeyListener());
        addShellInputContentAssistantCompletionListener();
        addShellInputContextMenuListener();
        // Any edit marks the script unsaved, allows a fresh save prompt, and re-evaluates whether
        // "Execute selection" has text to act on.
        shellInput.getViewer()
                .getTextWidget()
                .addModifyListener((e) -> 
                    {
                        currentScriptIsSaved = false;
                        alreadyPromptedToSave = false;
                        executeSelectionToolItem.setEnabled(isTextSelected());
                    });
        // Only text selections are considered. The selection button is enabled exactly when the
        // selected text is non-empty.
        shellInput.getViewer()
                .addSelectionChangedListener(event -> 
                    {
                        if(event.getSelection() instanceof TextSelection)
                        {
                            TextSelection textSelection = (TextSelection) event.getSelection();
                            executeSelectionToolItem.setEnabled(!textSelection.getText().isEmpty());
                        }
                    });

        // Runs after the modify listener is attached, so inserting the default query also marks
        // the script as unsaved.
        setDefaultEditorText(collection);
        resultsTabFolder = createResultsTabFolder(sashForm);
        // Gives the editor two fifths of the height and the results folder three fifths.
        sashForm.setWeights(new int[]
        { 2, 3 });
        layout(true, true);
        addShellCloseListener();
        // Shows a temporary "Connecting..." tab until onPreambleReceived posts the shell's
        // greeting.
        displayResultPart(createDirectDisplayOutputPart("Connecting...", "<connect>"));
        // Deferred with asyncExec so focus is requested after the panel has been laid out and
        // shown.
        getDisplay().asyncExec(shellInput::setFocus);
    }

    /**
     * Returns an empty string when there is no connection or no current user, so label code never
     * receives null.
     */
    private static String getUserName(Connection connection)
    {
        String userName = "";
        if (connection != null && connection.getCurrentUser() != null)
        {
            userName = connection.getCurrentUser().getName();
        }
        return userName;
    }

    /**
     * Prefills a find command for the given collection and places the caret between the braces.
     * For example, "users" gives "\ndb.users.find({})\n" with the caret at length − 3, which is
     * just before "})\n". Names that are not valid JavaScript identifiers use bracket access built
     * by JavaScript.convertToObjectIndexValue. A null or blank collection leaves the editor empty.
     */
    private void setDefaultEditorText(String collection)
    {
        if (!Strings.nullToEmpty(collection)
                .trim()
                .isEmpty())
        {
            StringBuilder findCommand = new StringBuilder("\ndb");
            if (JavaScript.isValidJavaScriptVariableName(collection))
            {
                findCommand.append('.').append(collection);
            }
            else
            {
                findCommand.append('[').append(JavaScript.convertToObjectIndexValue(collection)).append(']');
            }
            findCommand.append(".find({})\n");
            String cmd = findCommand.toString();
            StyledText textWidget = shellInput.getViewer().getTextWidget();
            textWidget.setText(cmd);
            textWidget.setCaretOffset(cmd.length() - 3);
        }
    }

    /**
     * The folder comes from SwtUtils with close-tab support. The window's document-view actions
     * are enabled only while the selected tab holds a DocsViewContainer; a null or disposed
     * selection disables them.
     */
    private CTabFolder createResultsTabFolder(DpiSashForm sashForm)
    {
        CTabFolder result = SwtUtils.createCTabFolderWithCloseTabSupport(sashForm);
        result.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                CTabItem tabItem = result.getSelection();
                if (tabItem != null && !tabItem.isDisposed())
                {
                    if (tabItem.getControl() instanceof DocsViewContainer)
                    {
                        appWindow.enableDocsViews(true);
                        appWindow.enableToolbarIntelliShellView();
                    }
                    else
                    {
                        appWindow.enableDocsViews(false);
                    }
                }
                else
                {
                    appWindow.enableDocsViews(false);
                }
            }
        });
        // Focus on any part of the results folder switches the main window's toolbar to the
        // IntelliShell set.
        result.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                appWindow.enableToolbarIntelliShellView();
            }
        });
        return result;
    }

    /**
     * Wraps fixed text, such as connection messages, as a raw-output part so that
     * displayResultPart shows it like shell output. The result callback of its execute command
     * returns null and never displays anything, because this command is never run.
     */
    private IntelliShellRawShellOutput createDirectDisplayOutputPart(String displayText, String commandsText)
    {
        IntelliShellExecuteCommand executeCommand = new IntelliShellExecuteCommand(commandsText, true, (result) -> null);
        IntelliShellCommand command = new IntelliShellCommand(commandsText, executeCommand, 1, false);
        return new IntelliShellRawShellOutput(new ShellOutput(displayText, StringHelpers.countLines(displayText)), command);
    }

    /**
     * Tracks whether the content-assist popup is open, so processShellInputShortcuts can leave
     * keys such as Enter to the popup.
     */
    private void addShellInputContentAssistantCompletionListener()
    {
        shellInput.getViewer()
                .getContentAssistantFacade()
                .addCompletionListener(new ICompletionListener()
                {
                    @Override
                    public void assistSessionStarted(ContentAssistEvent event)
                    {
                        isAssistSessionActive = true;
                    }

                    @Override
                    public void assistSessionEnded(ContentAssistEvent event)
                    {
                        isAssistSessionActive = false;
                    }

                    @Override
                    public void selectionChanged(ICompletionProposal proposal, boolean smartToggle)
                    {
                    }
                });
    }

    /**
     * Stacks two rows in one slot: a message link used after the shell process dies, and a status
     * bar with user, server and database. StackLayout shows only its topControl, and
     * showMessageLink or showConnectionStatusBar picks it. The user pair starts excluded from
     * layout and the image labels start hidden until handleConnectionStatusChanges has values for
     * them.
     */
    private void createConnectionBar(Composite parent)
    {
        inputTopPanel = new Composite(parent, SWT.NONE);
        inputTopPanel.setLayout(DpiGridLayoutFactory.fillDefaults().create());
        inputTopPanel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        
        messageLinkOrConnectionBarStackLayout = new StackLayout();
        
        messageLinkOrConnectionBarComposite = new Composite(inputTopPanel, SWT.NONE);
        messageLinkOrConnectionBarComposite.setLayout(messageLinkOrConnectionBarStackLayout);
        messageLinkOrConnectionBarComposite.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, false).create());
        
        messageLinkComposite = new Composite(messageLinkOrConnectionBarComposite, SWT.NONE);
        messageLinkComposite.setLayout(DpiGridLayoutFactory.swtDefaults()
                .margins(5, 3)
                .extendedMargins(0, 0, 5, 0)
                .create());
        messageLinkComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        
        messageLink = new Link(messageLinkComposite, SWT.NONE);
        messageLink.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        // A click restarts the shell only while the link is in RESTART mode; a failed restart is
        // reported in an error dialog.
        messageLink.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (MessageLinkAction.RESTART.equals(messageLinkAction))
                {
                    try
                    {
                        restartIntelliShellServer();
                    }
                    catch (Exception ex)
                    {
                        MessageDialog.openError(getShell(), "Unable to restart shell", ex.getMessage());
                    }
                }
            }
        });
        setDefaultMessageLink();
        
        // Six columns hold the three image/text pairs for user, connection and database.
        connectionStatusBarComposite = new Composite(messageLinkOrConnectionBarComposite, SWT.NONE);
        connectionStatusBarComposite.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(6)
                .spacing(2, 5)
                .extendedMargins(0, 0, 2, 0)
                .create());
        connectionStatusBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        
        userImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        userImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
        // Excluded from layout, not just hidden, so no gap is left while there is no user name;
        // handleConnectionStatusChanges toggles the exclusion.
        userImageLabel.setLayoutData(DpiGridDataFactory.fillDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .exclude(true)
                .create());
        
        userNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        userNameLabel.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(true).create());
        
        connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        connectionImageLabel.setVisible(false);

        connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionDescriptionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().create());
        
        dbImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
        dbImageLabel.setVisible(false);

        dbNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbNameLabel.setLayoutData(DpiGridDataFactory.fillDefaults().create());
    }

    /**
     * Long values are shortened in the middle to at most 44 characters by
     * StringHelpers.redactMiddle, and the full value goes into each tooltip.
     */
    private void setConnectionBarText(final String connectionDescription, final String db, String userName)
    {
        int maxLabelTextLength = 44;

        connectionDescriptionLabel.setToolTipText(connectionDescription);
        connectionDescriptionLabel.setText(StringHelpers.redactMiddle(connectionDescription, maxLabelTextLength));

        dbNameLabel.setToolTipText(db);
        dbNameLabel.setText(StringHelpers.redactMiddle(db, maxLabelTextLength));
        
        userNameLabel.setToolTipText(userName);
        userNameLabel.setText(StringHelpers.redactMiddle(userName, maxLabelTextLength));
    }

    /**
     * Five columns hold the toolbar and the reference link. The toolbar is disabled at the end and
     * is enabled only when the shell's preamble arrives.
     */
    private void createToolBar(Composite parent)
    {
        Composite toolBarComposite = new Composite(parent, SWT.NONE);
        toolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        toolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults()
                .numColumns(5)
                .spacing(0, 0)
                .extendedMargins(0, 0, 2, 3)
                .create());

        int spacerWidth = 16;

        toolBar = new ToolBar(toolBarComposite, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().create());

        // Open script
        ToolItem loadAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
        loadAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
        loadAggregateQueryToolItem.setToolTipText("&Open a script");
        loadAggregateQueryToolItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openScript();
            }
        });

        // Save button drop-down menu
        final Menu openSaveMenu = new Menu(getShell(), SWT.POP_UP);
        final AccMenuItem saveScriptMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveScriptMenuItem.setText("Save the current script");
        saveScriptMenuItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                saveScript();
            }
            
        });
        final AccMenuItem saveAsScriptMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveAsScriptMenuItem.setText("Save the current script as...");
        saveAsScriptMenuItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                saveScriptAs();
            }
            
        });

        // Save Script as Dropdown Button
        final ToolItem saveScriptToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        saveScriptToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
        saveScriptToolItem.setToolTipText("Save the current script");
        saveScriptToolItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // SWT.ARROW means the drop-down arrow was clicked. The menu is placed at the
                // item's bottom-left corner, converted from toolbar to display coordinates; a
                // click on the button itself saves directly.
                if(e.detail == SWT.ARROW)
                {
                    Rectangle bounds = saveScriptToolItem.getBounds();
                    Point p = new Point(bounds.x, bounds.y + bounds.height);
                    p = toolBar.toDisplay(p);

                    openSaveMenu.setLocation(p.x, p.y);
                    openSaveMenu.setVisible(true);
                }
                else
                {
                    saveScript();                    
                }
            }            
        });

        // A separator's width takes effect through setWidth with a control attached, so an empty
        // disabled label serves as that control to give a fixed 16-pixel gap. The same pattern
        // repeats for the other spacers.
        ToolItem spacer1 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer1.setWidth(spacerWidth);
        Label dummyLabel1 = new Label(toolBar, SWT.NONE);
        dummyLabel1.setEnabled(false);
        dummyLabel1.setSize(0, 0);
        spacer1.setControl(dummyLabel1);

        executeEntireScriptButtonToolItem = new ToolItem(toolBar, SWT.PUSH);
        executeEntireScriptButtonToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        executeEntireScriptButtonToolItem.setToolTipText("Execute entire script (F5)");
        executeEntireScriptButtonToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                executeEntireScript();
            }
        });

        executeAtCursorButtonToolItem = new ToolItem(toolBar, SWT.PUSH);
        executeAtCursorButtonToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor.png"));
        executeAtCursorButtonToolItem.setToolTipText("Execute statement at cursor (F6)");
        executeAtCursorButtonToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                executeStatementAtCursor();
            }
        });

        executeSelectionToolItem = new ToolItem(toolBar, SWT.PUSH);
        executeSelectionToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_selection_gt.png"));
        executeSelectionToolItem.setToolTipText("Execute selection (F9)");
        executeSelectionToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                executeSelection();
            }
        });
        // Starts disabled because no text is selected yet; the selection and modify listeners keep
        // it current.
        executeSelectionToolItem.setEnabled(false);

        ToolItem spacer2 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer2.setWidth(spacerWidth);
        Label dummyLabel2 = new Label(toolBar, SWT.NONE);
        dummyLabel2.setEnabled(false);
        dummyLabel2.setSize(0, 0);
        spacer2.setControl(dummyLabel2);

        ToolItem clearResultsToolItem = new ToolItem(toolBar, SWT.PUSH);
        clearResultsToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clear_result_tabs_gt.png"));
        clearResultsToolItem.setToolTipText("Clear the result tabs");
        clearResultsToolItem.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                clearResults();
            }
        });

        ToolItem retainPreviousTabsToolItem = new ToolItem(toolBar, SWT.CHECK);
        retainPreviousTabsToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/retain_previous_tabs_gt.png"));
        retainPreviousTabsToolItem.setToolTipText("Retain previous result tabs ("
                + SwtUtils.getShortCutString(SWT.MOD3 + SWT.MOD2 + 'P') + ")");
        retainPreviousTabsToolItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                toggleRetainPreviousResultTabs();                
            }
        });
        retainPreviousTabsToolItem.setSelection(retainPreviousResultTabs);

        ToolItem spacer3 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer3.setWidth(spacerWidth);
        Label dummyLabel3 = new Label(toolBar, SWT.NONE);
        dummyLabel3.setEnabled(false);
        dummyLabel3.setSize(0, 0);
        spacer3.setControl(dummyLabel3);
        
        ToolItem rawShellModeToolItem = new ToolItem(toolBar, SWT.CHECK);
        rawShellModeToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/shell_tn.png"));
        rawShellModeToolItem.setToolTipText("Raw shell mode - pass commands to the shell and show shell output directly ("
                + SwtUtils.getShortCutString(SWT.MOD3 + SWT.MOD2 + 'R') + ")");
        rawShellModeToolItem.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                toggleShowRawShellOutput();
            }
        });
        // The check state mirrors the persisted preference read in the constructor.
        rawShellModeToolItem.setSelection(showRawShellOutput);
        
        Link shellMethodsReferenceLink = new Link(toolBarComposite, SWT.NONE);
        shellMethodsReferenceLink.setLayoutData(DpiGridDataFactory.fillDefaults()
                .align(SWT.BEGINNING, SWT.CENTER)
                .indent(17, OperatingSystem.isMac() ? 4 : 2)
                .create());
        shellMethodsReferenceLink.setText("<a>Shell Methods Reference</a>");
        shellMethodsReferenceLink.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Program.launch("http://help.example/intellishell/shell-methods-reference/");
            }
        });
        
        toolBar.setEnabled(false);
    }

    /**
     * Flips the flag and persists it at once, so new panels start with the same choice. It affects
     * only how the next new execution treats existing tabs.
     */
    private void toggleRetainPreviousResultTabs()
    {
        retainPreviousResultTabs = !retainPreviousResultTabs;
        AppProperties.INSTANCE.getIntelliShellProperties().setRetainPreviousResultTabs(retainPreviousResultTabs);
        Logger.debug("retainPreviousResultTabs = " + retainPreviousResultTabs);
    }

    /**
     * The flag is read when doExecuteCommands builds the execute command, so a change affects only
     * later executions.
     */
    private void toggleShowRawShellOutput()
    {
        showRawShellOutput = !showRawShellOutput;
        AppProperties.INSTANCE.getIntelliShellProperties().setShowRawShellOutput(showRawShellOutput);
        Logger.debug("showRawShellOutput = " + showRawShellOutput);
    }

    /**
     * Adds the editor's own items to its context menu each time the menu is about to show. Enabled
     * states are computed at that moment from currentlyExecuting and the current selection. The
     * leading separator is added only when the menu already has items.
     */
    private void addShellInputContextMenuListener()
    {
        Menu contextMenu = shellInput.getEditorContextMenu();
        contextMenu.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                if(contextMenu.getItems().length > 0)
                {
                    MenuItem contextItemSeparator = new MenuItem(contextMenu, SWT.SEPARATOR);
                }

                final AccMenuItem commentWithLineCommentItem = new AccMenuItem(contextMenu, SWT.PUSH);
                commentWithLineCommentItem.setText("Co&mment With Line Comment");
                commentWithLineCommentItem.setImageBlank();
                commentWithLineCommentItem.setAccelerator(SWT.MOD1 + '/', true);
                commentWithLineCommentItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        commentSelectedLines();
                    }
                });
                
                MenuItem openSaveScriptMenuSeparator = new MenuItem(contextMenu, SWT.SEPARATOR);

                final AccMenuItem openScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                openScriptItem.setText("&Open Script");
                openScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
                openScriptItem.setAccelerator(SWT.MOD1 + 'O', true);
                openScriptItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {                        
                        openScript();
                    }                    
                });

                final AccMenuItem saveScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                saveScriptItem.setText("&Save Script");
                saveScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
                saveScriptItem.setAccelerator(SWT.MOD1 + 'S', true);
                saveScriptItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        saveScript();
                    }                    
                });

                final AccMenuItem saveScriptAsItem = new AccMenuItem(contextMenu, SWT.PUSH);
                saveScriptAsItem.setText("Save Script &As...");
                saveScriptAsItem.setImageBlank();
                saveScriptAsItem.setAccelerator(SWT.MOD1 + SWT.MOD2 + 'S', true);
                saveScriptAsItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        saveScriptAs();
                    }                    
                });
                
                MenuItem executeCommandsMenuSeparator = new MenuItem(contextMenu, SWT.SEPARATOR);

                final MenuItem executeEntireScriptItem = new AccMenuItem(contextMenu, SWT.PUSH);
                executeEntireScriptItem.setText("E&xecute Entire Script");
                executeEntireScriptItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
                executeEntireScriptItem.setAccelerator(SWT.F5);
                executeEntireScriptItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        executeEntireScript();
                    }
                });
                // Disabled while an execution is running, matching the guard at the start of every
                // execute entry point.
                executeEntireScriptItem.setEnabled(!currentlyExecuting);

                final MenuItem executeStatementAtCursorItem = new AccMenuItem(contextMenu, SWT.PUSH);
                executeStatementAtCursorItem.setText("&Execute Statement At Cursor");
                executeStatementAtCursorItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_cursor.png"));
                executeStatementAtCursorItem.setAccelerator(SWT.F6);
                executeStatementAtCursorItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        executeStatementAtCursor();
                    }
                });
                executeStatementAtCursorItem.setEnabled(!currentlyExecuting);

                final MenuItem executeSelectionItem = new AccMenuItem(contextMenu, SWT.PUSH);
                executeSelectionItem.setText("Exec&ute Selection");
                executeSelectionItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute_selection_gt.png"));
                executeSelectionItem.setAccelerator(SWT.F9);
                executeSelectionItem.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        executeSelection();
                    }
                });
                // Requires both a non-empty selection and no running execution.
                executeSelectionItem.setEnabled(isTextSelected() && !currentlyExecuting);
            }
        });
    }
    
    private enum MessageLinkAction
    {
        RESTART,
        NONE
    }
    
    /**
     * Clears the link and resets its action, so a later click does nothing until
     * onProcessTerminated sets RESTART again.
     */
    private void setDefaultMessageLink()
    {
        messageLinkAction = MessageLinkAction.NONE;
        messageLink.setText("");
        inputTopPanel.layout();

    }
    /**
     * Binds the new server to the current database, so a restart reconnects to whatever database
     * the last status reported. The two callbacks route the greeting to onPreambleReceived and
     * process death to onProcessTerminated.
     */
    private IntelliShellServer createIntelliShellServer() throws Exception
    {
        return new IntelliShellServer(connection, currDb, (output) ->
        {
            onPreambleReceived(output);
            return null;
        }, this::onProcessTerminated, ShellExecutablePath.get(), serverSupplier);
    }

    /**
     * Handles the shell's greeting. Empty output is replaced with a single newline so that a
     * visible tab is produced. The UI work is posted with asyncExec and skipped if the panel or
     * display is already disposed.
     */
    public void onPreambleReceived(ShellOutput output)
    {
        final ShellOutput out = output.getLineCount() > 0 ? output : new ShellOutput("\n", 1,
                output.getShellStatus(), output.isShellProcessFailedToStart());
        getDisplay().asyncExec(() -> 
        {
            if (isDisposed() || getDisplay().isDisposed())
            {
                return;
            }
            // If the process failed to start, nothing is appended. Otherwise exactly one blank
            // line separates the greeting from the "Connected" note: one newline is added when the
            // text already ends in "\n", two when it does not.
            String additionalText = out.isShellProcessFailedToStart() ? ""
                    : (out.getText().endsWith("\n") ? "\n" : "\n\n") + "Connected: you can now execute commands from the editor above.";
            displayResultPart(createDirectDisplayOutputPart(out.getText() + additionalText, "<connected>"));
            handleConnectionStatusChanges(out);
            currentlyExecuting = false;
            // These steps run whether or not the process started, so the toolbar becomes usable
            // either way.
            isSessionStarted = true;
            toolBar.setEnabled(true);
        });
    }
    private MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell)
    {
        return appWindow.controller.createShellContentAssistProcessor(shell);
    }

    /**
     * The old process is destroyed before the new one is created, and a "Connecting..." tab is
     * shown while the new shell starts. The UI is then put back into its running state: editor and
     * toolbar enabled, restart link cleared, status bar shown.
     */
    private void restartIntelliShellServer() throws Exception
    {
        if(intelliShellServer != null)
        {
            intelliShellServer.destroy();
        }
        displayResultPart(createDirectDisplayOutputPart("Connecting...", "<connect>"));
        intelliShellServer = createIntelliShellServer();
        isIntelliShellServerRunning = true;
        shellInput.setEnabled(true);
        toolBar.setEnabled(true);
        setExecutionButtons();
        setDefaultMessageLink();
        showConnectionStatusBar();
        layout(true, true);
        shellInput.setFocus();
    }

    /**
     * F6 and its toolbar button: runs the statement or statements around the caret, whatever the
     * current selection.
     */
    private void executeStatementAtCursor()
    {
        // User has initiated this command, so don't execute if there is already another one running:
        if (!isSessionStarted || currentlyExecuting)
        {
            return;
        }

        // Use an empty selection at the cursor position,
        // so that doExecuteStatementsTouchedBySelection functions properly:
        int caretOffset = shellInput.getViewer()
                .getTextWidget()
                .getCaretOffset();
        Point selectionIdxs = new Point(caretOffset, caretOffset);

        doExecuteStatementsTouchedBySelection(selectionIdxs, ExecutionStyle.EXECUTE_AT_CURSOR);
    }

    /**
     * Ctrl+Enter: with no selection it behaves like executeStatementAtCursor; with a selection it
     * runs every statement the selection touches, not just the selected characters.
     */
    private void executeStatementsTouchedBySelection()
    {
        // User has initiated this command, so don't execute if there is already another one running:
        if (!isSessionStarted || currentlyExecuting)
        {
            return;
        }

        Point selectionIdxs = getSelectionIdxs();
        boolean isSelectionEmpty = (selectionIdxs.x == selectionIdxs.y);
        doExecuteStatementsTouchedBySelection(selectionIdxs,
                isSelectionEmpty ? ExecutionStyle.EXECUTE_AT_CURSOR : ExecutionStyle.EXECUTE_SELECTION);
    }

    /**
     * Checks the whole editor text first, so an empty or statement-free script gets the "no
     * executable commands" message before any extraction. It then extracts the touched statements,
     * checks them again, rewrites shell helpers and parses. Only a clean parse reaches
     * doExecuteCommands.
     */
    private void doExecuteStatementsTouchedBySelection(Point selectionIdxs, ExecutionStyle executionStyle)
    {
        String text = shellInput.getViewer()
                .getTextWidget()
                .getText();
        if (text.trim()
                .isEmpty() ||
                containsNoSourceElements(text))
        {
            reportNoExecutableContent(executionStyle);
            return;
        }

        String selectedCommands = getSelectedCommandsText(selectionIdxs, text);
        if (selectedCommands.trim()
                .isEmpty() ||
                containsNoSourceElements(selectedCommands))
        {
            reportNoExecutableContent(executionStyle);
            return;
        }
        selectedCommands = JavaScript.transformShellHelperMethods(selectedCommands);

        // Execute only if there are no parse errors:
        boolean isSelectionEmpty = (selectionIdxs.x == selectionIdxs.y);
        // Error dialogs here include the offending text, and use singular wording only when the
        // caret rather than a selection chose the statements.
        if (!reportErrors(selectedCommands, isSelectionEmpty ? "statement at the current cursor position" : "selection",
                isSelectionEmpty, true))
        {
            doExecuteCommands(selectedCommands);
        }
    }

    /**
     * Returns a start/end Point. When nothing is selected, both ends are set to the caret offset,
     * so later code can treat x == y as "caret only".
     */
    private Point getSelectionIdxs()
    {
        Point selectionIdxs = shellInput.getViewer()
                .getTextWidget()
                .getSelection();
        boolean selectionIsEmpty = (selectionIdxs.x == selectionIdxs.y);
        
        // If the selection is empty, set the selection start = selection end = cursor position:
        if (selectionIsEmpty)
        {
            int caretPos = shellInput.getViewer()
                    .getTextWidget()
                    .getCaretOffset();
            selectionIdxs.x = caretPos;
            selectionIdxs.y = caretPos;
        }
        return selectionIdxs;
    }

    /**
     * Splits the full text into command spans and gathers the source elements of every span the
     * selection touches. If none is touched but the caret sits directly below a command, that
     * command is used. Otherwise it returns "", which the caller reports as nothing to execute.
     */
    private String getSelectedCommandsText(Point selectionIdxs, String text)
    {
        List<CommandSpan> commandSpans = IntelliShellCommandSplitter.getCommandSpans(text);

        List<ECMAScriptParser.SourceElementContext> sourceElementsTouchedBySelection = commandSpans
                .stream()
                .filter(commandSpan -> commandSpan.isTouchedBySelection(selectionIdxs))
                .flatMap(commandSpan -> commandSpan.getSourceElementContexts()
                        .stream())
                .collect(Collectors.toList());

        if (!sourceElementsTouchedBySelection.isEmpty())
        {
            return extractTouchedText(sourceElementsTouchedBySelection, text);
        }

        // If nothing is touched, check if the caret is immediately below a command:
        for (CommandSpan commandSpan : commandSpans)
        {
            if (commandSpan.isCaretImmediatelyBelowCommand(selectionIdxs))
            {
                return extractTouchedText(commandSpan.getSourceElementContexts(), text);
            }
        }

        return "";
    }

    /**
     * Returns one contiguous substring from the earliest start index to the latest stop index,
     * both inclusive. A missing start token counts as 0 and a missing stop token as the last
     * index. For elements spanning 5–12 and 20–30 the result is text.substring(5, 31), so any text
     * between them, such as comments, is included.
     */
    private String extractTouchedText(List<ECMAScriptParser.SourceElementContext> sourceElementsTouchedBySelection, String text)
    {
        int touchedTextStartIdxInclusive = Integer.MAX_VALUE;
        int touchedTextEndIdxInclusive = Integer.MIN_VALUE;
        for (ECMAScriptParser.SourceElementContext sourceElement : sourceElementsTouchedBySelection)
        {
            touchedTextStartIdxInclusive = Math.min(sourceElement.getStart() == null ? 0 : sourceElement.getStart()
                    .getStartIndex(), touchedTextStartIdxInclusive);
            touchedTextEndIdxInclusive = Math.max(sourceElement.getStop() == null ? text.length() - 1 : sourceElement
                    .getStop()
                    .getStopIndex(), touchedTextEndIdxInclusive);
        }
        return text.substring(touchedTextStartIdxInclusive, touchedTextEndIdxInclusive + 1);
    }

    /**
     * F5 and its toolbar button. The full editor text is passed as the "selection", so
     * doExecuteSelection uses all of it.
     */
    private void executeEntireScript()
    {
        // User has initiated this command, so don't execute if there is already another one running:
        if (!isSessionStarted || currentlyExecuting)
        {
            return;
        }

        doExecuteSelection(shellInput.getViewer()
                .getTextWidget()
                .getText(), ExecutionStyle.EXECUTE_SCRIPT);
    }

    /**
     * An empty selection reaches doExecuteSelection as "", which then falls back to the whole
     * script.
     */
    private void executeSelection()
    {
        // User has initiated this command, so don't execute if there is already another one running:
        if (!isSessionStarted || currentlyExecuting)
        {
            return;
        }

        doExecuteSelection(shellInput.getViewer()
                .getTextWidget()
                .getSelectionText(), ExecutionStyle.EXECUTE_SELECTION);
    }

    /**
     * Trims the chosen text, rejects it if it is empty or has no source elements, rewrites shell
     * helpers and parses it. Errors are reported without echoing the text, and the command runs
     * only when reportErrors returns false.
     */
    private void doExecuteSelection(String selectedText, ExecutionStyle executionStyle)
    {
        boolean isSelectionEmpty = selectedText.isEmpty();

        // Get whole script text instead of selection if selection is empty
        String commands = isSelectionEmpty ? Strings.nullToEmpty(shellInput.getViewer()
                .getTextWidget()
                .getText())
                .trim() : Strings.nullToEmpty(selectedText).trim();
        if (commands.isEmpty() || containsNoSourceElements(commands))
        {
            reportNoExecutableContent(executionStyle);
            return;
        }
        String transformedCommands = JavaScript.transformShellHelperMethods(commands);
        
        // Execute only if there are no parse errors:
        if (!reportErrors(transformedCommands, isSelectionEmpty ? "script" : "selection", true, false))
        {
            doExecuteCommands(transformedCommands);
        }
    }

    /**
     * Shows an information dialog whose title and message depend on how execution was requested;
     * EXECUTE_SCRIPT uses the initial "script" wording.
     */
    public void reportNoExecutableContent(ExecutionStyle executionStyle)
    {        
        String title = "Script contains no executable commands";
        String message = "The script you are attempting to execute contains no executable commands.";
        if (ExecutionStyle.EXECUTE_AT_CURSOR.equals(executionStyle))
        {
            title = "No executable commands at cursor";
            message = "There are no executable commands at the current cursor position.";
        }
        else if (ExecutionStyle.EXECUTE_SELECTION.equals(executionStyle))
        {
            title = "Selection contains no executable commands";
            message = "The selection you are attempting to execute contains no executable commands.";
        }
        MessageDialog.openInformation(getShell(), title, message);
    }

    /**
     * Parses the commands and returns true when they must not run. Error nodes in the parse tree
     * produce a dialog listing each one with line, column and token text. If the tree has no error
     * nodes but the parser still counted syntax errors, a shorter "invalid" message is shown. The
     * echoed command text and the error list are each capped at 10 entries plus "...".
     * commandTextType and useSingular only shape the wording, for example "The selection cannot be
     * executed as it contains the following errors:".
     */
    public boolean reportErrors(String commands, String commandTextType, boolean useSingular, boolean includeCommandsText)
    {
        ECMAScriptParser parser = new Builder.Parser(commands).build();
        List<String> errors = new ArrayList<>();
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener()
        {
            @Override
            public void visitErrorNode(final ErrorNode node)
            {
                errors.add("Error at line " + node.getSymbol()
                        .getLine() + ", " + "position " + node.getSymbol()
                        .getCharPositionInLine() + ": " + node.getText() + ".");
            }
        }, parser.program());
        boolean thereAreErrors = !errors.isEmpty();
        if (thereAreErrors)
        {
            // The split result is copied into an ArrayList before truncating, because "..." is
            // appended to it afterwards.
            List<String> commandLines = Splitter.on('\n').splitToList(commands);
            if (commandLines.size() > 10)
            {
                commandLines = new ArrayList<>(commandLines.subList(0, 10));
                commandLines.add("...");
            }
            if (errors.size() > 10)
            {
                // Keeps the first ten errors and adds "..." by refilling the same list, which the
                // dialog text below then joins.
                List<String> topErrors = new ArrayList<>(errors.subList(0, 10));
                topErrors.add("...");
                errors.clear();
                errors.addAll(topErrors);
            }
            MessageDialog.openError(
                    getShell(),
                    "Script contains errors",
                    "The " + commandTextType + (includeCommandsText ? ":\n\n" + Joiner.on('\n').join(commandLines) + "\n\n" : " ") + "cannot be executed"
                    + (" as " + (useSingular ? "it contains" : "they contain")) +
                    " the following " + StringHelpers.pluralise("error", errors.size()) + ":\n\n"
                    + Joiner.on('\n').join(errors));
        }
        else if (parser.getNumberOfSyntaxErrors() > 0)
        {
            thereAreErrors = true;
            List<String> commandLines = Splitter.on('\n').splitToList(commands);
            if (commandLines.size() > 10)
            {
                commandLines = new ArrayList<>(commandLines.subList(0, 10));
                commandLines.add("...");
            }
            MessageDialog.openError(
                    getShell(),
                    "Script contains errors",
                    "The " + commandTextType + (includeCommandsText ? ":\n\n" + Joiner.on('\n').join(commandLines) + "\n\n" : " ") +
                    (useSingular ? "is" : "are") + " invalid and cannot be executed.");
        }
        return thereAreErrors;
    }

    /**
     * True only for text that parses with no syntax errors, no error nodes and zero source
     * elements. Text with parse errors returns false, so it goes on to reportErrors, which shows
     * those errors instead of the "no executable commands" message.
     */
    private boolean containsNoSourceElements(String commands)
    {
        ECMAScriptParser parser = new Builder.Parser(commands).build();
        // One-element arrays serve as counters the anonymous listener can update, because locals
        // captured by inner classes must be effectively final.
        int[] numSourceElements = { 0 };
        int[] numErrors = { 0 };
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener()
        {
            @Override
            public void enterSourceElement(final ECMAScriptParser.SourceElementContext ctx)
            {
                numSourceElements[0] += 1;
            }

            @Override
            public void visitErrorNode(final ErrorNode node)
            {
                numErrors[0] += 1;
            }
        }, parser.program());
        return parser.getNumberOfSyntaxErrors() == 0 && numErrors[0] == 0 && numSourceElements[0] == 0;
    }

    /**
     * Runs the commands on a daemon thread and returns at once. Blank input is ignored. Otherwise
     * the UI is marked busy, and the new task id is captured so that results arriving after a
     * discard or a newer run are dropped. Each output part is posted to the UI thread and shown by
     * displayResultPart. If execute throws, an error dialog is posted and the busy state is
     * cleared.
     */
    private void doExecuteCommands(String commands)
    {
        if (Strings.nullToEmpty(commands)
                .trim()
                .isEmpty())
        {
            return;
        }
        startedExecutingCommands();
        // The increment happens before capture, so this task's id differs from every earlier
        // task's id and from the value left by any discard.
        int taskId = ++currentTaskId;
        new Daemon3TThread(() -> 
        {
            try
            {
                intelliShellServer.execute(new IntelliShellExecuteCommand(commands, showRawShellOutput, (result) -> 
                {
                    // Checked on the worker thread before touching the display, because the panel
                    // may be closed while the shell is still producing output.
                    if (!isDisposed())
                    {
                        getDisplay().asyncExec(() -> 
                        {
                            if (taskId != currentTaskId)
                            {
                                return; // Execution was discarded or superseded
                            }
                            if (isDisposed())	
                            {
                                return;
                            }
                            displayResultPart(result);
                        });
                    }
                    return null;
                    
                }));
            }
            catch (Exception e)
            {
                getDisplay().asyncExec(() -> 
                {
                    displayExecutionError(e);
                });
            }
        }, "IntelliShell::executeCommands").start();
    }

    /**
     * Logs the failure, shows its message, and clears the busy state so the user can run again.
     */
    public void displayExecutionError(Exception e)
    {
        Logger.debug(e, "Execution error");
        MessageDialog.openError(getShell(), "Unable to execute commands", "Unable to execute the selected commands:\n\n"
                + e.getMessage());
        finishedExecutingCommands();
    }

    /**
     * Closes the tabs through SwtUtils.closeAllTabs, unlike clearResultTabs, which disposes each
     * item directly.
     */
    private void clearResults()
    {
        SwtUtils.closeAllTabs(resultsTabFolder);
    }

    /**
     * Returns the document view in the selected result tab, or null when no tab is selected, the
     * tab is disposed, or it holds plain text output.
     */
    public DocsViewContainer getCurrentResultDocsViewContainer()
    {
        CTabItem tabItem = resultsTabFolder.getSelection();
        if (tabItem == null || tabItem.isDisposed())
        {
            return null;
        }
        else if (tabItem.getControl() instanceof DocsViewContainer)
        {
            return (DocsViewContainer) tabItem.getControl();
        }
        return null;
    }

    /**
     * A filling, spacing-free container that stacks a text editor above a duration status bar for
     * text results.
     */
    private Composite createBaseComposite(Composite parent)
    {
        Composite baseControl = new Composite(parent, SWT.NONE);
        baseControl.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        baseControl.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        return baseControl;
    }

    /**
     * Renders one output part of an execution. The first part carrying a new execute-command id
     * starts a new group: it clears old tabs unless retaining is on and the user has already run
     * something, and only that part's tab is selected. Each part type gets its own view and tab.
     * Afterwards the connection bar is refreshed if needed, the last part ends the busy state, and
     * the editor gets focus back.
     */
    public void displayResultPart(IntelliShellOutputPart intelliShellOutputPart)
    {
        // Part may come in after the tab folder has already been disposed
        // (when the window is closed while executing commands for example)
        if (resultsTabFolder.isDisposed())
        {
            return;
        }

        UUID id = intelliShellOutputPart.getCommand()
                .getOriginatingExecuteCommand()
                .getId();

        // Kept so that a process-text part which shows nothing can hand "first result" status on
        // to the next part of the same execution.
        UUID prevExecutedId = lastCommandExecutedId;
        boolean showingFirstResultOfNewExecutionCommand = !id.equals(lastCommandExecutedId);
        if(showingFirstResultOfNewExecutionCommand)
        {
            lastCommandExecutedId = id;
            if (!retainPreviousResultTabs || !isUserHasAlreadyExecutedACommand)
            {
                clearResultTabs();
            }
        }

        // Set only after the session has started, so the connection messages shown before then
        // never count as a user execution.
        if(isSessionStarted)
        {
            isUserHasAlreadyExecutedACommand = true;   
        }
        
        // Tooltips show at most the first 10 lines of the statement that produced the tab.
        int numLinesOfRawSourceToShow = 10;

        // A live collection result re-runs the collection name and method chain as a query in a
        // LiveCollectionView against currDb, which may have been changed by an earlier use
        // command.
        if (intelliShellOutputPart instanceof IntelliShellLiveDocumentCollection)
        {
            IntelliShellLiveDocumentCollection liveDocumentCollection = (IntelliShellLiveDocumentCollection) intelliShellOutputPart;
            CTabItem liveCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            liveCollectionResultTab.setText(" " + liveDocumentCollection.getTitle());
            liveCollectionResultTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true,
                    liveDocumentCollection.getCommand().getRawSource()));
            LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller,
                    AppProperties.INSTANCE.getDefaultCollectionView())
            {
                @Override
                public void gotOverallFocus()
                {
                    super.gotOverallFocus();
                    appWindow.enableToolbarIntelliShellView();
                }

                public void onExportStarted(ExportSource exportSource)
                {
                    appWindow.maximizeTaskBar();
                }
            };
            liveCollectionView.setQueryDuration(liveDocumentCollection.getDuration());
            liveCollectionView.showQueryResult(connection, currDb, liveDocumentCollection.getCollectionMethodCall()
                    .getCollectionName(), liveDocumentCollection.getCollectionMethodCall().getMethodCallChain());
            liveCollectionView.setActivateExport(true);
            liveCollectionView.setExportText("IntelliShell output");
            liveCollectionResultTab.setControl(liveCollectionView);
            // Only the first tab of an execution takes the selection and enables the document
            // views. Later parts add tabs without pulling the user away from the first one.
            if(showingFirstResultOfNewExecutionCommand)
            {
                resultsTabFolder.setSelection(liveCollectionResultTab);
                appWindow.enableDocsViews(true);
                liveCollectionView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }
        }
        else if (intelliShellOutputPart instanceof IntelliShellLiveCursor)
        {
            // A live cursor result is shown in a LiveCursorView that reads from the cursor the
            // part carries.
            IntelliShellLiveCursor liveCursor = (IntelliShellLiveCursor) intelliShellOutputPart;
            final CTabItem liveCursorResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            liveCursorResultTab.setText(" " + liveCursor.getTitle());
            liveCursorResultTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true,
                    liveCursor.getCommand().getRawSource()));

            LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, liveCursor.getCursor(),
                    appWindow.controller,
                    AppProperties.INSTANCE.getDefaultCollectionView())
            {
                @Override
                public void gotOverallFocus()
                {
                super.gotOverallFocus();
                appWindow.enableToolbarIntelliShellView();
                }

                @Override
                public void onExportStarted(ExportSource exportSource)
                {
                appWindow.maximizeTaskBar();
                // Any export other than of selected documents closes this cursor tab once the
                // export starts.
                if (exportSource != ExportSource.SELECTED_DOCS)
                {
                    if (liveCursorResultTab != null && !liveCursorResultTab.isDisposed())
                    {
                        liveCursorResultTab.dispose();
                    }
                }
                }
            };
            liveCursorView.setActivateExport(true);
            liveCursorView.setExportText("IntelliShell output");
            liveCursorView.setQueryDuration(liveCursor.getDuration());
            liveCursorResultTab.setControl(liveCursorView);
            if(showingFirstResultOfNewExecutionCommand)
            {
                resultsTabFolder.setSelection(liveCursorResultTab);
                appWindow.enableDocsViews(true);
                liveCursorView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }
        }
        else if(intelliShellOutputPart instanceof IntelliShellStaticDocumentCollection)
        {
            // Static documents are shown in a StaticDocumentsView; its last argument is true only
            // when there is more than one document.
            IntelliShellStaticDocumentCollection documentCollection = (IntelliShellStaticDocumentCollection)intelliShellOutputPart;
            CTabItem staticCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            staticCollectionResultTab.setText(" " + documentCollection.getTitle());
            staticCollectionResultTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true, 
                    documentCollection.getCommand().getRawSource()));
            StaticDocumentsView staticDocumentsView = new StaticDocumentsView(resultsTabFolder, appWindow.controller, 
                    AppProperties.INSTANCE.getDefaultCollectionView(),  documentCollection.getDocuments().size() > 1)
            {
                @Override
                public void gotOverallFocus()
                {
                    super.gotOverallFocus();
                    appWindow.enableToolbarIntelliShellView();
                }

                @Override
                public void onExportStarted(ExportSource exportSource)
                {
                    appWindow.maximizeTaskBar();
                }            
            };
            staticDocumentsView.setActivateExport(true);
            staticDocumentsView.setExportText("IntelliShell output");
            staticDocumentsView.setQueryDuration(documentCollection.getDuration());
            staticDocumentsView.showDocuments(documentCollection.getDocuments());
            staticCollectionResultTab.setControl(staticDocumentsView);
            if(showingFirstResultOfNewExecutionCommand)
            {
                resultsTabFolder.setSelection(staticCollectionResultTab);
                appWindow.enableDocsViews(true);
                staticDocumentsView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }
        }
        else if(intelliShellOutputPart instanceof IntelliShellStaticArrayField)
        {
            // An array field is shown in a StaticArrayView, with a MongoConverter for its values.
            IntelliShellStaticArrayField staticArrayField = (IntelliShellStaticArrayField)intelliShellOutputPart;
            CTabItem staticCollectionResultTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            staticCollectionResultTab.setText(" " + staticArrayField.getTitle());
            staticCollectionResultTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true, staticArrayField.getCommand().getRawSource()));
            StaticArrayView staticArrayView = new StaticArrayView(resultsTabFolder, appWindow.controller,
                    AppProperties.INSTANCE.getDefaultCollectionView(), new MongoConverter())
            {
                @Override
                public void gotOverallFocus()
                {
                    super.gotOverallFocus();
                    appWindow.enableToolbarIntelliShellView();
                }

                @Override
                public void onExportStarted(ExportSource exportSource)
                {
                    appWindow.maximizeTaskBar();
                }
            };
            staticArrayView.setActivateExport(true);
            staticArrayView.setExportText("IntelliShell output");
            staticArrayView.setQueryDuration(staticArrayField.getDuration());
            staticArrayView.showArray(staticArrayField.getArrayField());
            staticCollectionResultTab.setControl(staticArrayView);
            if(showingFirstResultOfNewExecutionCommand)
            {
                resultsTabFolder.setSelection(staticCollectionResultTab);
                appWindow.enableDocsViews(true);
                staticArrayView.setResetFocusControl(shellInput.getViewer().getTextWidget());
            }
        }
        else if (intelliShellOutputPart instanceof IntelliShellProcessText)
        {
            IntelliShellProcessText processText = (IntelliShellProcessText) intelliShellOutputPart;

            boolean hasTextContent = !Strings.nullToEmpty(processText.getProcessText()).isEmpty();
            boolean ifNothingWereShownHereNoVisibleResultWouldBeShown = processText.getCommand().getTotalNumberOfCommands() == 1
                    && showingFirstResultOfNewExecutionCommand;
            if (!hasTextContent && !ifNothingWereShownHereNoVisibleResultWouldBeShown)
            {
                lastCommandExecutedId = prevExecutedId;
            }
            else
            {
                CTabItem processTextTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
                processTextTab.setText(" " + processText.getTitle());
                processTextTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true,
                        processText.getCommand().getRawSource()));
                Composite baseControl = createBaseComposite(resultsTabFolder);
                JsonEditor processTextEditor = new JsonEditor(baseControl, SWT.NONE, 22);
                processTextEditor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
                processTextEditor.getViewer().getTextWidget().setText(Strings.nullToEmpty(processText.getProcessText()));

                new DurationWidget(SwtUtils.createStatusBar(baseControl, 1), SWT.NONE)
                        .withDefaultLayoutData()
                        .setDuration(processText.getDuration());
                processTextTab.setControl(baseControl);
                if(showingFirstResultOfNewExecutionCommand)
                {
                    resultsTabFolder.setSelection(processTextTab);
                    appWindow.enableDocsViews(false);
                }
            }
        }
        else if (intelliShellOutputPart instanceof IntelliShellRawShellOutput)
        {
            IntelliShellRawShellOutput shellOutput = (IntelliShellRawShellOutput) intelliShellOutputPart;

            boolean hasTextContent = !Strings.nullToEmpty(shellOutput.getShellOutput().getText()).isEmpty();
            boolean ifNothingWereShownHereNoVisibleResultWouldBeShown = shellOutput
                    .getCommand()
                    .getTotalNumberOfCommands() == 1;
            if (hasTextContent || ifNothingWereShownHereNoVisibleResultWouldBeShown)
            {        
                CTabItem processTextTab = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
                processTextTab.setText(" " + shellOutput.getTitle());
                processTextTab.setToolTipText(StringHelpers.limitToNLines(numLinesOfRawSourceToShow, true,
                        shellOutput.getCommand().getRawSource()));
                Composite baseControl = createBaseComposite(resultsTabFolder);
                JsonEditor processTextEditor = new JsonEditor(baseControl, SWT.NONE, 22);
                processTextEditor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
                processTextEditor.getViewer().getTextWidget()
                        .setText(Strings.nullToEmpty(shellOutput.getShellOutput().getText()));

                new DurationWidget(SwtUtils.createStatusBar(baseControl, 1), SWT.NONE)
                        .withDefaultLayoutData()
                        .setDuration(shellOutput.getDuration());
                processTextTab.setControl(baseControl);
                if(showingFirstResultOfNewExecutionCommand)
                {
                    resultsTabFolder.setSelection(processTextTab);
                    appWindow.enableDocsViews(false);
                }
            }
        }
        // Only parts that may have changed the connection are checked against the stored
        // connection status.
        if (intelliShellOutputPart.getMayHaveChangedConnectionStatus())
        {
            handleConnectionStatusChanges(intelliShellOutputPart.getShellOutput());
        }
        // The last command's part ends the busy state, which removes the placeholder tab and
        // re-enables the execute buttons.
        if (intelliShellOutputPart.getCommand().isLastCommand())
        {
            finishedExecutingCommands();
        }
        // On Linux the folder is packed and redrawn now, and relaid out later through asyncExec,
        // which checks for disposal first. Elsewhere focus returns to the editor at once. In both
        // cases focus moves only while the shell process is running.
        if (OperatingSystem.isLinux())
        {            
            resultsTabFolder.pack();
            resultsTabFolder.getParent().redraw();
            resultsTabFolder.getDisplay().asyncExec(() -> 
            {
                if (resultsTabFolder.isDisposed()) return; // the window closed meanwhile
                resultsTabFolder.getParent().layout(true, true);
                if(isIntelliShellServerRunning)
                {
                    shellInput.setFocus();                        
                }
            });
        }
        else
        {
            if(isIntelliShellServerRunning)
            {
                shellInput.setFocus();                    
            }
        }
    }

    /**
     * Marks the panel busy and shows a placeholder tab whose discard action can end the run.
     * Discarding asks for confirmation with a dialog that can be suppressed. It then bumps
     * currentTaskId so late results are ignored, requests an automatic restart, destroys the shell
     * process and clears the busy state.
     */
    private void startedExecutingCommands()
    {
        currentlyExecuting = true;
        setExecutionButtons();
        if (executingPlaceholderTab != null && !executingPlaceholderTab.isDisposed())
        {
            executingPlaceholderTab.dispose();
        }
        executingPlaceholderTab = SwtUtils.createExecutingPlaceholderTab(resultsTabFolder, true, false, () -> 
        {
            String msg = "IntelliShell runs on top of a mongo shell process. To discard your current operation, the underlying mongo shell process will be terminated and relaunched." + 
                    "\n\nPlease note that this may not actually cancel the current operation on the server. Please consider using MongoChef's Current Operations monitor to explicitly kill long-running, discarded operations.";
            int buttonId = MessageDialogs.openDontAskAgainDialog(
                getShell(), "Discard Operation", msg, MessageDialog.QUESTION, "cancel_warning_intellishell",
                "Discard Operation", IDialogConstants.CANCEL_LABEL, true, 1);
            // Any answer other than OK leaves the running operation alone.
            if (buttonId != IDialogConstants.OK_ID)
            {
                // Do nothing
                return;
            }
            if(!SwtUtils.isNullOrDisposed(executingPlaceholderTab))
            {
                executingPlaceholderTab.dispose();
            }

            // Mark the task as invalid (if the task completes, the events will not be raised and the results will be hidden):
            ++currentTaskId;
            isAutoRestartShellProcess = true;
            // Destroying the process is expected to lead to onProcessTerminated, which sees
            // isAutoRestartShellProcess and restarts the shell without showing the restart link.
            intelliShellServer.destroy();
            finishedExecutingCommands();
        });
        resultsTabFolder.setSelection(executingPlaceholderTab);
    }

    /**
     * Clears the busy flag, removes the placeholder tab and recomputes the buttons. It can be
     * reached twice for one run, from a discard and from the last result, so the disposed check
     * keeps the second call harmless.
     */
    private void finishedExecutingCommands()
    {
        currentlyExecuting = false;
        if (executingPlaceholderTab != null && !executingPlaceholderTab.isDisposed())
        {
            executingPlaceholderTab.dispose();
        }
        executingPlaceholderTab = null;
        setExecutionButtons();
    }

    /**
     * Execution is allowed only while the shell process is running and no execution is in
     * progress.
     */
    private void setExecutionButtons()
    {
        if(isIntelliShellServerRunning && !currentlyExecuting)
        {
            enableExecutionButtons();            
        }
        else
        {
            disableExecutionButtons();
        }
    }

    private void enableExecutionButtons()
    {
        executeEntireScriptButtonToolItem.setEnabled(true);
        executeAtCursorButtonToolItem.setEnabled(true);
        // Even when enabled, "Execute selection" stays off unless text is selected.
        executeSelectionToolItem.setEnabled(!shellInput.getViewer().getTextWidget().getSelectionText().isEmpty());        
    }

    private void disableExecutionButtons()
    {        
        executeEntireScriptButtonToolItem.setEnabled(false);
        executeAtCursorButtonToolItem.setEnabled(false);
        executeSelectionToolItem.setEnabled(false);
    }

    /**
     * Disposes every result tab, the placeholder included if it is present.
     */
    public void clearResultTabs()
    {
        for (CTabItem tabItem : resultsTabFolder.getItems())
        {
            tabItem.dispose();
        }
    }

    /**
     * Brings the connection bar in line with the shell status that came with an output. If the
     * process has stopped, the restart link is shown. A good status updates user, database and
     * server description. A bad status clears the database, and the description too when the
     * server reports the connection may be invalid. The UI is updated later through asyncExec and
     * only when something changed.
     */
    private void handleConnectionStatusChanges(ShellOutput output)
    {
        if (!isIntelliShellServerRunning)
        {
            showMessageLink();
            return;
        }

        if(output == null)
        {
            return;
        }
        
        boolean connectionHasChanged = false;
        ShellStatus status = output.getShellStatus();
        if (status != null && status.isStatusOk())
        {
            String newConnectionDescription = createConnectionDescription(status);
            String newDb = status.getDb();
            String newUser = status.getUser();

            if (!Objects.equals(newConnectionDescription, currConnectionDescription))
            {
                Logger.debug("Connection has changed from '" + currConnectionDescription
                        + "' to '" + newConnectionDescription + "'.");
                // A status without a host keeps the previous description, but the change is still
                // flagged so the bar is redrawn.
                if (Strings.isNullOrEmpty(status.getHost()))
                {
                    newConnectionDescription = currConnectionDescription;
                }
                connectionHasChanged = true;
            }
            if (!Objects.equals(newDb, currDb))
            {
                Logger.debug("Database has changed from '" + currDb + "' to '" + newDb + "'.");
                connectionHasChanged = true;
            }
            if(!Objects.equals(newUser, currUser))
            {
                Logger.debug("User has changed from '" + currUser + "' to '" + newUser + "'.");
                connectionHasChanged = true;
            }

            currConnectionDescription = newConnectionDescription;
            currDb = newDb;
            currUser = newUser;
            // Keeps the server's database in step with the shell, so a restart reconnects to the
            // database last reported.
            intelliShellServer.setCurrentDb(currDb);
        }
        else
        {
            Logger.debug("Status not OK: " + output.getShellStatus());
            // Acts only when something is currently shown, so repeated bad statuses do not trigger
            // repeated redraws.
            if (!Strings.isNullOrEmpty(currConnectionDescription) || currDb != null)
            {
                // The status check alone cannot tell whether the connection has terminated:
                if (intelliShellServer.isConnectionPotentiallyInvalid())
                {
                    currConnectionDescription = "";
                }
                currDb = null;
                intelliShellServer.setCurrentDb(null);
                connectionHasChanged = true;
            }
        }
        if(connectionHasChanged)
        {
            // The user pair is excluded from layout when there is no user. The server and database
            // icons are hidden, not excluded, when their text is empty.
            getDisplay().asyncExec(() -> {
                showConnectionStatusBar();
                setConnectionBarText(Strings.nullToEmpty(currConnectionDescription),
                        Strings.nullToEmpty(currDb), Strings.nullToEmpty(currUser));
                
                 ((GridData)userImageLabel.getLayoutData()).exclude = Strings.isNullOrEmpty(currUser);
                 ((GridData)userNameLabel.getLayoutData()).exclude = Strings.isNullOrEmpty(currUser);
                 
                 connectionImageLabel.setVisible(!Strings.isNullOrEmpty(currConnectionDescription));
                 
                 dbImageLabel.setVisible(!Strings.isNullOrEmpty(currDb));
                 
                 inputTopPanel.layout();
                 getParent().redraw();
            });
        }
    }

    /**
     * Puts the restart link on top of the stack and relays both levels so that the row resizes.
     */
    private void showMessageLink()
    {
        messageLinkOrConnectionBarStackLayout.topControl = messageLinkComposite;
        messageLinkOrConnectionBarComposite.layout();
        inputTopPanel.layout();

    }
    
    /**
     * Puts the connection status bar on top of the stack in place of the message link.
     */
    private void showConnectionStatusBar()
    {
        messageLinkOrConnectionBarStackLayout.topControl = connectionStatusBarComposite;
        messageLinkOrConnectionBarComposite.layout();
        inputTopPanel.layout();
    }
    
    
    /**
     * Builds text such as "localhost:27017 (mongod-4.0) ", with a trailing space. The version is
     * added only inside the process parentheses. If neither host nor process is known, it falls
     * back to the connection's short string, or to "" when the server reports the connection may
     * be invalid.
     */
    private String createConnectionDescription(ShellStatus status)
    {
        StringBuilder result = new StringBuilder();
        String host = Strings.nullToEmpty(status.getHost()).trim();
        if (!host.isEmpty())
        {
            result.append(host);
            result.append(" ");
        }
        String process = Strings.nullToEmpty(status.getProcess()).trim();
        if (!process.isEmpty())
        {
            result.append("(");
            result.append(process);
            String version = Strings.nullToEmpty(status.getVersion()).trim();
            if (!version.isEmpty())
            {
                result.append("-");
                result.append(version);
            }
            result.append(") ");
        }
        // No host and process found: fall back to the connection's own description
        if (result.length() == 0 && !intelliShellServer.isConnectionPotentiallyInvalid())
        {
            result.append(connection.getShortString());
        }
        return result.toString();
    }

    /**
     * Called when the shell process ends. The disposal check runs first on the calling thread, and
     * again inside asyncExec, because the panel can close in between. A discard triggers an
     * automatic restart; any other exit shows a restart link, disables the toolbar and focuses the
     * link.
     */
    public void onProcessTerminated()
    {
        if (isDisposed() || getDisplay().isDisposed())
        {
            return;
        }
        
        getDisplay().asyncExec(() -> 
        {
            if (isDisposed())
            {
                return;
            }
            
            isIntelliShellServerRunning = false;
            if (isAutoRestartShellProcess)
            {
                try
                {
                    isAutoRestartShellProcess = false;
                    restartIntelliShellServer();
                }
                catch (Exception ex)
                {
                    MessageDialog.openError(getShell(), "Unable to restart shell", ex.getMessage());
                }
            }
            else
            {
                messageLinkAction = MessageLinkAction.RESTART;
                messageLink.setText("The shell process has terminated. <a>Click here to restart</a>");
                showMessageLink();
                toolBar.setEnabled(false);
                layout(true, true);
                messageLink.setFocus();                
            }
        });
    }

    /**
     * Key handling is supplied as a VerifyKeyListener so that setting event.doit to false stops
     * the editor from also inserting the key.
     */
    private VerifyKeyListener createShellInputVerifyKeyListener()
    {
        return this::processShellInputShortcuts;
    }

    /**
     * Maps keys to actions only while no content-assist popup is open. MOD1 is Ctrl (Cmd on Mac),
     * MOD2 Shift, MOD3 Alt and MOD4 the remaining modifier. Each branch requires exact modifiers:
     * F5, F6 and F9 need none, Ctrl+Enter runs touched statements, Ctrl+Shift+Enter runs the
     * selection, and Ctrl+/ or Ctrl+Shift+7 toggles comments.
     */
    private void processShellInputShortcuts(VerifyEvent event)
    {
        if (isAssistSessionActive)
        {
            return;
        }

        if (event.keyCode == SWT.F5
                && (event.stateMask & SWT.MOD1) == 0
                && (event.stateMask & SWT.MOD2) == 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            executeEntireScript();
        }
        else if (event.keyCode == SWT.F6
                && (event.stateMask & SWT.MOD1) == 0
                && (event.stateMask & SWT.MOD2) == 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            executeStatementAtCursor();
        }
        else if (event.keyCode == SWT.F9
                && (event.stateMask & SWT.MOD1) == 0
                && (event.stateMask & SWT.MOD2) == 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            // Plain F9 does nothing when no text is selected, unlike Ctrl+Shift+Enter, whose path
            // falls back to the whole script.
            if (isTextSelected())
            {
                executeSelection();
            }
        }
        else if (event.keyCode == SWT.CR
                && (event.stateMask & SWT.MOD1) > 0
                && (event.stateMask & SWT.MOD2) == 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            executeStatementsTouchedBySelection();
        }
        else if (event.keyCode == SWT.CR // Execute Selection (if any)
                && (event.stateMask & SWT.MOD1) > 0
                && (event.stateMask & SWT.MOD2) > 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            executeSelection();
        }
        else if ((event.keyCode == '/'
                && (event.stateMask & SWT.MOD1) > 0
                && (event.stateMask & SWT.MOD2) == 0
                && (event.stateMask & SWT.MOD3) == 0
                && (event.stateMask & SWT.MOD4) == 0) ||
                (event.keyCode == '7'
                        && (event.stateMask & SWT.MOD1) > 0
                        && (event.stateMask & SWT.MOD2) > 0
                        && (event.stateMask & SWT.MOD3) == 0
                        && (event.stateMask & SWT.MOD4) == 0)
                        )
        {
            event.doit = false;
            commentSelectedLines();
        }
        else if (event.keyCode == 'p' // Toggle 'retain previous result tabs'
                                      // (shift + alt + p)
                && (event.stateMask & SWT.MOD1) == 0
                && (event.stateMask & SWT.MOD2) > 0
                && (event.stateMask & SWT.MOD3) > 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            toggleRetainPreviousResultTabs();
        }
        else if (event.keyCode == 'r' // Toggle 'raw shell output'
                                      // (shift + alt + r)
                && (event.stateMask & SWT.MOD1) == 0
                && (event.stateMask & SWT.MOD2) > 0
                && (event.stateMask & SWT.MOD3) > 0
                && (event.stateMask & SWT.MOD4) == 0)
        {
            event.doit = false;
            toggleShowRawShellOutput();
        }
    }

    /**
     * True when the editor has a non-empty text selection.
     */
    public boolean isTextSelected()
    {
        return !shellInput.getViewer()
            .getTextWidget()
            .getSelectionText()
            .isEmpty();
    }
    
    /**
     * Toggles "//" line comments on every line the caret or selection touches. The range is
     * widened to whole lines, then comments are removed if every line already has one and added
     * otherwise. For "a\nbc\nd" with the caret on 'c' (offset 3), the range becomes [2, 5) =
     * "bc\n", which is replaced with "//bc\n". The caret is then placed after the replaced text.
     */
    public void commentSelectedLines()
    {
        StyledText textWidget = shellInput.getViewer()
                .getTextWidget();
        String text = textWidget.getText();
        if(text.isEmpty())
        {
            return;
        }
        
        Point selectionIdxs = getSelectionIdxs();
        
        boolean selectionIsEmpty = (selectionIdxs.x == selectionIdxs.y);
        // With the caret after a final newline there is no line content to toggle, so nothing is
        // changed.
        boolean cursorIsAtLastCharacterWhichIsANewLine = selectionIsEmpty && selectionIdxs.x > 0 &&
                selectionIdxs.x == text.length() && text.charAt(selectionIdxs.x - 1) == '\n';
        if (cursorIsAtLastCharacterWhichIsANewLine)
        {
            return;
        }
        
        // Clamped to the last index so charAt stays in range when the caret sits at the very end.
        int startIdxInclusive = Math.min(selectionIdxs.x, text.length() - 1);
        int endIdxExclusive;

        boolean isFirstChar = true;
        // Walks back to the first character of the start line. The character at the start position
        // itself is never treated as a boundary, so a caret resting on a newline still selects the
        // line that newline ends.
        for (int i = startIdxInclusive; i >= 0; --i)
        {
            if (!isFirstChar && text.charAt(i) == '\n')
            {
                break;
            }
            isFirstChar = false;
            startIdxInclusive = i;
        }

        endIdxExclusive = selectionIdxs.y;
        isFirstChar = true;
        int n = text.length();
        // Walks forward until just past the newline that ends the last touched line, or to the end
        // of the text. A non-empty selection that ends at column 0 stops at once, so the line
        // after it is not included. With a caret only, the first step is skipped so the caret's
        // own line is always taken.
        for (int i = endIdxExclusive; i <= n; ++i)
        {
            endIdxExclusive = i;
            // The i <= 0 test also keeps charAt(i - 1) from being called with index -1.
            if ((isFirstChar && selectionIsEmpty) || i <= 0)
            {
                isFirstChar = false;
                continue;                
            }
            else if (text.charAt(i - 1) == '\n')
            {
                break;
            }
            isFirstChar = false;
        }
        
        String originalText = text.substring(startIdxInclusive, endIdxExclusive);
        String commentedText = (allLinesAreAlreadyCommentedOut(originalText)
                ? removeSingleLineComments(originalText) : addSingleLineComments(originalText));

        // Ensure '//}' transformed to '}'
        boolean youHaveSummonedTheBeast = "//}".equals(originalText)
                && "}".equals(commentedText)
                && startIdxInclusive + originalText.length() == text.length();
        if (youHaveSummonedTheBeast)
        {
            commentedText = "}\n";
        }

        // Replacing the range fires the modify listener, so commenting also marks the script as
        // unsaved.
        textWidget.replaceTextRange(startIdxInclusive, originalText.length(), commentedText);

        // Continuing the special case: for "x\n//}" the range becomes "}\n", giving "x\n}\n", and
        // this then deletes the character at the original length − 2 (the added newline), leaving
        // "x\n}".
        if (youHaveSummonedTheBeast)
        {
            textWidget.replaceTextRange(text.length() - 2, 1, "");
        }
        textWidget.setCaretOffset(startIdxInclusive + commentedText.length());
    }

    /**
     * True when every line starts with optional whitespace and "//". Text shorter than two
     * characters is never considered commented. The first match covers the first line, because '^'
     * anchors at the input start, and each later line is checked on its own. "//a\n  //b\n" is
     * true. "//a\n\n//b" is false because the empty line fails, so toggling adds comments again.
     */
    private boolean allLinesAreAlreadyCommentedOut(String text)
    {
        if (text == null || text.length() < 2)
        {
            return false;
        }
        
        Matcher matcher = SINGLE_LINE_COMMENT_PREFIX.matcher(text);        
        if (!matcher.find())
        {
            return false;
        }
        
        int nextNewLineIdx = text.indexOf('\n');
        if(nextNewLineIdx < 0)
        {
            return true;
        }
        
        int startOfLineIdxInclusive = nextNewLineIdx + 1;
        while(startOfLineIdxInclusive < text.length())
        {
            nextNewLineIdx = text.indexOf('\n', startOfLineIdxInclusive);
            int endOfLineIdxExclusive = (nextNewLineIdx < 0 ? text.length() : nextNewLineIdx + 1);
            String line = text.substring(startOfLineIdxInclusive, endOfLineIdxExclusive);
            matcher = SINGLE_LINE_COMMENT_PREFIX.matcher(line);            
            if (!matcher.find())
            {
                return false;
            }           
            startOfLineIdxInclusive = endOfLineIdxExclusive; 
        }
        return true;
    }

    /**
     * Puts "//" at column 0 of each line, before any indentation, and keeps a single trailing
     * newline outside the prefixing. For example, "a\nb\n" becomes "//a\n//b\n" and not
     * "//a\n//b\n//".
     */
    public String addSingleLineComments(String text)
    {
        boolean endsWithNewLine = StringHelpers.endsWithNewLine(text);
        return "//" + StringHelpers.trimNewLineAtEnd(text).replace("\n", "\n//") + (endsWithNewLine ? "\n" : "");
    }

    /**
     * Uncomments line by line and keeps each line's newline, so "//a\n  //b" becomes "a\n  b".
     * Lines without a comment prefix are left unchanged.
     */
    public String removeSingleLineComments(String text)
    {
        int nextNewLineIdx = text.indexOf('\n');
        boolean isSingleLine = (nextNewLineIdx < 0);
        if(isSingleLine)
        {
            return uncommentLine(text);
        }
        
        StringBuilder sb = new StringBuilder();
        int startOfLineIdxInclusive = 0;
        while(startOfLineIdxInclusive < text.length())
        {
            nextNewLineIdx = text.indexOf('\n', startOfLineIdxInclusive);
            int endOfLineIdxExclusive = (nextNewLineIdx < 0 ? text.length() : nextNewLineIdx + 1);
            String line = text.substring(startOfLineIdxInclusive, endOfLineIdxExclusive);
            String uncommentedLine = uncommentLine(line);
            sb.append(uncommentedLine);
            startOfLineIdxInclusive = endOfLineIdxExclusive;
        }
        return sb.toString();
    }

    /**
     * Removes only the first "//" and keeps the leading whitespace, so "  //x" becomes "  x" and
     * "////x" becomes "//x".
     */
    public String uncommentLine(String line)
    {
        Matcher matcher = SINGLE_LINE_COMMENT_PREFIX.matcher(line);
        if (matcher.find())
        {
            String group = matcher.group();
            String uncommentedGroup = group.replaceFirst("//", "");
            String rest = line.substring(group.length());
            return uncommentedGroup + rest;
        }
        return line;
    }

    /**
     * Offers to save pending changes before opening, then reads the file asynchronously. On
     * success the path and flags are updated, and the text is put into the editor on the UI
     * thread. Failures in the read and unexpected throwables are both shown as error dialogs.
     */
    @Override
    public void openScript()
    {
        try
        {
            promptToSave(getShell());
            SwtUtils.asyncOpenFile(
                    getShell(),
                    "Open Script",
                    new String[]
                    { "*.js", "*.txt", "*.*" },
                    new String[]
                    { "JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)" },
                    (exception) -> // onError
                    {
                        if (isDisposed())
                        {
                            return;
                        }
                        getDisplay().asyncExec(() -> 
                        {                     
                            MessageDialog.openError(getShell(), "Open Script",
                            "Could not open script:\n\n" + exception.getMessage());
                        });
                    },
                    (scriptPath, script) -> 	// onSuccess
                    {                      
                        if (isDisposed())
                        {
                            return;
                        }
                        currentScriptPath = scriptPath;
                        currentScriptIsSaved = true;
                        currentScriptExistsOnFile = true;
                        getDisplay().asyncExec(() -> 
                        {
                            shellInput.getDocument().set(script);
                            // Setting the document fires the modify listener, which clears the
                            // saved flag, so it is set again after the text is replaced.
                            currentScriptIsSaved = true;
                            setScriptFileNameAsTabName(scriptPath);
                        });
                    });
        }
        catch (Throwable t)
        {
            MessageDialog.openError(getShell(), "Execution Error",
                    "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Falls back to Save As when no path is known or the file no longer exists on disk.
     */
    @Override
    public void saveScript()
    {
        if (currentScriptPath == null || !new File(currentScriptPath).exists())
        {
            saveScriptAs();
        }
        else
        {
            doSaveScript(currentScriptPath);
        }
    }

    /**
     * The dialog itself asks before overwriting an existing file. A null path means the user
     * cancelled, and nothing is written.
     */
    @Override
    public void saveScriptAs()
    {
        try
        {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
            fileDialog.setText("Save Script");
            fileDialog.setOverwrite(true);
            fileDialog.setFilterExtensions(new String[]
                    { "*.js", "*.txt", "*.*" });
            fileDialog.setFilterNames(new String[]
                    { "JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)" });
            String scriptPath = fileDialog.open();

            if (scriptPath == null)
            {
                return;
            }

            doSaveScript(scriptPath);
        }
        catch (Throwable t)
        {
            MessageDialog.openError(getShell(), "Execution Error",
                    "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Reads the editor text on the calling thread, then writes it asynchronously. Only a
     * successful write records the path and resets the save flags; a failed write is logged and
     * reported against the main window if it is still open.
     */
    private void doSaveScript(String scriptPath)
    {
        String script = shellInput.getDocument().get();
        StringHelpers.asyncWriteToFile(scriptPath, script,
                () -> // onSuccess
                {
                    currentScriptPath = scriptPath;
                    currentScriptIsSaved = true;
                    alreadyPromptedToSave = false;
                    currentScriptExistsOnFile = true;

                    getDisplay().asyncExec(() -> 
                    {
                        if(!isDisposed())
                        {
                            setScriptFileNameAsTabName(scriptPath);                        
                        }
                    });
                },
                (exception) -> // onError
                {
                    Logger.debug(exception);
                    if(isDisposed())
                    {
                        return;
                    }
                    
                    getDisplay().asyncExec(() -> 
                    {
                        if (appWindow != null && appWindow.getShell() != null && !appWindow.getShell()
                                .isDisposed())
                        {
                            MessageDialog.openError(appWindow.getShell(), "Save Script",
                            "Could not save script:\n\n" + exception.getMessage());
                        }
                    });
                },
                "IntelliShell");
    }

    /**
     * Renames the tab that holds this panel to the bare file name, so "scripts/query.js" is shown
     * as "query.js". Nothing happens if the panel is not in a tab.
     */
    public void setScriptFileNameAsTabName(String scriptPath)
    {
        String scriptFileName = new File(scriptPath).getName();
        CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
        if (tabItem != null && !tabItem.isDisposed())
        {
            tabItem.setText(scriptFileName);
        }
    }

    /**
     * Asks at most once per round of edits, and only for scripts that came from or were saved to a
     * file. The flag is set before the other checks, so a disposed panel or a closed tab also
     * counts as prompted. The tab is brought to the front before the question so the user can see
     * which script is meant.
     */
    public void promptToSave(Shell shell)
    {
        if (!currentScriptExistsOnFile || alreadyPromptedToSave)
        {
            return;
        }
        alreadyPromptedToSave = true;

        if (isDisposed())
        {
            return;
        }
        
        if (!currentScriptIsSaved)
        {
            CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
            if (tabItem == null)
            {
                return; // User closed the tab so don't prompt
            }
            String tabName = (Strings.nullToEmpty(tabItem.getText())
                    .trim()
                    .isEmpty() ? "current script" : "script '" + tabItem.getText() + "'");
            SwtUtils.switchToTabOfControl(this); // Ensure the tab is activated so the user can see which editor is affected
            if (MessageDialog.openQuestion(shell, "Save Script",
                    "The " + tabName + " contains unsaved changes.\n\n"
                            + "Would you like to save the changes now?"))
            {
                saveScript();
            }
        }
    }

    /**
     * Prompts to save when the containing window closes. The listener is removed when the panel is
     * disposed, so a window that outlives the panel does not prompt for it.
     */
    public void addShellCloseListener()
    {
        final Shell shell = getShell();
        final ShellAdapter shellCloseListener = new ShellAdapter()
        {
            @Override
            public void shellClosed(ShellEvent e)
            {
                promptToSave(shell);
            }
        };
        shell.addShellListener(shellCloseListener);
        addDisposeListener(e -> 
        {
            if (!shell.isDisposed())
            {
                shell.removeShellListener(shellCloseListener);
            }
        });
    }

    @Override
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * The panel is kept open when its connection closes; its own shell process handles the
     * connection.
     */
    @Override
    public boolean closeOnConnectionClose()
    {
        return false;
    }

    /**
     * Returns the database from the latest shell status, which can differ from the one the panel
     * was opened with, and can be null after a failed status.
     */
    @Override
    public String getDatabase()
    {
        return currDb;
    }

    /**
     * Always null: the panel is not tied to a single collection, even when one was used to prefill
     * the editor.
     */
    @Override
    public String getCollection()
    {
        return null;
    }

	@Override
	public Color getColor() {
		if (colorSupplier != null) {
			return colorSupplier.getColor();
		} else {
			return null;
		}
	}
}
