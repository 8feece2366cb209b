/*
 * Base class for read-only tabs that show server, database, collection or index information in a
 * documents view. The constructor stores database and collection, then builds the layout: info
 * bar, a title label that subclasses fill, the docs view and a bottom status bar. Subclasses
 * implement refresh and override showResult. The base showResult clears the previous query and
 * resets task ids to zero before delegating. The popup menu offers a refresh action and copy
 * actions, and the editing and view-switching hooks at the end do nothing or return false.
 */
package t3.dataman.gui.statsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.QueryResult;
import t3.utils.collectionview.AbstractCollectionViewer;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public abstract class StatsTab extends AbstractCollectionViewer {
	protected final AppWindow appWindow;

	protected Label lblInfo;

	public StatsTab(Composite parent, AppWindow appWindow, Connection connection, String database, String collection) {
		// The controller is read from the parameter, because the appWindow field is not assigned
		// until after this call.
		super(parent, SWT.NONE, appWindow.controller, connection);
		this.database = database;
		this.collection = collection;

		// Must be assigned before createContentArea runs, since that method reads
		// appWindow.controller.
		this.appWindow = appWindow;

		// Runs before subclass constructors, so they can already use lblInfo and docsView.
		// However, subclass field initializers have not run yet when an override of this method
		// executes.
		createContentArea();
	}

	public StatsTab(Composite parent, AppWindow appWindow, Connection connection) {
		// Leaves database and collection null.
		this(parent, appWindow, connection, null, null);
	}

	protected void createContentArea() {
		// A single column with no spacing or margins, so the info bar, title, view and status bar
		// stack edge to edge.
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

		createDatabaseInfoBar();

		Composite infoContainer = new Composite(this, SWT.NONE);
		infoContainer.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
		// Gives the title label 5 pixels of vertical margin, scaled for DPI by the factory.
		infoContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 5).extendedMargins(0, 0, 0, 0).create());

		lblInfo = new Label(infoContainer, SWT.NONE);

		docsView = new DocsView(this, this, valueConverter, null, appWindow.controller.createColComparator());
		docsView.init(true);
		docsView.registerFocusListener(focusAdapter);
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());
		addPopupHandler();

		createBottomStatusBar();
	}

	@Override
	public void gotOverallFocus() {
		super.gotOverallFocus();
		// Runs the base focus handling first, then switches the main window's toolbar to its
		// stats-view state.
		appWindow.enableToolbarStatsView();
	}

	/**
	 * Refresh View is always added but enabled only when states allow it; a separator follows. The
	 * single-selection copy set appears when mnCollectionCopyValue is true. Otherwise the
	 * multi-selection set appears if mnCollectionCopyMultiple is true. Otherwise no copy items are
	 * added.
	 */
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		MenuItem mnRefreshView = new AccMenuItem(menu, SWT.PUSH);
		mnRefreshView.setText("Refresh View");
		// MOD1 is SWT's platform modifier, Ctrl on most systems and Command on macOS.
		mnRefreshView.setAccelerator(SWT.MOD1 + 'R');
		mnRefreshView.setImage(iconBlank16x16);
		mnRefreshView.setEnabled(states.mnCollectionRefresh);
		mnRefreshView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
				Logger.debug("All refreshed");
			}
		});

		new MenuItem(menu, SWT.SEPARATOR);

		if (states.mnCollectionCopyValue) {
			MenuItem mnCopyValueAsText = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValueAsText.setText("Copy Value As Text");
			mnCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValueAsText.setImage(iconCopy16x16);
			mnCopyValueAsText.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
				}
			});

			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Value");
			mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');
			mnCopyValue.setImage(iconBlank16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copySelectionToClipboard(CopyFormat.VALUE);
				}
			});

			MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
			mnCopyField.setText("Copy Field");
			mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
			mnCopyField.setImage(iconBlank16x16);
			mnCopyField.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copySelectionToClipboard(CopyFormat.FIELD);
				}
			});

			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Document");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyDocumentsToClipboard();
				}
			});
		} else if (states.mnCollectionCopyMultiple) {
			MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
			mnCopyValue.setText("Copy Selected Items");
			mnCopyValue.setAccelerator(SWT.MOD1 + 'C');
			mnCopyValue.setImage(iconCopy16x16);
			mnCopyValue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copySelectionToClipboard(CopyFormat.FIELD);
				}
			});

			MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
			mnCopyDoc.setText("Copy Selected Documents");
			mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
			mnCopyDoc.setImage(iconCopyMultiple16x16);
			mnCopyDoc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyDocumentsToClipboard();
				}
			});
		}
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		// Both the tab's current task id and the result's id are set to 0, so they match before
		// the base class displays the result.
		clearPreviousQuery();
		currentTaskId = 0;
		result.setTaskId(0);
		super.showResult(result, displayDocsCount);
	}

	/**
	 * This and the following editing hooks are empty, so edit actions have no effect in these
	 * tabs.
	 */
	public void showUpdateDialog(boolean preselectQuery) {
	}

	public void showRemoveDialog(boolean preselectQuery) {
	}

	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String nodeDisplayName, 
			FieldType type, Object nodeValueStr, MultiWriteOption multiWriteOption) {
	}

	public void updateFieldName(Field field, String newName) {
	}

	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
	}

	public void refreshDocument() {
	}

	/**
	 * The view-switching hooks return false and do not change the view.
	 */
	public boolean activateTreeView() {
		return false;
	}

	public boolean activateTableView() {
		return false;
	}

	public boolean activateJsonView() {
		return false;
	}

	public void toggleQueryBuilder() {
	}

	public void addDocument() {
	}

	public void deleteDocument() {
	}

	public void addKey() {
	}

	public void renameKey() {
	}

	public void removeField() {
	}

	public void removeMultipleItems() {
	}

	public void pasteDocuments() {
	}

	public void editValue() {
	}

	public void editDocumentJson() {
	}

	public void addNewValue() {
	}

	public void addElementInTableView() {
	}

	public void addTableColumn() {
	}

	public void selectionChanged() {
	}
}
