/*
 * Provides an editor screen that builds a MongoDB aggregation pipeline one stage at a time, runs
 * it on a background thread and shows each result in a closable tab. The ordered stages list is
 * the single model. The pipeline tree, one editor tab per stage and the optional query preview are
 * all rebuilt from it, and each entry's stageNum must equal its list index plus one. Scripts are
 * turned into stages by setAggregateQueryFromScript and written back out by
 * createAggregateQueryString, which also feeds copy, save and preview. Execution goes through
 * executePipeline, which allows one run at a time and drops the results of cancelled runs by
 * comparing task ids.
 */
package t3.dataman.gui.screens.aggregate;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.bson.BSONObject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.Connected;
import t3.utils.Daemon3TThread;
import t3.utils.JavaScript;
import t3.utils.OperatingSystem;
import t3.utils.ScriptableControl;
import t3.utils.StringHelpers;
import t3.utils.TreeScanner;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportSource;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * This UI component is responsible for executing aggregate operations scripts on MongoDB.
 *
 *
 */
public class AggregationComposite extends Composite implements Connected, ScriptableControl {

    /**
     * Operators offered in each stage's operator combo when the server is older than 3.2;
     * createStageTab switches to the longer list once isDb32OrLater is true. The combo is created
     * as a plain drop-down, so an operator outside these lists can still be typed in as text.
     */
    public static final String[] OPERATORS = {"$geoNear", "$group", "$limit", "$match", "$out", "$project", "$redact", "$skip", "$sort", "$unwind"};
    /**
     * Operator list for servers at 3.2 or later. It adds $indexStats, $lookup and $sample to the
     * older list and keeps alphabetical order.
     */
    public static final String[] OPERATORS_32 = {"$geoNear", "$group", "$indexStats", "$limit", "$lookup", "$match", "$out", "$project", "$redact", "$sample", "$skip", "$sort", "$unwind"};

    // Operators that require document input (similar to find queries)
    public static final Set<String> DOCUMENT_INPUT_OPERATORS = Sets.newHashSet(new String[] {
            "$geoNear",
            "$group",
            "$indexStats",
            "$lookup",
            "$match",
            "$project",
            "$sample",
            "$sort",
    });

    /**
     * Ordered model of the pipeline. Stage lookups go through stages.get(stageNum - 1), so after
     * each insert, delete or swap the entries' stageNum values are renumbered to stay equal to
     * their index plus one. Stage tabs are inserted at folder index stageNum, which relies on the
     * same numbering.
     */
    private List<StageEntry> stages = new ArrayList<>();

    private final Connection connection;
    private final String db;
    private String collection;

    /**
     * Version flags computed once in the constructor. The 2.6 flag decides whether the Options tab
     * exists, whether options appear in generated scripts and whether allowDiskUse is sent. The
     * 3.2 flag only picks the operator list.
     */
    private final boolean isDb26OrLater;
    private final boolean isDb32OrLater;

    /**
     * Owning window. Result views use it to switch its document toolbar and aggregation toolbar
     * and to enlarge its task bar when an export starts. Save errors use its shell as the dialog
     * parent.
     */
    private AppWindow appWindow;

    /**
     * Outer tab that hosts this whole composite. It is supplied later through setTopLevelTabItem
     * and retitled when the collection name is edited.
     */
    private CTabItem topLevelTabItem;
    /**
     * Upper pane folder. Index 0 is always the Pipeline tab, and indices 1 to stages.size() hold
     * the stage tabs in order. The Options tab and the Query Preview tab follow them when present,
     * because stage tabs are inserted in front of them.
     */
    private final CTabFolder aggregationQueryTabFolder;
    private Text collectionText;

    /**
     * One row per stage. Its input is replaced with a fresh array of the stages list after each
     * structural change.
     */
    private TreeViewer pipelineTreeViewer;
    protected Label lblUser;
    /**
     * Option check boxes. They exist only when the Options tab was built, that is for servers at
     * 2.6 or later, and refreshOptionsTab touches them only in that case.
     */
    private Button cursorCheckButton;
    private Button allowDiskUseCheckButton;
    private Button explainCheckButton;

    /**
     * Created lazily by showQueryPreviewTab and set back to null by hideQueryPreviewTab. A null
     * value turns refreshQueryPreviewTab into a no-op.
     */
    private CTabItem queryPreviewTabItem;
    private JsonEditor queryPreviewEditor;

    /**
     * Last result view that was shown or selected. It can still point at a disposed control after
     * its tab closes, which getCurrentResultDocsViewContainer filters out.
     */
    private DocsViewContainer currentResultDocsViewContainer;

    private final CTabFolder resultsTabFolder;

    /**
     * Tracks whether the preview tab is present. Every context menu reads it to choose between the
     * Show and Hide wording.
     */
    private boolean isShowingQueryPreviewTab;

    /**
     * Aggregation options held as flags. createAggregateQueryString and the worker in
     * executePipeline read them. The check boxes, script loading and the offer to re-run with a
     * cursor after an oversized result write them.
     */
    private boolean isExplainOptionSelected;
    private boolean isAllowDiskUseOptionSelected;
    private boolean isCursorOptionSelected;
    /**
     * Batch size for cursor output, kept as text and parsed only when a cursor run starts; text
     * that fails to parse falls back to 50.
     */
    private String batchSize = "50";

    /**
     * Save state. currentScriptPath is the file last opened or saved, and
     * currentScriptExistsOnFile says the query is tied to a file. currentScriptIsSaved goes false
     * on every edit. alreadyPromptedToSave stops promptToSave from asking twice about the same set
     * of edits.
     */
    private String currentScriptPath;
    private boolean currentScriptIsSaved = true;
    private boolean alreadyPromptedToSave;
    private boolean currentScriptExistsOnFile;

    /**
     * Set while a run is in progress, so a second execution request is ignored. It is cleared on
     * completion, on failure, on a JSON error in a stage, and immediately when the run is
     * cancelled from the placeholder tab.
     */
    private final AtomicBoolean isExecuting = new AtomicBoolean();
    /**
     * Run tool items, switched off by disableExecution at the start of a run and back on by
     * enableExecution.
     */
    private ToolItem executeFullPipelineToolItem;
    private ToolItem showInputToSelectedStageToolItem;
    private ToolItem showOutputFromSelectedStageToolItem;
    /**
     * Id of the newest run. Each run takes the value after incrementing it, and cancelling
     * increments it again. A worker callback whose captured id no longer matches knows its run was
     * cancelled and drops its result. Declared volatile, so every thread sees the latest value.
     */
    private volatile int currentTaskId = -1;

    /**
     * Builds the connection bar, the toolbar and a vertical sash with the query folder above the
     * results folder. Order matters here. The Pipeline tab is created before the Options tab so
     * that it sits at index 0. createPipelineTab also assigns pipelineTreeViewer, which the focus
     * call further down dereferences.
     */
    public AggregationComposite(Composite parent, int style, final Connection connection, final String db, final String collection, AppWindow appWindow) {
        super(parent, style);
        this.connection = connection;
        this.db = db;
        this.collection = collection;
        // Both version checks are cached in final fields, so the screen keeps the capabilities it
        // saw when it was built.
        this.isDb26OrLater = connection.isVersionOrLater(2, 6, 0);
        this.isDb32OrLater = connection.isVersionOrLater(3, 2);
        this.appWindow = appWindow;

        // Main composite
        setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());

        // Connection bar
        createConnectionBar(this);

        // Tool bar
        createToolBar(this);

        // Query and results composite (SWT Sash form)
        final Composite queryAndResultsComposite = new Composite(this, SWT.NONE);
        queryAndResultsComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        queryAndResultsComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());

        // Sash form
        final DpiSashForm sashForm = new DpiSashForm(queryAndResultsComposite, SWT.VERTICAL | SWT.SMOOTH);
        sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        sashForm.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        sashForm.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // Query pane
        aggregationQueryTabFolder = new CTabFolder(sashForm, SWT.BORDER);
        aggregationQueryTabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        aggregationQueryTabFolder.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        final CTabItem pipelineTabItem = createPipelineTab(aggregationQueryTabFolder);

        // Options tab
        if (isDb26OrLater) {
            createOptionsTab(aggregationQueryTabFolder);
        }

        aggregationQueryTabFolder.setSelection(pipelineTabItem);

        // The results folder is the second child of the sash, so it appears below the query
        // folder.
        resultsTabFolder = createResultsTabFolder(sashForm);

        // Finalize sash form
        sashForm.setWeights(new int[] { 2, 3 });

        // Initialize
        refreshQueryPreviewTab();

        // Give the pipeline tree the initial focus on Windows and macOS
        if (OperatingSystem.isWindows() || OperatingSystem.isMac()) {
            pipelineTreeViewer.getTree().setFocus();
        }

        // Selecting a stage tab moves keyboard focus into that stage's JSON editor. Stage tabs
        // carry their StageEntry as item data, which is how they are told apart from the Pipeline,
        // Options and Preview tabs.
        aggregationQueryTabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (e.item.getData() instanceof StageEntry) {
                    setFocusOnJsonEditor(aggregationQueryTabFolder.getSelection());
                }
            }
        });
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public String getDatabase() {
        return db;
    }

    /**
     * Finds the first JsonEditor below the tab's control and focuses it. Tabs with no editor are
     * left alone.
     */
    private void setFocusOnJsonEditor(final CTabItem tabItem) {
        final JsonEditor jsonEditor = SwtUtils.getFirstControlOfType(tabItem.getControl(), JsonEditor.class);
        if (jsonEditor != null) {
            jsonEditor.setFocus();
        }
    }

    /**
     * The owner must call this before the collection text can change, because the collection
     * field's modify listener retitles this tab item.
     */
    public void setTopLevelTabItem(final CTabItem topLevelTabItem) {
        this.topLevelTabItem = topLevelTabItem;
    }

    /** The selected result view, or null when there is none or its tab was closed. */
    public DocsViewContainer getCurrentResultDocsViewContainer() {
        return currentResultDocsViewContainer == null || currentResultDocsViewContainer.isDisposed() ? null : currentResultDocsViewContainer;
    }

    /**
     * Create the Pipeline Tab
     * @param pipelineTabFolder The pipeline tab folder
     */
    private CTabItem createPipelineTab(final CTabFolder pipelineTabFolder) {
        // Builds the Pipeline tab, a three-column tree of the stages with a context menu that is
        // rebuilt each time it opens. This provider greys out the text of disabled stages. Only
        // the Operator and Specification columns use it, so the stage number keeps its normal
        // colour.
        abstract class DisablingColumnLabelprovider extends ColumnLabelProvider {
            @Override
            public Color getForeground(final Object element) {
                if (element instanceof StageEntry && !((StageEntry) element).enabled) {
                    return getDisplay().getSystemColor(SWT.COLOR_GRAY);
                }
                else {
                    return super.getForeground(element);
                }
            }
        }

        // The Pipeline tab is created first and cannot be closed, so it stays at folder index 0,
        // which isShowingPipelineTab relies on.
        final CTabItem result = SwtUtils.createControlDisposingCTabItem(pipelineTabFolder, SWT.NONE);
        result.setText("Pipeline");
        result.setShowClose(false);

        final Composite pipelineTreeTableComposite = new Composite(pipelineTabFolder, SWT.NONE);
        pipelineTreeTableComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        pipelineTreeViewer = new TreeViewer(pipelineTreeTableComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        pipelineTreeViewer.getTree().setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        pipelineTreeViewer.getTree().setHeaderVisible(true);
        pipelineTreeViewer.getTree().setLinesVisible(!OperatingSystem.isWindows());

        // A double-click opens the stage's own tab. Stage tabs sit at folder index stageNum, so
        // stage 2 selects tab index 2, and its editor then gets focus.
        pipelineTreeViewer.addDoubleClickListener((event) -> {
            final StageEntry selectedStageEntry = getSelectedStageEntry();
            if (selectedStageEntry != null) {
                pipelineTabFolder.setSelection(selectedStageEntry.stageNum);
                setFocusOnJsonEditor(pipelineTabFolder.getSelection());
            }
        });

        final Menu pipelineTreeViewerMenu = new Menu(pipelineTreeViewer.getTree());
        pipelineTreeViewer.getTree().setMenu(pipelineTreeViewerMenu);

        // Stage Number column
        final TreeViewerColumn stageNumColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
        stageNumColumn.getColumn().setText("Stage #");
        stageNumColumn.getColumn().setResizable(true);
        // Row label comes from StageEntry.getText(false), while stage tab titles use
        // getText(true).
        stageNumColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                if (!(element instanceof StageEntry)) {
                    return null;
                }

                final StageEntry stage = (StageEntry) element;
                return stage.getText(false);
            }
        });

        // Operator Column
        final TreeViewerColumn stageOperatorColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
        stageOperatorColumn.getColumn().setText("Operator");
        stageOperatorColumn.getColumn().setResizable(true);
        stageOperatorColumn.setLabelProvider(new DisablingColumnLabelprovider() {
            @Override
            public String getText(final Object element) {
                return !(element instanceof StageEntry) ? null : ((StageEntry) element).operator;
            }
        });

        // Specification column
        final TreeViewerColumn specificationColumn = new TreeViewerColumn(pipelineTreeViewer, SWT.NONE);
        specificationColumn.getColumn().setText("Specification");
        specificationColumn.getColumn().setResizable(true);
        specificationColumn.setLabelProvider(new DisablingColumnLabelprovider() {
            @Override public String getText(final Object element) {
                if (element instanceof StageEntry) {
                    // Collapses every whitespace run to a single space so a multi-line
                    // specification fits on one row; for example a body spread over three lines as
                    // an opening brace, x: 1 and a closing brace shows as { x: 1 }. A null
                    // specification shows as an empty cell.
                    return Strings.nullToEmpty(((StageEntry)element).specification).trim().replaceAll("\\s+", " ");
                }
                else if (element instanceof String) {
                    // Error message
                    return (String)element;
                }
                return null;
            }
        });

        // Weights 1, 2 and 9 split the tree width into twelfths: one for the number, two for the
        // operator and nine for the specification. All three columns stay resizable.
        final TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
        treeColumnLayout.setColumnData(stageNumColumn.getColumn(), new ColumnWeightData(1, true));
        treeColumnLayout.setColumnData(stageOperatorColumn.getColumn(), new ColumnWeightData(2, true));
        treeColumnLayout.setColumnData(specificationColumn.getColumn(), new ColumnWeightData(9, true));
        pipelineTreeTableComposite.setLayout(treeColumnLayout);

        pipelineTreeViewer.setContentProvider(new PipelineTreeContentProvider());
        // The first input is the live list itself. Later structural changes replace it with an
        // array snapshot.
        pipelineTreeViewer.setInput(stages);

        // Pipeline Tree Viewer menu
        pipelineTreeViewerMenu.addMenuListener(new MenuAdapter() {
            // Runs every time the menu opens. Old items are disposed and the whole menu is
            // rebuilt, so enabled states and labels always match the current selection and preview
            // state.
            @Override public void menuShown(final MenuEvent e) {
                // Dispose old menu items
                for (final MenuItem menuItem : pipelineTreeViewerMenu.getItems()) {
                    menuItem.dispose();
                }

                // Captured once when the menu opens, so each item's listener acts on the stage
                // that was selected then. Items that need a stage are disabled when this is null,
                // and their listeners check it again.
                final StageEntry selectedStageEntry = getSelectedStageEntry();

                final AccMenuItem executeFullPipelineMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                executeFullPipelineMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
                executeFullPipelineMenuItem.setText("&Execute Full Pipeline");
                executeFullPipelineMenuItem.setAccelerator(SWT.F5);
                executeFullPipelineMenuItem.setEnabled(true);
                executeFullPipelineMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        executeFullPipeline();
                    }
                });

                final AccMenuItem showInputMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                showInputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
                showInputMenuItem.setText("Show Input &To This Stage");
                showInputMenuItem.setAccelerator(SWT.F6);
                showInputMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            showInputToStage(selectedStageEntry);
                        }
                    }
                });

                final AccMenuItem showOutputMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                showOutputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
                showOutputMenuItem.setText("Show Output &From This Stage");
                showOutputMenuItem.setAccelerator(SWT.F7);
                showOutputMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            showOutputFromStage(selectedStageEntry);
                        }
                    }
                });

                final AccMenuItem clearResultsMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                clearResultsMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clear_result_tabs_gt.png"));
                clearResultsMenuItem.setText("&Clear Result Tabs");
                // Enabled only while there is at least one result tab to close.
                clearResultsMenuItem.setEnabled(resultsTabFolder.getItemCount() > 0);
                clearResultsMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        clearResults();
                    }
                });

                new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

                final AccMenuItem addNewStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                addNewStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
                addNewStageMenuItem.setText("&Add New Stage");
                addNewStageMenuItem.setEnabled(true);
                addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        final int stageNum = addNewStage();
                        selectStage(stageNum);
                    }
                });

                final AccMenuItem addNewStageBeforeSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                addNewStageBeforeSelectedStageMenuItem.setImageBlank();
                addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before Selected Stage");
                addNewStageBeforeSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
                addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        // Inserting at the selected stage's number pushes the selected entry one
                        // place down and increments its stageNum, so stageNum - 1 afterwards is
                        // the new stage. For example, with stage 3 selected the new stage becomes
                        // 3, the old one becomes 4, and row 3 is selected.
                        if (selectedStageEntry != null) {
                            addNewStage(selectedStageEntry.stageNum);
                            selectStage(selectedStageEntry.stageNum - 1);
                        }
                    }
                });

                final AccMenuItem addNewStageAfterSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                addNewStageAfterSelectedStageMenuItem.setImageBlank();
                addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter Selected Stage");
                addNewStageAfterSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
                addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        // Inserting at stageNum + 1 leaves the selected entry's number unchanged,
                        // so the same sum selects the new row. With stage 3 selected, the new
                        // stage is stage 4.
                        if (selectedStageEntry != null) {
                            addNewStage(selectedStageEntry.stageNum + 1);
                            selectStage(selectedStageEntry.stageNum + 1);
                        }
                    }
                });

                final AccMenuItem editSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                editSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_gt.png"));
                editSelectedStageMenuItem.setText("&Edit Selected Stage");
                editSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
                editSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            // Opens the stage's editor tab, whose folder index equals its stage
                            // number.
                            pipelineTabFolder.setSelection(selectedStageEntry.stageNum);
                        }
                    }
                });

                final AccMenuItem moveSelectedStageUpMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                moveSelectedStageUpMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
                moveSelectedStageUpMenuItem.setText("&Move Selected Stage Up");
                moveSelectedStageUpMenuItem.setEnabled(selectedStageEntry != null);
                moveSelectedStageUpMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            moveStageUp(selectedStageEntry);
                        }
                    }
                });

                final AccMenuItem moveSelectedStageDownMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                moveSelectedStageDownMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
                moveSelectedStageDownMenuItem.setText("Move Selected Stage &Down");
                moveSelectedStageDownMenuItem.setEnabled(selectedStageEntry != null);
                moveSelectedStageDownMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            moveStageDown(selectedStageEntry);
                        }
                    }
                });

                final AccMenuItem deleteSelectedStageMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                deleteSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
                deleteSelectedStageMenuItem.setText("Dele&te Selected Stage");
                deleteSelectedStageMenuItem.setAccelerator(SWT.DEL);
                deleteSelectedStageMenuItem.setEnabled(selectedStageEntry != null);
                deleteSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        if (selectedStageEntry != null) {
                            deleteStage(selectedStageEntry);
                        }
                    }
                });

                // Adds the Enable or Disable item. Its wording and icon follow the captured
                // stage's enabled flag.
                createToggleEnabledStateMenuItem(selectedStageEntry, pipelineTreeViewerMenu);

                new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

                final AccMenuItem copyMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                copyMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
                copyMenuItem.setText("Cop&y Aggregate Query");
                copyMenuItem.setEnabled(true);
                copyMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        copyScript();
                    }
                });

                final AccMenuItem pasteMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                pasteMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));
                pasteMenuItem.setText("&Paste Aggregate Query");
                pasteMenuItem.setEnabled(true);
                pasteMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        pasteScript();
                    }
                });

                new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

                final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                showHideQueryPreviewMenuItem.setImageBlank();
                // The wording follows isShowingQueryPreviewTab at the moment the menu opens.
                showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
                showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        toggleQueryPreview();
                    }
                });

                new MenuItem(pipelineTreeViewerMenu, SWT.SEPARATOR);

                final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
                openAggregateQueryMenuItem.setText("&Open Aggregate Query");
                openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
                openAggregateQueryMenuItem.setEnabled(true);
                openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        openScript();
                    }
                });

                final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
                saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
                saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
                saveAggregateQueryMenuItem.setEnabled(true);
                saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScript();
                    }
                });

                final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(pipelineTreeViewerMenu, SWT.NONE);
                saveAsAggregateQueryMenuItem.setImageBlank();
                saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
                saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'S', true);
                saveAsAggregateQueryMenuItem.setEnabled(true);
                saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScriptAs();
                    }
                });

                // Edit is the menu's default item.
                pipelineTreeViewerMenu.setDefaultItem(editSelectedStageMenuItem);
            }
        });

        // Keyboard shortcut handling
        pipelineTreeViewer.getTree().addKeyListener(new KeyAdapter() {
            // Acts on key release. A bare Delete, with none of the four modifier bits set, asks to
            // delete the selected stage, and doit is cleared. Any other key goes to
            // processShortcuts with the current selection. Focus is then put back on the tree in
            // every case.
            @Override public void keyReleased(final KeyEvent event) {
                if (event.keyCode == SWT.DEL && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0) {
                    event.doit = false;
                    final StageEntry selectedStageEntry = getSelectedStageEntry();
                    if (selectedStageEntry != null) {
                        deleteStage(selectedStageEntry);
                    }
                }
                else {
                    processShortcuts(event, getSelectedStageEntry());
                }

                // Keep the focus on the pipeline tree
                pipelineTreeViewer.getTree().setFocus();
            }
        });

        // Focus the pipeline tree when switching to its tab
        aggregationQueryTabFolder.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // Tree focus is restored whenever the Pipeline tab item itself is selected.
                // Comparing with result leaves the other tabs to the constructor's listener.
                if (result == e.item) {
                    pipelineTreeViewer.getTree().setFocus();
                }
            }
        });

        result.setControl(pipelineTreeTableComposite);

        return result;
    }

    /**
     * Create the results tab and all its functionality
     * @param parent The parent
     * @return The results tab
     */
    private CTabFolder createResultsTabFolder(final Composite parent) {
        // Builds the closable results folder that receives one tab per run. Its listeners keep
        // currentResultDocsViewContainer on the tab in front and switch the window's document
        // toolbar on only when that tab's control is a DocsViewContainer. A disposed tab or any
        // other control switches it off.
        final CTabFolder result = SwtUtils.createCTabFolderWithCloseTabSupport(parent);

        result.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                if (e.item instanceof CTabItem) {
                    final CTabItem tabItem = (CTabItem) e.item;
                    if (tabItem.isDisposed()) {
                        appWindow.enableDocsViews(false);
                    }
                    else if (tabItem.getControl() instanceof DocsViewContainer) {
                        currentResultDocsViewContainer = (DocsViewContainer) tabItem.getControl();
                        appWindow.enableDocsViews(true);
                        appWindow.enableToolbarAggregationView();
                    }
                    else {
                        appWindow.enableDocsViews(false);
                    }
                }
            }
        });

        // Any focus in the results folder makes the window show the aggregation toolbar.
        result.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                appWindow.enableToolbarAggregationView();
            }
        });

        return result;
    }


    /**
     * Builds an eight-column strip: user icon and name, server icon and description, database icon
     * and name, then a collection icon and an editable collection field that grabs the spare
     * width.
     */
    private void createConnectionBar(final Composite parent) {
        final Composite connectionStatusBarComposite = new Composite(parent, SWT.NONE);
        connectionStatusBarComposite.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).spacing(2, 5).create());
        connectionStatusBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        final Label userImage = new Label(connectionStatusBarComposite, SWT.NONE);
        userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
        userImage.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(true).create());

        lblUser = new Label(connectionStatusBarComposite, SWT.NONE);
        lblUser.setLayoutData(DpiGridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1, 1)
                .grab(false, false)
                .exclude(true)
                .create());

        // The user icon and label start excluded from the layout. They are included only when
        // getUserName returns a non-empty name, so a connection without a current user shows no
        // user column.
        if (!getUserName().isEmpty()) {
            lblUser.setText(getUserName());
            ((GridData) userImage.getLayoutData()).exclude = false;
            ((GridData) lblUser.getLayoutData()).exclude = false;
        }
        
        final Label connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

        // Server and database names pass through redactMiddle with a limit of 22 for the label
        // text, while each tooltip keeps the full value.
        final int maxLabelTextLength = 22;
        final Label connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionDescriptionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 2).create());
        String connDesc = connection.getShortString();
        connectionDescriptionLabel.setToolTipText(connDesc);
        connDesc = StringHelpers.redactMiddle(connDesc, maxLabelTextLength);
        connectionDescriptionLabel.setText(connDesc);

        final Label dbImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        final Label dbNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbNameLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 2).create());
        dbNameLabel.setToolTipText(db);
        dbNameLabel.setText(StringHelpers.redactMiddle(db, maxLabelTextLength));

        final Label collImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        collImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

        collectionText = new Text(connectionStatusBarComposite, SWT.BORDER);
        collectionText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(4, -1).create());
        collectionText.setText(collection);
        // Editing the collection name changes where the next run executes and what generated
        // scripts target. The outer tab title follows the collection only while the query is not
        // tied to a file. File-backed queries keep the file name. The preview is regenerated on
        // every change, including when setAggregateQueryFromScript sets this text.
        collectionText.addModifyListener(e -> {
            collection = collectionText.getText();
            if (!currentScriptExistsOnFile) {
                topLevelTabItem.setText("Aggregation: " + collection);
            }
            refreshQueryPreviewTab();
        });
    }

    /**
     * Builds the tool bar with open and save, run, stage editing, and copy and paste groups. Two
     * links follow it, and each opens a reference page with Program.launch.
     */
    private void createToolBar(final Composite parent) {
        final Composite toolBarComposite = new Composite(parent, SWT.NONE);
        toolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        toolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(5).spacing(0, 0).extendedMargins(0, 0, 0, 3).create());

        // 16 logical pixels converted for the current DPI. The same value separates toolbar groups
        // and indents the first link.
        final int spacerWidth = SwtUtils.logical2PhysicalX(16);

        final ToolBar toolBar = new ToolBar(toolBarComposite, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().create());

        final ToolItem loadAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
        loadAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
        loadAggregateQueryToolItem.setToolTipText("&Open an aggregate query");
        loadAggregateQueryToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openScript();
            }
        });

        // Pop-up menu for the Save drop-down. It is parented to the shell and positioned by hand
        // under the item when its arrow is clicked.
        final Menu openSaveMenu = new Menu(getShell(), SWT.POP_UP);

        final AccMenuItem saveAggregateMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveAggregateMenuItem.setText("Save the current aggregate query");
        saveAggregateMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                saveScript();
            }
        });

        final AccMenuItem saveAsAggregateMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveAsAggregateMenuItem.setText("Save the current aggregate query as...");
        saveAsAggregateMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                saveScriptAs();
            }
        });

        final ToolItem saveAggregateToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        saveAggregateToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
        saveAggregateToolItem.setToolTipText("Save the current aggregate query");
        saveAggregateToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // A click on the arrow part of a drop-down item reports SWT.ARROW in detail. The
                // menu is then placed at the item's bottom-left corner, converted to display
                // coordinates. A click on the main part saves directly.
                if (e.detail == SWT.ARROW) {
                    final Rectangle bounds = saveAggregateToolItem.getBounds();
                    Point p = new Point(bounds.x, bounds.y + bounds.height);
                    p = toolBar.toDisplay(p);
                    openSaveMenu.setLocation(p.x, p.y);
                    openSaveMenu.setVisible(true);
                }
                else {
                    saveScript();
                }
            }
        });

        // Separator with a fixed width acts as a gap between groups, with a disabled zero-size
        // label set as its control. The same pattern repeats for each gap.
        final ToolItem spacer1 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer1.setWidth(spacerWidth);
        final Label dummyLabel1 = new Label(toolBar, SWT.NULL);
        dummyLabel1.setEnabled(false);
        dummyLabel1.setSize(0, 0);
        spacer1.setControl(dummyLabel1);

        executeFullPipelineToolItem = new ToolItem(toolBar, SWT.PUSH);
        executeFullPipelineToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        executeFullPipelineToolItem.setToolTipText("Execute full pipeline (F5)");
        executeFullPipelineToolItem.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                executeFullPipeline();
            }
        });

        showInputToSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
        showInputToSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
        showInputToSelectedStageToolItem.setToolTipText("Show the input to the selected stage (F6)");
        showInputToSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    showInputToStage(selectedStageEntry);
                }
            }
        });

        showOutputFromSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
        showOutputFromSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
        showOutputFromSelectedStageToolItem.setToolTipText("Show the output from the selected stage (F7)");
        showOutputFromSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    showOutputFromStage(selectedStageEntry);
                }
            }
        });

        final ToolItem clearResultsToolItem = new ToolItem(toolBar, SWT.PUSH);
        clearResultsToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clear_result_tabs_gt.png"));
        clearResultsToolItem.setToolTipText("Clear the result tabs");
        clearResultsToolItem.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                clearResults();
            }
        });

        final ToolItem spacer2 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer2.setWidth(spacerWidth);
        final Label dummyLabel2 = new Label(toolBar, SWT.NULL);
        dummyLabel2.setEnabled(false);
        dummyLabel2.setSize(0, 0);
        spacer2.setControl(dummyLabel2);

        final Menu addNewStageMenu = new Menu(getShell(), SWT.POP_UP);

        final AccMenuItem addNewStageMenuItem = new AccMenuItem(addNewStageMenu, SWT.PUSH);
        addNewStageMenuItem.setText("&Add New Stage");
        addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Read before adding so the follow-up matches where the user was. On the Pipeline
                // tab the new row is selected. From any other tab, the new stage's tab is opened,
                // since its index equals its number.
                final boolean onPipelineTab = isShowingPipelineTab();
                final int stageNum = addNewStage();
                if (onPipelineTab) {
                    selectStage(stageNum);
                }
                else {
                    aggregationQueryTabFolder.setSelection(stageNum);
                }
            }
        });

        final AccMenuItem addNewStageBeforeSelectedStageMenuItem = new AccMenuItem(addNewStageMenu, SWT.PUSH);
        addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before Selected Stage");
        addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    // On a stage tab the selected stage is that tab's entry. From the Options or
                    // Preview tab, getSelectedStageEntry returns null, so nothing is added there.
                    final boolean onPipelineTab = isShowingPipelineTab();
                    final boolean onStageTab = !onPipelineTab && isShowingStageTab();
                    addNewStage(selectedStageEntry.stageNum);
                    if (onPipelineTab) {
                        // After this operation, the selected stage will be one after the newly added stage.
                        selectStage(selectedStageEntry.stageNum);
                    }
                    else if (onStageTab) {
                        // The selected entry's number went up by one, so stageNum - 1 is both the
                        // new stage's number and its tab index.
                        aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum - 1);
                    }
                }
            }
        });

        final AccMenuItem addNewStageAfterSelectedStageMenuItem = new AccMenuItem(addNewStageMenu, SWT.PUSH);
        addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter Selected Stage");
        addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    final boolean onPipelineTab = isShowingPipelineTab();
                    final boolean onStageTab = !onPipelineTab && isShowingStageTab();
                    // Inserting after the selected stage leaves its number unchanged, so stageNum
                    // + 1 points at the new stage in both the tree and the folder.
                    addNewStage(selectedStageEntry.stageNum + 1);
                    if (onPipelineTab) {
                        selectStage(selectedStageEntry.stageNum + 1);
                    }
                    else if (onStageTab) {
                        aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum + 1);
                    }
                }
            }
        });

        final ToolItem addNewStageToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        addNewStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
        addNewStageToolItem.setToolTipText("Add a new stage to the pipeline");
        addNewStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (e.detail == SWT.ARROW) {
                    final Rectangle bounds = addNewStageToolItem.getBounds();
                    Point p = new Point(bounds.x, bounds.y + bounds.height);
                    p = toolBar.toDisplay(p);
                    addNewStageMenu.setLocation(p.x, p.y);
                    addNewStageMenu.setVisible(true);
                }
                else {
                    final boolean onPipelineTab = isShowingPipelineTab();
                    final int stageNum = addNewStage();
                    if (onPipelineTab) {
                        selectStage(stageNum);
                    }
                    else {
                        aggregationQueryTabFolder.setSelection(stageNum);
                    }
                }
            }
        });

        final ToolItem editStageToolItem = new ToolItem(toolBar, SWT.PUSH);
        editStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_gt.png"));
        editStageToolItem.setToolTipText("Edit the selected stage");
        editStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
                }
            }
        });

        final ToolItem moveStageUpToolItem = new ToolItem(toolBar, SWT.PUSH);
        moveStageUpToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
        moveStageUpToolItem.setToolTipText("Move the selected stage up to earlier in the pipeline");
        moveStageUpToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    // Read before moving, because moveStageUp disposes and recreates both swapped
                    // tabs. Afterwards the moved entry's stageNum has dropped by one and serves as
                    // the tab index that brings its tab back to front.
                    final boolean onStageTab = isShowingStageTab();
                    moveStageUp(selectedStageEntry);
                    if (onStageTab) {
                        // After this operation, the selected stage will be previous stage.
                        aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
                    }
                }
            }
        });

        final ToolItem moveStageDownToolItem = new ToolItem(toolBar, SWT.PUSH);
        moveStageDownToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
        moveStageDownToolItem.setToolTipText("Move the selected stage down to later in the pipeline");
        moveStageDownToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    // Same pattern as moving up. After the swap the entry's stageNum has grown by
                    // one and is used as the new tab index.
                    final boolean onStageTab = isShowingStageTab();
                    moveStageDown(selectedStageEntry);
                    if (onStageTab) {
                        // After this operation, the selected stage will be next stage.
                        aggregationQueryTabFolder.setSelection(selectedStageEntry.stageNum);
                    }
                }
            }
        });

        final ToolItem deleteStageIconToolItem = new ToolItem(toolBar, SWT.PUSH);
        deleteStageIconToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
        deleteStageIconToolItem.setToolTipText("Delete the selected stage from the pipeline");
        deleteStageIconToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final StageEntry selectedStageEntry = getSelectedStageEntry();
                if (selectedStageEntry != null) {
                    deleteStage(selectedStageEntry);
                }
            }
        });

        final ToolItem spacer3 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer3.setWidth(spacerWidth);
        final Label dummyLabel3 = new Label(toolBar, SWT.NULL);
        dummyLabel3.setEnabled(false);
        dummyLabel3.setSize(0, 0);
        spacer3.setControl(dummyLabel3);

        final ToolItem copyAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
        copyAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
        copyAggregateQueryToolItem.setToolTipText("Copies the current aggregate query to the clipboard");
        copyAggregateQueryToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                copyScript();
            }
        });

        final ToolItem pasteAggregateQueryToolItem = new ToolItem(toolBar, SWT.PUSH);
        pasteAggregateQueryToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));
        pasteAggregateQueryToolItem.setToolTipText("Pastes an aggregate query from the clipboard");
        pasteAggregateQueryToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                pasteScript();
            }
        });

        final Link operatorReferenceLink = new Link(toolBarComposite, SWT.NONE);
        // The first link is indented by the spacer width plus one pixel, and both links use
        // different vertical indents on macOS.
        operatorReferenceLink.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(1 + spacerWidth, OperatingSystem.isMac() ? 4 : 2).create());
        operatorReferenceLink.setText("<a>Operator Quick Reference</a>");
        operatorReferenceLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Opens the operator reference page with the system's default handler for the
                // address.
                Program.launch("http://vendor.example/aggregation/operator-quick-reference/");
            }
        });

        final Link aggregationTutorialLink = new Link(toolBarComposite, SWT.NONE);
        aggregationTutorialLink.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(OperatingSystem.isMac() ? 0 : 6, OperatingSystem.isMac() ? 4 : 2).create());
        aggregationTutorialLink.setText("<a>Aggregation Tutorial</a>");
        aggregationTutorialLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                Program.launch("http://vendor.example/aggregation/tutorial/");
            }
        });
    }

    /**
     * Selects the specified stage in the pipeline tree.
     * @param stageNum The stage number.
     */
    private void selectStage(final int stageNum) {
        // Selects the tree row for a 1-based stage number. Numbers outside 1..stages.size(), and
        // rows that TreeScanner.find cannot match, are ignored without error.
        if (stageNum < 1 || stageNum > stages.size()) return;

        // Retrieve the corresponding stage entry
        final StageEntry stageEntry = stages.get(stageNum - 1);
        if (stageEntry == null) return;

        // Retrieve the corresponding tree item
        final TreeItem treeItem = TreeScanner.find(pipelineTreeViewer.getTree().getItems(), stageEntry);
        if (treeItem == null) return;

        // Select the tree item
        pipelineTreeViewer.getTree().setSelection(treeItem);
    }

    public void toggleQueryPreview() {
        if (isShowingQueryPreviewTab) {
            hideQueryPreviewTab();
        }
        else {
            showQueryPreviewTab();
        }
    }

    /**
     * Creates the preview tab on first use, appended after every other tab, and brings it to
     * front.
     */
    private void showQueryPreviewTab() {
        if (queryPreviewTabItem == null) {
            createQueryPreviewTab(aggregationQueryTabFolder);
        }
        aggregationQueryTabFolder.setSelection(queryPreviewTabItem);
        isShowingQueryPreviewTab = true;
    }

    /**
     * Whether the preview is in front must be read before disposing it. Both fields are nulled so
     * refreshQueryPreviewTab stops writing to a disposed editor. If the preview was in front, the
     * Pipeline tab and its tree take the selection and focus.
     */
    private void hideQueryPreviewTab() {
        final boolean onQueryPreviewTab = aggregationQueryTabFolder.getSelection() == queryPreviewTabItem;
        if (queryPreviewTabItem != null && !queryPreviewTabItem.isDisposed()) {
            queryPreviewTabItem.dispose();
        }
        queryPreviewTabItem = null;
        queryPreviewEditor = null;
        isShowingQueryPreviewTab = false;
        if (onQueryPreviewTab) {
            aggregationQueryTabFolder.setSelection(0);
            pipelineTreeViewer.getTree().setFocus();
        }
    }

    /**
     * Relies on the Pipeline tab always being at index 0.
     */
    private boolean isShowingPipelineTab() {
        return aggregationQueryTabFolder.getSelectionIndex() == 0;
    }

    /**
     * True for indices 1 to stages.size(), the range the stage tabs occupy. With 3 stages, index 3
     * is a stage tab and index 4 is Options or Preview.
     */
    private boolean isShowingStageTab() {
        final int selIdx = aggregationQueryTabFolder.getSelectionIndex();
        return selIdx > 0 && selIdx <= stages.size();
    }

    /**
     * The answer depends on the front tab. On the Pipeline tab it is the first selected tree row.
     * On a stage tab it is the entry at index minus one. On Options or Preview it is null.
     */
    private StageEntry getSelectedStageEntry() {
        if (isShowingPipelineTab()) {

            StageEntry selectedStageEntry = null;
            final ISelection selection = pipelineTreeViewer.getSelection();
            if (selection instanceof TreeSelection) {
                final TreeSelection treeSelection = (TreeSelection) selection;
                final TreePath[] treePaths = treeSelection.getPaths();
                if (treePaths != null && treePaths.length > 0) {
                    final Object firstSegment = treePaths[0].getFirstSegment();
                    if (firstSegment instanceof StageEntry) {
                        selectedStageEntry = (StageEntry) firstSegment;
                    }
                }
            }
            return selectedStageEntry;
        }
        else if (isShowingStageTab()) {
            final int selIdx = aggregationQueryTabFolder.getSelectionIndex();
            return stages.get(selIdx - 1);
        }
        else {
            return null;
        }
    }

    /**
     * Swaps with the entry at index stageNum, which is the next stage; the last stage is left
     * alone. Example: stage 2 of 3 swaps with stages.get(2), stage 3.
     */
    private void moveStageDown(final StageEntry lhsStageEntry) {
        if (lhsStageEntry.stageNum < stages.size()) {
            final StageEntry rhsStageEntry = stages.get(lhsStageEntry.stageNum);
            swapStages(lhsStageEntry, rhsStageEntry);
            setQueryHasBeenModified();
        }
    }

    /**
     * Swaps with the entry at index stageNum - 2, the previous stage; stage 1 is left alone.
     * Example: stage 3 swaps with stages.get(1), stage 2.
     */
    private void moveStageUp(final StageEntry lhsStageEntry) {
        if (lhsStageEntry.stageNum > 1) {
            final StageEntry rhsStageEntry = stages.get(lhsStageEntry.stageNum - 2);
            swapStages(lhsStageEntry, rhsStageEntry);
            setQueryHasBeenModified();
        }
    }

    private void clearResults() {
        SwtUtils.closeAllTabs(resultsTabFolder);
    }

    /**
     * Executes the full pipeline.
     */
    private void executeFullPipeline() {
        // Runs every stage in order. Disabled ones are skipped because treatLastStageAsEnabled is
        // false. The three callbacks cover each outcome. An empty effective pipeline, such as when
        // every stage is disabled, shows the whole collection through a find call. Cursor output
        // becomes a live cursor view. Inline and explain results become a static document list.
        executePipeline(stages.size(), false, (findCallChain) -> {
            // Each callback runs on the UI thread, adds its own closable tab, records the view as
            // the current result container and brings the tab to front.
            final CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            executeFullPipelineTabItem.setText("Full pipeline");

            final LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView()) {
                // Focusing the view also switches the window to the aggregation toolbar, and
                // starting an export enlarges the window's task bar.
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                }
            };
            liveCollectionView.setActivateExport(true);
            // Shows the find call chain produced by executePipeline against this composite's
            // connection, database and current collection.
            liveCollectionView.showQueryResult(connection, db, collection, findCallChain);
            executeFullPipelineTabItem.setControl(liveCollectionView);

            currentResultDocsViewContainer = liveCollectionView;

            resultsTabFolder.setSelection(executeFullPipelineTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        }, (cursor, duration) -> {
            final CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            executeFullPipelineTabItem.setText("Full pipeline");

            final LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView()) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                    // Starting an export of anything other than the selected documents closes the
                    // result tab that is in front.
                    if (exportSource != ExportSource.SELECTED_DOCS) {
                        final CTabItem cTabItem = resultsTabFolder.getSelection();
                        if (cTabItem != null && !cTabItem.isDisposed()) {
                            cTabItem.dispose();
                        }
                    }
                }
            };
            liveCursorView.setActivateExport(true);
            liveCursorView.setExportText("Aggregation Output");
            liveCursorView.setQueryDuration(duration);
            executeFullPipelineTabItem.setControl(liveCursorView);

            currentResultDocsViewContainer = liveCursorView;

            resultsTabFolder.setSelection(executeFullPipelineTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        }, (documents, duration) -> {
            final CTabItem executeFullPipelineTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            // The title adds the document count with the word result, pluralised by
            // StringHelpers.pluralise.
            executeFullPipelineTabItem.setText("Full pipeline, " + documents.size() + " " + StringHelpers.pluralise("result", documents.size()));

            final StaticDocumentsView staticDocumentsView = new StaticDocumentsView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView(), documents.size() > 1) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                }
            };
            staticDocumentsView.setActivateExport(true);
            staticDocumentsView.setQueryDuration(duration);
            staticDocumentsView.showDocuments(documents);
            executeFullPipelineTabItem.setControl(staticDocumentsView);

            currentResultDocsViewContainer = staticDocumentsView;

            resultsTabFolder.setSelection(executeFullPipelineTabItem);

            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        });
    }

    /**
     * Sets the collection, stages and options of the aggregate query from the specified script.
     * @param script The script.
     * @return True if the aggregate query was set successfully.
     */
    public boolean setAggregateQueryFromScript(final String script) {
        // The parser reports each aggregate call it finds through newAggregateCommand and each
        // broken call through exceptionOnAggregateCommand. Both are collected here and judged only
        // after parse returns.
        final List<Triple<String, List<StageEntry>, Map<String, Object>>> aggregateCommands = new ArrayList<>();
        final List<AggregationCommandParser.AggregationCommandParsingException> errors = new ArrayList<>();
        final AggregationCommandParser handler = new AggregationCommandParser(script) {
            @Override
            protected void exceptionOnAggregateCommand(final AggregationCommandParser.AggregationCommandParsingException ex) {
                errors.add(ex);
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void newAggregateCommand(final String collectionName, List<Pair<String, String>> stageSource, final Map<String, Object> options) {
                // Stages are numbered from 1 in script order, which setStages relies on. Each pair
                // holds the operator first and the specification text second.
                final List<StageEntry> stages = new ArrayList<>(stageSource.size());
                for (int i = 0; i < stageSource.size(); i++) {
                    stages.add(new StageEntry(i + 1, stageSource.get(i).getFirst(), stageSource.get(i).getSecond()));
                }

                aggregateCommands.add(new Triple(collectionName, stages, options));
            }
        };

        try {
            handler.parse();
            Logger.debug("Aggregate script parsing finished:\nSyntax errors: {0}\nAggr errors: {1}\nAggrs: {2}", handler.getSyntaxErrors(), errors, aggregateCommands);
            // Checks run in order: syntax errors first, then command errors, then exactly one
            // aggregate call. A single command error is rethrown as is so its own message reaches
            // the dialog. Several errors are joined under one message, with the first as the
            // cause.
            if (handler.getSyntaxErrors().size() > 0) {
                throw new Exception("Syntax errors on script:\n" + String.join("\n", handler.getSyntaxErrors()));
            }
            if (errors.size() > 0) {
                if (errors.size() == 1) {
                    throw errors.get(0);
                }
                final String errorMessages = String.join("\n", errors.stream().map(Throwable::getMessage).collect(Collectors.toList()));
                throw new Exception("Multiple errors:\n" + errorMessages, errors.get(0));
            }
            if (aggregateCommands.size() < 1) {
                throw new IllegalStateException("Script does not contain a valid aggregation query");
            }
            if (aggregateCommands.size() > 1) {
                throw new IllegalStateException("Script should contain only one aggregation query");
            }

            boolean cursorSelected = false;
            boolean allowDiskUseSelected = false;
            boolean explainSelected = false;
            final String collectionName = aggregateCommands.get(0).first;
            final List<StageEntry> newStages = aggregateCommands.get(0).second;
            final Map<String, Object> options = aggregateCommands.get(0).third;
            // The cursor option counts as selected only when it is a map containing batchSize. The
            // batch size value itself is not read.
            if (options.containsKey("cursor")) {
                final Object cursor = options.get("cursor");
                if (cursor instanceof Map && ((Map)cursor).containsKey("batchSize")) {
                    cursorSelected = true;
                }
            }
            if (options.containsKey("allowDiskUse")) {
                // The value is read as text and passed to Boolean.parseBoolean, so only text equal
                // to true, ignoring case, switches the option on.
                final boolean allowDiskUse = Boolean.parseBoolean(StringHelpers.nullToEmpty(options.get("allowDiskUse")));
                if (allowDiskUse) {
                    allowDiskUseSelected = true;
                }
            }
            if (options.containsKey("explain")) {
                final boolean explain = Boolean.parseBoolean(StringHelpers.nullToEmpty(options.get("explain")));
                if (explain) {
                    explainSelected = true;
                }
            }

            // The model changes only after every check has passed, so a failed parse leaves the
            // current query untouched. Setting the collection text fires its modify listener,
            // which retitles the tab and refreshes the preview. The option flags are written
            // afterwards and pushed into the check boxes.
            setStages(newStages);
            this.collection = collectionName;
            this.collectionText.setText(this.collection);
            this.isCursorOptionSelected = cursorSelected;
            this.isAllowDiskUseOptionSelected = allowDiskUseSelected;
            this.isExplainOptionSelected = explainSelected;
            refreshOptionsTab();
            return true;
        } catch (final Exception e) {
            // Every failure, including the checks above, is logged at debug level, shown in an
            // error dialog and reported as false. Callers then keep their previous file state.
            Logger.debug(e, "Unable to parse script.");
            MessageDialog.openError(
                    getShell(),
                    "Aggregate Query Parse Error",
                    "Unable to parse the aggregate query script:" + "\n\n" + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the file name (w/out the path) of the specified script as the tab name.
     * @param scriptPath The absolute path of the script file.
     */
    public void setScriptFileNameAsTabName(final String scriptPath) {
        // Keeps only the last path element, so a path ending in q.js titles the tab q.js. Nothing
        // happens if this control is not inside a tab item.
        final String scriptFileName = new File(scriptPath).getName();
        CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
        if (tabItem != null) {
            tabItem.setText(scriptFileName);
        }
    }

    /**
     * Every edit clears both flags, so the next promptToSave asks again.
     */
    private void setQueryHasBeenModified() {
        this.currentScriptIsSaved = false;
        this.alreadyPromptedToSave = false;
    }

    /**
     * Asks once to save unsaved edits, and only for queries tied to a file, so new or pasted
     * queries are never prompted. The prompted flag is set before the dialog opens, so answering
     * no also suppresses further prompts until the next edit. The tab is brought to front first so
     * the user sees which query is meant.
     */
    public void promptToSave(final Shell shell) {
        if (!this.currentScriptExistsOnFile || this.alreadyPromptedToSave) {
            return;
        }
        this.alreadyPromptedToSave = true;

        if (isDisposed()) return;
        if (!this.currentScriptIsSaved) {
            final CTabItem tabItem = SwtUtils.getCTabItemOfControl(this);
            if (tabItem == null) return;

            // Falls back to a generic name when the tab title is blank.
            final String tabName = Strings.nullToEmpty(tabItem.getText()).trim().isEmpty()
                    ? "current aggregate query"
                    : ("aggregate query '" + tabItem.getText() + "'");

            // Switch to this tab, so that it's "shown" to the user
            SwtUtils.switchToTabOfControl(this);

            if (MessageDialog.openQuestion(shell, "Save Aggregate Query", "The " + tabName + " contains unsaved changes.\n\n" + "Would you like to save the changes now?")) {
                saveScript();
            }
        }
    }

    /**
     * Prompts for a script file and loads the aggregate query it contains.
     */
    @Override
    public void openScript() {
        // Offers to save first because loading replaces the current stages. The file is read by
        // SwtUtils.asyncOpenFile. Both of its callbacks check disposal and then use asyncExec to
        // reach the UI thread before showing dialogs or touching widgets.
        try {
            promptToSave(getShell());

            SwtUtils.asyncOpenFile(
                    getShell(),
                    "Open Aggregate Query Script",
                    new String[]{"*.js", "*.txt", "*.*"},
                    new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"},
                    (final Throwable exception) -> {
                        if (isDisposed()) return;
                        getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Open Aggregate Query Script", "Could not open aggregate query script:" + "\n\n" + exception.getMessage()));
                    },
                    (final String scriptPath, final String script) -> {
                        if (isDisposed()) return;

                        getDisplay().asyncExec(() -> {
                            // File state changes only when parsing succeeded. A loaded file counts
                            // as saved, is marked as existing on disk, and gives its name to the
                            // tab.
                            if (setAggregateQueryFromScript(script)) {
                                // Success
                                currentScriptPath = scriptPath;
                                currentScriptIsSaved = true;
                                currentScriptExistsOnFile = true;
                                setScriptFileNameAsTabName(scriptPath);
                            }
                        });
                    });
        } catch (final Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Replaces the query with text from the clipboard after offering to save the current one.
     * Clipboard contents that are not text are ignored without a message.
     */
    private void pasteScript() {
        // Save current query, if required
        promptToSave(getShell());

        try {
            @SuppressWarnings("RedundantTypeArguments") final TextTransfer textTransfer = TextTransfer.getInstance();
            final Clipboard cb = new Clipboard(getDisplay());
            final Object rawContents = cb.getContents(textTransfer);
            // The clipboard is disposed as soon as the text has been read.
            cb.dispose();

            if (!(rawContents instanceof String)) return;

            // Line endings are normalised to line feeds before parsing.
            final String script = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds((String) rawContents);
            if (isDisposed()) return;

            // Success
            if (setAggregateQueryFromScript(script)) {
                // Net state after a successful paste: saved flag true, no path and not tied to a
                // file. promptToSave therefore never asks about it, and Save goes to Save As.
                setQueryHasBeenModified();

                currentScriptPath = null;
                currentScriptIsSaved = true;
                currentScriptExistsOnFile = false;
            }
        } catch (final Throwable t) {
            MessageDialog.openInformation(getShell(), "Paste Aggregation Query", "Could not paste aggregation query:" + "\n\n" + t.getMessage());
        }
    }

    /**
     * Validates every stage first. Writes to the current path only if that file still exists on
     * disk. Otherwise, including for a query never saved, it falls through to Save As.
     */
    @Override
    public void saveScript() {
        if (!checkAggregateQueryIsValid()) {
            return;
        }
        if (this.currentScriptPath != null && new File(this.currentScriptPath).exists()) {
            doSaveScript(this.currentScriptPath);
        }
        else {
            saveScriptAs();
        }
    }

    /**
     * The dialog itself confirms overwriting an existing file. A null path means the user
     * cancelled.
     */
    @Override
    public void saveScriptAs() {
        if (!checkAggregateQueryIsValid()) {
            return;
        }
        try {
            final FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
            fileDialog.setText("Save Aggregate Query Script");
            fileDialog.setOverwrite(true);
            fileDialog.setFilterExtensions(new String[]{"*.js", "*.txt", "*.*"});
            fileDialog.setFilterNames(new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"});
            final String scriptPath = fileDialog.open();

            // User may have cancelled the dialog
            if (scriptPath == null) return;

            doSaveScript(scriptPath);
        } catch (final Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    /**
     * Writes the whole pipeline with every stage, disabled ones included, because
     * createAggregateQueryString does not look at the enabled flag.
     */
    private void doSaveScript(final String scriptPath) {
        final String script = createAggregateQueryString(stages.size());
        // The write is asynchronous. On success the file state is updated and the tab retitle is
        // posted to the UI thread. On failure the error is logged and, while the window is still
        // open, shown in a dialog on the UI thread.
        StringHelpers.asyncWriteToFile(
                scriptPath,
                script,
                () -> {
                    currentScriptPath = scriptPath;
                    currentScriptIsSaved = true;
                    currentScriptExistsOnFile = true;
                    alreadyPromptedToSave = false;
                    getDisplay().asyncExec(() -> {
                        if (!isDisposed()) {
                            setScriptFileNameAsTabName(scriptPath);
                        }
                    });
                },
                (exception) -> {
                    Logger.debug(exception);
                    if (isDisposed()) return;
                    getDisplay().asyncExec(() -> {
                        if (appWindow == null || appWindow.getShell() == null || appWindow.getShell().isDisposed()) return;
                        MessageDialog.openError(appWindow.getShell(), "Save Aggregate Query Script", "Could not save aggregate query script:" + "\n\n" + exception.getMessage());
                    });
                },
                "Aggregation");
    }

    /**
     * Parses each stage's specification and stops at the first invalid one, reporting it with a Go
     * To Error choice and returning false so the save is abandoned. Only JSON syntax is checked;
     * the operator names are not.
     */
    private boolean checkAggregateQueryIsValid() {
        final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        for (StageEntry stage : stages) {

            // Wrap the specification into an outer object, so that specifications that do not
            // begin with an inner object (e.g.: $group, or $project operators) do not error.
            try {
                final String specDoc = "{spec:\n" + stage.specification + "\n}";
                jsonParser.parse(specDoc);
            }
            catch (final JsonParseException e) {
                // The dialog is posted to the UI thread while false is returned at once. Run
                // controls are re-enabled there unless a run is in progress.
                getDisplay().asyncExec(() -> {
                    if (!isExecuting.get()) {
                        enableExecution();
                    }


                    // The reported row is reduced by one to undo the extra first line added by the
                    // wrapper, so it points into the stage editor's own text. The column needs no
                    // change because the specification starts on a line of its own.
                    int result = MessageDialogs.openDialog(
                            getShell(),
                            "Stage " + stage.stageNum + " specification contains errors",
                            "The aggregation query cannot be saved as the specification of Stage " + stage.stageNum + " contains invalid JSON:\n" + e.getMessage() + " at line " + (e.getErrRow() - 1) + ", col " + e.getErrCol() + "\n\n" + "Please correct any errors and then try saving again.",
                            MessageDialog.ERROR,
                            "Go To &Error",
                            "&Cancel", true);
                    if (result == IDialogConstants.OK_ID) {
                        goToError(stage.stageNum, e.getErrRow() - 1, e.getErrCol());
                    }
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a new stage to the end of aggregation query.
     * @return The stage number of the newly added stage.
     */
    public int addNewStage() {
        // The new stage goes after the last one, so with 3 stages it becomes stage 4.
        final int stageNum = stages.size() + 1;
        addNewStage(stageNum);
        return stageNum;
    }

    /**
     * Adds a new stage to the aggregation query.
     * @param stageNum The position.
     */
    public void addNewStage(final int stageNum) {
        // The position is clamped into 0..size. With 3 stages, addNewStage(0) inserts at the front
        // and addNewStage(10) appends as stage 4. The new entry is a $match with an empty object
        // body.
        final int stageIdx = Math.min(Math.max(stageNum - 1, 0), stages.size());
        final StageEntry newStageEntry = new StageEntry(stageIdx + 1, "$match", "{\n\n}");
        stages.add(stageIdx, newStageEntry);

        final int n = stages.size();
        // Every entry after the insertion point moved down one place, so its number and tab title
        // are incremented to keep stageNum equal to index plus one.
        for (int i = stageIdx + 1; i < n; i++) {
            final StageEntry stageEntry = stages.get(i);
            stageEntry.stageNum++;
            updateStageTabText(stageEntry);
        }

        // The tree gets a fresh array snapshot and rebuilds its rows. The new tab is created after
        // renumbering, so inserting it at index stageNum puts it in front of the later stage tabs.
        pipelineTreeViewer.setInput(stages.toArray());
        createStageTab(newStageEntry);
        setQueryHasBeenModified();
        refreshQueryPreviewTab();
    }

    /**
     * Replaces the whole pipeline. Entries are used as given, so their stageNum values must
     * already run 1, 2, 3 in list order. Old tabs are disposed first, then one tab per entry is
     * inserted at its number. The query is not marked as modified here.
     */
    public void setStages(final List<StageEntry> stages) {
        deleteAllStages();

        for (final StageEntry stage : stages) {
            this.stages.add(stage);
            createStageTab(stage);
        }

        // The tree is given a fresh array snapshot, and the preview is regenerated, if shown, from
        // the new list.
        pipelineTreeViewer.setInput(this.stages.toArray());
        refreshQueryPreviewTab();
    }

    /**
     * Exchanges two entries' list slots and numbers, then disposes and recreates both tabs so each
     * sits at its new index. Example with A as stage 1 and B as stage 2, moving B up: B's tab is
     * rebuilt at index 1, then A's at index 2. Recreated tabs get fresh editors built from the
     * stored specification. Callers mark the query as modified.
     */
    public void swapStages(final StageEntry lhsStage, final StageEntry rhsStage) {
        // Both slots are written using the old numbers before the numbers are exchanged.
        // Exchanging the numbers first would put each entry back in its own slot.
        stages.set(lhsStage.stageNum - 1, rhsStage);
        stages.set(rhsStage.stageNum - 1, lhsStage);

        final int tmpStageNum = lhsStage.stageNum;
        lhsStage.stageNum = rhsStage.stageNum;
        rhsStage.stageNum = tmpStageNum;

        removeStageTab(lhsStage);
        createStageTab(lhsStage);

        removeStageTab(rhsStage);
        createStageTab(rhsStage);

        pipelineTreeViewer.setInput(stages.toArray());
        refreshQueryPreviewTab();
    }

    /**
     * Builds the Enable or Disable item for a stage. With no stage, or an enabled one, it reads
     * Disable Stage with a grey icon; for a disabled stage it reads Enable Stage with a green
     * icon. The item is disabled when there is no stage.
     */
    private void createToggleEnabledStateMenuItem(final StageEntry selectedStageEntry, final Menu menu) {
        final AccMenuItem menuItem = new AccMenuItem(menu, SWT.NONE);
        menuItem.setImage(ImageSource.getImage((selectedStageEntry == null || selectedStageEntry.enabled) ? "/t3/utils/fc/16x16/light_circle_gray.png" : "/t3/utils/fc/16x16/light_circle_green.png"));
        menuItem.setText((selectedStageEntry == null || selectedStageEntry.enabled) ? "Disable Stage" : "Enable Stage");
        menuItem.setEnabled(selectedStageEntry != null);
        menuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (selectedStageEntry != null) {
                    toggleEnableStage(selectedStageEntry);
                }
            }
        });
    }

    /**
     * Flips the enabled flag. Disabled stages stay in generated scripts but are skipped at
     * execution, except as the last stage of a Show Output run. Only this stage's tab title and
     * tree row are refreshed.
     */
    private void toggleEnableStage(final StageEntry stage) {
        stage.enabled = !stage.enabled;
        updateStageTabText(stage);
        pipelineTreeViewer.update(stage, null);
        setQueryHasBeenModified();
        refreshQueryPreviewTab();
    }

    /**
     * Prompts to delete the specified stage and deletes them if confirmed.
     *
     * @param stage The stage.
     */
    public void deleteStage(final StageEntry stage) {
        // Every delete action in this composite asks for confirmation here, and doDeleteStage runs
        // only on yes.
        boolean proceed = MessageDialog.openQuestion(getShell(),
                "Delete Stage " + stage.stageNum + "?",
                "This will delete Stage " + stage.stageNum + ".\n\nDo you wish to proceed?");
        if (proceed) {
            doDeleteStage(stage);
        }
    }

    /**
     * Deletes the specified stage.
     *
     * @param stage The stage.
     */
    private void doDeleteStage(final StageEntry stage) {
        // The entry is removed by its number before any renumbering, so stageNum must still match
        // its position at this point.
        stages.remove(stage.stageNum - 1);
        removeStageTab(stage);

        // Entries from the removed index onward moved up one place, so their numbers and tab
        // titles drop by one. Deleting stage 2 of 4 turns stages 3 and 4 into 2 and 3.
        final int i = stage.stageNum - 1;
        final int n = stages.size();
        for (int k = i; k < n; k++) {
            final StageEntry stageEntry = stages.get(k);
            stageEntry.stageNum--;
            updateStageTabText(stageEntry);
        }

        pipelineTreeViewer.setInput(stages.toArray());
        setQueryHasBeenModified();
        refreshQueryPreviewTab();
    }

    /**
     * Closes all stages, removing them as well as their corresponding tabs.
     */
    private void deleteAllStages() {
        // Tabs are disposed while the entries are still in the list. The list is then cleared and
        // the tree emptied.
        stages.forEach(this::removeStageTab);
        stages.clear();
        pipelineTreeViewer.setInput(stages.toArray());
        refreshQueryPreviewTab();
    }

    /**
     * Finds the tab whose item data is this very entry, by identity, and disposes it. An entry
     * with no tab is ignored.
     */
    public void removeStageTab(final StageEntry stage) {
        for (CTabItem cTabItem : aggregationQueryTabFolder.getItems()) {
            if (stage == cTabItem.getData()) {
                cTabItem.dispose();
                break;
            }
        }
    }

    /**
     * Retitles the tab holding this entry, matched by identity, with getText(true). Used after
     * renumbering or toggling enabled.
     */
    public void updateStageTabText(final StageEntry stage) {
        for (CTabItem cTabItem : aggregationQueryTabFolder.getItems()) {
            if (stage == cTabItem.getData()) {
                cTabItem.setText(stage.getText(true));
                break;
            }
        }
    }

    /**
     * Inserts the stage's tab at folder index stageNum, right after the previous stage's tab, with
     * an operator combo above a JSON editor. Edits write straight into the StageEntry, mark the
     * query modified, and refresh the tree row and preview. The editor's context menu and key
     * listener act on this entry.
     */
    public CTabItem createStageTab(final StageEntry stageEntry) {
        final CTabItem result = SwtUtils.createControlDisposingCTabItem(aggregationQueryTabFolder, SWT.NONE, stageEntry.stageNum);
        result.setData(stageEntry);
        result.setText(stageEntry.getText(true));
        result.setShowClose(false);

        final Composite stageComposite = new Composite(aggregationQueryTabFolder, SWT.NONE);
        stageComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        stageComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());

        final Composite stageToolBarComposite = new Composite(stageComposite, SWT.NONE);
        stageToolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        stageToolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, OperatingSystem.isMac() ? 1 : 3).spacing(0, 0).create());

        final Combo stageOperatorCombo = new Combo(stageToolBarComposite, SWT.DROP_DOWN);
        stageOperatorCombo.setLayoutData(DpiGridDataFactory.fillDefaults().indent(OperatingSystem.isMac() ? 4 : 5, 3).create());
        if (isDb32OrLater) {
            stageOperatorCombo.setItems(OPERATORS_32);
        }
        else {
            stageOperatorCombo.setItems(OPERATORS);
        }
        stageOperatorCombo.setText(stageEntry.operator);
        // Per-tab flag kept on the combo. While it is false, choosing another operator replaces
        // the body with that operator's template. Once the user edits the body it becomes true and
        // the body is kept.
        stageOperatorCombo.setData("specificationHasBeenModified", false);

        final JsonEditor stageEditor = new JsonEditor(stageComposite, SWT.NONE, 13, null);
        stageEditor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        // The text is set before the text listener is added, so loading the stored specification
        // does not count as a user edit.
        stageEditor.getViewer().getTextWidget().setText(stageEntry.specification);
        // Offset 2 places the caret after the opening brace and newline of the default body, on
        // its empty middle line.
        stageEditor.getViewer().getTextWidget().setCaretOffset(2);

        stageEditor.getViewer().addTextListener(e -> {
            stageOperatorCombo.setData("specificationHasBeenModified", true);
            stageEntry.specification = stageEditor.getViewer().getTextWidget().getText();

            setQueryHasBeenModified();
            refreshTabs(stageEntry);
        });

        stageOperatorCombo.addModifyListener(e -> {
            if (e.getSource() instanceof Combo) {
                final Combo combo = (Combo) e.getSource();
                stageEntry.operator = combo.getText();

                setQueryHasBeenModified();

                // Generate default query spec
                if (!((Boolean) stageOperatorCombo.getData("specificationHasBeenModified"))) {
                    // Setting the template fires the editor's text listener, which sets the flag
                    // to true, so it is reset to false right after. The body therefore keeps
                    // following the operator until the user types. Picking $sample gives size: 1,
                    // and then picking $limit gives an empty body.
                    stageEntry.specification = generateStageEntrySpecification(stageEntry.operator);
                    stageEditor.getViewer().getTextWidget().setText(stageEntry.specification);
                    stageOperatorCombo.setData("specificationHasBeenModified", false);
                }

                refreshTabs(stageEntry);
            }
        });

        result.setControl(stageComposite);

        // Items are added each time the editor's own context menu opens. A separator goes in first
        // only when the editor already supplied items.
        final Menu stageEditorContextMenu = stageEditor.getEditorContextMenu();
        stageEditorContextMenu.addMenuListener(new MenuAdapter() {
            @Override public void menuShown(final MenuEvent e) {
                if (stageEditorContextMenu.getItems().length > 0) {
                    new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);
                }

                final AccMenuItem executeFullPipelineMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                executeFullPipelineMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
                executeFullPipelineMenuItem.setText("&Execute Full Pipeline");
                executeFullPipelineMenuItem.setAccelerator(SWT.F5);
                executeFullPipelineMenuItem.setEnabled(true);
                executeFullPipelineMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        executeFullPipeline();
                    }
                });

                final AccMenuItem showInputMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                showInputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
                showInputMenuItem.setText("Show Input &To This Stage");
                showInputMenuItem.setAccelerator(SWT.F6);
                showInputMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        showInputToStage(stageEntry);
                    }
                });

                final AccMenuItem showOutputMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                showOutputMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
                showOutputMenuItem.setText("Show Output &From This Stage");
                showOutputMenuItem.setAccelerator(SWT.F7);
                showOutputMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        showOutputFromStage(stageEntry);
                    }
                });

                final AccMenuItem clearResultsMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                clearResultsMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clear_result_tabs_gt.png"));
                clearResultsMenuItem.setText("&Clear Result Tabs");
                clearResultsMenuItem.setEnabled(resultsTabFolder.getItemCount() > 0);
                clearResultsMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        clearResults();
                    }
                });

                new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

                final AccMenuItem addNewStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                addNewStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/add_gt.png"));
                addNewStageMenuItem.setText("&Add New Stage");
                addNewStageMenuItem.setEnabled(true);
                addNewStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        final int stageNum = addNewStage();
                        // From a stage editor, the new stage's tab is opened. Its index equals its
                        // stage number.
                        aggregationQueryTabFolder.setSelection(stageNum);
                    }
                });

                final AccMenuItem addNewStageBeforeSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                addNewStageBeforeSelectedStageMenuItem.setImageBlank();
                addNewStageBeforeSelectedStageMenuItem.setText("Add New Stage &Before This Stage");
                addNewStageBeforeSelectedStageMenuItem.setEnabled(true);
                addNewStageBeforeSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        addNewStage(stageEntry.stageNum);
                        // This entry's number rose by one, so stageNum - 1 is the new stage's tab.
                        aggregationQueryTabFolder.setSelection(stageEntry.stageNum - 1);
                    }
                });

                final AccMenuItem addNewStageAfterSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                addNewStageAfterSelectedStageMenuItem.setImageBlank();
                addNewStageAfterSelectedStageMenuItem.setText("Add New Stage A&fter This Stage");
                addNewStageAfterSelectedStageMenuItem.setEnabled(true);
                addNewStageAfterSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        addNewStage(stageEntry.stageNum + 1);
                        aggregationQueryTabFolder.setSelection(stageEntry.stageNum + 1);
                    }
                });

                final AccMenuItem moveSelectedStageUpMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                moveSelectedStageUpMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_up.png"));
                moveSelectedStageUpMenuItem.setText("&Move This Stage Up");
                // Move up is offered only below stage 1, and move down only above the last stage,
                // both checked when the menu opens.
                moveSelectedStageUpMenuItem.setEnabled(stageEntry.stageNum > 1);
                moveSelectedStageUpMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        moveStageUp(stageEntry);
                        // After the swap this entry's number has changed, so its tab is brought to
                        // front again at its new index.
                        aggregationQueryTabFolder.setSelection(stageEntry.stageNum);
                    }
                });

                final AccMenuItem moveSelectedStageDownMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                moveSelectedStageDownMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/arrow_down.png"));
                moveSelectedStageDownMenuItem.setText("Move This Stage &Down");
                moveSelectedStageDownMenuItem.setEnabled(stageEntry.stageNum < stages.size());
                moveSelectedStageDownMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        moveStageDown(stageEntry);
                        aggregationQueryTabFolder.setSelection(stageEntry.stageNum);
                    }
                });

                final AccMenuItem deleteSelectedStageMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                deleteSelectedStageMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/delete_gt.png"));
                deleteSelectedStageMenuItem.setText("Dele&te This Stage");
                deleteSelectedStageMenuItem.setEnabled(true);
                deleteSelectedStageMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        deleteStage(stageEntry);
                    }
                });
                createToggleEnabledStateMenuItem(stageEntry, stageEditorContextMenu);
                new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

                final AccMenuItem copyMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                copyMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
                copyMenuItem.setText("Cop&y Aggregate Query");
                copyMenuItem.setEnabled(true);
                copyMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        copyScript();
                    }
                });

                final AccMenuItem pasteMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                pasteMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));
                pasteMenuItem.setText("&Paste Aggregate Query");
                pasteMenuItem.setEnabled(true);
                pasteMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        pasteScript();
                    }
                });

                new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

                final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                showHideQueryPreviewMenuItem.setImageBlank();
                showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
                showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        toggleQueryPreview();
                    }
                });

                new MenuItem(stageEditorContextMenu, SWT.SEPARATOR);

                final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
                openAggregateQueryMenuItem.setText("&Open Aggregate Query");
                openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
                openAggregateQueryMenuItem.setEnabled(true);
                openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        openScript();
                    }
                });

                final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
                saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
                saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
                saveAggregateQueryMenuItem.setEnabled(true);
                saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScript();
                    }
                });

                final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(stageEditorContextMenu, SWT.NONE);
                saveAsAggregateQueryMenuItem.setImageBlank();
                saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
                saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'S', true);
                saveAsAggregateQueryMenuItem.setEnabled(true);
                saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScriptAs();
                    }
                });
            }
        });

        // Shortcuts receive this tab's entry, so F6 and F7 act on the stage being edited. Focus
        // returns to the editor after each key release.
        stageEditor.getViewer().getTextWidget().addKeyListener(new KeyAdapter() {
            @Override public void keyReleased(final KeyEvent event) {
                processShortcuts(event, stageEntry);

                // Keep the focus in the stage editor
                stageEditor.setFocus();
            }
        });

        return result;
    }

    /**
     * Template body for a newly chosen operator. $sample is tested before the document set, which
     * also contains it, so it gets size: 1. $lookup gets its four fields, other document operators
     * get an empty object, and operators outside the set, such as $limit or $unwind, get an empty
     * string.
     */
    private static String generateStageEntrySpecification(final String operator) {
        if ("$sample".equals(operator)) {
            return "{\n    size: 1\n}";
        }
        else if ("$lookup".equals(operator)) {
            return "{\n    \"from\" : \"\",\n    \"localField\" : \"\",\n    \"foreignField\" : \"\",\n    \"as\" : \"\"\n}";
        }
        else if (DOCUMENT_INPUT_OPERATORS.contains(operator)) {
            return "{\n\n}";
        }
        else {
            return "";
        }
    }

    /**
     * Run shortcuts, checked on key release. MOD1+Enter with no other modifier, or a bare F5, runs
     * the full pipeline. A bare F6 shows the stage's input and a bare F7 its output. A null stage
     * makes F6 and F7 do nothing. doit is cleared for each key handled.
     */
    private void processShortcuts(KeyEvent event, StageEntry stageEntry) {
        if ((event.keyCode == SWT.CR && (event.stateMask & SWT.MOD1) > 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0) || (event.keyCode == SWT.F5 && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0)) {
            event.doit = false;
            executeFullPipeline();
        }
        else if (event.keyCode == SWT.F6 && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0) {
            event.doit = false;
            if (stageEntry != null) {
                showInputToStage(stageEntry);
            }
        }
        else if (event.keyCode == SWT.F7 && (event.stateMask & SWT.MOD1) == 0 && (event.stateMask & SWT.MOD2) == 0 && (event.stateMask & SWT.MOD3) == 0 && (event.stateMask & SWT.MOD4) == 0) {
            event.doit = false;
            if (stageEntry != null) {
                showOutputFromStage(stageEntry);
            }
        }
    }

    /**
     * Runs every enabled stage before the given one, so the result is what that stage receives.
     * For stage 1, or when all earlier stages are disabled, the pipeline is empty and the whole
     * collection is shown through a find call.
     */
    private void showInputToStage(final StageEntry stageEntry) {
        executePipeline(stageEntry.stageNum - 1, false, (findCallChain) -> {
            final CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            // This title belongs to the empty-pipeline case, where the whole collection is the
            // input.
            executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input, full collection");

            final LiveCollectionView liveCollectionView = new LiveCollectionView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView()) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                }
            };

            liveCollectionView.showQueryResult(connection, db, collection, findCallChain);
            liveCollectionView.setActivateExport(true);
            liveCollectionView.setExportText("Stage " + stageEntry.stageNum + " input, full collection");
            executeStageInputTabItem.setControl(liveCollectionView);

            currentResultDocsViewContainer = liveCollectionView;

            resultsTabFolder.setSelection(executeStageInputTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        }, (cursor, duration) -> {
            final CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input");

            final LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView()) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                    // As in the full pipeline view, an export of anything other than the selected
                    // documents closes the result tab in front.
                    if (exportSource != ExportSource.SELECTED_DOCS) {
                        final CTabItem cTabItem = resultsTabFolder.getSelection();
                        if (cTabItem != null && !cTabItem.isDisposed()) {
                            cTabItem.dispose();
                        }
                    }
                }
            };
            liveCursorView.setActivateExport(true);
            liveCursorView.setExportText("Stage " + stageEntry.stageNum + " input");
            liveCursorView.setQueryDuration(duration);
            executeStageInputTabItem.setControl(liveCursorView);

            currentResultDocsViewContainer = liveCursorView;

            resultsTabFolder.setSelection(executeStageInputTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        }, (documents, duration) -> {
            final CTabItem executeStageInputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            // The title combines the stage number with the document count.
            executeStageInputTabItem.setText("Stage " + stageEntry.stageNum + " input, " + documents.size() + " " + StringHelpers.pluralise("result", documents.size()));

            final StaticDocumentsView staticDocumentsView = new StaticDocumentsView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView(), documents.size() > 1) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                }
            };
            staticDocumentsView.setActivateExport(true);
            staticDocumentsView.setExportText("Stage " + stageEntry.stageNum + " input");
            staticDocumentsView.setQueryDuration(duration);
            staticDocumentsView.showDocuments(documents);
            executeStageInputTabItem.setControl(staticDocumentsView);

            currentResultDocsViewContainer = staticDocumentsView;

            resultsTabFolder.setSelection(executeStageInputTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        });
    }

    /**
     * Runs up to and including the given stage with treatLastStageAsEnabled set, so the stage's
     * output is shown even when the stage is disabled. That stage is always in the pipeline, so
     * the empty-pipeline callback is never called and is a no-op.
     */
    private void showOutputFromStage(final StageEntry stageEntry) {
        executePipeline(stageEntry.stageNum, true, (liveCollectionResult) -> {}, (cursor, duration) -> {
            final CTabItem executeStageOutputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            executeStageOutputTabItem.setText("Stage " + stageEntry.stageNum + " output");

            final LiveCursorView liveCursorView = new LiveCursorView(resultsTabFolder, cursor, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView()) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                    if (exportSource != ExportSource.SELECTED_DOCS) {
                        final CTabItem cTabItem = resultsTabFolder.getSelection();
                        if (cTabItem != null && !cTabItem.isDisposed()) {
                            cTabItem.dispose();
                        }
                    }
                }
            };
            liveCursorView.setActivateExport(true);
            liveCursorView.setExportText("Stage " + stageEntry.stageNum + " output");
            liveCursorView.setQueryDuration(duration);
            executeStageOutputTabItem.setControl(liveCursorView);

            currentResultDocsViewContainer = liveCursorView;

            resultsTabFolder.setSelection(executeStageOutputTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        }, (documents, duration) -> {
            final CTabItem executeStageOutputTabItem = SwtUtils.createControlDisposingCTabItem(resultsTabFolder, SWT.CLOSE);
            executeStageOutputTabItem.setText("Stage " + stageEntry.stageNum + " output, " + documents.size() + " " + StringHelpers.pluralise("result", documents.size()));

            final StaticDocumentsView staticDocumentsView = new StaticDocumentsView(resultsTabFolder, appWindow.controller, AppProperties.INSTANCE.getDefaultCollectionView(), documents.size() > 1) {
                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    appWindow.enableToolbarAggregationView();
                }

                public void onExportStarted(ExportSource exportSource) {
                    appWindow.maximizeTaskBar();
                }
            };
            staticDocumentsView.setActivateExport(true);
            staticDocumentsView.setExportText("Stage " + stageEntry.stageNum + " output");
            staticDocumentsView.setQueryDuration(duration);
            staticDocumentsView.showDocuments(documents);
            executeStageOutputTabItem.setControl(staticDocumentsView);

            currentResultDocsViewContainer = staticDocumentsView;

            resultsTabFolder.setSelection(executeStageOutputTabItem);
            SwtUtils.forceRepaintOnLinux(resultsTabFolder);
        });
    }

    public void refreshTabs(final StageEntry stageEntry) {
        refreshPipelineTab(stageEntry);
        refreshQueryPreviewTab();
    }

    public void refreshPipelineTab(final StageEntry stageEntry) {
        // this is responsible for updating the tree
        pipelineTreeViewer.refresh(stageEntry, true);
    }

    /**
     * Pushes the option flags into the check boxes, which exist only for 2.6 or later servers.
     * Setting them here does not run their selection listeners.
     */
    public void refreshOptionsTab() {
        if (isDb26OrLater) {
            cursorCheckButton.setSelection(isCursorOptionSelected);
            allowDiskUseCheckButton.setSelection(isAllowDiskUseOptionSelected);
            explainCheckButton.setSelection(isExplainOptionSelected);
        }
    }

    /**
     * Regenerates the full script into the preview editor, or does nothing while the preview is
     * hidden.
     */
    public void refreshQueryPreviewTab() {
        if (queryPreviewTabItem == null) return;
        final String aggregateQuery = createAggregateQueryString(stages.size());
        queryPreviewEditor.getViewer().getTextWidget().setText(aggregateQuery);
    }

    /**
     * Copies the full aggregate query script to the clipboard.
     */
    private void copyScript() {
        // Builds the script from every stage before touching the clipboard.
        final String script = createAggregateQueryString(stages.size());
        try {
            @SuppressWarnings("RedundantTypeArguments") final TextTransfer textTransfer = TextTransfer.getInstance();
            final Clipboard cb = new Clipboard(getDisplay());
            try {
                // The clipboard is disposed in finally, so it is released even when setting its
                // contents fails.
                cb.setContents(new Object[] { script }, new Transfer[] { textTransfer });
            } finally {
                cb.dispose();
            }
            // The confirmation can be suppressed by the user and is remembered under the key
            // AGGREGATION_COPIED.
            MessageDialogs.openDontAskAgainDialog(
                    getShell(),
                    "Copy Aggregation Script",
                    "Your aggregation query has been copied to the clipboard.",
                    MessageDialog.INFORMATION,
                    "AGGREGATION_COPIED",
                    IDialogConstants.OK_LABEL,
                    true);
        } catch (final Throwable t) {
            // Failures are only logged; the user sees no dialog.
            Logger.error("Failed to copy query to clipboard: " + t.getMessage());
        }
    }

    /**
     * Generates the script for executing up to but excluding the  specified stage.
     * @param upToStageIdxExclusive The stage index.
     * @return The script.
     */
    public String createAggregateQueryString(final int upToStageIdxExclusive) {
        // Writes stages 0 to upToStageIdxExclusive - 1 as a db.<collection>.aggregate call, with a
        // comment line per stage and an optional options object. Every stage in range is written,
        // enabled or not.
        final StringBuilder result = new StringBuilder();
        // isEmpty leaves out the pipeline brackets. Example: collection orders, one stage $match
        // whose body is an opening brace, x: 1 and a closing brace, and no options. The output is
        // db.orders.aggregate( followed by a Pipeline comment, an opening bracket, a Stage 1
        // comment, the stage object with its body lines indented, the closing bracket, then a
        // fixed comment line and a closing );.
        final boolean isEmpty = stages.isEmpty() || upToStageIdxExclusive == 0;

        result.append("db");
        // The collection uses dot syntax when it is a valid JavaScript name, otherwise bracket
        // syntax. A name containing a single quote is wrapped in double quotes. Example: my-coll
        // becomes db['my-coll'].
        if (JavaScript.isValidJavaScriptVariableName(this.collection)) {
            result.append('.').append(this.collection);
        }
        else {
            final char quote = this.collection.contains("'") ? '"' : '\'';
            result.append('[').append(quote).append(this.collection).append(quote).append(']');
        }
        result.append(".aggregate(\n\n").append(isEmpty ? "" : "  // Pipeline\n  [");
        for (int i = 0; i < upToStageIdxExclusive; i++) {
            final StageEntry stage = stages.get(i);
            result.append("\n    // Stage ").append(stage.stageNum).append("\n");
            result.append("    {\n      ").append(stage.operator).append(": ");

            // The body's first line follows the operator directly, and each later line gets six
            // spaces so the body lines up inside the stage object.
            final Iterator<String> lineItr = Splitter.on('\n').split(stage.specification).iterator();
            if (lineItr.hasNext()) {
                String line = lineItr.next();
                result.append(line).append('\n');
                while (lineItr.hasNext()) {
                    line = lineItr.next();
                    result.append("      ").append(line).append('\n');
                }
            }
            // Stages are separated by commas; the last one gets only a newline.
            result.append("    }").append(i < upToStageIdxExclusive - 1 ? ",\n" : "\n");
        }

        final String comment = "// Created with Example Studio, the GUI for MongoDB - http://vendor.example/studio";
        // && binds tighter than ||, so the options object is left out when no option is set or
        // when the server is older than 2.6.
        if (!this.isCursorOptionSelected && !this.isAllowDiskUseOptionSelected && !this.isExplainOptionSelected || !isDb26OrLater) {
            if (!stages.isEmpty()) {
               result.append("\n  ");
            }
            result.append(isEmpty ? "" : "]\n\n").append("  ").append(comment);
        }
        else {
            if (!isEmpty) {
               result.append("  ");
            }
            // With options, an empty pipeline is written as [] so the options object stays the
            // second argument.
            result.append(isEmpty ? "  []" : "]").append(",\n\n  // Options\n  {\n");

            final List<String> options = new ArrayList<>();
            if (this.isCursorOptionSelected) {
                // The cursor option always writes batchSize 50; the batchSize field plays no part
                // in the script.
                options.add("    cursor: {\n      batchSize: 50\n    }");
            }
            if (this.isAllowDiskUseOptionSelected) {
                options.add("    allowDiskUse: true");
            }
            if (this.isExplainOptionSelected) {
                options.add("    explain: true");
            }

            // Options are joined by a comma and a blank line, in the fixed order cursor,
            // allowDiskUse, explain.
            result.append(Joiner.on(",\n\n").join(options));

            result.append("\n  }\n\n  ").append(comment);
        }
        result.append("\n\n);\n");

        return result.toString();
    }

    /**
     * Enables query execution.
     */
    private void enableExecution() {
        // Only the three run tool items change. Menus and keys stay active and rely on isExecuting
        // to refuse a second run.
        this.executeFullPipelineToolItem.setEnabled(true);
        this.showInputToSelectedStageToolItem.setEnabled(true);
        this.showOutputFromSelectedStageToolItem.setEnabled(true);
    }

    /**
     * Disables query execution.
     */
    private void disableExecution() {
        this.executeFullPipelineToolItem.setEnabled(false);
        this.showInputToSelectedStageToolItem.setEnabled(false);
        this.showOutputFromSelectedStageToolItem.setEnabled(false);
    }

    /**
     * Executes the pipeline.
     * @param upToStageIdxExclusive The stage index.
     * @param treatLastStageAsEnabled If true, then execute the last stage even if it's disabled.
     * @param onLiveDocumentCollectionResult Callback that is called when the pipeline is empty (if not null).
     * @param onLiveCursorResult Callback that is called for cursor results (if not null).
     * @param onStaticDocumentCollectionResult Callback that is called for explain and inline results (if not null).
     */
    private void executePipeline(final int upToStageIdxExclusive,
                                 final boolean treatLastStageAsEnabled,
                                 final Consumer<List<ShellMethodCall>> onLiveDocumentCollectionResult,
                                 final BiConsumer<Cursor, Duration> onLiveCursorResult,
                                 final BiConsumer<List<Document>, Duration> onStaticDocumentCollectionResult) {

        // One run at a time. compareAndSet lets the first caller in, and later callers return
        // after logging. The completion, error and cancel paths below set the flag back to false
        // and re-enable the run tool items.
        if (!this.isExecuting.compareAndSet(false, true)) {
            Logger.debug("Aggregate query is currently executing, this call is ignored.");
            return;
        }

        disableExecution();

        // Open a tab with a message saying that the query is executing
        final CTabItem executingPlaceholderTab = SwtUtils.createExecutingPlaceholderTab(resultsTabFolder, true, true, () -> {
            currentTaskId++;
            enableExecution();
            isExecuting.set(false);

            SwtUtils.showCancelWarning(getShell());
        });
        resultsTabFolder.setSelection(executingPlaceholderTab);

        // Run the query in a background thread
        final int taskId = ++currentTaskId;
        // The run's id is taken after incrementing, and each UI callback compares it with
        // currentTaskId to tell whether the run was cancelled. The worker builds the pipeline and
        // calls the server off the UI thread. Widget access inside it is posted with
        // getDisplay().asyncExec.
        final Runnable worker = () -> {
            final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

            // Prepare the aggregation pipeline
            final List<DBObject> pipeline = new ArrayList<>(stages.size());
            for (int i = 0; i < upToStageIdxExclusive; i++) {
                final StageEntry stage = stages.get(i);
                // Disabled stages are skipped, except the last one in range when
                // treatLastStageAsEnabled is set. Example: Show Output for stage 3 passes 3, so
                // index 2 is kept even if disabled, while disabled stages at indices 0 and 1 are
                // still skipped.
                if (!stage.enabled && !(treatLastStageAsEnabled && (i >= (upToStageIdxExclusive - 1)))) continue;

                // Wrap the specification into an outer object, so that specifications that do not
                // begin with an inner object (e.g.: $group, or $project operators) do not error.
                DBObject specDoc;
                try {
                    final String specDocText = "{spec:\n" + stage.specification + "\n}";
                    specDoc = jsonParser.parse(specDocText);
                } catch (final JsonParseException e) {
                    // A JSON error in any stage ends the run before anything is sent to the
                    // server. The row is shifted back one line for the wrapper, as in
                    // checkAggregateQueryIsValid.
                    getDisplay().asyncExec(() -> {
                        executingPlaceholderTab.dispose();
                        enableExecution();
                        isExecuting.set(false);

                        int result = MessageDialogs.openDialog(
                                getShell(),
                                "Stage " + stage.stageNum + " specification contains errors",
                                "The specification of Stage " + stage.stageNum + " contains invalid JSON:\n" + e.getMessage() + " at line " + (e.getErrRow() - 1) + ", col " + e.getErrCol(),
                                MessageDialog.ERROR,
                                "Go To &Error",
                                "&Cancel", true);
                        if (result == IDialogConstants.OK_ID) {
                            goToError(stage.stageNum, e.getErrRow() - 1, e.getErrCol());
                        }
                    });
                    return;
                }

                // Each stage becomes a one-key document mapping the operator to the parsed value
                // of spec. This lets non-object values, such as a $limit number, pass through.
                final DBObject stageDoc = new BasicDBObject(stage.operator, specDoc.get("spec"));
                pipeline.add(stageDoc);
            }

            // Execute aggregation pipeline
            try {
                if (pipeline.isEmpty()) {
                    // An empty pipeline is equivalent to just returning all input documents
                    if (onLiveDocumentCollectionResult != null) {
                        getDisplay().asyncExec(() -> {
                            executingPlaceholderTab.dispose();
                            // A single find call stands for returning the whole collection.
                            onLiveDocumentCollectionResult.accept(Lists.newArrayList(new ShellMethodCall("find")));
                            enableExecution();
                            isExecuting.set(false);
                        });
                    }
                }
                else {
                    final AggregationOptions.Builder aggregationOptionsBuilder = AggregationOptions.builder();
                    // Cursor output when the Cursor option is set, inline otherwise. Both modes
                    // read results through the Cursor returned by aggregate below.
                    aggregationOptionsBuilder.outputMode(this.isCursorOptionSelected ? AggregationOptions.OutputMode.CURSOR : AggregationOptions.OutputMode.INLINE);
                    if (this.isCursorOptionSelected) {
                        int size;
                        try {
                            // Any failure to parse batchSize uses 50 instead.
                            size = StringHelpers.parseNumber(batchSize).intValue();
                        } catch (Exception e) {
                            size = 50;
                        }
                        aggregationOptionsBuilder.batchSize(size);
                    }
                    // allowDiskUse is sent only to 2.6 or later servers.
                    if (this.isDb26OrLater) {
                        aggregationOptionsBuilder.allowDiskUse(this.isAllowDiskUseOptionSelected);
                    }

                    // The connection's client is cast to MongoClient, and the legacy DB and
                    // DBCollection API serves both aggregate and explain.
                    final MongoClient mongoClient = (MongoClient) connection.getClient();
                    final DBCollection aggColl = mongoClient.getDB(this.db).getCollection(this.collection);

                    // Explain takes precedence over the Cursor option, and its result is shown as
                    // a single static document.
                    if (this.isExplainOptionSelected) {
                        if (onStaticDocumentCollectionResult != null) {
                            // The duration covers only the server call; conversion and display are
                            // not timed.
                            final Instant start = Instant.now();
                            final CommandResult result = aggColl.explainAggregate(pipeline, aggregationOptionsBuilder.build());
                            final Instant finish = Instant.now();
                            getDisplay().asyncExec(() -> {
                                // Check the query execution was not cancelled
                                if (isDisposed()) return;
                                if (taskId != currentTaskId) return;

                                executingPlaceholderTab.dispose();
                                onStaticDocumentCollectionResult.accept(Lists.newArrayList(MongoConverter.convertToDocument(result, "")), Duration.between(start, finish));
                                enableExecution();
                                isExecuting.set(false);
                            });
                        }
                    }
                    else {
                        if (this.isCursorOptionSelected) {
                            if (onLiveCursorResult != null) {
                                final Instant start = Instant.now();
                                // The cursor is handed to the view while still open. If the run
                                // was cancelled or this control disposed, it is closed instead.
                                final Cursor cursor = aggColl.aggregate(pipeline, aggregationOptionsBuilder.build());
                                final Instant finish = Instant.now();
                                getDisplay().asyncExec(() -> {
                                    // Check the query execution was not cancelled
                                    if (isDisposed() || taskId != currentTaskId) {
                                        cursor.close();
                                        return;
                                    }

                                    executingPlaceholderTab.dispose();
                                    onLiveCursorResult.accept(cursor, Duration.between(start, finish));

                                    enableExecution();
                                    isExecuting.set(false);
                                });
                            }
                        }
                        else {
                            if (onStaticDocumentCollectionResult != null) {
                                final Instant start = Instant.now();
                                // In inline mode the cursor is drained on the worker thread, and
                                // each result is converted to a Document before the list goes to
                                // the UI. finish is taken before draining, so the reported
                                // duration excludes reading the results.
                                final Cursor cursor = aggColl.aggregate(pipeline, aggregationOptionsBuilder.build());
                                final Instant finish = Instant.now();
                                final List<Document> docs = new ArrayList<>();
                                while (cursor.hasNext()) {
                                    docs.add(MongoConverter.convertToDocument((BSONObject) cursor.next(), ""));
                                }
                                getDisplay().asyncExec(() -> {
                                    // Check the query execution was not cancelled
                                    if (isDisposed()) return;
                                    if (taskId != currentTaskId) return;

                                    executingPlaceholderTab.dispose();
                                    onStaticDocumentCollectionResult.accept(docs, Duration.between(start, finish));

                                    enableExecution();
                                    isExecuting.set(false);
                                });
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                // Exceptions from the server call are reported on the UI thread unless the control
                // is disposed or the run was cancelled. Execution is freed before any dialog
                // opens.
                getDisplay().asyncExec(() -> {
                    if (isDisposed()) return;

                    // Check the query execution was not cancelled
                    if (taskId != currentTaskId) return;

                    executingPlaceholderTab.dispose();
                    enableExecution();
                    isExecuting.set(false);

                    boolean isCursorException = false;

                    if (e instanceof MongoCommandException) {
                        final MongoCommandException mce = (MongoCommandException)e;
                        // Code 16389, which the dialog presents as results exceeding the maximum
                        // document size, offers to switch on the Cursor option and re-run the same
                        // request. isExecuting was reset above, so the recursive call passes the
                        // guard.
                        if (mce.getErrorCode() == 16389) {
                            isCursorException = true;
                            int result = MessageDialogs.openDialog(
                                    getShell(),
                                    "Results exceed maximum document size",
                                    "The results of this aggregation query are too large to be returned in a single document, and require the use of a cursor to be displayed.\n\nPlease press 'Re-Run Using Cursor' to automatically select the cursor option and re-run this query, or 'Cancel' to abort execution of the query.\n\nThe following error was returned from the database:\n\n" + e.getMessage(),
                                    MessageDialog.CONFIRM,
                                    "Re-Run Using Cursor",
                                    "Cancel", true);
                            if (result == IDialogConstants.OK_ID) {
                                this.isCursorOptionSelected = true;
                                refreshOptionsTab();
                                refreshQueryPreviewTab();
                                executePipeline(upToStageIdxExclusive, treatLastStageAsEnabled, onLiveDocumentCollectionResult, onLiveCursorResult, onStaticDocumentCollectionResult);
                            }
                        }
                    }

                    // Every other exception, including other command errors, gets a plain error
                    // dialog with the server's message.
                    if (!isCursorException) {
                        MessageDialog.openError(getShell(),
                                "Unable to execute aggregate",
                                "The following error occurred whilst attempting to execute the aggregate query:\n\n" + e.getMessage());
                    }
                });
            }
        };

        // The worker runs on a named Daemon3TThread started right away, so this method returns
        // before the query finishes.
        final Thread t = new Daemon3TThread(worker, AggregationComposite.class.getSimpleName() + ":executePipelineWorker");
        t.start();
    }

    /**
     * Brings the stage's tab to front, since its index equals the stage number, then focuses its
     * editor and moves the caret to the given row and column. Nothing more happens if no editor is
     * found.
     */
    public void goToError(final int stageNum, final int errorRowNum, final int errorColumnNum) {
        aggregationQueryTabFolder.setSelection(stageNum);
        final JsonEditor jsonEditor = SwtUtils.getFirstControlOfType(
                aggregationQueryTabFolder.getSelection().getControl(), JsonEditor.class);
        if (jsonEditor != null) {
            jsonEditor.setFocus();
            SwtUtils.setCaretOffset(errorRowNum, errorColumnNum, jsonEditor.getViewer().getTextWidget());
        }
    }

    /**
     * Builds the Options tab with three check boxes and their descriptions. Each box writes its
     * flag, marks the query modified and regenerates the preview; none of them starts a run.
     */
    public CTabItem createOptionsTab(final CTabFolder pipelineTabFolder) {
        final CTabItem optionsTabItem = SwtUtils.createControlDisposingCTabItem(pipelineTabFolder, SWT.NONE);
        optionsTabItem.setText("Options");
        optionsTabItem.setShowClose(false);

        final Composite aggregationOptionsTab = new Composite(pipelineTabFolder, SWT.NONE);
        aggregationOptionsTab.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        aggregationOptionsTab.setLayout(DpiGridLayoutFactory.fillDefaults().margins(10, 10).spacing(10, 5).create());
        optionsTabItem.setControl(aggregationOptionsTab);

        this.cursorCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
        this.cursorCheckButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        this.cursorCheckButton.setText("Cursor");
        this.cursorCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                isCursorOptionSelected = AggregationComposite.this.cursorCheckButton.getSelection();
                setQueryHasBeenModified();
                refreshQueryPreviewTab();
            }
        });

        final Label cursorLabel = new Label(aggregationOptionsTab, SWT.WRAP);
        cursorLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        cursorLabel.setText("Results will be returned as a cursor. Select this option if MongoDB complains that the aggregate results exceed the document size limit.");

        this.allowDiskUseCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
        this.allowDiskUseCheckButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 7).create());
        this.allowDiskUseCheckButton.setText("Allow disk use");
        this.allowDiskUseCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                isAllowDiskUseOptionSelected = AggregationComposite.this.allowDiskUseCheckButton.getSelection();
                setQueryHasBeenModified();
                refreshQueryPreviewTab();
            }
        });

        final Label allowDiskUseLabel = new Label(aggregationOptionsTab, SWT.WRAP);
        allowDiskUseLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        allowDiskUseLabel.setText("Enables writing to temporary files. When selected, aggregation operations can write data to the _tmp subdirectory in the dbPath directory. ");

        this.explainCheckButton = new Button(aggregationOptionsTab, SWT.CHECK);
        this.explainCheckButton.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 7).create());
        this.explainCheckButton.setText("Explain");
        this.explainCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                isExplainOptionSelected = AggregationComposite.this.explainCheckButton.getSelection();
                setQueryHasBeenModified();
                refreshQueryPreviewTab();
            }
        });

        final Label explainLabel = new Label(aggregationOptionsTab, SWT.WRAP);
        explainLabel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        explainLabel.setText("Select this option to return the information on the processing of the pipeline.");

        return optionsTabItem;
    }

    /**
     * Appends the preview tab at the end of the folder, with a JSON editor whose context menu
     * offers preview, open and save actions. The editor is filled at the end, once
     * queryPreviewEditor has been assigned, because refreshQueryPreviewTab writes into it.
     */
    public void createQueryPreviewTab(final CTabFolder pipelineTabFolder) {
        this.queryPreviewTabItem = SwtUtils.createControlDisposingCTabItem(pipelineTabFolder, SWT.NONE);
        this.queryPreviewTabItem.setText("Query Preview");
        this.queryPreviewTabItem.setShowClose(false);

        final Composite queryPreviewComposite = new Composite(pipelineTabFolder, SWT.NONE);
        queryPreviewComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        queryPreviewComposite.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());

        this.queryPreviewEditor = new JsonEditor(queryPreviewComposite, SWT.NONE, 21, null);
        this.queryPreviewEditor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        final Menu queryPreviewEditorContextMenu = queryPreviewEditor.getEditorContextMenu();
        queryPreviewEditorContextMenu.addMenuListener(new MenuAdapter() {
            @Override public void menuShown(final MenuEvent e) {
                if (queryPreviewEditorContextMenu.getItems().length > 0) {
                    new MenuItem(queryPreviewEditorContextMenu, SWT.SEPARATOR);
                }

                final AccMenuItem showHideQueryPreviewMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
                showHideQueryPreviewMenuItem.setImageBlank();
                showHideQueryPreviewMenuItem.setText((isShowingQueryPreviewTab ? "&Hide" : "Sho&w") + " Query Preview");
                showHideQueryPreviewMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override public void widgetSelected(final SelectionEvent e) {
                        toggleQueryPreview();
                    }
                });

                new MenuItem(queryPreviewEditorContextMenu, SWT.SEPARATOR);

                final AccMenuItem openAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
                openAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
                openAggregateQueryMenuItem.setText("&Open Aggregate Query");
                openAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'O', true);
                openAggregateQueryMenuItem.setEnabled(true);
                openAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        openScript();
                    }
                });

                final AccMenuItem saveAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
                saveAggregateQueryMenuItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
                saveAggregateQueryMenuItem.setText("&Save Aggregate Query");
                saveAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | 'S', true);
                saveAggregateQueryMenuItem.setEnabled(true);
                saveAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScript();
                    }
                });

                final AccMenuItem saveAsAggregateQueryMenuItem = new AccMenuItem(queryPreviewEditorContextMenu, SWT.NONE);
                saveAsAggregateQueryMenuItem.setImageBlank();
                saveAsAggregateQueryMenuItem.setText("Save Aggregate Query &As...");
                saveAsAggregateQueryMenuItem.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'S', true);
                saveAsAggregateQueryMenuItem.setEnabled(true);
                saveAsAggregateQueryMenuItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        saveScriptAs();
                    }
                });
            }
        });

        this.queryPreviewTabItem.setControl(queryPreviewComposite);

        refreshQueryPreviewTab();
    }

    /**
     * Empty when there is no connection or no current user. createConnectionBar uses this to
     * decide whether to show the user column.
     */
    private String getUserName() {
        String userName = "";
        if (connection != null && connection.getCurrentUser() != null) {
            userName = connection.getCurrentUser().getName();
        }
        return userName;
    }
}
