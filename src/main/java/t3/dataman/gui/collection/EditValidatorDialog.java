/*
 * Edits a collection's validator: a JSON document plus a validation level and a validation action.
 * Callers set the collection name and, optionally, an existing ValidatorInfo before the dialog
 * opens. updateContents copies those values into the header labels, the JSON editor and the two
 * combos. "Validate JSON" only parses the text and reports the result. Save parses again and, only
 * on success, replaces validatorInfo with a new object built from the parsed document and the
 * combo texts, which getValidatorInfo then returns. Cancel leaves validatorInfo exactly as the
 * caller set it.
 */
package t3.dataman.gui.collection;

import com.mongodb.DBObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.StringHelpers;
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

public class EditValidatorDialog extends SmartSizeDialogBase
{
	/**
	 * Used here only to show the connection's display name in the header bar.
	 */
	protected final Connection		connection;
	protected final String			database;

	protected Label					lblHintValidator	= null;
	
	/**
	 * Starts as an empty string, so the collection label is blank if setCollectionName is never
	 * called.
	 */
	protected String				collectionName		= "";
	/**
	 * Serves as both input and output: the caller's value seeds the controls, and after a
	 * successful Save it points to a fresh object. When it is null the editor starts with an empty
	 * object.
	 */
	protected ValidatorInfo			validatorInfo		= null;
	private JsonEditor				jsonEditorValidator;
	protected Label					lblHostDescription;
	protected Label					lblDB;
	protected Label					lblCollection		= null;
	protected Composite				databaseInfoBar;
	private Combo comboLevel;
	private Combo comboAction;

	
	public EditValidatorDialog(Shell parentShell, Connection connection, String database) 
	{
		super(parentShell);
		
		this.connection = connection;
		this.database = database;
	}

	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText("Edit Validator");
	}
	
	/**
	 * Builds the shared outer frame from the base dialog area: a minimum size of 600 by 300, the
	 * header bar, then a separator. createDialogArea adds the validator controls below the
	 * separator.
	 */
	protected Composite createFrame(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayoutData(DpiGridDataFactory.fillDefaults().minSize(600, 300).grab(true, true).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());
		
		createConnectionBar(container);
		
		Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		
		return container;
	}
	
	protected void createConnectionBar(Composite parent)
	{
		databaseInfoBar = new Composite(parent, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		// Six columns hold three icon-and-label pairs, for the host, the database and the
		// collection.
		databaseInfoBar.setLayout(Components.zeroMarginGridLayout(6));

		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).create());
		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setLayoutData(DpiGridDataFactory.fillDefaults().grab(false, false).create());
		Label collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
		lblCollection = new Label(databaseInfoBar, SWT.NONE);
		lblCollection.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = createFrame(parent);

		Composite validatorContainer = createValidatorComposite(container);
		validatorContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

		// jsonEditorValidator is only assigned inside createValidatorComposite, so this call must
		// come after it.
		jsonEditorValidator.setFocus();
		
		return container;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Control composite = super.createButtonBar(parent);
		composite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		return composite;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// DETAILS_ID is reused as the id of the validate button, and buttonPressed intercepts it.
		createButton(parent, IDialogConstants.DETAILS_ID, "Validate JSON", false);
		addButtonBarPadding(parent);
		createButton(parent, OK, "Save", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}


	@Override
	protected void buttonPressed(int buttonId)
	{
		// Only success is reported here, because a parse failure already shows its own message
		// inside validateValidatorJson. The id is still passed on to the base handler afterwards.
		if (buttonId == IDialogConstants.DETAILS_ID)
		{
			if (jsonEditorValidator != null)
			{
				DBObject rawValidator = validateValidatorJson();
				if (rawValidator != null)
				{
					MessageDialog.openInformation(getShell(), "JSON Validation", "Validator document contains valid JSON");
				}
			}
		}
		
		super.buttonPressed(buttonId);
	}
	
	
	protected Composite createValidatorComposite(Composite parent)
	{
		Composite validatorContainer = new Composite(parent, SWT.NONE);
		validatorContainer.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

		Composite levelActionContainer = new Composite(validatorContainer, SWT.NONE);
		levelActionContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		levelActionContainer.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
		
		Label lblLevel = new Label(levelActionContainer, SWT.NONE);
		lblLevel.setText("Validation Level:");
		comboLevel = new Combo(levelActionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboLevel.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		comboLevel.setItems(ValidationParams.VALIDATION_LEVELS);
		// Index 1 is "strict" and index 0 in the action list is "error", which match the
		// ValidatorInfo defaults.
		comboLevel.select(1);
		
		Label lblAction = new Label(levelActionContainer, SWT.NONE);
		lblAction.setText("Validation Action:");
		comboAction = new Combo(levelActionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboAction.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		comboAction.setItems(ValidationParams.VALIDATION_ACTIONS);
		comboAction.select(0);
		
		lblHintValidator = new Label(validatorContainer, SWT.WRAP);
		lblHintValidator.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());


		this.jsonEditorValidator = new JsonEditor(validatorContainer, SWT.NONE, 13);
		this.jsonEditorValidator.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		// Placeholder empty object; updateContents replaces it with the stored validator when
		// there is one.
		this.jsonEditorValidator.getDocument().set("{\n}");
	
		return validatorContainer;
	}

	@Override
	protected void updateContents()
	{
		// Long host and database names are shortened by redactMiddle with a limit of 25.
		lblHostDescription.setText(StringHelpers.redactMiddle(connection.getConnectionInfo().getName(), 25));
		lblDB.setText(StringHelpers.redactMiddle(database, 25));
		lblCollection.setText(collectionName);
		// Lays the bar out again because the new label texts change the widths its children need.
		databaseInfoBar.layout(true, true);

		if (lblHintValidator != null)
			lblHintValidator.setText("Enter the validator document for this collection:");
		
		if (jsonEditorValidator != null)
		{
			if (validatorInfo != null && validatorInfo.validator != null )
			{
				// Serializes the stored validator Document back into JSON text for editing.
				jsonEditorValidator.getDocument().set(new MongoConverter().getJsonSerializer().serialize(validatorInfo.validator).text);
			}
			else
			{
				this.jsonEditorValidator.getDocument().set("{\n}");
			}
		}
		if (comboLevel != null && validatorInfo != null)
		{
			// The combo text is set only when the stored level matches a known entry, so a null or
			// unknown value leaves the default "strict" selected. The action loop below follows
			// the same rule and keeps "error".
			for (int i=0; i<ValidationParams.VALIDATION_LEVELS.length; i++)
				if (ValidationParams.VALIDATION_LEVELS[i].equals(validatorInfo.validationLevel))
					comboLevel.setText(validatorInfo.validationLevel);
		}
		if (comboAction != null && validatorInfo != null)
		{
			for (int i=0; i<ValidationParams.VALIDATION_ACTIONS.length; i++)
				if (ValidationParams.VALIDATION_ACTIONS[i].equals(validatorInfo.validationAction))
					comboAction.setText(validatorInfo.validationAction);
		}
	}	

	/**
	 * Returns false and leaves validatorInfo untouched when the JSON does not parse, which keeps
	 * the dialog open. On success it builds a new ValidatorInfo, so any errorMessage on the
	 * caller's object is not carried over and becomes null.
	 */
	protected boolean saveState()
	{
		if (this.jsonEditorValidator != null)
		{
			DBObject rawValidator = validateValidatorJson();
			if (rawValidator == null)
			{
				return false;
			}
			
			this.validatorInfo = new ValidatorInfo();
			
			// Converts the parsed DBObject into the Document type that ValidatorInfo stores.
			this.validatorInfo.validator = MongoConverter.convertToDocument(rawValidator, "");
			this.validatorInfo.validationLevel = comboLevel.getText();
			this.validatorInfo.validationAction = comboAction.getText();
		}

		return true;
	}
	
	/**
	 * Returns the parsed object, or returns null after it shows the error with its row and column
	 * and places the cursor at the error.
	 */
	private DBObject validateValidatorJson()
	{
		try
		{
			return new JsonParserMongoDB().parse(this.jsonEditorValidator.getDocument().get());
		}
		catch (JsonParseException ex)
		{
			MessageDialog.openInformation(getShell(), "JSON Validation", "Validator contains invalid JSON:\n" +ex.getMessage() + " at line " +ex.getErrRow() + ", col " + ex.getErrCol());
			// Start and end are both the error position, so the caret lands there with an empty
			// selection.
			validatorJsonValidationFailed(ex.getErrPos(), ex.getErrPos());
			
			return null;
		}
	}

	protected void validatorJsonValidationFailed(int errStart, int errEnd)
	{
		this.jsonEditorValidator.setSelection(errStart, errEnd);
		this.jsonEditorValidator.setFocus();
	}
	
	
	@Override
	protected void okPressed() 
	{
		// An invalid document returns early, so the dialog stays open and the error position stays
		// highlighted.
		if (!saveState())
			return;
		
		super.okPressed();
	}
	

	public void setCollectionName(String collectionName)
	{
		this.collectionName = collectionName;
	}
	
	public void setValidatorInfo(ValidatorInfo validatorInfo)
	{
		this.validatorInfo = validatorInfo;
	}
	
	public ValidatorInfo getValidatorInfo()
	{
		return this.validatorInfo;
	}
}
