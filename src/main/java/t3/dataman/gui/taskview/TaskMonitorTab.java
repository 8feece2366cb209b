/*
 * Shows a server's in-progress operations in a docs view and lets the user filter them by
 * database, collection, operation type and run time, or show all of them, and kill a selected
 * operation. Every filter widget has a RefreshListener, and most also have an AppPropertyToggler,
 * so a click both reloads the list and saves the choice in AppProperties. refresh() calls
 * startQuery(), which turns the current widget states into a CurrentOptQuery through
 * getCurrentOptQuery() and hands it to the docs view controller. The result comes back through
 * showResult(), which drops any result whose task id is not the one startQuery() stored. The
 * isBusy flag blocks new queries, view switches and kills while a query runs, and an optional
 * daemon Timer posts refresh() onto the UI thread until it is switched off or the tab is disposed.
 */
package t3.dataman.gui.taskview;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.AppWindow;
import t3.utils.CurrentOptQuery;
import t3.utils.QueryResult;
import t3.utils.collectionview.AbstractCollectionViewer;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class TaskMonitorTab extends AbstractCollectionViewer
{
	public static final String TABNAME = "Current Operations";
	/**
	 * The ampersand marks the following letter as the SWT mnemonic when this text is used as a
	 * menu label.
	 */
	public static final String ACTIONNAME = "Show Current &Operations";

	protected final AppWindow appWindow;

	/**
	 * Passed to refreshCurrentOps() and then cleared by startQuery(), so only the first query
	 * after the tab opens is run with warnings enabled.
	 */
	protected boolean isShowWarnings = true;
	/**
	 * Index 0 of both combos is the '<all ...>' placeholder, so a selection index greater than 0
	 * means a real name was chosen. Code reads the name only in that case and uses "" otherwise.
	 */
	protected Combo  filterDB;
	protected Combo  filterColl;
	protected Button filterAllButton;                // effectively 'db.currentOps({$all: true})'
	/**
	 * Null while auto refresh is off. The Auto Refresh checkbox creates and cancels it, and the
	 * dispose listener cancels it when the tab goes away.
	 */
	protected Timer  autoRefreshTimer = null;

	/**
	 * When checked, getCurrentOptQuery() requires a minimum run time equal to the slow definition
	 * in AppProperties.
	 */
	protected ToolItem filterSlow;
		
	/**
	 * Enabled or disabled as a whole when 'Show Sys Ops' is toggled; the items below are its check
	 * items.
	 */
	protected ToolBar filterOpToolbar;
	/**
	 * Each checked item adds its operation type to the query built by getCurrentOptQuery().
	 */
	protected ToolItem filterOpNone;
	protected ToolItem filterOpUpdate;
	protected ToolItem filterOpInsert;
	protected ToolItem filterOpQuery;
	protected ToolItem filterOpGetMore;
	protected ToolItem filterOpRemove;
	protected ToolItem filterOpKillCursors;
	
	// prevents stacking several 'Busy' dialogs on repeated refreshes
	private boolean isBusyDialogClosed = true;
	

// set/restore these filter options when 'Show All' is selected/deselected
protected class FilterSettings
{
	/**
	 * Snapshot of every filter widget, taken when 'Show Sys Ops' is checked so the same filters
	 * can be put back when it is unchecked.
	 */
	public final boolean opNone;
	public final boolean opUpdate;
	public final boolean opInsert;
	public final boolean opQuery;
	public final boolean opGetMore;
	public final boolean opRemove;
	public final boolean opKill;
	public final boolean opSlow;
	public final String  dbName;
	public final String  collName;
	
	/**
	 * Reads the live widgets, so the widgets must already exist. A database or collection combo
	 * showing its '<all ...>' entry is stored as "".
	 */
	public FilterSettings()
	{
		opNone   = filterOpNone.getSelection();
		opUpdate = filterOpUpdate.getSelection();
		opInsert = filterOpInsert.getSelection();
		opQuery  = filterOpQuery.getSelection();
		opGetMore= filterOpGetMore.getSelection();
		opRemove = filterOpRemove.getSelection();
		opKill   = filterOpKillCursors.getSelection();
		opSlow   = filterSlow.getSelection();
		dbName   = filterDB.getSelectionIndex() > 0 ? filterDB.getText() : "";
		collName = filterColl.getSelectionIndex() > 0 ? filterColl.getText() : "";
	}
	
	/**
	 * setSelection() on SWT widgets sends no selection events, so restoring the check items
	 * neither triggers a refresh nor toggles the saved properties again.
	 */
	public void restore()
	{
		filterOpNone.setSelection(opNone);
		filterOpUpdate.setSelection(opUpdate);
		filterOpInsert.setSelection(opInsert);
		filterOpQuery.setSelection(opQuery);
		filterOpGetMore.setSelection(opGetMore);
		filterOpRemove.setSelection(opRemove);
		filterOpKillCursors.setSelection(opKill);
		filterSlow.setSelection(opSlow);
		
		// --- set values of db and collection filter fields
		TaskMonitorTab.this.database = dbName.isEmpty() ? TaskMonitorTab.this.database : dbName;
		// The collection field is set before the combos are rebuilt because
		// setCollectionDropdown() selects the entry that matches it. An empty dbName keeps the
		// database field at its previous value (the line above).
		TaskMonitorTab.this.collection = collName;
		// indexOf() returns -1 for an unknown or empty name, which becomes index 0 ('<all dbs>').
		// With names [admin, test] and dbName "test", index 1 + 1 selects entry 2.
		filterDB.select(getConnection().getDatabaseNames().indexOf(dbName) + 1);	// adjust: index 0 is '<all dbs>'
		// Rebuilds the collection combo for the database now selected, picking the collection set
		// above.
		asyncPopulateCollections();
	}
	
} // class FilterSettings


/**
 * Added after a widget's other listeners, so those run first (SWT calls listeners in registration
 * order) and the refresh then sees their effects.
 */
protected class RefreshListener extends SelectionAdapter
{
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		super.widgetSelected(e);
		refresh();
	}
}


// toggles a task monitor option in the app properties and saves them
protected static class AppPropertyToggler extends SelectionAdapter
{
	/**
	 * Which saved task monitor option this listener flips; it is fixed per widget.
	 */
	private AppProperties.TaskMonitorOption option;
	
	public AppPropertyToggler(AppProperties.TaskMonitorOption option)
	{
		super();
		this.option = option;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Flips the stored option on every selection event rather than reading the widget, then
		// saves the properties at once.
		AppProperties.INSTANCE.taskMonitorToggleOption(option);
		AppProperties.INSTANCE.save();
	}
}


	/**
	 * The database and collection fields are set before createContentArea() because building the
	 * info bar selects combo entries that match them.
	 */
	public TaskMonitorTab(Composite parent, AppWindow appWindow, Connection connection, String database, String collection)
	{
		super(parent, SWT.NULL, appWindow.controller, connection);

		this.appWindow = appWindow;
		this.database = database;
		this.collection = collection;
		
		createContentArea();
				
		// --- override table view defaults (docsview: coll viewer)
		docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
		// With opid as the id field, getSelectionCode() can find the same operation again in a
		// refreshed result by its opid value.
		docsView.getDocsTableView().setIdFieldName("opid");
		
		// Cancelling the timer on dispose stops it from posting refresh() calls to a tab that no
		// longer exists.
		addDisposeListener(disposeEvent -> { if (autoRefreshTimer != null) autoRefreshTimer.cancel(); });

	} // ctor
	
	
	/**
	 * An empty label that only takes up one grid cell, used as a gap in the filter row.
	 */
	protected Label insertSpacing(Composite parent)
	{
		return new Label(parent, SWT.NONE);
	}
	
	
	// builds the info bar with db/collection filters and a second row with the remaining filter controls
	@Override
	protected void createDatabaseInfoBar()
	{
		// row 1
		databaseInfoBar = new Composite(this, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		// Eight columns hold the user icon and label, the host icon and label, the database icon
		// and combo, and the collection icon and combo.
		databaseInfoBar.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(2, 0).extendedMargins(5, 5, 4, 0).numColumns(8).create());
		
		// --- adds user labels
		userImage = new Label(databaseInfoBar, SWT.NONE);
		userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/" + "user.png"));
		userImage.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(false).create());

		lblUser = new Label(databaseInfoBar, SWT.NONE);
		lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).exclude(false).create());
		
		// Excluded GridData takes the user icon and label out of the layout entirely, so no empty
		// gap is left when there is no user name.
		if (getUserName().isEmpty())	// hide widgets if no user label specified
		{
			((GridData) userImage.getLayoutData()).exclude = true;
			((GridData) lblUser.getLayoutData()).exclude   = true;
		}
		
		// --- adds server label
		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/" + "database_server.png"));
		
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).grab(false, false).create());
		
		// --- adds database name box
		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/" + "database.png"));
		// A width hint of 1 with horizontal grab makes both combos share the spare width instead
		// of sizing to their longest entry. The same factory is reused for the collection combo.
		DpiGridDataFactory dropGridDataFactory = DpiGridDataFactory.fillDefaults().grab(true, false).hint(1, SWT.DEFAULT);
		filterDB = new Combo(databaseInfoBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		filterDB.setLayoutData(dropGridDataFactory.create());
		filterDB.add("<all databases>");
		List<String> filterDBOpts = getConnection().getDatabaseNames();
		for (String db : filterDBOpts)
			filterDB.add(db);
		
		// Runs before the RefreshListener added below. It clears the collection so the rebuilt
		// collection combo falls back to '<all collections>' before the refresh reads it.
		filterDB.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// A null collection is not found by indexOf(), so setCollectionDropdown() selects
				// index 0.
				TaskMonitorTab.this.collection = null;
				asyncPopulateCollections();
			}
		});
		
		filterDB.addSelectionListener(new RefreshListener());
	
		// --- adds collection name box
		collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/" + "collection.png"));
		filterColl = new Combo(databaseInfoBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		filterColl.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// The placeholder entry maps to "", meaning no collection filter.
				TaskMonitorTab.this.collection = filterColl.getSelectionIndex() > 0 ? filterColl.getText() : "";
			}
		});
		
		filterColl.addSelectionListener(new RefreshListener());
		filterColl.setLayoutData(dropGridDataFactory.create());

		// --- set postconditions
		filterDB.select(filterDBOpts.indexOf(database) + 1);	// adjust (index 0 is '<all databases>')
		
		asyncPopulateCollections();
		
		// row 2
		Composite filterBar = new Composite(this, SWT.NONE);
		// Second row, again eight columns: title, operation-type toolbar, spacer, slow toggle,
		// spacer, 'Show Sys Ops', padding and the Kill button.
		filterBar.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(5, 0, 5, 5).numColumns(8).create());
		filterBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		constructFilterOptions(filterBar);

		// lblDB and lblColl are created inside a hidden composite that is excluded from the
		// layout, so they exist without taking space.
		Composite noShow = new Composite(this, SWT.NONE);
		lblDB = new Label(noShow, SWT.NONE);
		lblColl = new Label(noShow, SWT.NONE);
		noShow.setLayoutData(DpiGridDataFactory.swtDefaults().exclude(true).create());
		noShow.setVisible(false);

	} // createDatabaseInfoBar()


	// overrides so a refresh icon is added
	@Override
	protected void createNavigationBar(Composite owner, boolean isVisible)
	{
		super.createNavigationBar(owner, isVisible);		
		// toolBarSpace is filled by the superclass call above, so the refresh controls must be
		// added after it.
		makeRefreshToolBar(toolBarSpace);
	}
	
	
	/**
	 * Adds the <i>filter</i> controls to the given composite. These include the operation-type
	 * filters, the slow operations filter, the show-all toggle and the kill button.
	 */
	protected void constructFilterOptions(Composite parent)
	{
		Label title = new Label(parent, SWT.NONE);
		title.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		title.setText("Filters:");
		
		makeOpFilterToolbar(parent);
		
		insertSpacing(parent);
		
		ToolBar slowBar = new ToolBar(parent, SWT.NONE);
		slowBar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		filterSlow = new ToolItem(slowBar, SWT.CHECK);
		filterSlow.setImage(ImageSource.getImage("/t3/utils/fi/16x16/" + "clock--exclamation.png"));
		// Uses the slow threshold read at build time, in seconds; a later change to the property
		// is not reflected in this text.
		filterSlow.setToolTipText("Only show tasks that have been running for more than " +
				                  AppProperties.INSTANCE.getTaskMonitorSlowDefinition() + " seconds.");
		filterSlow.addSelectionListener(new RefreshListener());
		// The refresh is registered first, but it reads the widget's selection and not the saved
		// option, so the order of these two does not change the query.
		filterSlow.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_SLOW));
		filterSlow.setSelection(AppProperties.INSTANCE.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_SLOW));
		
		insertSpacing(parent);
		
		filterAllButton = new Button(parent, SWT.CHECK);
		filterAllButton.setText("Show Sys Ops");
		filterAllButton.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		filterAllButton.setToolTipText("Effectively runs 'db.currentOps(true)'.\n\nShows information on all in-progress operations, " +
		                                "including operations on idle connections and system operations. All filters are ignored.\n\n" +
				                        "Also equivalent to 'db.currentOps({ \"$all\": true })'.");
		// Runs before the property toggler and the refresh added after it, so the widgets are
		// already enabled or cleared when the refresh builds its query.
		filterAllButton.addSelectionListener(new SelectionAdapter()
		{
			// Held per listener and null until the box is first checked. If the tab opens with
			// show-all already set, the first uncheck has nothing to restore and the filters stay
			// cleared.
			private FilterSettings filterSettings = null;
			
			@Override
	        public void widgetSelected(SelectionEvent e)
	        {
	            super.widgetSelected(e);
	            // The filter controls are enabled exactly when show-all is off, so newState is the
	            // inverse of the checkbox.
	            boolean newState = ! filterAllButton.getSelection();
	            filterDB.setEnabled(newState);
				filterColl.setEnabled(newState);
				filterSlow.setEnabled(newState);
				filterOpToolbar.setEnabled(newState);
	            if (newState)
	            {
	            	if (filterSettings != null)
	            		filterSettings.restore();
	            }
	            else
	            {
					// --- disable filter controls (runs 'db.currentOps(true));
					filterSettings = new FilterSettings();
					
	            	// Clearing only changes what is displayed. getCurrentOptQuery() ignores every
	            	// filter while show-all is checked, and setSelection() sends no events, so the
	            	// saved per-filter options stay as they were.
	            	filterDB.select(0);
	            	filterColl.select(0);
	            	filterSlow.setSelection(false);
	            	filterOpNone.setSelection(false);
	            	filterOpInsert.setSelection(false);
	            	filterOpGetMore.setSelection(false);
	            	filterOpUpdate.setSelection(false);
	            	filterOpQuery.setSelection(false);
	            	filterOpRemove.setSelection(false);
	            	filterOpKillCursors.setSelection(false);
	            }
	        }
	    });
		filterAllButton.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_ALL));
		filterAllButton.addSelectionListener(new RefreshListener());
		
		// At start-up in show-all mode the filters are disabled but keep their saved values, and
		// no snapshot is taken.
		if (AppProperties.INSTANCE.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_ALL))
		{
			filterAllButton.setSelection(true);
			filterDB.setEnabled(false);
			filterColl.setEnabled(false);
			filterSlow.setEnabled(false);
			filterOpToolbar.setEnabled(false);
		}
		
		// Empty cell between the show-all box and the Kill button.
		Label padding = new Label(parent, SWT.NONE);
		padding.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
		
		Button btnKill = new Button(parent, SWT.PUSH);
		btnKill.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		btnKill.setText("Kill Operation");
		// The button and the popup's Kill Operation item both end in killOperation(), which checks
		// for a busy query and a selection and asks for confirmation.
		btnKill.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				killOperation();
			}
		});

	} // 'constructFilterOptions'

	
	protected void makeOpFilterToolbar(Composite parent)
	{
  		// Each check item below gets the same pair of listeners: one to refresh the list and one
  		// to flip and save its matching AppProperties option.
  		filterOpToolbar = new ToolBar(parent, SWT.FLAT);
  		filterOpToolbar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
  		
  		filterOpNone = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpNone.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-n.png"));
  		filterOpNone.setToolTipText("Type of operation 'none'");
  		filterOpNone.addSelectionListener(new RefreshListener());
  		filterOpNone.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_NONE));
  		
  		filterOpUpdate = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpUpdate.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-u.png"));
  		filterOpUpdate.setToolTipText("Type of operation 'update'");
  		filterOpUpdate.addSelectionListener(new RefreshListener());
  		filterOpUpdate.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_UPDATE));
  		
  		filterOpInsert = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpInsert.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-i.png"));
  		filterOpInsert.setToolTipText("Type of operation 'insert'");
  		filterOpInsert.addSelectionListener(new RefreshListener());
  		filterOpInsert.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_INSERT));
  		
  		filterOpQuery = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpQuery.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-q.png"));
  		filterOpQuery.setToolTipText("Type of operation 'query'");
  		filterOpQuery.addSelectionListener(new RefreshListener());
  		filterOpQuery.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_QUERY));
  		
  		filterOpGetMore = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpGetMore.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-g.png"));
  		filterOpGetMore.setToolTipText("Type of operation 'getmore'");
  		filterOpGetMore.addSelectionListener(new RefreshListener());
  		filterOpGetMore.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_GETMORE));

  		filterOpRemove = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpRemove.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-r.png"));
  		filterOpRemove.setToolTipText("Type of operation 'remove'");
  		filterOpRemove.addSelectionListener(new RefreshListener());
  		filterOpRemove.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_REMOVE));

  		filterOpKillCursors = new ToolItem(filterOpToolbar, SWT.CHECK);
  		filterOpKillCursors.setImage(ImageSource.getImage("/t3/utils/fugue/16x16/" + "document-attribute-k.png"));
  		filterOpKillCursors.setToolTipText("Type of operation 'killcursors'");
  		filterOpKillCursors.addSelectionListener(new RefreshListener());
  		filterOpKillCursors.addSelectionListener(new AppPropertyToggler(AppProperties.TaskMonitorOption.OP_KILLCURSORS));
  		
  		// Replaces some of the short tooltips set above. On servers older than 3.0, insert, update
  		// and remove keep the short text, and the query tooltip explains that those operations
  		// count as queries.
  		setFilterOpTooltips();
  		
  		// --- set initial values from app properties
  		final AppProperties prop = AppProperties.INSTANCE;

  		// Initial states come from the saved options. setSelection() sends no events, so nothing
  		// refreshes here.
  		filterOpNone.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_NONE));
  		filterOpUpdate.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_UPDATE));
  		filterOpInsert.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_INSERT));
  		filterOpQuery.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_QUERY));
  		filterOpGetMore.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_GETMORE));
  		filterOpRemove.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_REMOVE));
  		filterOpKillCursors.setSelection(prop.taskMonitorOptionIsSet(AppProperties.TaskMonitorOption.OP_KILLCURSORS));
	}
	

	protected void setFilterOpTooltips()
	{
		filterOpGetMore.setToolTipText("getmore\n\n" + "Operations requesting data from a cursor");
		filterOpKillCursors.setToolTipText("killcursors\n\n" + "Operations that remove cursor references from the server");
		
		// The server version decides which tooltip text applies, because the query description
		// differs between the two branches.
		if (connection.isVersionOrLater(3, 0))
		{	
	  		filterOpInsert.setToolTipText("insert\n\n" + "Operations using the insert() command");
	  		filterOpUpdate.setToolTipText("update\n\n" + "Operations using the update() command");
	  		filterOpRemove.setToolTipText("remove\n\n" + "Operations using MongoDB's delete() internal command. " +
                                          "The remove methods provided by the MongoDB drivers use this command internally.");
	  		filterOpQuery.setToolTipText("query\n\n" + "Include read operations as well as most commands such as the createIndexes " +
	  		                             "command and the findandmodify command.");
		}
		else
		{
	  		filterOpQuery.setToolTipText("query\n\n" +	"Include read operations as well as most commands such as the createIndexes() " +
                                                        "command and the findandmodify() command. Also includes operations that use the " +
	  		                                            "insert(), update() and delete() commands.");
		}
	}

	
	protected void makeRefreshToolBar(Composite parent)
	{
		Composite refreshComposite = new Composite(parent, SWT.NONE);
		// Three columns: a vertical separator, the refresh tool item and the Auto Refresh
		// checkbox.
		refreshComposite.setLayout(DpiGridLayoutFactory.fillDefaults().margins(0, 0).numColumns(3).create());
		refreshComposite.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		
		Label lblSep = new Label(refreshComposite, SWT.SEPARATOR | SWT.VERTICAL);
		lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
		
		ToolBar refreshToolbar = new ToolBar(refreshComposite, SWT.FLAT);
		refreshToolbar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).create());
		
		ToolItem refreshToolItem = new ToolItem(refreshToolbar, SWT.PUSH);
		refreshToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/" + "arrow_refresh.png"));
		refreshToolItem.setToolTipText("Refresh");
		refreshToolItem.addSelectionListener(new RefreshListener());
		
		final Button autoRefreshBtn = new Button(refreshComposite, SWT.CHECK);
		autoRefreshBtn.setText("Auto Refresh");
		// The period is in milliseconds and is divided as an integer, so 5000 shows as 5 seconds
		// and 2500 as 2.
		autoRefreshBtn.setToolTipText("Toggle auto refresh every " +
		                              AppProperties.INSTANCE.getTaskMonitorAutoRefreshPeriod() / 1000 + " seconds.");
		
		autoRefreshBtn.addSelectionListener(new SelectionAdapter()
		{
	        @Override
	        public void widgetSelected(SelectionEvent e)
	        {
	            super.widgetSelected(e);
	            if (autoRefreshBtn.getSelection())
	            {
	            	if (autoRefreshTimer != null)	// defensive
	            		autoRefreshTimer.cancel();	
	            	
	            	// A daemon timer thread does not keep the JVM running after the UI has closed.
	            	autoRefreshTimer = new Timer(true);		// true: daemon
	            	// A delay of 0 refreshes as soon as the box is checked. After that the task
	            	// repeats with the configured period between runs (Timer.schedule uses fixed
	            	// delay).
	            	autoRefreshTimer.schedule
	            	(
	            		new TimerTask()
	            		{
	            			@Override
	            			public void run()
	            			{
	            				// The task runs on the timer thread, so refresh() is posted to the
	            				// UI thread, where SWT widgets may be accessed. A tick that
	            				// arrives while a query is still busy takes startQuery()'s Busy
	            				// branch.
	            				Display.getDefault().asyncExec(TaskMonitorTab.this::refresh);
	            			}
	            		},
	            		0,
	            		AppProperties.INSTANCE.getTaskMonitorAutoRefreshPeriod()
	            	);
	            }
	            else
	            {
	            	// The timer cannot be restarted once cancelled, so the reference is dropped
	            	// and a fresh Timer is created the next time the box is checked.
	            	autoRefreshTimer.cancel();
	            	autoRefreshTimer = null;
	            }
	        }
	    });
		
	}
	

	/**
	 * Rebuilds the combo from scratch with the placeholder at index 0. A null list leaves only the
	 * placeholder.
	 */
	protected void setCollectionDropdown(List<String> collections)
	{
		filterColl.removeAll();
		filterColl.add("<all collections>");
		
		if (collections != null)
		{
			for (String name : collections)
				filterColl.add(name);
			
			// Selects the entry that matches the collection field. With [orders, users] and
			// collection "users", index 1 + 1 selects entry 2; a null, empty or unknown collection
			// gives -1 + 1 = 0.
			filterColl.select(collections.indexOf(collection) + 1);	// adjust (index 0 is '<all collections>')
		}
		else
			filterColl.select(0);	// '<all collections>'
	}
	
	
	/**
	 * Updates the collection selector with all collections in the currently selected database.
	 * If no database is selected the collection selector only offers '&lt;all collections&gt;'.
	 * @see getCurrentOptQuery
	 */
	protected void asyncPopulateCollections()
	{
		// This local shadows the database field on purpose: the combo's current selection decides
		// which collections are listed, not the stored field.
		final String database = filterDB.getSelectionIndex() > 0 ? filterDB.getText() : "";
		
		List<String> collections = null;
		if (! database.isEmpty())
		{
			// The value returned right away fills the combo at once. The callback, when called,
			// refills it later on the UI thread with a second lookup, and is skipped if the
			// display or the combo has been disposed.
			collections = getConnection().getCollectionNames(database, true, errMsg ->
			{
				Display display = Display.getDefault();
				if (! display.isDisposed() && ! filterColl.isDisposed())
				{
					display.asyncExec(() -> setCollectionDropdown(getConnection().getCollectionNames(database, true)));
				}
				return null;
			});
		}
		
		setCollectionDropdown(collections);
	}


	protected CurrentOptQuery getCurrentOptQuery()
	{
		CurrentOptQuery opsQuery = new CurrentOptQuery();
		
		// Show-all returns at once with no other criteria, which matches the disabled filter
		// widgets.
		if (filterAllButton.getSelection())
		{
			opsQuery.showAll(true);
			return opsQuery;
		}
		
 		final String dbFilter = filterDB.getSelectionIndex() > 0 ? filterDB.getText() : "";
 		final String collFilter = filterColl.getSelectionIndex() > 0 ? filterColl.getText() : "";

 		// A collection filter is only applied together with a database. A collection chosen while
 		// '<all databases>' is selected is ignored.
 		if (! dbFilter.isEmpty())
 		{
 			opsQuery.databaseEquals(dbFilter);
 			if (! collFilter.isEmpty())
 				opsQuery.collectionEquals(collFilter);
 		}
 		
 		// The threshold is read from AppProperties on each query, so changing the setting affects
 		// the next refresh.
 		if (filterSlow.getSelection())
 			opsQuery.secsRunningMin(AppProperties.INSTANCE.getTaskMonitorSlowDefinition());
 		
 		// Each checked operation type is added on its own. With none checked, no operation-type
 		// criterion is added.
 		if (filterOpNone.getSelection())
 			opsQuery.withOpNone();
 		
 		if (filterOpUpdate.getSelection())
 			opsQuery.withOpUpdate();
 		
 		if (filterOpInsert.getSelection())
 			opsQuery.withOpInsert();
 		
 		if (filterOpQuery.getSelection())
 			opsQuery.withOpQuery();
 		
 		if (filterOpGetMore.getSelection())
 			opsQuery.withOpGetMore();
 		
 		if (filterOpRemove.getSelection())
 			opsQuery.withOpRemove();
 		
 		if (filterOpKillCursors.getSelection())
 			opsQuery.withOpKillCursors();

 		return opsQuery;
	}
	
	
	/**
	 * Creates the main content area for the task monitor tab: info and filter bars, navigation bar,
	 * docs view and status bar.
	 */
	protected void createContentArea()
	{
		// One column with no spacing or margins, so the rows stack in the order they are created
		// below.
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).create());
		
		// --- create rows of control at top of content area
		createDatabaseInfoBar();
		createNavigationBar(this);
		
		// --- create docs table or json/tree view
		docsView = new DocsView(this, this, valueConverter, null, appWindow.controller.createColComparator());
		docsView.init(false);
		docsView.registerFocusListener(focusAdapter);		
		docsView.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1,1).grab(true, true).create());
	
		addPopupHandler();
		
		// --- create status and progress bars at bottom of content area
		createBottomStatusBar();
	}
	

	@Override
	public void gotOverallFocus()
	{
		super.gotOverallFocus();
		// Lets the main window switch its toolbar to the task monitor actions whenever this tab
		// gains focus.
		appWindow.enableToolbarTaskMonitor();
	}

	
	/**
	 * Reloads the current operations starting at the current page start index.
	 */
	@Override
	public void refresh()
	{
		// The first argument is ignored by startQuery(). The current page start index keeps the
		// user on the same page after a reload.
		startQuery(0, currPageStartIndex);
	}
	
	
	/**
	 * Builds the code passed to refreshCurrentOps() that selects the same field again in the new
	 * result. It captures the field selected before the query, since the docs container is
	 * replaced when the result arrives.
	 */
	protected Runnable getSelectionCode(Field selectMe)
	{
		if (selectMe == null)
			return () -> {};

		return () ->
		{
			// Matches by id value, which is the opid set in the constructor. If that operation has
			// finished it is not found and nothing gets selected.
			Field forSel = docsView.getDocsContainer().getDocumentById(selectMe.getDocIdValue());	// find doc with same id
			if (forSel != null)
				docsView.setSelection(forSel, selectMe.getFieldPath());
		};
	}


	/**
	 * Launches a worker to retrieve the current operations. Does nothing if <code>isBusy==true</code>.
	 * 
	 * @param nDocsToLoad - not used
	 * @param initialPageStartIndex - index to start fetching (skip) to
	 */
	public void startQuery(int nDocsToLoad, int initialPageStartIndex)
	{
		if (isBusy)	// be sure there isn't an currently executing query
		{
			// openInformation() blocks in a nested event loop until the dialog is closed, and
			// queued refreshes (for example from auto refresh) can run inside it. The flag makes
			// those calls return without opening a second dialog.
			if (isBusyDialogClosed)
			{
				isBusyDialogClosed = false;
				MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
				isBusyDialogClosed = true;
			}
			
			return;
		}
		
		// The stored task id lets showResult() recognise this query's result. The database field
		// is passed here, while the filters come from the widgets through getCurrentOptQuery().
		currentTaskId = docsViewController.refreshCurrentOps(connection, database, this,
		                                                     initialPageStartIndex, isShowWarnings, getCurrentOptQuery(),
		                                                     getSelectionCode(docsView.getSelectedField()));
		
		// Cleared after the first query, so later refreshes, including auto refreshes, run without
		// warnings.
		isShowWarnings = false;
		
		showOperationStatus("Getting current operations", true, false);
		isCancelableOp = true;
	}


	/**
	 * Ignores results whose task id is not the current one, as that query was superseded.
	 */
	@Override
	public void showResult(QueryResult result, boolean displayDocsCount)
	{
		// A result carrying any other task id belongs to an earlier query, so it is dropped and
		// does not overwrite the view or end the busy state.
		if (result.getTaskId() != currentTaskId)
		{
			return;
		}
		
		// The previous result is cleared before the new one is shown; the query started by
		// startQuery is over.
		clearPreviousQuery();
		operationDone();
		super.showResult(result, displayDocsCount);
	}
	

	/**
	 * Like the two methods below, this refuses to switch while a query runs and returns false so
	 * the caller can tell. On success it also sets the view combo to match.
	 */
	public boolean activateTreeView()
	{
		if (isBusy)
			return false;

		docsView.activateTreeView();
		setComboSelectedView(DocsViewContainer.Views.TREE);
		return true;
	}
	
	
	public boolean activateTableView()
	{
		if (isBusy)
			return false;
		
		docsView.activateTableView();
		setComboSelectedView(DocsViewContainer.Views.TABLE);
		return true;
	}
	
	
	public boolean activateJsonView()
	{
		if (isBusy)
			return false;
		
		docsView.activateJsonView();
		setComboSelectedView(DocsViewContainer.Views.JSON);
		return true;
	}
	
	
	protected void killOperation()
	{
		// Unlike startQuery(), this Busy dialog is not guarded by isBusyDialogClosed.
		if (isBusy)
		{
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		
		// The root of the selected field is the whole operation document, so a kill works from any
		// nested field of that operation.
		Field field = docsView.getSelectedObject();
		if (field == null) return;
		Document op = field.getDocRoot();
		if (op == null) return;

		boolean confirmed = MessageDialog.openConfirm(getShell(), "Kill Operation", "WARNING!\n" +
				"Terminate running operations with extreme caution!\n" +
				"Only terminate operations initiated by clients and do not terminate internal database operations.\n\n" +
		        "Kill operation " + op.getName() + " ?");
		
		if (! confirmed) return;
		
		final Display display = getDisplay();
		// The status is shown only when killOperation() returns true. The callback moves to the UI
		// thread with asyncExec before touching widgets, and does nothing once the display is
		// disposed.
		if (connection.getConnector().killOperation(connection, database, op, errMsg ->
		{
			if (display.isDisposed()) return;
			
			display.asyncExec(() ->
			{
				// A null or empty message means the kill succeeded. Either way the operation is
				// marked done and the list is reloaded.
				if (! Strings.isNullOrEmpty(errMsg))
					showErrorMessage("Kill Operation", errMsg);
				
				operationDone();
				
				refresh();		// operations have changed so refresh the view
			});
		}))
			showOperationStatus("Killing operation " + op.getName());

	} // 'killOperation'
	

	/**
	 * The generic delete path, used by the popup's Kill Operation item and its Shift+Del
	 * accelerator, is sent to the kill flow here.
	 */
	public void deleteDocument()
	{
		killOperation();
	}
		
	
	/**
	 * Adds task monitor specific menu items to the popup menu.
	 */
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states)
	{
		// Read once, so the Kill item's enabled state reflects update permission at the moment the
		// menu is built.
		boolean allowUpdates = isAllowUpdates();
		
		MenuItem mnRefreshView = new AccMenuItem(menu, SWT.PUSH);
		mnRefreshView.setText("Refresh View");
		// MOD1 is Ctrl on most platforms and Command on macOS.
		mnRefreshView.setAccelerator(SWT.MOD1 + 'R');
		mnRefreshView.setImage(iconBlank16x16);
		mnRefreshView.setEnabled(states.mnCollectionRefresh);
		mnRefreshView.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				refresh();
			}
		});
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		// --- document related operations
		
		boolean needsSep = false;
		
		// needsSep records that a group has been added, so the next group adds a separator before
		// its own items.
		if (states.mnCollectionDeleteDoc)
		{
			needsSep = true;
		
			MenuItem mnDelDoc = new AccMenuItem(menu, SWT.PUSH);
			mnDelDoc.setText("Kill Operation...");
			mnDelDoc.setAccelerator(SWT.MOD2 + SWT.DEL);
			mnDelDoc.setEnabled(allowUpdates);
			mnDelDoc.setImage(iconBlank16x16);
			mnDelDoc.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					deleteDocument();
				}
			});
		}

		
		if (states.mnCollectionCopyValue)
		{
			if (needsSep)
				new MenuItem(menu, SWT.SEPARATOR);

			needsSep = true;
			
		    // --- copy value as text
		    MenuItem mnCopyValueAsText = new AccMenuItem(menu, SWT.PUSH);
		    mnCopyValueAsText.setText("Copy Value As Text");
		    mnCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');
		    mnCopyValueAsText.setImage(iconCopy16x16);
		    mnCopyValueAsText.addSelectionListener(new SelectionAdapter()
		    {
		    	@Override
		    	public void widgetSelected(SelectionEvent event)
		    	{
		    		copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
		    	}
		    });
		    
		    // --- copy value
		    MenuItem mnCopyValue = new AccMenuItem(menu, SWT.PUSH);
		    mnCopyValue.setText("Copy Value");
		    mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');
		    mnCopyValue.setImage(iconBlank16x16);
		    mnCopyValue.addSelectionListener(new SelectionAdapter()
		    {
		    	@Override
		    	public void widgetSelected(SelectionEvent event)
		    	{
		    		copySelectionToClipboard(CopyFormat.VALUE);
		    	}
		    });
		    
		    // --- copy  field
		    MenuItem mnCopyField = new AccMenuItem(menu, SWT.PUSH);
		    mnCopyField.setText("Copy Field");
		    mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');
		    mnCopyField.setImage(iconBlank16x16);
		    mnCopyField.addSelectionListener(new SelectionAdapter()
		    {
		    	@Override
		    	public void widgetSelected(SelectionEvent event)
		    	{
		    		copySelectionToClipboard(CopyFormat.FIELD);
		    	}
		    });
	
		    // --- copy  document
		    MenuItem mnCopyDoc = new AccMenuItem(menu, SWT.PUSH);
		    mnCopyDoc.setText("Copy Document");
		    mnCopyDoc.setAccelerator(SWT.SHIFT + SWT.MOD1 + 'C');
		    mnCopyDoc.setImage(iconCopyMultiple16x16);
		    mnCopyDoc.addSelectionListener(new SelectionAdapter()
		    {
		    	@Override
		    	public void widgetSelected(SelectionEvent event)
		    	{
		    		copyDocumentsToClipboard();
		    	}
		    });

		} // copy values
		

		// --- documents and/or value related navigation operations

		if (states.mnCollectionStepInto)
		{
			// The separator is added once before the navigation items. Resetting needsSep keeps
			// Step Into Individually from adding another one.
			if (needsSep)
			{
				new MenuItem(menu, SWT.SEPARATOR);
	    	
				needsSep = false;
			}
			
	    	MenuItem mnStepInto = new AccMenuItem(menu, SWT.PUSH);
	    	mnStepInto.setText("Step Into");
	    	mnStepInto.setAccelerator(SWT.CR);
	    	mnStepInto.setImage(iconBlank16x16);
	    	mnStepInto.addSelectionListener(new SelectionAdapter()
	    	{
	    		@Override
	    		public void widgetSelected(SelectionEvent e)
	    		{
	    			stepInto();
	    		}
	    	});
	    	
	    	// The default item shows in bold and matches the Enter accelerator.
	    	menu.setDefaultItem(mnStepInto);
		}

		
		if (states.mnCollectionStepIntoIndividually)
		{
			if (needsSep)
			{
				new MenuItem(menu, SWT.SEPARATOR);
	    	
				needsSep = false;
			}
		
	    	MenuItem mnStepIntoIndividually = new AccMenuItem(menu, SWT.PUSH);
	    	mnStepIntoIndividually.setText("Step Into Individually");
	    	mnStepIntoIndividually.setAccelerator(SWT.SHIFT + SWT.CR);
	    	mnStepIntoIndividually.setImage(iconBlank16x16);
	    	mnStepIntoIndividually.addSelectionListener(new SelectionAdapter()
	    	{
	    		@Override
	    		public void widgetSelected(SelectionEvent e)
	    		{
	    			stepIntoIndividually();
	    		}
	    	});
		}

		
		// needsSep is still true here only if neither step-into item was added, so a separator
		// appears before Step Out only in that case.
		if (states.mnCollectionStepOut)
		{
			if (needsSep)
				new MenuItem(menu, SWT.SEPARATOR);

	    	MenuItem mnStepIntoIndividually = new AccMenuItem(menu, SWT.PUSH);
	    	mnStepIntoIndividually.setText("Step Out");
	    	mnStepIntoIndividually.setAccelerator(SWT.BS);
	    	mnStepIntoIndividually.setImage(iconBlank16x16);
	    	mnStepIntoIndividually.addSelectionListener(new SelectionAdapter()
	    	{
	    		@Override
	    		public void widgetSelected(SelectionEvent e)
	    		{
	    			stepOut();
	    		}
	    	});
		}
	
	} // fillPopupMenu


	// ###############  add empty overrides to remove document editing operations
	
	public void showUpdateDialog(boolean preselectQuery) {}
	
	
	public void showRemoveDialog(boolean preselectQuery) {}
	
	
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type, Object value, MultiWriteOption multiWriteOption) {}
	
	
	public void updateFieldName(Field field, String newName) {}
	
	
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {}
	
	
	/**
	 * Empty, because reloading goes through refresh(), which fetches the whole operation list
	 * again.
	 */
	public void refreshDocument() {}
	
	
	public void toggleQueryBuilder() {}
	
	
	public void addDocument() {}
	
	
	public void addKey() {}
	
	public void renameKey() {}

	public void removeField() {}

	public void removeMultipleItems() {}

	public void pasteDocuments() {}

	public void editValue() {}

	public void editDocumentJson() {}

	public void addNewValue() {}
	
	public void addElementInTableView() {}

	public void addTableColumn() {}
	
	/**
	 * Empty, so selection changes in the docs view trigger nothing in this tab.
	 */
	public void selectionChanged() {}

}
