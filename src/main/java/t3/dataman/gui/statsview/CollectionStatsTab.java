/*
 * Shows one collection's statistics document as a fully expanded tree, with byte-size fields shown
 * in human-readable form. refresh asks the connection for fresh stats. On success, on the UI
 * thread, makeHumanReadable adds byte-count decorators to the document. The document is then
 * wrapped in a QueryResult tagged with server, database and collection, renamed, and handed to
 * showResult. Errors end the busy state through operationFailed.
 */
package t3.dataman.gui.statsview;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.document.Document;

public class CollectionStatsTab extends StatsTab {
	/**
	 * Each entry gets "$" appended and is tested with find against a field's path name. A plain
	 * name matches any path ending in it, so "a.size" matches "size". Entries starting with "^"
	 * must match the whole path: "indexSizes._id_" matches "^indexSizes\\..*$", but "x.dataSize"
	 * does not match "^dataSize$".
	 */
	private static final List<Pattern> FIELDS_TO_DECORATE = Collections.unmodifiableList(
			Sets.newHashSet("fixed-record size", "bytes written from cache", "maximum internal page key size", "maximum leaf page value size", 
					"checkpoint size", "file bytes available for reuse", "cursor-insert key and value bytes inserted", "cursor-remove key bytes removed",
					"maximum leaf page size", "size", "file size in bytes", "maximum leaf page key size", "leaf page key bytes discarded using prefix compression",
					"bytes read into cache", "file allocation unit size", "maximum internal page size", "internal page key bytes discarded using suffix compression",
					"cursor-update value bytes updated",
					"^avgObjSize", "^dataSize", "^storageSize", "^indexSize", "^fileSize", "^maxSize", "^extentFreeList.totalSize", "^totalIndexSize",
					"^indexSizes\\..*", "^lastExtentSize").stream().map(path -> path + "$").map(Pattern::compile).collect(Collectors.toList()));

	public CollectionStatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		super(parent, appWindow, connection);
		lblInfo.setText("Collection Statistics");
	}

	@Override
	public void refresh() {
		if (isBusy)
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
		else {
			Display display = getDisplay();

			connection.refreshCollectionStats(database, collection, 
					statsDoc -> {
						if (display.isDisposed())
							return null;

						// Everything after the request runs here on the UI thread, because it
						// touches widgets and the shown document.
						display.asyncExec(() -> {
							operationDone();
							QueryResult statsResult = new QueryResult(makeHumanReadable(statsDoc));
							statsResult.setServerDescription(connection.getShortString());
							statsResult.setDatabase(database);
							statsResult.setCollection(collection);
							statsDoc.setName("(1) {collection stats}");
							showResult(statsResult, false);
						});
						return null;
					},
					errMsg -> {
						if (display.isDisposed())
							return null;

						display.asyncExec(() -> operationFailed("Collection Statistics", errMsg));

						return null;
					});

			showOperationStatus("Reading statistics", true, false);
			isCancelableOp = false;
		}
	}

	/**
	 * Changes the given document in place and returns the same object. Only decorators are added;
	 * the field values themselves stay as they are.
	 */
	private Document makeHumanReadable(Document statsDoc) {
		statsDoc.getEmbeddedFields(false).forEach(field -> {
			// The decorator reads the value each time it is invoked and casts it to Number, so
			// every field matching a pattern must hold a numeric value.
			if (FIELDS_TO_DECORATE.stream().anyMatch(p -> p.matcher(field.getPathName()).find()))
				field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number)field.getValue()));
		});
		return statsDoc;
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed())
			return;

		super.showResult(result, displayDocsCount);
		docsView.getDocsTreeView().getTreeViewer().expandAll();
	}
}
