/*
 * Requests statistics for every collection of the tab's database and shows them as one flat table.
 * refresh starts the connector's asynchronous request and then shows a status that cannot be
 * canceled. Both callbacks return to the UI thread with asyncExec. There, operationDone or
 * operationFailed ends the busy state, and a success result is then drawn.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;

public class AllCollectionStatsTab extends StatsTab {
	public AllCollectionStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Collection Statistics");
		// The table is set up for a per-collection summary: columns stay in arrival order instead
		// of being sorted, and the id column, breadcrumbs and type icons are hidden.
		docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
		docsView.getDocsTableView().setSuppressIdCol(true);
		docsView.getDocsTableView().setShowBreadCrumbs(false);
		docsView.getDocsTableView().setShowTypeIcons(false);
	}

	@Override
	public void refresh() {
		if (isBusy)
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
		else {
			Display display = getDisplay();

			connection.getConnector().getAllCollectionStats(connection, database, 
					result -> {
					// The callbacks can run after the window is gone, and asyncExec on a disposed
					// display would throw, so they return early.
					if (display.isDisposed())
						return null;
					
					display.asyncExec(() -> {
							operationDone();
							showResult(result, false);
						});
					
					return null;
					}, 
					errMsg -> {
					if (display.isDisposed())
						return null;
					
					display.asyncExec(() -> operationFailed("All Collection Statistics", errMsg));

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
		docsView.activateTableView();
	}
}
