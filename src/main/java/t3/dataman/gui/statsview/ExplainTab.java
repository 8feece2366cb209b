/*
 * Shows a stored query-explain result without contacting a server. The QueryResult passed in is
 * kept, and refresh simply shows it again. The constructor builds a one-line text of the query, of
 * the form db.<collection>.find(query[, projection])[.sort(...)][.skip(n)][.limit(n)]. That text
 * goes into a read-only text field, placed where the other stats tabs have a title label.
 * showResult renders the result's documents as an expanded tree and fills the info bar with
 * server, database, user and collection.
 */
package t3.dataman.gui.statsview;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.docsview.DocsView;
import t3.utils.document.DocsContainer;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ExplainTab extends StatsTab {
	protected QueryResult result = null;
	/**
	 * Has no initializer on purpose: the super constructor creates this field through
	 * createContentArea, and an initializer would reset it to null afterwards.
	 */
	protected Text txtQueryInfo;

	public ExplainTab(Composite parent, AppWindow appWindow, QueryResult result) {
		// No connection is passed; this tab works only from the given result.
		super(parent, appWindow, null);
		this.result = result;

		StringBuilder queryInfo = new StringBuilder();
		queryInfo.append("db.");
		queryInfo.append(result.getCollection());
		queryInfo.append(".find(");
		queryInfo.append(result.getQueryString());
		if (!Strings.isNullOrEmpty(result.getProjectionString())) {
			queryInfo.append(", ");
			queryInfo.append(result.getProjectionString());
		}
		queryInfo.append(')');
		if (!Strings.isNullOrEmpty(result.getSortString())) {
			queryInfo.append(".sort(");
			queryInfo.append(result.getSortString());
			queryInfo.append(')');
		}
		// skip and limit appear only when positive, so 0 leaves them out. For example, skip 20 and
		// limit 10 add ".skip(20).limit(10)".
		if (result.getSkip() > 0) {
			queryInfo.append(".skip(");
			queryInfo.append(result.getSkip());
			queryInfo.append(')');
		}
		if (result.getLimit() > 0) {
			queryInfo.append(".limit(");
			queryInfo.append(result.getLimit());
			queryInfo.append(')');
		}

		// Line breaks from any part are removed so the query fits the single-line Text. For
		// example, "{\n a: 1\n}" becomes "{ a: 1}".
		txtQueryInfo.setText(queryInfo.toString().replaceAll("(\\r|\\n|\\r\\n)+", ""));
	}

	@Override
	protected void createContentArea() {
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

		createDatabaseInfoBar();

		Composite infoContainer = new Composite(this, SWT.NONE);
		infoContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		infoContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 5).extendedMargins(0, 0, 0, 0).create());

		txtQueryInfo = new Text(infoContainer, SWT.BORDER);
		txtQueryInfo.setEditable(false);
		txtQueryInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

		docsView = new DocsView(this, this, valueConverter, null, appWindow.controller.createColComparator());
		docsView.init(true);
		docsView.registerFocusListener(focusAdapter);
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());
		addPopupHandler();

		createBottomStatusBar();
	}

	@Override
	public void refresh() {
		// Shows the stored result again; no query is sent.
		showResult(result, false);
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed())
			return;

		DocsContainer container = result.getDocsContainer();
		container.setName(result.getCollection());
		container.setVisible(false);

		docsView.showDocuments(container);
		docsView.getDocsTreeView().getTreeViewer().expandAll();

		lblHostDescription.setText(result.getServerDescription());
		lblDB.setText(result.getDatabase());
		// The tab's own user name wins, then the result's. If both are empty, the user icon and
		// label are excluded from the layout. Both names must be non-null.
		if (!getUserName().isEmpty()) {
			((GridData)userImage.getLayoutData()).exclude = false;
			((GridData)lblUser.getLayoutData()).exclude = false;
			lblUser.setText(getUserName());
		} else if (!result.getUserName().isEmpty()) {
			lblUser.setText(result.getUserName());
			((GridData)userImage.getLayoutData()).exclude = false;
			((GridData)lblUser.getLayoutData()).exclude = false;
		} else {
			((GridData)userImage.getLayoutData()).exclude = true;
			((GridData)lblUser.getLayoutData()).exclude = true;
		}

		// A null or empty collection hides the collection icon and clears its label.
		if (result.getCollection() != null && !result.getCollection().isEmpty()) {
			collImage.setVisible(true);
			lblColl.setText(result.getCollection());
		} else {
			collImage.setVisible(false);
			lblColl.setText("");
		}
		// A deep re-layout is needed so that changed exclude flags and new label texts take effect
		// in the info bar.
		databaseInfoBar.layout(true, true);
	}
}
