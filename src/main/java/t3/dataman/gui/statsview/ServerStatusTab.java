/*
 * Shows the server's status document as a fully expanded tree. refresh starts the connector
 * request, unless an operation is busy, and marks the operation as not cancelable. On the UI
 * thread, a success ends the busy state and draws the result. A failure shows an error dialog
 * first and ends the busy state afterwards.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

public class ServerStatusTab extends StatsTab {
	public ServerStatusTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Server Status");
	}

	@Override
	public void refresh() {
		if (isBusy)
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
		else {
			Display display = getDisplay();

			connection.getConnector().getServerStatus(connection, 
					result -> {
						if (display.isDisposed())
							return;
						
						display.asyncExec(() ->{
							operationDone();
							showResult(result, false);
						});
					}, 
					errMsg -> {
						// Errors arriving after the display is disposed are ignored, because no
						// dialog can be shown then.
						if (display.isDisposed())
							return;
						
						display.asyncExec(() -> {
							showErrorMessage("Server Status", errMsg);
							operationDone();
						});
					});

			showOperationStatus("Reading server status", true, false);
			isCancelableOp = false;
		}
	}
	
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed())
			return;
		
		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}
}
