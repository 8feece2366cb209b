/*
 * Builds a preferences window with a category list on the left and a stack of pages on the right,
 * one page per Category, only the top one visible. Widgets are created empty in createDialogArea,
 * then filled from AppProperties.INSTANCE in updateContents. okPressed writes them back: it first
 * refuses a specified shell path that is empty, then sets every preference, saves, and records
 * whether the date display changed. List rows and Category ordinals are used interchangeably, and
 * the default-view combo relies on the same match with Views.
 */
package t3.utils.gui.dialogs;

import java.time.ZoneId;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.DocsViewContainer.Views;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutablePath.Source;

/**
 * The Preferences dialog. The settings are grouped in categories, listed on the left; OK writes
 * them to {@link AppProperties} and saves them.
 */
public class PropertiesDialog extends SmartSizeDialogBase {

    /** The tool whose preferences are shown. */
    public enum T3Tools {
        DM
    }

    /** The licence the user runs the program under. */
    public enum PropertiesMode {
        NonCommercialLicenseUser,
        CommercialLicenseUser
    }

    /** The pages of the dialog. */
    public enum Category {
        /**
         * The declaration order is also the order of the list rows. showCategory and the selection
         * listener convert between row indexes and ordinals, so adding or reordering constants
         * keeps the list and the pages in step.
         */
        GENERAL("General"),
        COLLECTION_VIEW("Collection View"),
        DATES("Dates"),
        MEGA_SHELL("IntelliShell"),
        ONLINE("Online");

        private final String title;

        Category(String title) {
            this.title = title;
        }
    }

    /**
     * The upper bound of the documents-per-page spinner. A larger stored value is shown as this
     * maximum, and it is saved as this maximum if OK is pressed.
     */
    private static final int MAX_DOCS_PER_PAGE = 100_000;

    private final T3Tools tool;
    private final PropertiesMode mode;
    private final Category defaultCategory;

    /**
     * One page per category, filled in createDialogArea; showCategory puts the matching page on
     * top of the stack.
     */
    private final Map<Category, Composite> pages = new EnumMap<>(Category.class);
    private List categoryList;
    private Composite pageContainer;
    private StackLayout pageStack;

    private Button btnShowConnectionManager;
    private Button btnAllowMultipleTabs;
    private Button btnShowDbInTabs;

    private Spinner spnDocsPerPage;
    private Combo cmbDefaultView;
    private Button btnShowProjectionSort;
    private Button btnKeysAlpha;

    private Button btnDatesUtc;
    private Button btnDatesLocal;

    private Button btnShellBundled;
    private Button btnShellOnPath;
    private Button btnShellSpecified;
    private Text txtShellPath;
    private Button btnBrowseShell;

    private Button btnRichWelcomePage;

    /**
     * Set only by okPressed, so it stays false when the dialog is cancelled.
     */
    private boolean dateChanged;

    public PropertiesDialog(Shell parentShell, T3Tools tool, PropertiesMode mode, Category defaultCategory) {
        super(parentShell);
        this.tool = tool;
        this.mode = mode;
        // A null category opens the General page.
        this.defaultCategory = defaultCategory == null ? Category.GENERAL : defaultCategory;
        // Adds resizing to the shell style the base class already uses.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        setShellText("Preferences");
    }

    /**
     * True if OK changed how dates are displayed.
     */
    public boolean isDateChanged() {
        return dateChanged;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Two columns: the category list, then the stack of pages.
        container.setLayout(new GridLayout(2, false));

        categoryList = new List(container, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true);
        listData.widthHint = 140;
        categoryList.setLayoutData(listData);

        pageContainer = new Composite(container, SWT.NONE);
        GridData pageData = new GridData(SWT.FILL, SWT.FILL, true, true);
        pageData.widthHint = 460;
        pageContainer.setLayoutData(pageData);
        pageStack = new StackLayout();
        pageContainer.setLayout(pageStack);

        // Each page gets its title and separator, then its controls. The loop runs in declaration
        // order, so list row i names Category.values()[i].
        for (Category category : Category.values()) {
            categoryList.add(category.title);
            Composite page = createPage(category);
            switch (category) {
            case GENERAL:
                createGeneralPage(page);
                break;
            case COLLECTION_VIEW:
                createCollectionViewPage(page);
                break;
            case DATES:
                createDatesPage(page);
                break;
            case MEGA_SHELL:
                createShellPage(page);
                break;
            case ONLINE:
                createOnlinePage(page);
                break;
            }
            pages.put(category, page);
        }
        categoryList.addListener(SWT.Selection, e -> {
            int index = categoryList.getSelectionIndex();
            // -1 means no row is selected; the current page then stays.
            if (index >= 0) {
                showCategory(Category.values()[index]);
            }
        });
        // Selects the row and shows the page of the chosen start category.
        showCategory(defaultCategory);
        return container;
    }

    private Composite createPage(Category category) {
        Composite page = new Composite(pageContainer, SWT.NONE);
        page.setLayout(new GridLayout(1, false));
        Label title = new Label(page, SWT.NONE);
        title.setText(category.title);
        title.setFont(JFaceResources.getBannerFont());
        new Label(page, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return page;
    }

    private void showCategory(Category category) {
        // Keeps the list in step when a page is shown from code, such as by the shell path check
        // in okPressed.
        categoryList.setSelection(category.ordinal());
        pageStack.topControl = pages.get(category);
        // StackLayout changes the visible page only on the next layout, so the container is laid
        // out again.
        pageContainer.layout(true, true);
    }

    private static Button check(Composite parent, String text) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        return button;
    }

    private static Button radio(Composite parent, String text) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        return button;
    }

    private void createGeneralPage(Composite page) {
        btnShowConnectionManager = check(page, "Show the connection manager on startup");
        btnAllowMultipleTabs = check(page, "Allow more than one tab for the same collection");
        btnShowDbInTabs = check(page, "Show the database name in collection tabs");
    }

    private void createCollectionViewPage(Composite page) {
        Composite grid = new Composite(page, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        grid.setLayout(layout);

        new Label(grid, SWT.NONE).setText("Documents per page:");
        spnDocsPerPage = new Spinner(grid, SWT.BORDER);
        spnDocsPerPage.setMinimum(1);
        spnDocsPerPage.setMaximum(MAX_DOCS_PER_PAGE);

        new Label(grid, SWT.NONE).setText("Default view:");
        cmbDefaultView = new Combo(grid, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Combo rows follow the declaration order of Views; updateContents and okPressed convert
        // between row index and Views ordinal.
        for (Views view : Views.values()) {
            cmbDefaultView.add(viewTitle(view));
        }

        btnShowProjectionSort = check(page, "Show the projection, sort, skip and limit fields");
        btnKeysAlpha = check(page, "Sort field names alphabetically");
    }

    private static String viewTitle(Views view) {
        switch (view) {
        case TREE:
            return "Tree View";
        case TABLE:
            return "Table View";
        case JSON:
            return "JSON View";
        default:
            // A view without its own title shows its constant name.
            return view.name();
        }
    }

    private void createDatesPage(Composite page) {
        Group group = new Group(page, SWT.NONE);
        group.setText("Show dates in");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        btnDatesUtc = radio(group, "UTC");
        // Shows the ID of the zone the JVM uses as its default when the page is built.
        btnDatesLocal = radio(group, "The local time zone (" + ZoneId.systemDefault().getId() + ")");
    }

    private void createShellPage(Composite page) {
        Label hint = new Label(page, SWT.WRAP);
        hint.setText("IntelliShell runs a 'mongo' shell executable. Choose which one:");
        GridData hintData = new GridData(SWT.FILL, SWT.TOP, true, false);
        hintData.widthHint = 420;
        hint.setLayoutData(hintData);

        btnShellBundled = radio(page, "The shell bundled with the program");
        btnShellOnPath = radio(page, "The shell found on the PATH");
        btnShellSpecified = radio(page, "This shell executable:");

        Composite pathRow = new Composite(page, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginLeft = 20;
        pathRow.setLayout(layout);
        pathRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        txtShellPath = new Text(pathRow, SWT.BORDER | SWT.SINGLE);
        txtShellPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnBrowseShell = new Button(pathRow, SWT.PUSH);
        btnBrowseShell.setText("Browse...");
        btnBrowseShell.addListener(SWT.Selection, e -> {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            fileDialog.setText("Choose the shell executable");
            String chosen = fileDialog.open();
            if (chosen != null) {
                txtShellPath.setText(chosen);
            }
        });

        // Any radio change calls enableShellPath, which enables the path field and Browse only
        // while "This shell executable" is chosen.
        for (Button button : new Button[] { btnShellBundled, btnShellOnPath, btnShellSpecified }) {
            button.addListener(SWT.Selection, e -> enableShellPath());
        }
    }

    private void enableShellPath() {
        boolean specified = btnShellSpecified.getSelection();
        txtShellPath.setEnabled(specified);
        btnBrowseShell.setEnabled(specified);
    }

    private void createOnlinePage(Composite page) {
        btnRichWelcomePage = check(page, "Use the rich-content welcome page (Windows and macOS)");
    }

    @Override
    protected void updateContents() {
        AppProperties props = AppProperties.INSTANCE;

        btnShowConnectionManager.setSelection(props.isShowConnectionManagerOnStartup());
        btnAllowMultipleTabs.setSelection(props.isAllowMultipleCollectionTabs());
        btnShowDbInTabs.setSelection(props.isShowDbInCollectionTabs());

        // Stored values above the spinner maximum are capped: 250,000 shows as 100,000.
        spnDocsPerPage.setSelection(Math.min(props.getInitNumDocsInDocsView(), MAX_DOCS_PER_PAGE));
        // The combo row equals the Views ordinal; see createCollectionViewPage.
        cmbDefaultView.select(props.getDefaultCollectionView().ordinal());
        btnShowProjectionSort.setSelection(props.isShowProjectionSort());
        btnKeysAlpha.setSelection(props.isKeysSortOrderAlpha());

        boolean local = props.isDisplayDatesInLocalTimezone();
        btnDatesLocal.setSelection(local);
        // Both radios are set explicitly, because setting a radio's selection from code does not
        // clear its siblings.
        btnDatesUtc.setSelection(!local);

        Source source = props.getShellExecutablePathSource();
        btnShellBundled.setSelection(source == Source.BUNDLED);
        btnShellOnPath.setSelection(source == Source.ON_PATH);
        btnShellSpecified.setSelection(source == Source.SPECIFIED_PATH);
        // The path text is loaded whatever the source, so switching to a specified path shows the
        // value stored earlier.
        txtShellPath.setText(props.getMegaShellExecutablePath());
        // Setting the selection from code fires no Selection event, so the path field's enabled
        // state is brought in line here by hand.
        enableShellPath();

        btnRichWelcomePage.setSelection(props.isUseRichContentWelcomePage());

        super.updateContents();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter also runs the checks in okPressed.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // An empty path is refused only when a specified executable is chosen. The IntelliShell
        // page is brought forward, a message explains, focus goes to the path, and the dialog
        // stays open with nothing saved.
        if (btnShellSpecified.getSelection() && txtShellPath.getText().trim().isEmpty()) {
            showCategory(Category.MEGA_SHELL);
            MessageDialog.openInformation(getShell(), "Preferences",
                    "Please choose the shell executable, or another way to find it.");
            txtShellPath.setFocus();
            return;
        }

        AppProperties props = AppProperties.INSTANCE;

        props.setShowConnectionManagerOnStartup(btnShowConnectionManager.getSelection());
        props.setAllowMultipleCollectionTabs(btnAllowMultipleTabs.getSelection());
        props.setShowDbInCollectionTabs(btnShowDbInTabs.getSelection());

        props.setInitNumDocsInDocsView(spnDocsPerPage.getSelection());
        int viewIndex = cmbDefaultView.getSelectionIndex();
        // -1 means no row is selected, which leaves the stored default view unchanged.
        if (viewIndex >= 0) {
            props.setDefaultCollectionView(Views.values()[viewIndex]);
        }
        props.setShowProjectionSort(btnShowProjectionSort.getSelection());
        props.setKeysSortOrderAlpha(btnKeysAlpha.getSelection());

        boolean local = btnDatesLocal.getSelection();
        // Compared with the stored value before it is overwritten: switching from UTC to local
        // makes isDateChanged true, while OK with the same choice leaves it false.
        dateChanged = local != props.isDisplayDatesInLocalTimezone();
        props.setDisplayDatesInLocalTimezone(local);

        // BUNDLED wins, then SPECIFIED_PATH. With neither selected, the source is ON_PATH, even
        // when no radio is set at all.
        Source source = btnShellBundled.getSelection() ? Source.BUNDLED
                : btnShellSpecified.getSelection() ? Source.SPECIFIED_PATH : Source.ON_PATH;
        props.setShellExecutablePathSource(source);
        // Saved trimmed even when another source is chosen, so the path is kept for later use.
        props.setMegaShellExecutablePath(txtShellPath.getText().trim());

        props.setUseRichContentWelcomePage(btnRichWelcomePage.getSelection());

        // Every setter runs first, then one save writes them all. super.okPressed closes the
        // dialog only after that.
        props.save();
        super.okPressed();
    }
}
