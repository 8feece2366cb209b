/*
 * Shows the properties of one named index as an expanded tree, titled with the index name. refresh
 * hands the request to the docs view controller and passes this tab along. Unlike the other stats
 * tabs, showResult ends the busy state itself. getColor looks up the connection's color for this
 * database, collection and index.
 */
package t3.dataman.gui.statsview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.swt.Colored;

public class IndexPropertiesTab extends StatsTab implements Colored {
	protected String indexName;

	public IndexPropertiesTab(Composite parent, AppWindow appWindow, Connection connection, String indexName) {
		super(parent, appWindow, connection);
		this.indexName = indexName;
		lblInfo.setText("Index Properties: " + indexName);
	}

	@Override
	public void refresh() {
		if (isBusy)
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
		else {
			// No completion callback is registered here; the busy state ends only in showResult.
			docsViewController.refreshIndexProperties(connection, database, collection, indexName,
					this);
			showOperationStatus("Reading index properties", true, false);
			isCancelableOp = false;
		}
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed())
			return;

		// Called before drawing, so the busy flag is cleared even if drawing the result fails.
		operationDone();
		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}

	@Override
	public Color getColor() {
		return connection.getColorStore().getColor(getDatabase(), getCollection(), indexName);
	}
}
