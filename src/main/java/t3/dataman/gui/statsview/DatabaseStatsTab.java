/*
 * Shows the current database's statistics as a fully expanded tree. Unless an operation is still
 * busy, refresh asks the connection for fresh stats. The success and error callbacks skip all work
 * once the display is disposed. Otherwise they return to the UI thread through asyncExec and end
 * the busy state. On success, the document is wrapped in a QueryResult tagged with server and
 * database, renamed, and shown.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

public class DatabaseStatsTab extends StatsTab {
	public DatabaseStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Database Statistics");
	}

	@Override
	public void refresh() {
		if (isBusy)
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
		else {
			Display display = getDisplay();

			connection.refreshDBStats(database, 
					statsDoc -> {
						if (display.isDisposed())
							return null;

						display.asyncExec(() -> {
							operationDone();
							// No collection is set on this result, since these statistics cover
							// the whole database.
							QueryResult statsResult = new QueryResult(statsDoc);
							statsResult.setServerDescription(connection.getShortString());
							statsResult.setDatabase(database);
							statsDoc.setName("(1) {database stats}");
							showResult(statsResult, false);
						});
						return null;
					},
					errMsg -> {
						if (display.isDisposed())
							return null;
						display.asyncExec(() -> operationFailed("Database Statistics", errMsg));
						return null;
					});

			showOperationStatus("Reading statistics", true, false);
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
