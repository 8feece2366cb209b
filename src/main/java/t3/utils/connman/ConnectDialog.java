/*
 * Lists the saved connections of a ConnectionManager in a table and returns the one the user
 * connects to, through Connect or a double-click. New and Edit open SettingsDialog on a
 * ConnectionInfo, and Delete asks first. After each accepted change the dialog saves or removes
 * through the manager and refills the table. SettingsDialog fills its fields from the
 * ConnectionInfo, validates on OK, and only then writes the values back into that same object, so
 * the caller saves an object that has already been changed in place.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.google.common.base.Strings;

import t3.utils.connman.ConnectionInfo.AuthenticationMode;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * The connect dialog: lists the saved connections, lets the user add, edit and delete them, and
 * returns the one to connect to.
 */
public class ConnectDialog extends SmartSizeDialogBase {

	private final ConnectionManager connectionManager;
	private Table table;
	private Button editButton;
	private Button deleteButton;
	/**
	 * Set only in okPressed; stays null when the dialog is cancelled without a successful Connect.
	 */
	private ConnectionInfo selected;

	public ConnectDialog(Shell parentShell, ConnectionManager connectionManager) {
		super(parentShell);
		this.connectionManager = connectionManager;
		setShellText("Connection Manager");
	}

	/**
	 * The connection chosen when the dialog closed with Connect.
	 */
	public ConnectionInfo getSelectedConnectionInfo() {
		return selected;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));

		table = new Table(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 200;
		tableData.widthHint = 480;
		table.setLayoutData(tableData);
		String[] titles = { "Name", "Server", "Authentication" };
		int[] widths = { 170, 170, 140 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		// Selection keeps the buttons in step with the table; DefaultSelection (double-click or
		// Enter on a row) acts as Connect.
		table.addListener(SWT.Selection, e -> updateButtons());
		table.addListener(SWT.DefaultSelection, e -> okPressed());

		Composite buttons = new Composite(area, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		Button newButton = createSideButton(buttons, "&New...");
		// The new ConnectionInfo starts with its defaults (localhost, port 27017, no
		// authentication) and reaches the manager only if the settings dialog closes with OK, so a
		// cancelled New leaves nothing behind.
		newButton.addListener(SWT.Selection, e -> editConnection(new ConnectionInfo(), true));
		editButton = createSideButton(buttons, "&Edit...");
		editButton.addListener(SWT.Selection, e -> {
			ConnectionInfo info = getTableSelection();
			if (info != null)
				editConnection(info, false);
		});
		deleteButton = createSideButton(buttons, "&Delete");
		deleteButton.addListener(SWT.Selection, e -> deleteConnection());
		return area;
	}

	private static Button createSideButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void updateContents() {
		// Passing null selects the first row, if there is one, so Connect starts enabled whenever
		// any connection is saved.
		fillTable(null);
		super.updateContents();
	}

	private void fillTable(ConnectionInfo toSelect) {
		table.removeAll();
		for (ConnectionInfo info : connectionManager.getConnectionInfos()) {
			TableItem item = new TableItem(table, SWT.NONE);
			// The third column is "None" or the user name with the mode label, e.g. "user (LDAP
			// (PLAIN))".
			item.setText(new String[] { info.getName(), info.getHost() + ":" + info.getPort(),
					info.getAuthenticationMode() == AuthenticationMode.NONE ? "None"
							: info.getUserName() + " (" + info.getAuthenticationMode().getLabel() + ")" });
			item.setData(info);
			// Compares by identity, so a row is selected only when getConnectionInfos returns the
			// very object that was just edited.
			if (info == toSelect)
				table.setSelection(item);
		}
		// Falls back to the first row so Edit, Delete and Connect stay usable while the table has
		// rows.
		if (table.getSelectionCount() == 0 && table.getItemCount() > 0)
			table.setSelection(0);
		updateButtons();
	}

	private ConnectionInfo getTableSelection() {
		TableItem[] selection = table.getSelection();
		return selection.length == 0 ? null : (ConnectionInfo) selection[0].getData();
	}

	private void updateButtons() {
		boolean hasSelection = getTableSelection() != null;
		editButton.setEnabled(hasSelection);
		deleteButton.setEnabled(hasSelection);
		Button connect = getButton(IDialogConstants.OK_ID);
		// getButton gives null while the button bar has not been created, and this method can run
		// before that.
		if (connect != null)
			connect.setEnabled(hasSelection);
	}

	private void editConnection(ConnectionInfo info, boolean isNew) {
		SettingsDialog dialog = new SettingsDialog(getShell(), info, isNew);
		if (dialog.open() == Window.OK) {
			// SettingsDialog has already written the new values into info; saving here persists
			// them.
			connectionManager.saveConnectionInfo(info);
			fillTable(info);
		}
	}

	private void deleteConnection() {
		ConnectionInfo info = getTableSelection();
		if (info == null)
			return;
		if (MessageDialog.openQuestion(getShell(), "Delete Connection",
				"Delete the connection \"" + info.getName() + "\"?")) {
			connectionManager.removeConnectionInfo(info);
			// The deleted row is gone, so the selection falls back to the first remaining row.
			fillTable(null);
		}
	}

	@Override
	protected void okPressed() {
		// Also reached by a double-click; without a selection the dialog stays open.
		selected = getTableSelection();
		if (selected != null)
			super.okPressed();
	}

	/**
	 * Edits the settings of one connection: name, server, port and authentication. The settings
	 * change only when the dialog closes with OK, which needs a host and a port.
	 */
	static class SettingsDialog extends SmartSizeDialogBase {

		private final ConnectionInfo info;
		private Text nameText;
		private Text hostText;
		private Text portText;
		private Combo authCombo;
		private Text userText;
		private Text passwordText;
		private Text authDbText;
		private Label errorLabel;

		SettingsDialog(Shell parentShell, ConnectionInfo info, boolean isNew) {
			super(parentShell);
			this.info = info;
			setShellText(isNew ? "New Connection" : "Edit Connection");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			area.setLayout(new GridLayout(2, false));
			nameText = createText(area, "Connection &name:", SWT.BORDER);
			hostText = createText(area, "Server (&host):", SWT.BORDER);
			portText = createText(area, "&Port:", SWT.BORDER);

			new Label(area, SWT.NONE).setText("&Authentication:");
			authCombo = new Combo(area, SWT.READ_ONLY | SWT.DROP_DOWN);
			authCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			for (AuthenticationMode mode : AuthenticationMode.values())
				authCombo.add(mode.getLabel());
			authCombo.addListener(SWT.Selection, e -> updateAuthFields());

			userText = createText(area, "&User name:", SWT.BORDER);
			passwordText = createText(area, "Pass&word:", SWT.BORDER | SWT.PASSWORD);
			authDbText = createText(area, "Authentication &database:", SWT.BORDER);

			errorLabel = new Label(area, SWT.WRAP);
			errorLabel.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
			GridData errorData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			errorData.widthHint = 360;
			errorLabel.setLayoutData(errorData);
			return area;
		}

		private static Text createText(Composite parent, String label, int style) {
			new Label(parent, SWT.NONE).setText(label);
			Text text = new Text(parent, style);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 240;
			text.setLayoutData(data);
			return text;
		}

		@Override
		protected void updateContents() {
			nameText.setText(Strings.nullToEmpty(info.getName()));
			hostText.setText(Strings.nullToEmpty(info.getHost()));
			portText.setText(String.valueOf(info.getPort()));
			// The combo items are added in values() order, so the combo index equals the mode's
			// ordinal.
			authCombo.select(info.getAuthenticationMode().ordinal());
			userText.setText(info.getUserName());
			passwordText.setText(info.getPassword());
			authDbText.setText(info.getAuthDatabase());
			updateAuthFields();
			super.updateContents();
		}

		private AuthenticationMode selectedMode() {
			// getSelectionIndex is -1 when nothing is selected; max turns that into index 0, which
			// is NONE.
			return AuthenticationMode.values()[Math.max(0, authCombo.getSelectionIndex())];
		}

		private void updateAuthFields() {
			AuthenticationMode mode = selectedMode();
			userText.setEnabled(mode != AuthenticationMode.NONE);
			// Kerberos builds its credential from the user name alone, so no password is needed;
			// the authentication database counts only for SCRAM, since LDAP always uses $external.
			passwordText.setEnabled(mode != AuthenticationMode.NONE && mode != AuthenticationMode.KERBEROS);
			authDbText.setEnabled(mode == AuthenticationMode.SCRAM_SHA_1 || mode == AuthenticationMode.SCRAM_SHA_256);
		}

		@Override
		protected void okPressed() {
			// Validation runs before any setter, so a rejected OK leaves info unchanged and the
			// dialog open.
			String error = validate(hostText.getText(), portText.getText(), selectedMode(), userText.getText(),
					authDbText.getText());
			if (error != null) {
				errorLabel.setText(error);
				// The error text changes the wrapped label's height, so the area is laid out again
				// to show it all.
				errorLabel.getParent().layout(true, true);
				return;
			}
			String host = hostText.getText().trim();
			int port = Integer.parseInt(portText.getText().trim());
			String name = nameText.getText().trim();
			// An empty name falls back to the server, e.g. host "localhost" and port 27017 give
			// "localhost:27017".
			info.setName(name.isEmpty() ? host + ":" + port : name);
			info.setHost(host);
			info.setPort(port);
			info.setAuthenticationMode(selectedMode());
			info.setUserName(userText.getText().trim());
			// Unlike the other fields, the password is kept as typed, without trimming.
			info.setPassword(passwordText.getText());
			info.setAuthDatabase(authDbText.getText().trim());
			super.okPressed();
		}

		/**
		 * Why the settings cannot be taken, or null if they can.
		 */
		static String validate(String host, String port, AuthenticationMode mode, String user, String authDatabase) {
			// Checks run in order and the first failure is returned, e.g. host "a b" with port "x"
			// reports the spaces, not the port.
			if (host.trim().isEmpty())
				return "Enter the server's host name or address.";
			if (host.trim().contains(" ") || host.trim().contains("/"))
				return "The host name must not contain spaces or slashes.";
			int portNumber;
			try {
				// Trimmed first, so " 27017 " passes; "27017a" or an empty field throws and is
				// reported as not a number.
				portNumber = Integer.parseInt(port.trim());
			} catch (NumberFormatException e) {
				return "The port must be a number.";
			}
			// Bounds are inclusive: 1 and 65535 pass, while 0 and 65536 fail.
			if (portNumber < 1 || portNumber > 65535)
				return "The port must be between 1 and 65535.";
			// Every mode except NONE needs a user name, matching the fields that updateAuthFields
			// enables.
			if (mode != AuthenticationMode.NONE && user.trim().isEmpty())
				return "Enter the user name for the authentication.";
			if ((mode == AuthenticationMode.SCRAM_SHA_1 || mode == AuthenticationMode.SCRAM_SHA_256)
					&& authDatabase.trim().isEmpty())
				return "Enter the database the user is defined in.";
			return null;
		}
	}
}
