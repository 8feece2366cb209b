/*
 * Builds an SWT page for creating or re-creating one index on a collection. The page has a name
 * box, tabs for fields, text options, geo options, a partial filter and raw JSON, a button row and
 * a status bar. Almost every widget listener writes straight into the shared indexInfo model, and
 * assignIndexInfo copies the model back into the widgets whenever setIndexInfo loads an index or a
 * JSON edit is accepted. The JSON and partial-filter tabs are edited as free text and only merged
 * into indexInfo by grabJson and grabPartialIndexFilter, when that tab is left or the create
 * button is pressed. The create button passes indexInfo to appWindow.controller.createIndex, whose
 * success and failure callbacks re-enable input and update the status bar. schemaScanDone supplies
 * the schema document offered by the field chooser dialogs.
 */
package t3.dataman.gui.indexmanager;

import java.util.Collection;
import java.util.EventObject;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

import t3.dataman.gui.AppWindow;
import t3.utils.ArrayHelpers;
import t3.utils.Connected;
import t3.utils.DBValueConverter;
import t3.utils.Index.IndexInfo;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.FieldChooserDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.swt.Colored;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Tab page to manipulate a single index
 */
public class IndexTab extends Composite implements SchemaScanner.Callback, Connected, Colored {

	/**
	 * Marks drag text produced by this tab's own field table. The drop handler only reorders when
	 * the dropped text starts with this prefix; the rest of the text must be the decimal row
	 * index, so dragging the third row carries the prefix followed by "2".
	 */
	private static final String DND_PREFIX_SHUFFLE = "$3T_shuffle$";

	/**
	 * Label for a tab whose index does not exist yet. The create handler reads btnCreate's text
	 * back, so this label also acts as state.
	 */
	private static final String BTN_TXT_CREATE_INDEX = "Create Index";

	/**
	 * Label shown once an index exists. The create handler compares btnCreate's text with this
	 * constant to decide whether to ask for drop-and-rebuild confirmation and to pass isModify =
	 * true.
	 */
	private static final String BTN_TXT_RECREATE_INDEX = "Re-create Index";

	/**
	 * Field name used for a wildcard text index entry. addField adds no weight row for it, unlike
	 * other text fields.
	 */
	private static final String ALL_TEXT_FIELDS = "$**";

	/**
	 * Name of the placeholder entry appended to the schema document so the field chooser can offer
	 * the wildcard. The add-weights handler takes it out while its dialog is open and puts it back
	 * afterwards.
	 */
	private static final String ALL_TEXT_FIELDS_LONG = "$** (all text fields)";

	/**
	 * Key under which the partial filter is kept inside the index options document. It is used
	 * both when reading the filter for display and when writing it back.
	 */
	private static final String PARTIAL_FILTER_EXPRESSION = "partialFilterExpression";

	/**
	 * Owning window, used for toolbar updates, tab lookup and the controller that validates JSON,
	 * serializes documents and builds the index.
	 */
	protected final AppWindow appWindow;

	/**
	 * Schema offered by the field chooser dialogs. It starts as an empty document and is replaced
	 * by schemaScanDone.
	 */
	protected Document schemaDoc = new Document();

	/**
	 * Model that every listener edits. setIndexInfo replaces the whole object, and its field and
	 * weight collections are handed to the two viewers as their input.
	 */
	protected IndexInfo indexInfo = new IndexInfo();

	/** Name of the index we're tampering with, cached */
	protected String originalIndexName = "";

	/** Are we adding a new index or modifying an existing one? */
	protected boolean isAddNew;

	/**
	 * Viewer over indexFieldsTable. Its input is the indexInfo field collection itself, so
	 * refresh(true) after changing the model is enough to show the change.
	 */
	protected T3TableViewer tvIndexFields;

	protected Text txtIndexName;

	protected Table indexFieldsTable;

	/**
	 * Table that lists per-field weights for text indexes.
	 */
	protected Table weightsTable;

	/**
	 * Viewer over weightsTable whose input is indexInfo.getWeights(). refreshWeightsSource decides
	 * between re-setting that input and a plain refresh.
	 */
	protected T3TableViewer tvWeights;

	protected Button btnUnique;

	protected Button btnSparse;

	protected Button btnDropDuplicates;

	protected Button btnExpire;

	/**
	 * Holds the TTL in seconds. Its text is only turned into a TTL while btnExpire is ticked.
	 */
	protected Text txtExpireAfter;

	protected Combo comboDefLang;

	protected Text txtLangOverride;

	protected Text txt2dMin;

	protected Text txt2dMax;

	protected Text txt2dBitPrecision;

	protected Combo combo2dsphereVersion;

	protected Text txtBucketSize;

	protected Button btnBackground;

	protected Label lblUser;

	protected Label lblHostDescription;

	protected Label lblDB;

	protected Label lblColl;

	/**
	 * Connection whose server version decides which widgets exist (partial tab, version 3 choices)
	 * and which are enabled (drop duplicates).
	 */
	protected Connection connection;

	/**
	 * Set by setDatabaseInfo and passed unchanged to createIndex; null until setDatabaseInfo runs.
	 */
	protected String databaseName;

	/**
	 * Set together with databaseName by setDatabaseInfo, and used as part of the colour key in
	 * getColor.
	 */
	protected String collectionName;

	protected Composite databaseInfoBar;

	protected Button btnAddFields;

	protected Button btnRemoveField;

	protected Button btnMoveFieldUp;

	protected Button btnMoveFieldDown;

	protected Label lblSeconds;

	protected Button btnCreate;

	protected Composite bottomStatusBar;

	protected Label lblStatus;

	/**
	 * Text forms of indexInfo's fields and options documents. showJson fills them from the model,
	 * and grabJson parses them back.
	 */
	protected JsonEditor jsonEditorFields;
	protected JsonEditor jsonEditorOptions;

	protected Composite buttonRowContainer;

	protected Composite containerStatusBarLeftItem;

	/**
	 * The single child of containerStatusBarLeftItem. Each show* method disposes it and puts a new
	 * control in its place.
	 */
	protected Control statusBarLeftItem;

	protected Label lblIndex;

	protected Button btnValidateJson;

	protected TabFolder tabFolder;

	protected TabItem tabItemJson;

	/**
	 * Tab that was selected before the current selection event. The tab listener compares it with
	 * the new selection to notice when the JSON or partial tab has just been left or entered.
	 */
	protected TabItem prevTabItem;

	protected Button btnRevertChanges;

	protected Button btnMoveWeightUp;

	protected Button btnRemoveWeight;

	protected Button btnMoveWeightDown;

	protected Button btnAddWeights;

	/**
	 * Created only on servers of version 3.2 or later; otherwise it stays null and the partial tab
	 * shows a hint label instead.
	 */
	private JsonEditor jsonEditorPartialFilter;

	/**
	 * Stays null unless the partial tab was built; setDatabaseInfo checks this before filling in
	 * its text.
	 */
	private Label lblPartialIndex = null;

	private TabItem tabItemPartial;

	/**
	 * Stays null on servers older than 3.2, which is why the sparse listener tests it before
	 * reading its selection.
	 */
	private Button btnCheckPartial = null;

	/**
	 * Text index version chooser. Item i maps to version i, and item 0 maps to no version at all.
	 */
	private Combo comboTextIndexVersion;

	/**
	 * Create a new tab page
	 * 
	 * @param parent
	 *            the parent, cannot be null
	 * @param appWindow
	 *            the parent window, cannot be null
	 * @param isAddNew
	 *            whether a new index is added or an existing one is modified
	 * @param connection
	 *            connection specification
	 */
	public IndexTab(Composite parent, AppWindow appWindow, boolean isAddNew, Connection connection) {
		// The style is SWT.NONE; the layout is set in createContentArea.
		super(parent, SWT.NONE);

		this.appWindow = appWindow;
		this.isAddNew = isAddNew;
		this.connection = connection;
		// Every widget is created here, and enableInput then touches almost all of them, so the
		// two calls cannot swap order.
		createContentArea(this);
		// A new index starts editable. An existing one stays disabled until setIndexInfo loads its
		// definition and calls enableInput(true).
		enableInput(isAddNew);
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Shared focus listener attached to most inputs so that focusing any of them switches the
	 * window's toolbar to this tab's set of actions.
	 */
	protected final FocusListener OnGainCallGotOverallFocus = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			gotOverallFocus();
		}
	};

	/**
	 * Called on every focus gain that goes through the shared listener.
	 */
	protected void gotOverallFocus() {
		appWindow.enableToolbarIndexTab();
	}

	/**
	 * Lays out the sections top to bottom in a one-column grid: info bar, name row, tab folder,
	 * button row, status bar. The call order below is the visual order.
	 */
	protected void createContentArea(Composite parent) {
		parent.setLayout(Components.zeroMarginGridLayout(1));

		{
			createDatabaseInfoBar(parent);
		}

		{
			Composite containerName = new Composite(parent, SWT.NONE);
			containerName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
			containerName.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());

			Label lblIndexName = new Label(containerName, SWT.NONE);
			lblIndexName.setText("Name:");

			txtIndexName = new Text(containerName, SWT.BORDER);
			txtIndexName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			txtIndexName.addFocusListener(OnGainCallGotOverallFocus);
			// Name edits go straight into the model. assignIndexInfo's setText on this box also
			// fires this listener, which writes the same name back into indexInfo.
			txtIndexName.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					indexInfo.setName(txtIndexName.getText());
				}
			});
		}

		// The tab folder grabs vertical space. The button row and status bar below it only take
		// their natural height.
		createTabs(parent);
		createButtonRow(parent);
		createBottomStatusBar(parent);

		// Resizes the page and its children to their preferred sizes once every section exists.
		parent.pack(true);
	}

	/**
	 * Returns false when the folder reports no selection, so callers treat an empty selection as
	 * no special tab.
	 */
	private boolean isJsonTabActive() {
		TabItem[] sel = tabFolder.getSelection();
		if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
			return false;
		}
		return sel[0] == tabItemJson;
	}

	/**
	 * Same test as isJsonTabActive, for the partial filter tab.
	 */
	private boolean isPartialIndexTabActive() {
		TabItem[] sel = tabFolder.getSelection();
		if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
			return false;
		}
		return sel[0] == tabItemPartial;
	}

	/**
	 * Parses both JSON editors. On failure it selects the JSON tab, focuses the editor at fault,
	 * shows the JSON buttons, returns false and leaves indexInfo untouched. On success it replaces
	 * the fields and options documents and calls assignIndexInfo, so every other tab reflects the
	 * typed JSON.
	 */
	private boolean grabJson() {
		Pair<Document, Document> jsonDocs = validateJson();
		// validateJson returns a null first element only when the fields text failed; a null
		// second element means the fields parsed but the options did not.
		if (jsonDocs.getFirst() == null) {
			tabFolder.setSelection(tabItemJson);
			jsonEditorFields.setFocus();
			btnRevertChanges.setVisible(true);
			btnValidateJson.setVisible(true);
			return false;
		}
		if (jsonDocs.getSecond() == null) {
			tabFolder.setSelection(tabItemJson);
			jsonEditorOptions.setFocus();
			btnRevertChanges.setVisible(true);
			btnValidateJson.setVisible(true);
			return false;
		}

		// The fields document goes in before the options document. assignIndexInfo then reads both
		// through indexInfo's getters.
		indexInfo.setDocFields(jsonDocs.getFirst());
		indexInfo.setDocOptions(jsonDocs.getSecond());
		assignIndexInfo();
		return true;
	}

	/**
	 * Merges the partial filter editor into the options document. It returns false, after
	 * switching to the partial tab and focusing its editor, only when the box is ticked and the
	 * text does not parse.
	 */
	private boolean grabPartialIndexFilter() {
		// Older servers have no checkbox or editor, so there is nothing to collect and the call
		// always succeeds.
		if (!connection.isVersionOrLater(3, 2)) {
			return true;
		}

		// The options document is changed in place. No setDocOptions call follows.
		Document options = indexInfo.getDocOptions();

		// An unticked box removes any stored filter, including one loaded with an existing index.
		if (!btnCheckPartial.getSelection()) {
			options.removeField(PARTIAL_FILTER_EXPRESSION);
		} else {
			Document filterDoc = validatePartialFilter();
			if (filterDoc == null) {
				tabFolder.setSelection(tabItemPartial);
				jsonEditorPartialFilter.setFocus();
				btnRevertChanges.setVisible(true);
				btnValidateJson.setVisible(true);
				return false;
			}
			// The parsed document is renamed and typed as an object so it can be wrapped as a
			// nested field of the options.
			filterDoc.setName(PARTIAL_FILTER_EXPRESSION);
			filterDoc.setType(FieldType.OBJECT);
			ObjectField filter = new ObjectField(filterDoc);
			// Removing first keeps a single partialFilterExpression entry when a filter was
			// already present.
			options.removeField(PARTIAL_FILTER_EXPRESSION);
			options.addField(filter);
		}

		return true;
	}

	/**
	 * Builds the tabs in the order Fields, Text Options, Geo Options, Partial Index Options, JSON.
	 * The selection listener keeps the JSON and partial text in step with indexInfo whenever
	 * either tab is entered or left.
	 */
	protected Composite createTabs(Composite parent) {
		tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		tabFolder.addFocusListener(OnGainCallGotOverallFocus);

		TabItem tabItemFields = new TabItem(tabFolder, SWT.NONE);
		tabItemFields.setText("Fields");
		tabItemFields.setControl(createFieldsTab(tabFolder));

		{
			TabItem tabItemTextOptions = new TabItem(tabFolder, SWT.NONE);
			tabItemTextOptions.setText("Text Options");
			tabItemTextOptions.setControl(createTextOptionsTab(tabFolder));
		}
		{
			TabItem tabItemGeoOptions = new TabItem(tabFolder, SWT.NONE);
			tabItemGeoOptions.setText("Geo Options");
			tabItemGeoOptions.setControl(createGeoOptionsTab(tabFolder));
		}

		{
			tabItemPartial = new TabItem(tabFolder, SWT.NONE);
			tabItemPartial.setText("Partial Index Options");
			// On older servers the tab still exists but only holds a centred hint, and
			// btnCheckPartial and jsonEditorPartialFilter stay null.
			if (connection.isVersionOrLater(3, 2)) {
				tabItemPartial.setControl(createPartialIndexTab(tabFolder));
			} else {
				Composite container = new Composite(tabFolder, SWT.NONE);
				container.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());
				{
					Label lblHint = new Label(container, SWT.WRAP);
					lblHint.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).create());
					lblHint.setAlignment(SWT.CENTER);
					lblHint.setText("Partial index support is available as of MongoDB 3.2");
				}
				tabItemPartial.setControl(container);
			}
		}

		{
			tabItemJson = new TabItem(tabFolder, SWT.NONE);
			tabItemJson.setText("JSON");
			tabItemJson.setControl(createJsonTab(tabFolder));
		}

		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Skips events that carry no selection, so prevTabItem keeps its old value.
				TabItem[] sel = tabFolder.getSelection();
				if (ArrayHelpers.isEmptyOrZeroLength(sel)) {
					return;
				}

				// Edits on the JSON or partial tab are collected only when that tab is left. On
				// failure the grab methods put the selection back on their own tab, which stays
				// the previous tab.
				if (prevTabItem == tabItemJson && sel[0] != tabItemJson) {
					// was on JSON tab, now something else
					if (!grabJson()) {
						// grabJson has already selected the JSON tab again. Keeping prevTabItem on
						// it means the next change away re-runs the check, and returning skips the
						// button updates below.
						prevTabItem = tabItemJson;
						return;
					}
				} else if (prevTabItem == tabItemPartial && sel[0] != tabItemPartial) {
					// was on partial tab, now something else
					if (!grabPartialIndexFilter()) {
						// Same recovery as for the JSON tab, after grabPartialIndexFilter has put
						// the selection back on the partial tab.
						prevTabItem = tabItemPartial;
						return;
					}
				}

				if (sel[0] == tabItemJson && prevTabItem != tabItemJson) {
					// was not on JSON tab, now it is
					showJson();
					// Entering the JSON tab re-serializes indexInfo, so edits made on the other
					// tabs since the last visit replace the old editor text.
					btnRevertChanges.setVisible(true);
					btnValidateJson.setVisible(true);
				} else if (sel[0] == tabItemPartial && prevTabItem != tabItemPartial) {
					// was not on partial tab, now it is
					if (connection.isVersionOrLater(3, 2)) {
						// The revert button stays hidden on this tab, and the validate button is
						// only shown where an editor exists.
						showPartialFilter();
						btnValidateJson.setVisible(true);
					} else {
						btnValidateJson.setVisible(false);
					}
					btnRevertChanges.setVisible(false);
				} else {
					// Every other tab hides both JSON buttons.
					btnRevertChanges.setVisible(false);
					btnValidateJson.setVisible(false);
				}
				// Updated only after a successful leave, so a failed grab leaves the tab just
				// re-selected as the previous tab.
				prevTabItem = sel[0];
			}
		});
		// The Fields tab is the first item and therefore the initial selection, so the previous
		// tab starts there.
		prevTabItem = tabItemFields;

		return tabFolder;
	}

	/**
	 * Three-column grid of label, control and info button, wrapped in a vertically scrolling
	 * container sized to its content.
	 */
	protected Composite createTextOptionsTab(TabFolder parent) {
		ScrolledComposite scrollableContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrollableContainer
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

		Composite container = new Composite(scrollableContainer, SWT.NONE);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).create());

		Label lblTextIndexVersion = new Label(container, SWT.NONE);
		lblTextIndexVersion.setText("Index Version:");

		// Version 3 is only offered on servers of version 3.2 or later; without it the combo has
		// three items.
		comboTextIndexVersion = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTextIndexVersion.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		comboTextIndexVersion.add("(default)");
		comboTextIndexVersion.add("Version 1");
		comboTextIndexVersion.add("Version 2");
		if (connection.isVersionOrLater(3, 2)) {
			comboTextIndexVersion.add("Version 3");
		}
		comboTextIndexVersion.select(0);
		comboTextIndexVersion.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		comboTextIndexVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected position doubles as the version number. Choosing "Version 2" gives
				// index 2 and setTextIndexVersion(2), while "(default)" gives index 0 and a null
				// version.
				int versionIndex = comboTextIndexVersion.getSelectionIndex();
				if (versionIndex == 1) {
					indexInfo.setTextIndexVersion(1);
				} else if (versionIndex == 2) {
					indexInfo.setTextIndexVersion(2);
				} else if (versionIndex == 3) {
					indexInfo.setTextIndexVersion(3);
				} else {
					indexInfo.setTextIndexVersion(null);
				}
			}

		});

		Components.createInfoButton(container,
				"You can specify the version of your text index here.\nMongoDB 3.2 introduced version 3.", 400);

		Label lblDefLang = new Label(container, SWT.NONE);
		lblDefLang.setText("Default Language:");

		// Item 0 is "(default)" and item i+1 is the display name from TEXT_LANGUAGES[i];
		// assignIndexInfo relies on that offset.
		comboDefLang = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboDefLang.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		comboDefLang.add("(default)");
		for (Pair<String, String> language : IndexInfo.TEXT_LANGUAGES) {
			comboDefLang.add(language.getSecond());
		}
		comboDefLang.select(0);
		comboDefLang.addFocusListener(OnGainCallGotOverallFocus);
		comboDefLang.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (comboDefLang.getSelectionIndex() == 0) {
					indexInfo.setDefaultLanguage(null);
				} else {
					// Stores the lower-cased display name, not the first element of the language
					// pair. assignIndexInfo accepts either form when it maps a stored language
					// back to a combo item.
					indexInfo.setDefaultLanguage(comboDefLang.getText().toLowerCase());
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"The default language for the indexed data is English.\nTo specify a different language, choose from these available languages.",
				400);

		Label lblLangOverride = new Label(container, SWT.NONE);
		lblLangOverride.setText("Language Override:");

		txtLangOverride = new Text(container, SWT.BORDER);
		txtLangOverride.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		txtLangOverride.addFocusListener(OnGainCallGotOverallFocus);
		txtLangOverride.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty box still sets the override to an empty string rather than null.
				indexInfo.setLanguageOverride(txtLangOverride.getText());
			}
		});

		Components
		.createInfoButton(
				container,
				"To use a field with a name other than \"language\" to specify the Language for a document, you can specify a language override when creating the index.",
				400);

		Label lblFieldWeights = new Label(container, SWT.NONE);
		lblFieldWeights.setText("Field Weights:");
		lblFieldWeights.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).create());

		// Sits in the middle column; the label to its left is top-aligned so it lines up with the
		// table's header.
		createWeightsTable(container);

		ToolBar infoWeights = Components
				.createInfoButton(
						container,
						"For a text index, the weight of an indexed field denotes the significance of the field relative to the other indexed fields.\nThe default weight is 1 for the indexed fields.\n\nWARNING\nChoose the weights carefully in order to prevent the need to reindex.",
						400);
		// The info button is top-aligned with a fixed 24x24 hint so it stays beside the table's
		// first row instead of centring on a tall table.
		infoWeights
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).hint(24, 24).grab(false, false).create());

		scrollableContainer.setContent(container);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		// The minimum size is the container's natural size, so the vertical scrollbar appears once
		// the tab is shorter than its content.
		scrollableContainer.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return scrollableContainer;
	}

	/**
	 * Four-column grid: an empty indent cell, a label, an input and an info button. Section
	 * headings span all four columns.
	 */
	protected Composite createGeoOptionsTab(TabFolder parent) {
		ScrolledComposite scrollableContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrollableContainer
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

		Composite container = new Composite(scrollableContainer, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).create());

		Label lbl2d = new Label(container, SWT.NONE);
		lbl2d.setText("2D:");

		// Fills the three columns after the "2D:" heading so the next row starts at the indent
		// cell.
		Label buffer = new Label(container, SWT.NONE);
		buffer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(3, 1).grab(true, false).create());

		// 2d lower bound

		new Label(container, SWT.NONE); // empty label

		Label lbl2dMin = new Label(container, SWT.NONE);
		lbl2dMin.setText("Lower Bound:");

		txt2dMin = new Text(container, SWT.BORDER);
		txt2dMin.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		txt2dMin.addFocusListener(OnGainCallGotOverallFocus);
		txt2dMin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Text that parses as an int is stored as an Integer and anything else is kept as
				// the raw string. For example "-180" becomes Integer -180, "-180.5" stays the
				// string "-180.5", and an empty box stores null. The upper bound, bit precision
				// and bucket size boxes follow the same rule.
				if (!txt2dMin.getText().isEmpty()) {
					try {
						indexInfo.set2dMin(Integer.parseInt(txt2dMin.getText()));
					} catch (NumberFormatException ex) {
						indexInfo.set2dMin(txt2dMin.getText());
					}
				} else {
					indexInfo.set2dMin(null);
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\nYou can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.",
				400);

		// 2d upper bound

		new Label(container, SWT.NONE); // empty label

		Label lbl2dMax = new Label(container, SWT.NONE);
		lbl2dMax.setText("Upper Bound:");

		txt2dMax = new Text(container, SWT.BORDER);
		txt2dMax.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		txt2dMax.addFocusListener(OnGainCallGotOverallFocus);
		txt2dMax.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!txt2dMax.getText().isEmpty()) {
					try {
						indexInfo.set2dMax(Integer.parseInt(txt2dMax.getText()));
					} catch (NumberFormatException ex) {
						indexInfo.set2dMax(txt2dMax.getText());
					}
				} else {
					indexInfo.set2dMax(null);
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\nYou can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.",
				400);

		// 2d bit precision

		new Label(container, SWT.NONE); // empty label

		Label lbl2dBitPrecision = new Label(container, SWT.NONE);
		lbl2dBitPrecision.setText("Bit Precision:");

		txt2dBitPrecision = new Text(container, SWT.BORDER);
		txt2dBitPrecision.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		txt2dBitPrecision.addFocusListener(OnGainCallGotOverallFocus);
		txt2dBitPrecision.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!txt2dBitPrecision.getText().isEmpty()) {
					try {
						indexInfo.set2dBits(Integer.parseInt(txt2dBitPrecision.getText()));
					} catch (NumberFormatException ex) {
						indexInfo.set2dBits(txt2dBitPrecision.getText());
					}
				} else {
					indexInfo.set2dBits(null);
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"By default, a 2d index on legacy coordinate pairs uses 26 bits of precision, which is roughly equivalent to 60 centimeters of precision using the default range of -180 to 180. Precision is measured by the size in bits of the geohash values used to store location data. You can configure geospatial indexes with up to 32 bits of precision.",
				400);

		// 2d sphere

		Label lbl2dsphere = new Label(container, SWT.NONE);
		lbl2dsphere.setText("2D Sphere:");
		lbl2dsphere.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(4, 1).grab(true, false).create());

		new Label(container, SWT.NONE); // empty label

		Label lbl2dsphereVersion = new Label(container, SWT.NONE);
		lbl2dsphereVersion.setText("Index Version:");

		// Same layout and version rule as the text index version combo: version 3 only on 3.2 or
		// later.
		combo2dsphereVersion = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo2dsphereVersion.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		combo2dsphereVersion.add("(default)");
		combo2dsphereVersion.add("Version 1");
		combo2dsphereVersion.add("Version 2");
		if (connection.isVersionOrLater(3, 2)) {
			combo2dsphereVersion.add("Version 3");
		}
		combo2dsphereVersion.select(0);
		combo2dsphereVersion.addFocusListener(OnGainCallGotOverallFocus);
		combo2dsphereVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index in the combo equals the stored version, and 0 stores null. For example
				// "Version 1" stores 1.
				int versionIndex = combo2dsphereVersion.getSelectionIndex();
				if (versionIndex == 1) {
					indexInfo.set2dsphereIndexVersion(1);
				} else if (versionIndex == 2) {
					indexInfo.set2dsphereIndexVersion(2);
				} else if (versionIndex == 3) {
					indexInfo.set2dsphereIndexVersion(3);
				} else {
					indexInfo.set2dsphereIndexVersion(null);
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"Choose the version of the 2dsphere index. MongoDB 2.6 introduced version 2 of 2dsphere indexes. Version 2 is the default version of 2dsphere indexes created in MongoDB 2.6.",
				400);

		// geo haystack

		Label lblGeoHaystack = new Label(container, SWT.NONE);
		lblGeoHaystack.setText("Geo Haystack:");
		lblGeoHaystack.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(4, 1).grab(true, false).create());

		new Label(container, SWT.NONE); // empty label

		Label lblBucketSize = new Label(container, SWT.NONE);
		lblBucketSize.setText("Bucket Size:");

		txtBucketSize = new Text(container, SWT.BORDER);
		txtBucketSize.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		txtBucketSize.addFocusListener(OnGainCallGotOverallFocus);
		txtBucketSize.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Same parse rule as the 2d bounds: an int becomes an Integer, other text is kept
				// as a string, and empty gives null.
				if (!txtBucketSize.getText().isEmpty()) {
					try {
						indexInfo.setBucketSize(Integer.parseInt(txtBucketSize.getText()));
					} catch (NumberFormatException ex) {
						indexInfo.setBucketSize(txtBucketSize.getText());
					}
				} else {
					indexInfo.setBucketSize(null);
				}
			}
		});

		Components
		.createInfoButton(
				container,
				"You must specify the bucketSize option when creating a geoHaystack index. A bucketSize of 5 creates an index that groups location values that are within 5 units from a specified longitude and latitude. The bucketSize determines the granularity of the index.",
				400);

		// Content and minimum size are set last, after every row exists, so computeSize covers all
		// of them.
		scrollableContainer.setContent(container);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		scrollableContainer.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return scrollableContainer;
	}

	/**
	 * Ten-column strip of icon and label pairs for user, host, database, collection and index. The
	 * labels are filled later by setDatabaseInfo and setIndexInfo.
	 */
	protected void createDatabaseInfoBar(Composite container) {
		databaseInfoBar = new Composite(container, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(10).equalWidth(false).spacing(2, 0)
				.margins(0, 0).extendedMargins(3, 3, 5, 0).create());

		Label userImage = new Label(databaseInfoBar, SWT.NONE);
		userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
		// The user icon and label start excluded from the layout, taking no space, and are only
		// brought back when a user name is known.
		userImage.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(true).create());

		lblUser = new Label(databaseInfoBar, SWT.NONE);
		lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false)
				.exclude(true).create());

		// getUserName returns an empty string when there is no connection or no current user, so
		// the pair stays hidden in that case.
		if (!getUserName().isEmpty()) {
			((GridData) userImage.getLayoutData()).exclude = false;
			((GridData) lblUser.getLayoutData()).exclude = false;
			lblUser.setText(getUserName());
		}

		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(
				DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

		Label collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

		lblColl = new Label(databaseInfoBar, SWT.NONE);
		lblColl.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
		Label indexImage = new Label(databaseInfoBar, SWT.NONE);
		indexImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/index.png"));

		lblIndex = new Label(databaseInfoBar, SWT.NONE);
		// The index label alone grabs spare width, so the pairs before it keep their natural size.
		lblIndex.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
	}

	/**
	 * Fills the info bar and stores the database and collection names that the create button later
	 * passes to the controller. Until this runs, both names are null.
	 */
	public void setDatabaseInfo(String databaseName, String collectionName, String indexName) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;

		lblHostDescription.setText(connection.getConnectionInfo().toShortString());

		lblDB.setText(databaseName);
		lblColl.setText(collectionName);
		lblIndex.setText(indexName);
		// Label texts changed width, so the whole bar is laid out again with changed-flag
		// propagation.
		databaseInfoBar.layout(true, true);

		// The partial hint label only exists when the partial tab was built for a 3.2 or later
		// server.
		if (lblPartialIndex != null) {
			lblPartialIndex
			.setText("Partial indices only index the documents in a collection that meet the filter expression entered below.\nPartial indices and the sparse option (see Fields tab) are mutually exclusive.");
		}
	}

	/**
	 * Places the scrolling indexed-fields area above the fixed Index Options group. The group
	 * therefore stays visible while the table scrolls.
	 */
	protected Composite createFieldsTab(TabFolder tabFolder) {
		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		tabContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true)
				.create());
		tabContainer.setLayout(Components.zeroMarginGridLayout(1));

		ScrolledComposite scrollableContainer = new ScrolledComposite(tabContainer, SWT.V_SCROLL);
		scrollableContainer
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

		Composite tableContainer = new Composite(scrollableContainer, SWT.NONE);
		tableContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());
		tableContainer
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

		Label lblIndexedFields = new Label(tableContainer, SWT.NONE);
		lblIndexedFields.setText("Indexed Fields:");
		lblIndexedFields.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

		createIndexFieldsTable(tableContainer);

		scrollableContainer.setContent(tableContainer);
		scrollableContainer.setExpandHorizontal(true);
		scrollableContainer.setExpandVertical(true);
		// The minimum size is computed once here, when the table is still empty.
		scrollableContainer.setMinSize(tableContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		createOptions(tabContainer);

		return tabContainer;
	}

	/**
	 * Builds the field table with editable name and type columns, a context menu and Del key
	 * removal, drag-and-drop reordering, and the add, remove and move buttons beside it.
	 */
	protected void createIndexFieldsTable(Composite container) {
		{
			Composite containerIndexTable = new Composite(container, SWT.NONE);
			containerIndexTable
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
			containerIndexTable.setLayout(Components.zeroMarginGridLayout(2));

			{
				{
					Composite containerTable = new Composite(containerIndexTable, SWT.NONE);
					containerTable
					.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

					// No SWT.SINGLE flag, so several rows can be selected. Remove and move only
					// act on the first selected row.
					indexFieldsTable = new Table(containerTable, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
					indexFieldsTable.setHeaderVisible(true);
					indexFieldsTable.setLinesVisible(true);
					TableColumn col1 = new TableColumn(indexFieldsTable, SWT.NONE);
					col1.setText("Field");
					TableColumn col2 = new TableColumn(indexFieldsTable, SWT.NONE);
					col2.setText("Index Type");

					// Splits the table width 6:4 between the name and type columns as the
					// container resizes.
					TableColumnLayout tableColumnLayout = new TableColumnLayout();
					tableColumnLayout.setColumnData(col1, new ColumnWeightData(6));
					tableColumnLayout.setColumnData(col2, new ColumnWeightData(4));
					containerTable.setLayout(tableColumnLayout);

					tvIndexFields = new T3TableViewer(indexFieldsTable);

					TableViewerColumn tvCol1 = new TableViewerColumn(tvIndexFields, col1);
					TableViewerColumn tvCol2 = new TableViewerColumn(tvIndexFields, col2);

					tvCol1.setLabelProvider(new ColumnLabelProvider() {
						@Override
						public String getText(Object element) {
							if (element != null && element instanceof Field) {
								return ((Field) element).getName();
							}
							return "";
						}
					});
					// Shows 1 as "ascending" and -1 as "descending". Any other value, such as
					// "text" or "2dsphere", is shown through toString.
					tvCol2.setLabelProvider(new ColumnLabelProvider() {
						@Override
						public String getText(Object element) {
							if (element != null && element instanceof Field) {
								Object value = ((Field) element).getValue();
								if (value instanceof Integer) {
									if ((Integer) value == 1) {
										return "ascending";
									} else if ((Integer) value == -1) {
										return "descending";
									}
								}
								return value.toString();
							}
							return "";
						}
					});

					tvCol1.setEditingSupport(new IndexFieldEditingSupport(tvIndexFields));
					// Receives the edited field and the chosen type string. "ascending" and
					// "descending" are stored as 1 and -1 and other types as the string itself.
					// When the type moves into or out of "text", a weight for the field's path
					// name is added or removed so the weights table follows.
					tvCol2.setEditingSupport(new IndexTypeEditingSupport(tvIndexFields, (first, second) -> {
						Object oldIndexType = first.getValue();
						if (second.equals("ascending")) {
							first.setValue(1);
						} else if (second.equals("descending")) {
							first.setValue(-1);
						} else {
							first.setValue(second);
						}
						// oldIndexType is the value from before this edit. Changing a field from
						// "text" to "ascending" therefore drops its weight, and a change between
						// two non-text types touches no weights.
						if (oldIndexType.equals("text") && !second.equals("text")) {
							indexInfo.removeWeight(first.getPathName());
							// removed, update
							refreshWeightsSource();
						} else if ((!oldIndexType.equals("text")) && second.equals("text")) {
							indexInfo.addWeight(first.getPathName());
							// added, update
							refreshWeightsSource();
						}
					}));

					TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvIndexFields,
							new T3FocusCellOwnerDrawHighlighter(tvIndexFields));
					tvIndexFields.setFocusCellManager(focusCellManager);
					// A mouse click opens an editor unless it is the right button (3), which is
					// left to the context menu. Traversal, F2, Enter and programmatic activation
					// only open an editor when exactly one row is selected.
					ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(
							tvIndexFields) {
						@Override
						protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
							if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
								EventObject source = event.sourceEvent;
								return !(source instanceof MouseEvent) || ((MouseEvent) source).button != 3;
							} else {
								boolean singleSelect = ((IStructuredSelection) tvIndexFields.getSelection()).size() == 1;
								return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
										|| event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
										&& event.keyCode == SWT.F2
										|| event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
										&& event.keyCode == SWT.CR
										|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC);
							}
						}
					};
					// TABBING_VERTICAL moves the active editor to the next row on Tab.
					// KEYBOARD_ACTIVATION lets the keys accepted above start editing.
					TableViewerEditor.create(tvIndexFields, focusCellManager, activationSupport,
							ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

					tvIndexFields.setContentProvider(new ArrayContentProvider());
					// The viewer shows the model's own collection, so mutating indexInfo and
					// calling refresh is enough until setIndexInfo swaps the model.
					tvIndexFields.setInput(indexInfo.getIndexFields());

					Menu popupMenu = new Menu(indexFieldsTable); // attach to the Table instance
					indexFieldsTable.setMenu(popupMenu);

					// The menu is rebuilt every time it opens so that the remove item's enabled
					// state matches the selection at that moment.
					popupMenu.addMenuListener(new MenuAdapter() {
						@Override
						public void menuShown(MenuEvent e) {
							MenuItem[] items = popupMenu.getItems();
							for (MenuItem item : items) {
								item.dispose();
							}
							AccMenuItem mnRemoveField = new AccMenuItem(popupMenu, SWT.NONE);
							mnRemoveField.setText("Remove Field");
							// The accelerator only displays Del in the menu; the actual key is
							// handled by the key listener below.
							mnRemoveField.setAccelerator(SWT.DEL);
							TableItem[] sel = indexFieldsTable.getSelection();
							mnRemoveField.setEnabled(sel != null && sel.length > 0);
							mnRemoveField.addSelectionListener(new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									removeField();
								}
							});
						}
					});

					indexFieldsTable.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.keyCode == SWT.DEL) {
								removeField();
							}
						}
					});

					indexFieldsTable.addFocusListener(OnGainCallGotOverallFocus);

					int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
					Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
					// The drag payload is plain text made of the prefix and the selected row
					// index. Only text from this source is acted on by the drop handler.
					tvIndexFields.addDragSupport(operations, transferTypes, new DragSourceAdapter() {
						@Override
						public void dragSetData(DragSourceEvent event) {
							// getSelectionIndex gives -1 when nothing is selected; the drop
							// handler's bounds check then rejects the payload.
							String index = String.valueOf(indexFieldsTable.getSelectionIndex());
							// index dragged, can only be local
							if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
								event.data = DND_PREFIX_SHUFFLE + index;
							}
						}
					});

					// Drops are resolved against the row under the pointer and the part of it hit,
					// then handed to indexInfo.shuffleIndexField.
					tvIndexFields.addDropSupport(operations, transferTypes, new ViewerDropAdapter(tvIndexFields) {
						private Field targetInfo = null;
						private int targetLocation = -1;

						@Override
						public void drop(DropTargetEvent event) {
							// done here to be able to identify the target reasonably together with the location
							Object target = determineTarget(event);
							// Target and location are captured here because performDrop only
							// receives the data. They are only overwritten when the pointer is
							// over a Field row.
							if (target != null && target instanceof Field) {
								targetLocation = determineLocation(event);
								targetInfo = (Field) target;
							}
							super.drop(event);
						}

						@Override
						public boolean performDrop(Object data) {
							if (targetInfo != null && data != null && data instanceof String) {
								// LOCATION_NONE means the drop was not placed relative to a row,
								// so nothing moves.
								if (targetLocation == LOCATION_NONE) {
									return false;
								}
								// Only LOCATION_AFTER keeps below true; dropping before or onto a
								// row places the moved field above it.
								boolean below = true;
								if (targetLocation == LOCATION_BEFORE || targetLocation == LOCATION_ON) {
									below = false;
								}
								String strData = (String) data;
								// Text without the prefix, such as text dragged in from elsewhere,
								// falls through and the drop is refused.
								if (strData.startsWith(DND_PREFIX_SHUFFLE)) {
									int index;
									try {
										index = Integer.parseInt(strData.substring(DND_PREFIX_SHUFFLE.length()));
									} catch (NumberFormatException ex) {
										return false;
									}
									// The parsed index must point at an existing row. With three
									// fields, a payload ending in "5" is refused.
									if (index >= 0 && index < indexInfo.getIndexFields().size()) {
										indexInfo.shuffleIndexField(targetInfo, index, below);
										tvIndexFields.refresh(true);
										return true;
									}
								}
							}
							return false;
						}

						@Override
						public boolean validateDrop(Object target, int operation, TransferData transferType) {
							// Any row is an acceptable target; drops on empty space are refused
							// here.
							if (target == null) {
								return false;
							}

							return true;
						}
					});
				}

				Composite containerFieldsButtons = new Composite(containerIndexTable, SWT.NONE);
				containerFieldsButtons
				.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
				containerFieldsButtons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 2).extendedMargins(0, 0, 0, 0)
						.margins(0, 0).create());
				{
					btnAddFields = new Button(containerFieldsButtons, SWT.PUSH);
					btnAddFields.setText("Add Field(s)...");
					btnAddFields.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
					btnAddFields.setAlignment(SWT.CENTER);
					btnAddFields.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// The chooser lists the schema, including the wildcard placeholder
							// entry. The placeholder becomes "$**" with type "text", and every
							// other choice is added as ascending. addField skips fields that are
							// already present.
							FieldChooserDialog dlg = new FieldChooserDialog(getShell(), schemaDoc);
							int res = dlg.open();
							if (res == Window.OK) {
								for (Field field : dlg.getSelectedFields()) {
									if (field.getType() == FieldType.ALL_TEXT_FIELDS) {
										addField(ALL_TEXT_FIELDS, "text");
									} else {
										addField(field.getPathName(), "ascending");
									}
								}
							}
						}
					});

					btnRemoveField = new Button(containerFieldsButtons, SWT.PUSH);
					btnRemoveField.setText("Remove Field");
					btnRemoveField.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
					btnRemoveField.setAlignment(SWT.CENTER);
					btnRemoveField.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							removeField();
						}
					});

					btnMoveFieldUp = new Button(containerFieldsButtons, SWT.PUSH);
					btnMoveFieldUp.setText("Move Up");
					btnMoveFieldUp.setAlignment(SWT.CENTER);
					btnMoveFieldUp.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
					btnMoveFieldUp.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Uses only the first selected row; with no selection nothing happens.
							TableItem[] sel = indexFieldsTable.getSelection();
							if (sel == null || sel.length == 0) {
								return;
							}
							// The model reorders itself and the viewer is refreshed to match.
							indexInfo.moveIndexField((Field) sel[0].getData(), SWT.UP);
							tvIndexFields.refresh(true);
						}
					});

					btnMoveFieldDown = new Button(containerFieldsButtons, SWT.PUSH);
					btnMoveFieldDown.setText("Move Down");
					btnMoveFieldDown.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
					btnMoveFieldDown.setAlignment(SWT.CENTER);
					btnMoveFieldDown.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							TableItem[] sel = indexFieldsTable.getSelection();
							if (sel == null || sel.length == 0) {
								return;
							}
							// Mirrors the move-up handler with SWT.DOWN.
							indexInfo.moveIndexField((Field) sel[0].getData(), SWT.DOWN);
							tvIndexFields.refresh(true);
						}
					});
				}
			}
		}
	}

	/**
	 * Brings the weights viewer in line with the model. With exactly one weight the input is set
	 * again to the current collection; with zero or several it is only refreshed.
	 */
	protected void refreshWeightsSource() {
		Collection<Field> weightsList = indexInfo.getWeights();
		if (weightsList.size() == 1) {
			tvWeights.setInput(weightsList);
		} else {
			tvWeights.refresh(true);
		}
	}

	/**
	 * Builds the weights table with the same editing, menu and key setup as the field table. Rows
	 * are limited to single selection, and only the weight column can be edited.
	 */
	protected void createWeightsTable(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		container.setLayout(Components.zeroMarginGridLayout(2));

		{
			Composite containerTable = new Composite(container, SWT.NONE);
			containerTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

			// SWT.SINGLE allows one selected row at a time, so remove and move always act on
			// exactly that row.
			weightsTable = new Table(containerTable,
					SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.SINGLE);
			weightsTable.setHeaderVisible(true);
			weightsTable.setLinesVisible(true);
			TableColumn col1 = new TableColumn(weightsTable, SWT.NONE);
			col1.setText("Field");
			TableColumn col2 = new TableColumn(weightsTable, SWT.NONE);
			col2.setText("Weight");

			TableColumnLayout tableColumnLayout = new TableColumnLayout();
			tableColumnLayout.setColumnData(col1, new ColumnWeightData(6));
			tableColumnLayout.setColumnData(col2, new ColumnWeightData(4));
			containerTable.setLayout(tableColumnLayout);

			tvWeights = new T3TableViewer(weightsTable);

			TableViewerColumn tvCol1 = new TableViewerColumn(tvWeights, col1);
			TableViewerColumn tvCol2 = new TableViewerColumn(tvWeights, col2);

			tvCol1.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element != null && element instanceof Field) {
						return ((Field) element).getName();
					}
					return "";
				}
			});
			tvCol2.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					if (element != null && element instanceof Field) {
						Object value = ((Field) element).getValue();
						if (value != null) {
							return value.toString();
						} else {
							return "";
						}
					}
					return "";
				}
			});

			// Only the weight column is editable. Names come from the chosen fields, and add,
			// remove and move go through the buttons and menu.
			tvCol2.setEditingSupport(new IndexWeightEditingSupport(tvWeights));

			TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvWeights,
					new T3FocusCellOwnerDrawHighlighter(tvWeights));
			tvWeights.setFocusCellManager(focusCellManager);
			// Same activation rules as the field table: no editor on a right click, and keyboard
			// activation only with one row selected.
			ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvWeights) {
				@Override
				protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
					if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
						EventObject source = event.sourceEvent;
						return !(source instanceof MouseEvent) || ((MouseEvent) source).button != 3;
					} else {
						boolean singleSelect = ((IStructuredSelection) tvWeights.getSelection()).size() == 1;
						return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
								|| event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
								&& event.keyCode == SWT.F2
								|| event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR
								|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC);
					}
				}
			};
			TableViewerEditor.create(tvWeights, focusCellManager, activationSupport,
					ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

			tvWeights.setContentProvider(new ArrayContentProvider());
			// Initial input is the model's weight collection. assignIndexInfo sets it again when a
			// new model arrives.
			tvWeights.setInput(indexInfo.getWeights());

			weightsTable.addFocusListener(OnGainCallGotOverallFocus);

			weightsTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.DEL) {
						removeWeight();
					}
				}
			});

			Menu popupMenu = new Menu(weightsTable); // attach to the Table instance
			weightsTable.setMenu(popupMenu);

			// Rebuilt on every showing so the enabled state reflects the current selection.
			popupMenu.addMenuListener(new MenuAdapter() {
				@Override
				public void menuShown(MenuEvent e) {
					MenuItem[] items = popupMenu.getItems();
					for (MenuItem item : items) {
						item.dispose();
					}
					AccMenuItem mnRemoveField = new AccMenuItem(popupMenu, SWT.NONE);
					mnRemoveField.setText("Remove Field");
					mnRemoveField.setAccelerator(SWT.DEL);
					TableItem[] sel = weightsTable.getSelection();
					mnRemoveField.setEnabled(sel != null && sel.length > 0);
					mnRemoveField.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							removeWeight();
						}
					});
				}
			});

		}

		Composite containerWeightsButtons = new Composite(container, SWT.NONE);
		containerWeightsButtons
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).create());
		containerWeightsButtons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 2).extendedMargins(0, 0, 0, 0)
				.margins(0, 0).create());
		{
			btnAddWeights = new Button(containerWeightsButtons, SWT.PUSH);
			btnAddWeights.setText("Add Weight(s)...");
			btnAddWeights.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
			btnAddWeights.setAlignment(SWT.CENTER);
			btnAddWeights.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The wildcard placeholder is taken out before the chooser opens so it cannot
					// be picked as a weight. A fresh placeholder is added back afterwards whether
					// the dialog was confirmed or cancelled.
					schemaDoc.removeField(ALL_TEXT_FIELDS_LONG);
					FieldChooserDialog dlg = new WeightFieldChooserDialog(getShell(), schemaDoc);
					int res = dlg.open();
					// add the long name placeholder again
					schemaDoc.addField(new Field(ALL_TEXT_FIELDS_LONG, FieldType.ALL_TEXT_FIELDS));
					if (res == Window.OK) {
						for (Field field : dlg.getSelectedFields()) {
							String fieldName = field.getPathName();
							// Fields that already have a weight are skipped, so choosing a field
							// twice leaves a single row.
							if (!indexInfo.hasWeightField(fieldName)) {
								indexInfo.addWeight(fieldName);
							}
						}
					}
					// update the table
					refreshWeightsSource();
				}
			});

			btnRemoveWeight = new Button(containerWeightsButtons, SWT.PUSH);
			btnRemoveWeight.setText("Remove Weight");
			btnRemoveWeight.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
			btnRemoveWeight.setAlignment(SWT.CENTER);
			btnRemoveWeight.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					removeWeight();
				}
			});

			btnMoveWeightUp = new Button(containerWeightsButtons, SWT.PUSH);
			btnMoveWeightUp.setText("Move Up");
			btnMoveWeightUp.setAlignment(SWT.CENTER);
			btnMoveWeightUp.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
			btnMoveWeightUp.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TableItem[] sel = weightsTable.getSelection();
					if (sel == null || sel.length == 0) {
						return;
					}
					// Moves the selected weight one place up and refreshes the table.
					indexInfo.moveWeightField((Field) sel[0].getData(), SWT.UP);
					refreshWeightsSource();
				}
			});

			btnMoveWeightDown = new Button(containerWeightsButtons, SWT.PUSH);
			btnMoveWeightDown.setText("Move Down");
			btnMoveWeightDown.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
			btnMoveWeightDown.setAlignment(SWT.CENTER);
			btnMoveWeightDown.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					TableItem[] sel = weightsTable.getSelection();
					if (sel == null || sel.length == 0) {
						return;
					}
					indexInfo.moveWeightField((Field) sel[0].getData(), SWT.DOWN);
					refreshWeightsSource();
				}
			});
		}
	}

	/**
	 * Options group in four columns. Unique, sparse and drop duplicates take one cell each, and
	 * the TTL and background row spans all four.
	 */
	protected void createOptions(Composite parent) {
		Group container = new Group(parent, SWT.SHADOW_NONE);
		container.setText("Index Options");
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).spacing(20, 5).create());

		{
			Composite containerUnique = new Composite(container, SWT.NONE);
			containerUnique.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
			containerUnique.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).spacing(2, 5).extendedMargins(0, 0, 0, 0)
					.margins(0, 0).create());

			btnUnique = new Button(containerUnique, SWT.CHECK);
			btnUnique.setText("Unique");
			btnUnique.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
			btnUnique.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The model flag follows the checkbox on every toggle.
					indexInfo.setUnique(btnUnique.getSelection());
				}
			});

			Components
			.createInfoButton(
					containerUnique,
					"Set this if you want to create a unique index.\nA unique index will prevent the insertion of documents where the index key(s) match(es) an already existing value in the collection.\n\nThe unique constraint is often combined with the sparse option.",
					400);
		}

		{
			Composite containerSparse = new Composite(container, SWT.NONE);
			containerSparse
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
			containerSparse.setLayout(Components.zeroMarginGridLayout(2));

			btnSparse = new Button(containerSparse, SWT.CHECK);
			btnSparse.setText("Sparse");
			btnSparse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					indexInfo.setSparse(btnSparse.getSelection());
					// Only a warning is shown. The sparse flag is still set, so both options can
					// end up selected together.
					if (btnSparse.getSelection() && btnCheckPartial != null && btnCheckPartial.getSelection()) {
						MessageDialog.openWarning(
								getShell(),
								"Sparse Index",
								"You also have the \"partial index\" option selected.\nPlease note that you cannot combine sparse and partial indices.");
					}
				}
			});

			Components
			.createInfoButton(
					containerSparse,
					"Set this if you want to create a sparse index.\nSparse indexes omit references to documents that do not include the indexed field.\nFor fields that are only present in some documents, sparse indexes may provide significant space savings.",
					400);
		}

		{
			Composite containerDropDuplicates = new Composite(container, SWT.NONE);
			containerDropDuplicates
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
			containerDropDuplicates.setLayout(Components.zeroMarginGridLayout(2));

			btnDropDuplicates = new Button(containerDropDuplicates, SWT.CHECK);
			btnDropDuplicates.setText("Drop Duplicates");
			btnDropDuplicates
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
			btnDropDuplicates.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The model flag follows the checkbox. The checkbox can only be toggled while
					// it is enabled.
					indexInfo.setDropDuplicates(btnDropDuplicates.getSelection());
				}
			});
			// Enabled only on servers older than 3.0: a 2.6 server enables it and 3.0 or later
			// disables it. enableInput applies the same rule again.
			btnDropDuplicates.setEnabled(!connection.isVersionOrLater(3, 0));

			Components
			.createInfoButton(
					containerDropDuplicates,
					"Set this if you want to force MongoDB to create a unique index by deleting documents with duplicate values when building the index.\n\nWARNING\nSetting this option may delete data from your database. Use with extreme caution.\n\nOnly available prior to MongoDB 3.0",
					400);
		}

		{
			Composite containerBottomRow = new Composite(container, SWT.NONE);
			containerBottomRow.setLayoutData(
					DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(4, 1).grab(true, false).create());
			containerBottomRow.setLayout(Components.zeroMarginGridLayout(5));

			btnExpire = new Button(containerBottomRow, SWT.CHECK);
			btnExpire.setText("Expire After");
			btnExpire.addFocusListener(OnGainCallGotOverallFocus);
			btnExpire.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Ticking the box reads the seconds from the text. For example "3600" stores
					// 3600, while "1h" or an empty box stores null. Unticking always clears the
					// TTL.
					if (btnExpire.getSelection()) {
						try {
							int ttl = Integer.parseInt(txtExpireAfter.getText());
							indexInfo.setTTL(ttl);
						} catch (NumberFormatException ex) {
							indexInfo.setTTL(null);
						}
					} else {
						indexInfo.setTTL(null);
					}
				}
			});

			txtExpireAfter = new Text(containerBottomRow, SWT.BORDER);
			// Width hint of five line heights, converted from physical to logical pixels for the
			// DPI-aware grid data factory.
			txtExpireAfter.setLayoutData(
					DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
					.hint(SwtUtils.physical2LogicalY(txtExpireAfter.getLineHeight()) * 5, SWT.DEFAULT).create());
			txtExpireAfter.addFocusListener(OnGainCallGotOverallFocus);
			txtExpireAfter.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Any text that is not a whole number clears the TTL, as does an unticked box.
					if (!btnExpire.getSelection()) {
						// Typing while the box is unticked keeps the TTL null, so text alone never
						// sets a TTL.
						indexInfo.setTTL(null);
						return;
					}
					try {
						int ttl = Integer.parseInt(txtExpireAfter.getText());
						indexInfo.setTTL(ttl);
					} catch (NumberFormatException ex) {
						indexInfo.setTTL(null);
					}
				}
			});

			lblSeconds = new Label(containerBottomRow, SWT.NONE);
			lblSeconds.setText("Seconds");

			Components
			.createInfoButton(
					containerBottomRow,
					"TTL indexes are special indexes that MongoDB can use to automatically remove documents from a collection after a certain amount of time.\nSpecify the time to live in seconds that documents should remain in the collection for.\nThe indexed field must be a date type.",
					400);

			// Nested containers push the background checkbox and its info button to the right edge
			// of the row.
			Composite containerBackground = new Composite(containerBottomRow, SWT.NONE);
			containerBackground
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
			containerBackground.setLayout(Components.zeroMarginGridLayout(1));

			Composite containerBackgroundInner = new Composite(containerBackground, SWT.NONE);
			containerBackgroundInner.setLayoutData(
					DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(true, false).create());
			containerBackgroundInner.setLayout(Components.zeroMarginGridLayout(2));

			btnBackground = new Button(containerBackgroundInner, SWT.CHECK);
			btnBackground.setText("Create In Background");
			btnBackground
			.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
			btnBackground.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The model flag follows the checkbox on every toggle.
					indexInfo.setBuildInBackground(btnBackground.getSelection());
				}
			});

			Components
			.createInfoButton(
					containerBackgroundInner,
					"Set this if you want to create the index in the background.\nBy default, MongoDB builds indexes in the foreground, which prevents all read and write operations to the database while the index builds. Background index construction allows read and write operations to continue while building the index.\n\nBackground index builds take longer to complete and result in an index that is initially larger, or less compact, than an index built in the foreground. Over time, the compactness of indexes built in the background will approach foreground-built indexes.",
					400);
		}
	}

	/**
	 * The left status slot holds one control at a time. The old one is disposed, an indeterminate
	 * bar is created in the same container, and the status bar is laid out again.
	 */
	private void showProgressBar() {
		statusBarLeftItem.dispose();
		ProgressBar indexProgressBar = new ProgressBar(containerStatusBarLeftItem, SWT.HORIZONTAL | SWT.INDETERMINATE);
		indexProgressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(150, SWT.DEFAULT)
				.grab(false, false).create());
		statusBarLeftItem = indexProgressBar;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Replaces the left status slot with a tick image after a successful build.
	 */
	private void showSuccessTick() {
		statusBarLeftItem.dispose();
		Label lblStatusBarSuccess = new Label(containerStatusBarLeftItem, SWT.NONE);
		lblStatusBarSuccess.setImage(ImageSource.getImage("/t3/utils/fc/16x16/tick.png"));
		statusBarLeftItem = lblStatusBarSuccess;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Replaces the left status slot with an error image after a failed build.
	 */
	private void showErrorIcon() {
		statusBarLeftItem.dispose();
		Label lblStatusBarError = new Label(containerStatusBarLeftItem, SWT.NONE);
		lblStatusBarError.setImage(ImageSource.getImage("/t3/utils/fc/16x16/error.png"));
		statusBarLeftItem = lblStatusBarError;
		bottomStatusBar.layout(true, true);
	}

	/**
	 * Four columns: validate, revert, a spacer that grabs the width, and create. Validate and
	 * revert start hidden and are shown by the tab listener on the JSON and partial tabs.
	 */
	protected void createButtonRow(Composite parent) {
		buttonRowContainer = new Composite(parent, SWT.NONE);
		buttonRowContainer
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		buttonRowContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).create());

		btnValidateJson = new Button(buttonRowContainer, SWT.PUSH);
		btnValidateJson.setText("Validate JSON");
		btnValidateJson.setVisible(false);
		btnValidateJson.addFocusListener(OnGainCallGotOverallFocus);
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only reports whether the text parses. Nothing is copied into indexInfo here;
				// that happens when the tab is left or the create button is pressed.
				if (isJsonTabActive()) {
					// see if it currently validates or not
					Pair<Document, Document> jsonDocs = validateJson();
					// A parse failure has already shown a message and moved the caret to the
					// error, so only focus is set here.
					if (jsonDocs.getFirst() == null) {
						jsonEditorFields.setFocus();
					} else if (jsonDocs.getSecond() == null) {
						jsonEditorOptions.setFocus();
					} else {
						MessageDialog.openInformation(getShell(), "JSON Validation", "JSON OK!");
					}
				} else if (isPartialIndexTabActive()) {
					if (validatePartialFilter() == null) {
						jsonEditorPartialFilter.setFocus();
					} else {
						MessageDialog.openInformation(getShell(), "JSON Validation", "Partial filter expression is valid");
					}
				}
			}
		});

		btnRevertChanges = new Button(buttonRowContainer, SWT.PUSH);
		btnRevertChanges.setText("Revert Manual Changes");
		btnRevertChanges.setVisible(false);
		btnRevertChanges.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				gotOverallFocus();
			}
		});
		btnRevertChanges.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reloads both JSON editors from indexInfo and drops unsaved manual edits. Nothing
				// happens on any other tab.
				if (isJsonTabActive()) {
					showJson();
				}
			}
		});

		new Label(buttonRowContainer, SWT.NONE)
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		btnCreate = new Button(buttonRowContainer, SWT.PUSH);
		btnCreate.setText(isAddNew ? BTN_TXT_CREATE_INDEX : BTN_TXT_RECREATE_INDEX);
		btnCreate.addFocusListener(OnGainCallGotOverallFocus);
		btnCreate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs in this order: merge pending text from the active JSON or partial tab,
				// confirm a drop-and-rebuild when the label says re-create, disable input, show
				// progress, then start the build with success and failure callbacks.
				boolean isModify = false;
				if (isJsonTabActive()) {
					if (!grabJson()) {
						return;
					}
				} else if (isPartialIndexTabActive()) {
					if (!grabPartialIndexFilter()) {
						return;
					}
				}
				// The button label is the state checked here. It becomes the re-create label after
				// the first successful build or when the tab was opened for an existing index.
				if (btnCreate.getText().equals(BTN_TXT_RECREATE_INDEX)) {
					isModify = true;
					if (!confirmRecreate()) {
						return;
					}
				}
				// Inputs stay disabled until one of the two callbacks runs enableInput(true).
				enableInput(false);
				lblStatus.setText("Building index... (You may close this tab at any time. The job will continue on the server.)");
				showProgressBar();
				// originalIndexName is the name loaded by setIndexInfo or returned by the last
				// successful build, not the current text of the name box.
				appWindow.controller.createIndex(connection, databaseName, collectionName, indexInfo, isModify, originalIndexName,
						new Function<String, Void>() {
					@Override
					public Void apply(String indexName) {
						indexCreated(indexName);
						return null;
					}
				}, new Function<String, Void>() {
					@Override
					public Void apply(String errMsg) {
						indexCreationFailed(errMsg);
						return null;
					}
				});
			}
		});

	}

	/**
	 * Serializes the fields and options documents with the same multiline JSON format and
	 * overwrites both editors, so any manual edits are lost.
	 */
	protected void showJson() {
		DBValueConverter converter = appWindow.controller.createDBValueConverter();
		String fieldsJson = converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(indexInfo.getDocFields()).text;
		String optionsJson = converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(indexInfo.getDocOptions()).text;
		jsonEditorFields.getDocument().set(fieldsJson);
		jsonEditorOptions.getDocument().set(optionsJson);
	}

	/**
	 * Reads partialFilterExpression from the options document. If it is missing or not an object,
	 * the box is unticked and the editor disabled, with its old text left in place. Otherwise the
	 * filter is copied into its own document and shown as JSON.
	 */
	protected void showPartialFilter() {
		DBValueConverter converter = appWindow.controller.createDBValueConverter();
		Field filter = indexInfo.getDocOptions().getField(PARTIAL_FILTER_EXPRESSION);
		btnRevertChanges.setVisible(false);
		btnValidateJson.setVisible(true);
		if (!(filter instanceof ObjectField)) {
			btnCheckPartial.setSelection(false);
			jsonEditorPartialFilter.setEnabled(false);
		} else {
			btnCheckPartial.setSelection(true);
			jsonEditorPartialFilter.setEnabled(true);
			Document filterDoc = new Document((ObjectField) filter);
			jsonEditorPartialFilter.getDocument()
			.set(converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(filterDoc).text);
		}
		// Both buttons are usable only while the partial box is ticked, matching the checkbox
		// listener.
		btnRevertChanges.setEnabled(btnCheckPartial.getSelection());
		btnValidateJson.setEnabled(btnCheckPartial.getSelection());
	}

	/**
	 * Returns true only when the first button, "Drop and Re-create Index", is chosen. Cancel or
	 * closing the dialog gives false.
	 */
	protected boolean confirmRecreate() {
		int res = MessageDialogs.openDialog(
				getShell(),
				"Modify Index",
				"MongoDB indices cannot be modified directly.\n\nTo modify an existing index, the index needs to be first dropped and then rebuilt from scratch.\n\nCaution: If the index build then fails, the original index will still have been dropped.\n\nDo you want to proceed?",
				MessageDialog.CONFIRM, "Drop and Re-create Index", "Cancel", true);
		return res == 0;
	}

	/**
	 * Two columns: a swappable icon slot on the left and the message label filling the rest.
	 */
	protected Composite createBottomStatusBar(Composite parent) {
		bottomStatusBar = new Composite(parent, SWT.BORDER);
		bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
		bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(5, 0).margins(0, 0)
				.extendedMargins(3, 3, 2, 2).create());

		containerStatusBarLeftItem = new Composite(bottomStatusBar, SWT.NONE);
		containerStatusBarLeftItem
		.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		containerStatusBarLeftItem.setLayout(Components.zeroMarginGridLayout(1));

		// An empty label fills the slot at first, so the show* methods always have a control to
		// dispose.
		statusBarLeftItem = new Label(containerStatusBarLeftItem, SWT.NONE);

		lblStatus = new Label(bottomStatusBar, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());

		return bottomStatusBar;
	}

	/**
	 * Built only for servers of version 3.2 or later. It holds the enabling checkbox, an
	 * explanatory label and the filter editor.
	 */
	private Composite createPartialIndexTab(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

		{
			btnCheckPartial = new Button(container, SWT.CHECK);
			btnCheckPartial.setText("Create partial index");
			btnCheckPartial.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The editor and the validate button follow the checkbox. The filter text
					// itself is only merged when the tab is left or the create button is pressed.
					jsonEditorPartialFilter.setEnabled(btnCheckPartial.getSelection());
					btnValidateJson.setEnabled(btnCheckPartial.getSelection());
					// A warning only; both options stay selected.
					if (btnCheckPartial.getSelection() && btnSparse.getSelection()) {
						MessageDialog
						.openWarning(
								getShell(),
								"Partial Index",
								"You also have the \"sparse\" option selected.\nPlease note that you cannot combine sparse and partial indices.");
					}
				}
			});
		}

		// Text is filled in by setDatabaseInfo, so the label is blank until then.
		lblPartialIndex = new Label(container, SWT.WRAP);
		lblPartialIndex.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		{
			Label lblFields = new Label(container, SWT.NONE);
			lblFields.setText("Filter Expression:");
		}

		{
			jsonEditorPartialFilter = new JsonEditor(container, SWT.NONE, 13);
			jsonEditorPartialFilter.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
			// Starts as an empty JSON object so an untouched filter still parses.
			jsonEditorPartialFilter.getDocument().set(
					"{\n" + "}");
		}

		return container;
	}

	/**
	 * Two JSON editors, one for the fields document and one for the options document. Both are
	 * filled by showJson.
	 */
	private Composite createJsonTab(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

		{
			Label lblFields = new Label(container, SWT.NONE);
			lblFields.setText("Fields:");
		}

		{
			jsonEditorFields = new JsonEditor(container, SWT.NONE, 13);
			jsonEditorFields.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		}

		{
			Label lblOptions = new Label(container, SWT.NONE);
			lblOptions.setText("Index Options:");
		}

		{
			jsonEditorOptions = new JsonEditor(container, SWT.NONE, 13);
			jsonEditorOptions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		}

		return container;
	}

	/**
	 * Enables or disables the whole form. Disabling also hides both JSON buttons. Enabling shows
	 * them only when the JSON tab is selected; on every other tab, including the partial tab, they
	 * stay hidden until the tab is entered again.
	 */
	private void enableInput(boolean enabled) {
		btnCreate.setEnabled(enabled);
		if (enabled) {
			TabItem[] sel = tabFolder.getSelection();
			if (sel == null || sel.length == 0) {
				btnRevertChanges.setVisible(false);
				btnValidateJson.setVisible(false);
			} else {
				if (sel[0] == tabItemJson) {
					btnRevertChanges.setVisible(true);
					btnValidateJson.setVisible(true);
				} else {
					btnRevertChanges.setVisible(false);
					btnValidateJson.setVisible(false);
				}
			}
		} else {
			btnRevertChanges.setVisible(false);
			btnValidateJson.setVisible(false);
		}

		txtIndexName.setEnabled(enabled);

		indexFieldsTable.setEnabled(enabled);
		btnUnique.setEnabled(enabled);
		btnSparse.setEnabled(enabled);
		// Enabled only when asked and only for servers older than 3.0, so a 3.0 or later server
		// keeps the box disabled.
		btnDropDuplicates.setEnabled(enabled && !connection.isVersionOrLater(3, 0));
		btnExpire.setEnabled(enabled);
		txtExpireAfter.setEnabled(enabled);
		lblSeconds.setEnabled(enabled);
		btnBackground.setEnabled(enabled);
		btnAddFields.setEnabled(enabled);
		btnRemoveField.setEnabled(enabled);
		btnMoveFieldUp.setEnabled(enabled);
		btnMoveFieldDown.setEnabled(enabled);

		comboDefLang.setEnabled(enabled);
		txtLangOverride.setEnabled(enabled);

		weightsTable.setEnabled(enabled);
		btnAddWeights.setEnabled(enabled);
		btnRemoveWeight.setEnabled(enabled);
		btnMoveWeightUp.setEnabled(enabled);
		btnMoveWeightDown.setEnabled(enabled);
		txt2dMin.setEnabled(enabled);
		txt2dMax.setEnabled(enabled);
		txt2dBitPrecision.setEnabled(enabled);
		combo2dsphereVersion.setEnabled(enabled);
		txtBucketSize.setEnabled(enabled);
	}

	/**
	 * Does nothing if the field is already indexed. A text field other than the wildcard also gets
	 * a weight row unless it has one. For example, adding "title" as text creates a "title"
	 * weight, and adding "$**" creates none.
	 */
	private void addField(String fieldName, String indexType) {
		if (indexInfo.hasIndexField(fieldName)) {
			return;
		}

		indexInfo.addIndexField(fieldName, indexType);
		if (indexType.equals("text")) {
			if (!fieldName.equals(ALL_TEXT_FIELDS)) {
				if (!indexInfo.hasWeightField(fieldName)) {
					indexInfo.addWeight(fieldName);
					refreshWeightsSource();
				}
			}
		}

		tvIndexFields.refresh(true);
	}

	/**
	 * Acts on the first selected row. For a text field the weight stored under its path name is
	 * removed first, then the field itself.
	 */
	private void removeField() {
		TableItem[] sel = indexFieldsTable.getSelection();
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof Field)) {
			return;
		}

		Field field = (Field) sel[0].getData();
		if ("text".equals(field.getValue())) {
			indexInfo.removeWeight(field.getPathName());
			refreshWeightsSource();
		}

		indexInfo.removeFieldInfo(field);
		tvIndexFields.refresh(true);
	}

	/**
	 * Removes the selected weight row, doing nothing when no Field row is selected.
	 */
	private void removeWeight() {
		TableItem[] sel = weightsTable.getSelection();
		if (sel == null || sel.length == 0 || !(sel[0].getData() instanceof Field)) {
			return;
		}

		indexInfo.removeWeight((Field) sel[0].getData());
		refreshWeightsSource();
	}

	/**
	 * Loads an existing index definition and unlocks the form. Returns at once if the tab is
	 * already disposed. The model object is replaced, not copied into, and originalIndexName only
	 * changes when the new model has a name.
	 */
	public void setIndexInfo(IndexInfo indexInfo) {
		if (isDisposed()) {
			return;
		}
		this.indexInfo = indexInfo;

		Object rawName = indexInfo.getName();
		if (rawName != null) {
			originalIndexName = rawName.toString();
			lblIndex.setText(rawName.toString());
		}

		// Widgets are filled before input is enabled, so enableInput sees the final tab selection.
		assignIndexInfo();
		enableInput(true);

		databaseInfoBar.layout(true, true);
	}

	/**
	 * Writes the value's string form into the box, or an empty string for null.
	 */
	private static void setRawText(Text text, Object rawValue) {
		if (rawValue != null) {
			text.setText(rawValue.toString());
		} else {
			text.setText("");
		}
	}

	/**
	 * Copies every model value into its widget. Text.setText fires the modify listeners, so text
	 * boxes write their values back into indexInfo, parsed the same way as typed input.
	 * Programmatic combo selection fires no selection events, so combos do not write back.
	 */
	private void assignIndexInfo() {
		setRawText(txtIndexName, indexInfo.getName());

		tvIndexFields.setInput(indexInfo.getIndexFields());

		// Only Boolean.TRUE ticks a box; null or any other value leaves it unticked.
		btnUnique.setSelection(Boolean.TRUE.equals(indexInfo.getUnique()));
		btnSparse.setSelection(Boolean.TRUE.equals(indexInfo.getSparse()));

		btnDropDuplicates.setSelection(Boolean.TRUE.equals(indexInfo.getDropDuplicates()));

		Object ttl = indexInfo.getTTL();
		btnExpire.setSelection(ttl != null);
		// The checkbox is set before the text on purpose. The modify listener this setText fires
		// clears the TTL unless btnExpire is already ticked.
		txtExpireAfter.setText(ttl == null ? "" : ttl.toString());

		btnBackground.setSelection(Boolean.TRUE.equals(indexInfo.getBuildInBackground()));

		// text options
		comboDefLang.setText("");
		// A null language selects "(default)" at index 0.
		Object defLang = indexInfo.getDefaultLanguage();
		if (defLang != null) {
			// match either the language code or the lower-cased display name
			comboDefLang.deselectAll();
			for (int i = 0; i < IndexInfo.TEXT_LANGUAGES.length; ++i) {
				Pair<String, String> language = IndexInfo.TEXT_LANGUAGES[i];
				// Matches either the pair's first element or its lower-cased display name. The
				// combo index is i + 1 because item 0 is "(default)". An unmatched value leaves
				// nothing selected.
				if (language.getFirst().equals(defLang) || language.getSecond().toLowerCase().equals(defLang)) {
					comboDefLang.setText(indexInfo.getDefaultLanguage().toString());
					comboDefLang.select(i + 1);
					break;
				}
			}
		} else {
			comboDefLang.select(0);
		}

		setRawText(txtLangOverride, indexInfo.getLanguageOverride());

		comboTextIndexVersion.setText("");
		Object indexVersionText = indexInfo.getTextIndexVersion();
		// A null version selects "(default)".
		if (indexVersionText == null) {
			comboTextIndexVersion.select(0);
		} else if (new Integer(1).equals(indexVersionText)) {
			// Only an Integer equal to 1 matches. The same holds for 2 and 3, and other numeric
			// types fall through to deselectAll.
			comboTextIndexVersion.select(1);
		} else if (new Integer(2).equals(indexVersionText)) {
			comboTextIndexVersion.select(2);
		} else if (new Integer(3).equals(indexVersionText) && connection.isVersionOrLater(3, 2)
				&& comboTextIndexVersion.getItemCount() > 3) {
			// Version 3 is only selected when the server is 3.2 or later and the combo has that
			// fourth item; otherwise nothing is selected.
			comboTextIndexVersion.select(3);
		} else {
			comboTextIndexVersion.deselectAll();
		}

		// The viewer is pointed at the new model's weight collection.
		tvWeights.setInput(indexInfo.getWeights());

		// These boxes fire their modify listeners, which re-parse the text: an int becomes an
		// Integer and other text stays a string.
		setRawText(txt2dMin, indexInfo.get2dMin());
		setRawText(txt2dMax, indexInfo.get2dMax());
		setRawText(txt2dBitPrecision, indexInfo.get2dBits());

		// 2d sphere
		combo2dsphereVersion.setText("");
		Object indexVersion2dSphere = indexInfo.get2dsphereIndexVersion();
		if (indexVersion2dSphere == null) {
			// Same mapping as the text index version: null selects item 0, and 1, 2 and 3 select
			// the matching item.
			combo2dsphereVersion.select(0);
		} else if (new Integer(1).equals(indexVersion2dSphere)) {
			combo2dsphereVersion.select(1);
		} else if (new Integer(2).equals(indexVersion2dSphere)) {
			combo2dsphereVersion.select(2);
		} else if (new Integer(3).equals(indexVersion2dSphere) && connection.isVersionOrLater(3, 2)
				&& combo2dsphereVersion.getItemCount() > 3) {
			combo2dsphereVersion.select(3);
		} else {
			combo2dsphereVersion.deselectAll();
		}

		// geo haystack
		setRawText(txtBucketSize, indexInfo.getBucketSize());
	}

	/**
	 * Success callback from the controller. It is ignored once the tab is disposed, since the
	 * status text invites closing the tab during a build. It switches the button to re-create,
	 * renames the window tab, clears isAddNew and records the built name as originalIndexName for
	 * the next re-create.
	 */
	public void indexCreated(String indexName) {
		if (isDisposed()) {
			return;
		}
		enableInput(true);
		// The name box takes the name returned by the build, and its modify listener also stores
		// that name in indexInfo.
		txtIndexName.setText(indexName);
		btnCreate.setText(BTN_TXT_RECREATE_INDEX);
		buttonRowContainer.layout();
		lblStatus.setText("Index built successfully");
		showSuccessTick();

		lblIndex.setText(indexName);
		databaseInfoBar.layout(true, true);
		CTabItem tabItem = appWindow.getTabItem(this);
		if (tabItem != null) {
			tabItem.setText("Modify Index: " + indexName);
		}
		isAddNew = false;
		originalIndexName = indexName;
	}

	/**
	 * Failure callback. It shows the server message, re-enables the form and marks the status bar
	 * with the error icon. The button label is left as it was, so a failed new index can simply be
	 * created again.
	 */
	public void indexCreationFailed(String errMsg) {
		if (isDisposed()) {
			return;
		}
		MessageDialog.openError(getShell(), "Index Creation Error", errMsg);
		enableInput(true);
		lblStatus.setText("Index build failed");
		showErrorIcon();
	}

	/**
	 * Parses the fields editor, then the options editor. It returns (null, null) when the fields
	 * fail, (fields, null) when only the options fail, and both documents on success. Each failure
	 * shows the error with its line and column and moves the caret to the error position.
	 */
	private Pair<Document, Document> validateJson() {
		Document fieldDoc;
		try {
			fieldDoc = appWindow.controller.validateJson(jsonEditorFields.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					"Fields definition contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col "
							+ ex.getErrCol());
			jsonEditorFields.setSelection(ex.getErrPos(), ex.getErrPos());
			return new Pair<Document, Document>(null, null);
		}
		Document optionsDoc;
		try {
			optionsDoc = appWindow.controller.validateJson(jsonEditorOptions.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					"Options definition contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col "
							+ ex.getErrCol());
			jsonEditorOptions.setSelection(ex.getErrPos(), ex.getErrPos());
			return new Pair<Document, Document>(fieldDoc, null);
		}
		return new Pair<Document, Document>(fieldDoc, optionsDoc);
	}

	/**
	 * Returns the parsed filter document, or null after showing the error and moving the caret to
	 * it.
	 */
	private Document validatePartialFilter() {
		try {
			return appWindow.controller.validateJson(jsonEditorPartialFilter.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					"Partial filter expression contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col "
							+ ex.getErrCol());
			jsonEditorPartialFilter.setSelection(ex.getErrPos(), ex.getErrPos());
			return null;
		}
	}

	/**
	 * Gives an empty string, never null, when the connection or its current user is missing.
	 */
	protected String getUserName() {
		String userName = "";
		if (connection != null && connection.getCurrentUser() != null) {
			userName = connection.getCurrentUser().getName();
		}
		return userName;
	}

	/*
	 * Schema Scanner callback
	 */

	@Override
	public void schemaScanDone(final Document schemaDocument, boolean errorOccurred) {
		// Returns at once once the tab is disposed. Otherwise the runnable is queued for the
		// display thread through asyncExec. There the wildcard placeholder is added to the scanned
		// document before it replaces schemaDoc, so the field chooser can offer "$**".
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				schemaDocument.addField(new Field(ALL_TEXT_FIELDS_LONG, FieldType.ALL_TEXT_FIELDS));
				schemaDoc = schemaDocument;
			}
		});
	}

	/*
	 * Connected / Colored
	 */

	@Override
	public String getDatabase() {
		return databaseName;
	}

	@Override
	public String getCollection() {
		return collectionName;
	}

	@Override
	public Color getColor() {
		// Colour key is database and collection, plus the index label's trimmed text when it is
		// not empty. A new index before its first build therefore uses a two-element key, and
		// after a successful build a three-element one.
		final String indexName = lblIndex.getText().trim();
		if (indexName.isEmpty()) {
			return getConnection().getColorStore().getColor(new String[] { getDatabase(), getCollection() });
		} else {
			return getConnection().getColorStore().getColor(new String[] { getDatabase(), getCollection(), indexName });
		}
	}
}
