/*
 * Wraps a JFace SourceViewer in a composite, with a hidden find and replace bar above it. The
 * option flags decide editability, the line number ruler, undo and word wrap; the inner
 * Configuration gives the viewer its colouring scanner, undo manager and optional content assist.
 * Shortcut keys, context menu items and search buttons all go through doOperation, find or
 * replace, which act on the one IDocument the viewer shows. When onStateChanged is given it runs
 * after every text change and every selection change.
 */
package t3.utils.editors.json;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;

/**
 * A text editor for JSON and shell code, with syntax colouring, a context menu and a search box.
 * The options are a sum of the flags below: 13 (EDITABLE | LINE_NUMBERS | UNDO) for an editor,
 * 22 (READ_ONLY | LINE_NUMBERS | WORD_WRAP) for a viewer.
 */
public class JsonEditor extends Composite {

    /** The text can be edited. */
    public static final int EDITABLE = 1;
    /** The text cannot be edited; wins over EDITABLE. */
    public static final int READ_ONLY = 2;
    /** Line numbers are shown at the left. */
    public static final int LINE_NUMBERS = 4;
    /** Undo and redo (Ctrl+Z, Ctrl+Y). */
    public static final int UNDO = 8;
    /** Long lines are wrapped. */
    public static final int WORD_WRAP = 16;

    /**
     * Bold keyword words; the word rule matches whole identifiers exactly as written, and any
     * other identifier gets the rule's UNDEFINED token and stays uncoloured.
     */
    private static final String[] KEYWORDS = { "true", "false", "null", "undefined", "NaN", "Infinity", "new",
            "function", "return", "var", "let", "const", "if", "else", "for", "while", "this", "db", "ObjectId",
            "ISODate", "Date", "NumberLong", "NumberInt", "NumberDecimal", "Timestamp", "BinData", "HexData", "UUID",
            "MD5", "DBRef", "RegExp", "Code", "MinKey", "MaxKey", "Long", "Int32", "Double", "Decimal128" };

    /**
     * A sum of the flag constants above, read by isEditable, the context menu and Configuration.
     */
    private final int options;
    private final MegaShellContentAssistProcessor contentAssistProcessor;
    private final Runnable onStateChanged;
    /**
     * The single document the viewer, find and replace all work on.
     */
    private final IDocument document = new Document();
    private final SourceViewer viewer;
    private final Menu contextMenu;

    /**
     * Built by createSearchBox before the viewer exists; the replace controls are shown or hidden
     * by showSearchBox.
     */
    private Composite searchBox;
    private Text txtFind;
    private Text txtReplace;
    private Label lblReplace;
    private Button btnReplace;
    private Button btnReplaceAll;
    private Label lblSearchStatus;

    /**
     * @param parent the parent
     * @param style the SWT style of the editor
     * @param options the editor's option flags
     */
    public JsonEditor(Composite parent, int style, int options) {
        this(parent, style, options, null, null);
    }

    /**
     * @param contentAssistProcessor the content assist, or null for none
     */
    public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor) {
        this(parent, style, options, contentAssistProcessor, null);
    }

    /**
     * @param contentAssistProcessor the content assist, or null for none
     * @param onStateChanged run when the editor's content or selection changes state
     */
    public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor,
            Runnable onStateChanged) {
        // style applies to this composite; the viewer gets its own style below.
        super(parent, style);
        this.options = options;
        this.contentAssistProcessor = contentAssistProcessor;
        this.onStateChanged = onStateChanged;

        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);

        // Created before the viewer, so the one-column GridLayout puts it above the text.
        createSearchBox();

        CompositeRuler ruler = null;
        if ((options & LINE_NUMBERS) != 0) {
            // Without LINE_NUMBERS the ruler stays null and the viewer has no ruler column.
            ruler = new CompositeRuler();
            ruler.addDecorator(0, new LineNumberRulerColumn());
        }
        int viewerStyle = SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
        if ((options & WORD_WRAP) != 0) {
            // WRAP takes the place of H_SCROLL, since wrapped lines need no horizontal scrolling.
            viewerStyle = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP;
        }
        viewer = new SourceViewer(this, ruler, viewerStyle);
        // Configured before the document is set, so colouring, undo and content assist apply from
        // the start.
        viewer.configure(new Configuration());
        viewer.setDocument(document);
        // READ_ONLY wins over EDITABLE here, as in isEditable.
        viewer.setEditable(isEditable());
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        viewer.getTextWidget().setTabs(4);

        // Catches MOD1 shortcuts (Ctrl, or Command on macOS) before the text widget handles the
        // key.
        viewer.getTextWidget().addVerifyKeyListener(event -> {
            if ((event.stateMask & SWT.MOD1) == 0) {
                return;
            }
            boolean shift = (event.stateMask & SWT.SHIFT) != 0;
            // With Ctrl held the character is a control code below 32 (Ctrl+Z gives 26), so the
            // key code is used; lowercasing makes Shift not matter.
            int key = Character.toLowerCase(event.character < 32 ? (char) (event.keyCode) : event.character);
            if (key == 'z' && !shift) {
                // The key is consumed only if the operation ran; with nothing to undo, or no undo
                // manager, it passes on to the widget.
                event.doit = !doOperation(ITextOperationTarget.UNDO);
            } else if (key == 'y' || (key == 'z' && shift)) {
                event.doit = !doOperation(ITextOperationTarget.REDO);
            } else if (key == 'a') {
                event.doit = !doOperation(ITextOperationTarget.SELECT_ALL);
            } else if (key == 'f') {
                // Ctrl+F opens the bar, with the replace row only when editable.
                showSearchBox(true, isEditable());
                event.doit = false;
            } else if (key == ' ' && this.contentAssistProcessor != null) {
                // Ctrl+Space asks for proposals, and only when a processor was given.
                event.doit = !doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
            }
        });
        if (onStateChanged != null) {
            viewer.getTextWidget().addModifyListener(e -> onStateChanged.run());
            viewer.addSelectionChangedListener(e -> onStateChanged.run());
        }

        contextMenu = createContextMenu();
        viewer.getTextWidget().setMenu(contextMenu);
    }

    private boolean isEditable() {
        // Example: options 3 (EDITABLE | READ_ONLY) is read-only, and so is 4, which lacks
        // EDITABLE.
        return (options & READ_ONLY) == 0 && (options & EDITABLE) != 0;
    }

    private boolean doOperation(int operation) {
        // Returns whether the operation ran, so callers know whether to consume the key.
        if (!viewer.canDoOperation(operation)) {
            return false;
        }
        viewer.doOperation(operation);
        return true;
    }

    /** Colours JSON: strings, comments, numbers and the shell's keywords and constructors. */
    private class Configuration extends SourceViewerConfiguration {

        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            // One damager-repairer covers the default content type, so the scanner's rules alone
            // decide the colours.
            PresentationReconciler reconciler = new PresentationReconciler();
            DefaultDamagerRepairer dr = new DefaultDamagerRepairer(createScanner());
            reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
            reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
            return reconciler;
        }

        @Override
        public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
            // Keeps up to 200 undo steps; with no UNDO flag there is no undo manager and undo and
            // redo are never possible.
            return (options & UNDO) != 0 ? new TextViewerUndoManager(200) : null;
        }

        @Override
        public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
            // Without a processor there is no assistant, so Ctrl+Space falls through to the
            // widget.
            if (contentAssistProcessor == null) {
                return null;
            }
            ContentAssistant assistant = new ContentAssistant();
            assistant.setContentAssistProcessor(contentAssistProcessor, IDocument.DEFAULT_CONTENT_TYPE);
            // Proposals also open by themselves 300 ms after one of the processor's activation
            // characters.
            assistant.enableAutoActivation(true);
            assistant.setAutoActivationDelay(300);
            assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
            return assistant;
        }
    }

    private RuleBasedScanner createScanner() {
        IToken string = token(new Color(getDisplay(), 0x2a, 0x00, 0xff));
        IToken comment = token(new Color(getDisplay(), 0x3f, 0x7f, 0x5f));
        IToken number = token(new Color(getDisplay(), 0x99, 0x33, 0x00));
        // Keywords alone are also bold.
        IToken keyword = new Token(new TextAttribute(new Color(getDisplay(), 0x7f, 0x00, 0x55), null, SWT.BOLD));

        WordRule words = new WordRule(new IWordDetector() {
            @Override
            public boolean isWordStart(char c) {
                // Words follow Java identifier rules, so a name such as $foo counts as one word.
                return Character.isJavaIdentifierStart(c);
            }

            @Override
            public boolean isWordPart(char c) {
                return Character.isJavaIdentifierPart(c);
            }
        }, Token.UNDEFINED);
        for (String word : KEYWORDS) {
            words.addWord(word, keyword);
        }
        RuleBasedScanner scanner = new RuleBasedScanner();
        // At each offset the first matching rule wins: comments, then double or single quoted
        // strings with backslash escapes, then numbers, then words.
        scanner.setRules(new IRule[] { new EndOfLineRule("//", comment), new MultiLineRule("/*", "*/", comment),
                new SingleLineRule("\"", "\"", string, '\\'), new SingleLineRule("'", "'", string, '\\'),
                new NumberRule(number), words });
        return scanner;
    }

    private static IToken token(Color color) {
        return new Token(new TextAttribute(color));
    }

    private Menu createContextMenu() {
        Menu menu = new Menu(viewer.getTextWidget());
        // Undo and Redo appear only in an editable editor that has undo.
        if (isEditable() && (options & UNDO) != 0) {
            addMenuItem(menu, "&Undo", ITextOperationTarget.UNDO);
            addMenuItem(menu, "&Redo", ITextOperationTarget.REDO);
            new MenuItem(menu, SWT.SEPARATOR);
        }
        if (isEditable()) {
            addMenuItem(menu, "Cu&t", ITextOperationTarget.CUT);
        }
        addMenuItem(menu, "&Copy", ITextOperationTarget.COPY);
        if (isEditable()) {
            addMenuItem(menu, "&Paste", ITextOperationTarget.PASTE);
            addMenuItem(menu, "&Delete", ITextOperationTarget.DELETE);
        }
        new MenuItem(menu, SWT.SEPARATOR);
        addMenuItem(menu, "Select &All", ITextOperationTarget.SELECT_ALL);
        MenuItem find = new MenuItem(menu, SWT.PUSH);
        find.setText("&Find...");
        // Opens the bar like Ctrl+F, with replace only when editable.
        find.addListener(SWT.Selection, e -> showSearchBox(true, isEditable()));
        return menu;
    }

    private void addMenuItem(Menu menu, String text, int operation) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> doOperation(operation));
        // Each item's enabled state is refreshed whenever the menu opens, so Copy is greyed
        // without a selection.
        menu.addListener(SWT.Show, e -> item.setEnabled(viewer.canDoOperation(operation)));
    }

    private void createSearchBox() {
        searchBox = new Composite(this, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Excluded and hidden, the bar takes no space until showSearchBox shows it.
        data.exclude = true;
        searchBox.setLayoutData(data);
        searchBox.setVisible(false);
        // Seven columns: the first row holds the Find label, field, Next, Previous, status, spacer
        // and close; the four replace controls wrap into the second row.
        searchBox.setLayout(new GridLayout(7, false));

        new Label(searchBox, SWT.NONE).setText("Find:");
        txtFind = new Text(searchBox, SWT.BORDER | SWT.SEARCH);
        txtFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enter in the field finds the next match.
        txtFind.addListener(SWT.DefaultSelection, e -> find(true));
        txtFind.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                // Cancelling the traversal makes Escape close only the bar rather than go on to
                // the shell.
                e.doit = false;
                showSearchBox(false, false);
            }
        });
        Button next = new Button(searchBox, SWT.PUSH);
        next.setText("Next");
        next.addListener(SWT.Selection, e -> find(true));
        Button previous = new Button(searchBox, SWT.PUSH);
        previous.setText("Previous");
        previous.addListener(SWT.Selection, e -> find(false));
        lblSearchStatus = new Label(searchBox, SWT.NONE);
        lblSearchStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Label spacer = new Label(searchBox, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Button close = new Button(searchBox, SWT.PUSH);
        close.setText("x");
        close.setToolTipText("Close the search box");
        close.addListener(SWT.Selection, e -> showSearchBox(false, false));

        lblReplace = new Label(searchBox, SWT.NONE);
        lblReplace.setText("Replace:");
        txtReplace = new Text(searchBox, SWT.BORDER);
        txtReplace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnReplace = new Button(searchBox, SWT.PUSH);
        btnReplace.setText("Replace");
        btnReplace.addListener(SWT.Selection, e -> replace(false));
        btnReplaceAll = new Button(searchBox, SWT.PUSH);
        btnReplaceAll.setText("Replace All");
        btnReplaceAll.addListener(SWT.Selection, e -> replace(true));
    }

    /**
     * Finds the search text after (or before) the selection, wrapping around the end, and selects
     * it.
     *
     * @return whether it was found
     */
    private boolean find(boolean forward) {
        String pattern = txtFind.getText();
        if (pattern.isEmpty()) {
            return false;
        }
        FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(document);
        org.eclipse.swt.graphics.Point selection = viewer.getSelectedRange();
        // Example: a selection at offset 10 of length 3 searches forward from 13 or backward from
        // 9.
        int start = forward ? selection.x + selection.y : selection.x - 1;
        try {
            // start is out of range only when searching backward from offset 0; the first search
            // is skipped and the wrapped search runs.
            IRegion found = start >= 0 && start <= document.getLength()
                    ? adapter.find(start, pattern, forward, false, false, false)
                    : null;
            if (found == null) {
                // Wraps around: forward from the start or backward from the end of the document.
                found = adapter.find(forward ? 0 : document.getLength(), pattern, forward, false, false, false);
            }
            if (found == null) {
                lblSearchStatus.setText("Not found");
                // Lays out the bar again so the label fits its new text.
                searchBox.layout();
                return false;
            }
            lblSearchStatus.setText("");
            viewer.setSelectedRange(found.getOffset(), found.getLength());
            viewer.revealRange(found.getOffset(), found.getLength());
            return true;
        } catch (BadLocationException e) {
            // A bad offset is treated as not found.
            return false;
        }
    }

    private void replace(boolean all) {
        String pattern = txtFind.getText();
        // Replacing needs a search text and an editable editor.
        if (pattern.isEmpty() || !isEditable()) {
            return;
        }
        if (all) {
            String text = document.get();
            int count = 0;
            StringBuilder result = new StringBuilder();
            int from = 0;
            // Matching uses lowercased copies so case is ignored, while the kept text comes from
            // the original.
            String lowerText = text.toLowerCase();
            String lowerPattern = pattern.toLowerCase();
            // Example: text "a A b", search "a", replacement "x" gives "x x b" and "2 replaced".
            for (int at = lowerText.indexOf(lowerPattern); at >= 0; at = lowerText.indexOf(lowerPattern, from)) {
                result.append(text, from, at).append(txtReplace.getText());
                // The search resumes after each match, so matches never overlap: "aa" in "aaa" is
                // replaced once.
                from = at + pattern.length();
                count++;
            }
            result.append(text.substring(from));
            // The whole text is replaced in one call.
            document.set(result.toString());
            lblSearchStatus.setText(count + " replaced");
            searchBox.layout();
            return;
        }
        org.eclipse.swt.graphics.Point selection = viewer.getSelectedRange();
        try {
            // Replaces only when the selection is exactly a match, ignoring case, as find leaves
            // it; otherwise a press just finds the next match.
            if (selection.y == pattern.length() && document.get(selection.x, selection.y).equalsIgnoreCase(pattern)) {
                document.replace(selection.x, selection.y, txtReplace.getText());
                // The caret goes after the inserted text, so the next search starts past it and a
                // replacement that contains the search text is not matched again.
                viewer.setSelectedRange(selection.x + txtReplace.getText().length(), 0);
            }
        } catch (BadLocationException e) {
            return;
        }
        find(true);
    }

    public SourceViewer getViewer() {
        return viewer;
    }

    public IDocument getDocument() {
        return document;
    }

    /**
     * Selects a range of the text and shows it.
     */
    public void setSelection(int start, int end) {
        int length = document.getLength();
        // Both ends are clamped to the text: with length 40, start -5 and end 100 select 0 to 40,
        // while start 30 and end 10 give an empty range at 30.
        int from = Math.max(0, Math.min(start, length));
        int to = Math.max(from, Math.min(end, length));
        viewer.setSelectedRange(from, to - from);
        viewer.revealRange(from, to - from);
    }

    /**
     * Shows or hides the search box above the text.
     *
     * @param show true to show it
     */
    public void showSearchBox(boolean show, boolean withReplace) {
        // The replace row shows only when the bar shows, replace was asked for and the editor is
        // editable.
        boolean replace = show && withReplace && isEditable();
        for (org.eclipse.swt.widgets.Control control : new org.eclipse.swt.widgets.Control[] { lblReplace, txtReplace,
                btnReplace, btnReplaceAll }) {
            control.setVisible(replace);
            // A control without GridData gets one so that exclude can be set on it.
            GridData data = (GridData) control.getLayoutData();
            if (data == null) {
                data = new GridData();
                control.setLayoutData(data);
            }
            data.exclude = !replace;
        }
        ((GridData) searchBox.getLayoutData()).exclude = !show;
        searchBox.setVisible(show);
        // Lays out all descendants so both rows resize.
        layout(true, true);
        if (show) {
            String selected = viewer.getTextWidget().getSelectionText();
            // A single-line selection fills the find field; a multi-line one is ignored.
            if (!selected.isEmpty() && selected.indexOf('\n') < 0) {
                txtFind.setText(selected);
            }
            // The field's text is selected so typing replaces it.
            txtFind.selectAll();
            txtFind.setFocus();
        } else {
            // Hiding the bar puts the focus back into the text.
            viewer.getTextWidget().setFocus();
        }
    }

    public Menu getEditorContextMenu() {
        return contextMenu;
    }

    public void addFocusListenerToTextWidget(FocusListener listener) {
        viewer.getTextWidget().addFocusListener(listener);
    }

    @Override
    public boolean setFocus() {
        // Focus goes to the text widget rather than to the composite.
        return viewer.getTextWidget().setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The text widget is disabled or enabled along with the composite.
        viewer.getTextWidget().setEnabled(enabled);
    }
}
