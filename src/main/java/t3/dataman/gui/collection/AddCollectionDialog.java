/*
 * Dialog that collects the name and creation options for a new MongoDB collection in a given
 * database, hiding or disabling options the connected server's version does not support.
 * createDialogArea builds the widgets, and updateContents fills them from the collectionName and
 * validatorInfo fields. On Create, okPressed runs saveState, which checks the input and copies it
 * back into fields that callers read through the getters once the dialog closes. A Validate JSON
 * button with id 13 parses the storage engine or validator JSON on whichever of those two tabs is
 * showing.
 */
package t3.dataman.gui.collection;

import com.mongodb.DBObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.StringHelpers;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connman.Connection;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class AddCollectionDialog extends SmartSizeDialogBase {
	protected final Connection connection;
	protected final String database;
	/**
	 * Starts empty and is written into the name box by updateContents. saveState overwrites it
	 * with the typed name before checking it, so after a rejected Create it holds the rejected
	 * name.
	 */
	protected String collectionName = "";
	/**
	 * Serves as input and output: when set before the contents are filled it prefills the
	 * validator editor and combos, and saveState replaces it only when the validator editor
	 * exists.
	 */
	protected ValidatorInfo validatorInfo = null;
	private Label lblHintStorageEngine = null;
	/**
	 * Results copied from the widgets by saveState. The initial values match the widgets' starting
	 * state, so a disabled or missing widget leaves its default in place; autoIndexId starts true
	 * like its checkbox.
	 */
	private boolean capped = false;
	private int size = 0;
	private int max = 0;
	private boolean autoIndexId = true;
	private boolean usePowerOf2 = false;
	private boolean noPadding = false;
	/**
	 * Raw storage engine JSON text, kept as typed after it parses. It stays null when the server
	 * is older than 3.0, because the editor is then never created.
	 */
	private String storageEngine = null;
	private Button chkCapped;
	private Text txtSize;
	private Text txtMax;
	private Button chkAutoIndexId;
	private Button chkUsePowerOf2 = null;
	private Button chkNoPadding = null;
	protected TabFolder tabFolder;
	private TabItem optionsTabItem;
	private TabItem storageEngineTabItem;
	private TabItem validatorTabItem;
	private Text txtCollName;
	protected Label lblHintValidator = null;
	private JsonEditor jsonEditorValidator;
	protected Label lblHostDescription;
	protected Label lblDB;
	protected Composite databaseInfoBar;
	private JsonEditor jsonEditorStorageEngine;
	private Combo comboLevel;
	private Combo comboAction;
	/**
	 * Assigned in createButtonsForButtonBar. JFace builds the dialog area before the button bar,
	 * so the name box's modify listener depends on no text change arriving before this is set.
	 */
	protected Button btnOK;

	public AddCollectionDialog(Shell parentShell, Connection connection, String database) {
		super(parentShell);
		this.connection = connection;
		this.database = database;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add New Collection");
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control composite = super.createButtonBar(parent);
		composite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 13 identifies this button in buttonPressed and enableValidateButton. A call to
		// enableValidateButton at the end of this method sets its first visibility.
		createButton(parent, 13, "Validate JSON", false);
		// Lays out the button bar as Validate JSON, padding, then Create (the default button) and
		// Cancel.
		addButtonBarPadding(parent);
		createButton(parent, OK, "Create", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		
		btnOK = getButton(OK);
		enableValidateButton();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = createFrame(parent);
		createCollectionTextBox(container);
		// The tab folder is built after the name box, so the name row sits above the tabs. Each
		// tab change reruns enableValidateButton so that Validate JSON appears only on the tabs
		// that have JSON editors.
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableValidateButton();
			}
		});
		createOptionsTab(tabFolder);
		createStorageEngineTab(tabFolder);
		createValidatorTab(tabFolder);
		
		// Create is enabled only while the trimmed name is non-empty. For example, "  " disables
		// it and " a " enables it.
		txtCollName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				btnOK.setEnabled(txtCollName.getText().trim().length() > 0);
			}
		});

		return container;
	}
	
	protected Composite createFrame(Composite parent) {
		// Wraps the base dialog area with a minimum size of 600 by 300, then adds the connection
		// bar and a horizontal separator above the content that callers add.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.fillDefaults().minSize(600, 300).grab(true, true).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

		createConnectionBar(container);

		Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		return container;
	}
	
	protected void createConnectionBar(Composite parent) {
		databaseInfoBar = new Composite(parent, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// Four columns hold, in order, a server icon, the host label, a database icon and the
		// database label. The label texts are filled later by updateContents.
		databaseInfoBar.setLayout(Components.zeroMarginGridLayout(4));
		
		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).create());
		
		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).create());
	}
	
	protected void createCollectionTextBox(Composite parent) {
		Composite collectionContainer = new Composite(parent, SWT.NONE);
		collectionContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		collectionContainer.setLayout(Components.zeroMarginGridLayout(2));
		
		Label lblCollName = new Label(collectionContainer, SWT.NONE);
		lblCollName.setText("Collection Name:");
		
		txtCollName = new Text(collectionContainer, SWT.BORDER);
		txtCollName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
	}

	private void createOptionsTab(TabFolder tabFolder) {
		optionsTabItem = new TabItem(tabFolder, SWT.NONE);
		optionsTabItem.setText("Options");

		Composite optionsContainer = new Composite(tabFolder, SWT.NONE);
		optionsContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(10, 10).numColumns(2).create());
		optionsTabItem.setControl(optionsContainer);

		chkCapped = new Button(optionsContainer, SWT.CHECK);
		chkCapped.setText("Create capped collection");
		chkCapped.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		// Size and max are editable only while Create capped collection is ticked. They start
		// disabled because the checkbox starts cleared.
		chkCapped.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				txtSize.setEnabled(chkCapped.getSelection());
				txtMax.setEnabled(chkCapped.getSelection());
			}
		});

		Composite cappedParamsContainer = new Composite(optionsContainer, SWT.NONE);
		cappedParamsContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		cappedParamsContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(20, 5).numColumns(2).create());

		Label lblSize = new Label(cappedParamsContainer, SWT.NONE);
		lblSize.setText("Maximum size in bytes:");

		txtSize = new Text(cappedParamsContainer, SWT.BORDER);
		txtSize.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		txtSize.setEnabled(chkCapped.getSelection());

		Label lblMax = new Label(cappedParamsContainer, SWT.NONE);
		lblMax.setText("Maximum number of documents:");

		txtMax = new Text(cappedParamsContainer, SWT.BORDER);
		txtMax.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		txtMax.setEnabled(chkCapped.getSelection());

		chkAutoIndexId = new Button(optionsContainer, SWT.CHECK);
		chkAutoIndexId.setText("Auto index _id");
		chkAutoIndexId.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		chkAutoIndexId.setSelection(true);

		chkUsePowerOf2 = new Button(optionsContainer, SWT.CHECK);
		// Power-of-2 sizes need 2.6 or later and no padding needs 3.0 or later. On older servers
		// each checkbox stays visible but disabled, and its label names the version required.
		if (connection.isVersionOrLater(2, 6)) {
			chkUsePowerOf2.setText("Use power-of-2 sizes");
		}else {
			chkUsePowerOf2.setText("Use power-of-2 sizes (available as of MongoDB 2.6)");
		}
		chkUsePowerOf2.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		chkUsePowerOf2.setEnabled(connection.isVersionOrLater(2, 6));

		chkNoPadding = new Button(optionsContainer, SWT.CHECK);
		if (connection.isVersionOrLater(3, 0)) {
			chkNoPadding.setText("No padding");
		}else {
			chkNoPadding.setText("No padding (available as of MongoDB 3.0)");
		}
		chkNoPadding.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		chkNoPadding.setEnabled(connection.isVersionOrLater(3, 0));
	}

	private void createStorageEngineTab(TabFolder tabFolder) {
		storageEngineTabItem = new TabItem(tabFolder, SWT.NONE);
		storageEngineTabItem.setText("Storage Engine");

		Composite storageEngineContainer = new Composite(tabFolder, SWT.NONE);
		storageEngineContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(10, 10).numColumns(1).create());
		storageEngineTabItem.setControl(storageEngineContainer);

		// On 3.0 or later the tab shows a hint label above a JSON editor that starts as an empty
		// object. On older servers it holds only a centred label, and jsonEditorStorageEngine
		// stays null, which later code uses to skip storage engine handling.
		if (connection.isVersionOrLater(3, 0)) {
			lblHintStorageEngine = new Label(storageEngineContainer, SWT.WRAP);
			lblHintStorageEngine.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

			jsonEditorStorageEngine = new JsonEditor(storageEngineContainer, SWT.NONE, 13);
			jsonEditorStorageEngine.setLayoutData(
					DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
			jsonEditorStorageEngine.getDocument().set("{\n}");
		} else {
			lblHintStorageEngine = new Label(storageEngineContainer, SWT.WRAP);
			lblHintStorageEngine
					.setLayoutData(DpiGridDataFactory.fillDefaults().align(GridData.FILL, GridData.CENTER).grab(true, true).create());
			lblHintStorageEngine.setAlignment(SWT.CENTER);
		}
	}

	protected Composite createValidatorComposite(Composite parent) {
		Composite validatorContainer = new Composite(parent, SWT.NONE);
		validatorContainer.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

		Composite levelActionContainer = new Composite(validatorContainer, SWT.NONE);
		levelActionContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		levelActionContainer.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());

		Label lblLevel = new Label(levelActionContainer, SWT.NONE);
		lblLevel.setText("Validation Level:");
		// Both combos are read-only, so their text is always one of the listed values. The
		// defaults are the second level and the first action until updateContents applies values
		// from validatorInfo.
		comboLevel = new Combo(levelActionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboLevel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		comboLevel.setItems(ValidationParams.VALIDATION_LEVELS);
		comboLevel.select(1);

		Label lblAction = new Label(levelActionContainer, SWT.NONE);
		lblAction.setText("Validation Action:");
		comboAction = new Combo(levelActionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboAction.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		comboAction.setItems(ValidationParams.VALIDATION_ACTIONS);
		comboAction.select(0);

		lblHintValidator = new Label(validatorContainer, SWT.WRAP);
		lblHintValidator.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

		jsonEditorValidator = new JsonEditor(validatorContainer, SWT.NONE, 13);
		jsonEditorValidator.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).create());
		jsonEditorValidator.getDocument().set("{\n}");

		return validatorContainer;
	}

	protected void createValidatorTab(TabFolder tabFolder) {
		validatorTabItem = new TabItem(tabFolder, SWT.NONE);
		validatorTabItem.setText("Validator");

		Composite validatorContainer;

		// The full validator editor is built only for 3.2 or later and a database that
		// CollectionNode.isValidatableDatabase accepts. Otherwise the tab holds only a centred
		// label, and jsonEditorValidator, comboLevel and comboAction stay null.
		if (connection.isVersionOrLater(3, 2) && CollectionNode.isValidatableDatabase(database)) {
			validatorContainer = createValidatorComposite(tabFolder);
		} else {
			validatorContainer = new Composite(tabFolder, SWT.NONE);
			lblHintValidator = new Label(validatorContainer, SWT.WRAP);
			lblHintValidator.setAlignment(SWT.CENTER);
			lblHintValidator.setLayoutData(
					DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).create());

			validatorTabItem.setControl(validatorContainer);
		}
		// Runs in both branches and replaces the layout set in createValidatorComposite with one
		// that has 10-pixel margins.
		validatorContainer.setLayout(DpiGridLayoutFactory.fillDefaults().margins(10, 10).numColumns(1).create());
		validatorTabItem.setControl(validatorContainer);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// For the Validate JSON button, only the editor on the visible tab is parsed. A success
		// message appears only when parsing works, because on failure the validate method has
		// already shown the error and returned null.
		if (buttonId == 13) {
			if ((SwtUtils.getSelectedTabItem(tabFolder) == storageEngineTabItem) && (jsonEditorStorageEngine != null)) {
				DBObject rawDoc = validateStorageEngineJson();
				if (rawDoc != null) {
					MessageDialog.openInformation(getShell(), "JSON Validation",
							"Storage engine configuration contains valid JSON");
				}
			}
			if ((SwtUtils.getSelectedTabItem(tabFolder) == validatorTabItem) && (jsonEditorValidator != null)) {
				DBObject rawValidator = validateValidatorJson();
				if (rawValidator != null) {
					MessageDialog.openInformation(getShell(), "JSON Validation",
							"Validator document contains valid JSON");
				}
			}
		}
		// Passed on for every id, so OK and Cancel keep the base dialog's handling and reach
		// okPressed and cancel.
		super.buttonPressed(buttonId);
	}

	@Override
	protected void updateContents() {
		// The connection name and database are passed through StringHelpers.redactMiddle with a
		// limit of 25 before display, and the bar is laid out again because its label texts
		// changed.
		lblHostDescription.setText(StringHelpers.redactMiddle(connection.getConnectionInfo().getName(), 25));
		lblDB.setText(StringHelpers.redactMiddle(database, 25));
		databaseInfoBar.layout(true, true);
		
		if (lblHintValidator != null) {
			lblHintValidator.setText("Enter the validator document for this collection:");
		}

		// The editor shows the serialized validator from validatorInfo when there is one, and an
		// empty object otherwise.
		if (jsonEditorValidator != null) {
			if (validatorInfo != null && validatorInfo.validator != null) {
				jsonEditorValidator.getDocument()
						.set(new MongoConverter().getJsonSerializer().serialize(validatorInfo.validator).text);
			} else {
				jsonEditorValidator.getDocument().set("{\n}");
			}
		}

		if (comboLevel != null && validatorInfo != null) {
			// The combo text changes only when the stored level matches one of the allowed values.
			// An unknown or null value leaves the default selection in place.
			for (int i = 0; i < ValidationParams.VALIDATION_LEVELS.length; i++) {
				if (ValidationParams.VALIDATION_LEVELS[i].equals(validatorInfo.validationLevel)) {
					comboLevel.setText(validatorInfo.validationLevel);
				}
			}
		}
		if (comboAction != null && validatorInfo != null) {
			for (int i = 0; i < ValidationParams.VALIDATION_ACTIONS.length; i++) {
				if (ValidationParams.VALIDATION_ACTIONS[i].equals(validatorInfo.validationAction)) {
					comboAction.setText(validatorInfo.validationAction);
				}
			}
		}
		
		if (lblHintStorageEngine != null) {
			if (connection.isVersionOrLater(3, 0)) {
				lblHintStorageEngine.setText("Enter the configuration to the storage engine:");
			}else {
				lblHintStorageEngine.setText("Store engine support is available as of MongoDB 3.0");
			}
		}

		// Runs after the generic prompt set above, so on older servers or excluded databases this
		// message replaces it. lblHintValidator is created in both branches of createValidatorTab,
		// so it is non-null here.
		if (!connection.isVersionOrLater(3, 2)) {
			lblHintValidator.setText("Validation support is available as of MongoDB 3.2");
		}else if (!CollectionNode.isValidatableDatabase(database)) {
			lblHintValidator.setText("Validation is not available for databases admin, local, config.");
		}
		
		// Setting the text fires the modify listener, so Create's enabled state follows the
		// prefilled name: disabled when it is empty.
		txtCollName.setText(collectionName);
	}

	@Override
	protected void okPressed() {
		// The dialog closes only when saveState accepts every field. On failure it stays open with
		// the message shown and, where possible, the offending field focused.
		if (!saveState()) {
			return;
		}
		super.okPressed();
	}

	protected boolean saveState() {

		if (chkCapped != null) {
			capped = chkCapped.getSelection();
		}

		// Size and max are read only for a capped collection. A blank box keeps the previous
		// value, 0 at first, and text that does not parse shows a message, selects the Options tab
		// and focuses that box.
		if (capped) {
			try {
				if (txtSize != null && !txtSize.getText().trim().isEmpty()) {
					size = Integer.parseInt(txtSize.getText());
				}
			} catch (NumberFormatException ex) {
				MessageDialog.openInformation(getShell(), "Maximum Size", "Please enter a valid size.");
				tabFolder.setSelection(optionsTabItem);
				txtSize.setFocus();
				return false;
			}
			try {
				if (txtMax != null && !txtMax.getText().trim().isEmpty()) {
					max = Integer.parseInt(txtMax.getText());
				}
			} catch (NumberFormatException ex) {
				MessageDialog.openInformation(getShell(), "Maximum Number Of Documents",
						"Please enter a valid maximum number of documents.");
				tabFolder.setSelection(optionsTabItem);
				txtMax.setFocus();
				return false;
			}
		}

		if (chkAutoIndexId != null) {
			autoIndexId = chkAutoIndexId.getSelection();
		}
		if (chkUsePowerOf2 != null) {
			usePowerOf2 = chkUsePowerOf2.getSelection();
		}
		if (chkNoPadding != null) {
			noPadding = chkNoPadding.getSelection();
		}

		// The storage engine JSON is checked before the name, so an invalid document is reported
		// first even when the name is also wrong. Only the raw text is kept, not the parsed
		// object.
		if (jsonEditorStorageEngine != null) {
			if (validateStorageEngineJson() == null) {
				return false;
			}
			storageEngine = jsonEditorStorageEngine.getDocument().get();
		}

		collectionName = txtCollName.getText();
		
		// The limit counts the database, the dot and the collection together. For example,
		// database "test" allows collection names of up to 115 characters, since 4 + 1 + 115 =
		// 120, and a 116-character name is rejected.
		String overallName = database + '.' + collectionName;
		
		// Checks run in order: empty name, combined length, '$', then the "system." prefix. The
		// first failure shows its message and stops the rest.
		if (collectionName.isEmpty()) {
			MessageDialog.openInformation(getShell(), "Add Collection", "MongoDB collection names must not be empty.");
			return false;
		}
		
		
		if(overallName.length() > 120) {
			MessageDialog.openInformation(getShell(), "Add Collection", 
					overallName + "\n\nThe concatenation of <database>.<collection> cannot be longer than 120 characters.");
			return false;
		}
		
		if (collectionName.indexOf('$') >= 0) {
			MessageDialog.openInformation(getShell(), "Add Collection",
					collectionName + "\n\nMongoDB collection names must not contain the $ symbol.");
			return false;
		}
		if (collectionName.startsWith("system.")) {
			MessageDialog.openInformation(getShell(), "Add Collection",
					collectionName + "\n\n'system.' is reserved for internal use in MongoDB");
			return false;
		}

		// validatorInfo is rebuilt only when the validator editor exists. The parsed JSON is
		// converted to a document, and the level and action are taken from the read-only combos.
		if (jsonEditorValidator != null) {
			DBObject rawValidator = validateValidatorJson();
			if (rawValidator == null) {
				return false;
			}
			validatorInfo = new ValidatorInfo();
			validatorInfo.validator = MongoConverter.convertToDocument(rawValidator, "");
			validatorInfo.validationLevel = comboLevel.getText();
			validatorInfo.validationAction = comboAction.getText();
		}

		return true;
	}

	private DBObject validateValidatorJson() {
		try {
			// Returns the parsed object, or null after showing the parser message with its row and
			// column. The failure position then goes to validatorJsonValidationFailed, which
			// subclasses can override.
			return new JsonParserMongoDB().parse(jsonEditorValidator.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					"Validator contains invalid JSON:\n" + ex.getMessage() + " at line " + ex.getErrRow() + ", col "
							+ ex.getErrCol());
			validatorJsonValidationFailed(ex.getErrPos(), ex.getErrPos());
			return null;
		}
	}

	protected void enableValidateButton() {
		// getButton returns null until the button bar exists, for example when a tab event arrives
		// during construction, so the method does nothing until then.
		Button btnValidate = getButton(13);
		if (btnValidate == null) {
			return;
		}

		TabItem sel = SwtUtils.getSelectedTabItem(tabFolder);

		// The null check on sel keeps a missing tab selection from matching a tab item that was
		// never assigned.
		if (sel == storageEngineTabItem && sel != null) {
			btnValidate.setVisible(true);
		} else if (sel == validatorTabItem && sel != null) {
			btnValidate.setVisible(true);
		} else {
			btnValidate.setVisible(false);
		}
	}

	private DBObject validateStorageEngineJson() {
		try {
			// Same pattern as validateValidatorJson, but the failure handling is inline here: it
			// selects the Storage Engine tab and puts the caret at the error position.
			return new JsonParserMongoDB().parse(jsonEditorStorageEngine.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation",
					"Storage engine configuration contains invalid JSON:\n" + ex.getMessage() + " at line "
							+ ex.getErrRow() + ", col " + ex.getErrCol());
			tabFolder.setSelection(storageEngineTabItem);
			jsonEditorStorageEngine.setSelection(ex.getErrPos(), ex.getErrPos());
			jsonEditorStorageEngine.setFocus();
			return null;
		}
	}

	/**
	 * Receives the error position as both start and end, so the editor gets a caret at the error
	 * rather than a selected range, after its tab is brought forward.
	 */
	protected void validatorJsonValidationFailed(int errStart, int errEnd) {
		tabFolder.setSelection(validatorTabItem);
		jsonEditorValidator.setSelection(errStart, errEnd);
		jsonEditorValidator.setFocus();
	}

	// Interface

	public boolean isCapped() {
		// These getters return what saveState stored, so they reflect the user's input only after
		// Create succeeds; before that they return the defaults or prefilled values.
		return capped;
	}

	public int getSize() {
		return size;
	}

	public int getMax() {
		return max;
	}

	public boolean isAutoIndexId() {
		return autoIndexId;
	}

	public boolean isUsePowerOf2() {
		return usePowerOf2;
	}

	public boolean isNoPadding() {
		return noPadding;
	}

	/**
	 * Returns the editor text unchanged, or null when the server is older than 3.0.
	 */
	public String getStorageEngine() {
		return storageEngine;
	}

	/**
	 * Returns the validator built by saveState, or, when no validator editor exists, whatever
	 * validatorInfo held before, which may be null.
	 */
	public ValidatorInfo getValidatorInfo() {
		return validatorInfo;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
