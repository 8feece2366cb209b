/*
 * Shows one set of documents in three interchangeable views (a tree of fields, a table with one
 * row per document, and read-only JSON text) stacked in one StackLayout so that only the active
 * view is visible. The constructor only sets up the stack; init must run next because it creates
 * the three views that every other method uses. showDocuments stores the container and marks all
 * views stale, but it fills only the active view; a hidden view is filled when it is first shown.
 * Selection, double-clicks and edited values are passed to the owning DocsViewContainer. In-place
 * editors open only on request, through F2.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;

import t3.utils.DBValueConverter;
import t3.utils.SerializationOption;
import t3.utils.docsview.DocsViewContainer.Views;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.ImageSource;

/**
 * Shows documents in a tree, a table or as JSON text, one view at a time.
 */
public class DocsView extends Composite {

    /** Which items of the document menus are enabled. */
    public static class MenuItemStates {
        /**
         * One flag for each menu item, named after that item; each is false until set.
         */
        public boolean mnAddDocument;
        public boolean mnCollapse;
        public boolean mnCollectionAddColumn;
        public boolean mnCollectionAddElement;
        public boolean mnCollectionAddKey;
        public boolean mnCollectionAddNewValue;
        public boolean mnCollectionCopyMultiple;
        public boolean mnCollectionCopyValue;
        public boolean mnCollectionDeleteDoc;
        public boolean mnCollectionEditJSON;
        public boolean mnCollectionEditValue;
        public boolean mnCollectionExportDocs;
        public boolean mnCollectionFind;
        public boolean mnCollectionRefresh;
        public boolean mnCollectionRefreshDoc;
        public boolean mnCollectionRemoveElement;
        public boolean mnCollectionRemoveField;
        public boolean mnCollectionRemoveMultiple;
        public boolean mnCollectionRenameKey;
        public boolean mnCollectionStepInto;
        public boolean mnCollectionStepIntoIndividually;
        public boolean mnCollectionStepOut;
        public boolean mnExpand;
        public boolean mnExpandRecursive;
        public boolean mnPasteDocument;
        public boolean mnUpdateRemoveDialog;
    }

    /** Column of the table view that shows items which are not objects. */
    private static final String VALUE_COLUMN = "(value)";

    /** The tree view: one row a field, with its key, value and type. */
    public class DocsTreeView {
        /**
         * Is created with SWT.MULTI so that several fields can be selected; getSelectedFields,
         * expandSelected and collapseSelected act on all of them.
         */
        private final TreeViewer treeViewer;

        DocsTreeView(Composite parent) {
            treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
            treeViewer.getTree().setHeaderVisible(true);
            treeViewer.getTree().setLinesVisible(true);
            // Hash lookup maps each element to its tree item, which the element-based calls in
            // this class use (setExpandedState, setSelection, refresh(doc)); shown elements must
            // keep the same equals and hashCode while they are in the tree.
            treeViewer.setUseHashlookup(true);
            // A container row gets a label with its document count and no icon; a field row gets
            // its name and a coloured tile for its type.
            addTreeColumn("Key", 280, new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return keyText(element);
                }

                @Override
                public Image getImage(Object element) {
                    return element instanceof Field ? typeIcon((Field) element) : null;
                }
            });
            // In the tree, only the Value column can be edited; a null column tells
            // ValueEditingSupport to edit the row's own field.
            addTreeColumn("Value", 320, new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return element instanceof Field ? valueText((Field) element) : "";
                }
            }).setEditingSupport(new ValueEditingSupport(treeViewer, null));
            addTreeColumn("Type", 110, new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return typeText(element);
                }
            });
            treeViewer.setContentProvider(new TreeContentProvider());
            // A double-click opens or closes objects, arrays and the container row; on a plain
            // value it is passed to the container instead.
            treeViewer.addDoubleClickListener(event -> {
                Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (element instanceof ObjectField || element instanceof DocsContainer) {
                    treeViewer.setExpandedState(element, !treeViewer.getExpandedState(element));
                } else if (element instanceof Field) {
                    container.fieldDoubleClicked((Field) element);
                }
            });
            treeViewer.addSelectionChangedListener(event -> container.viewSelectionChanged());
            // Editors open only when code asks for them (see editOnRequest), so clicks alone never
            // start an edit.
            TreeViewerEditor.create(treeViewer, editOnRequest(treeViewer), ColumnViewerEditor.DEFAULT);
            treeViewer.getControl().addListener(SWT.KeyDown, e -> {
                // Handles only a plain F2 with no modifier keys; column 1 is the Value column.
                if (e.keyCode == SWT.F2 && e.stateMask == 0 && getSelectedField() != null) {
                    treeViewer.editElement(getSelectedField(), 1);
                }
            });
        }

        private TreeViewerColumn addTreeColumn(String title, int width, ColumnLabelProvider labelProvider) {
            TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
            TreeColumn treeColumn = column.getColumn();
            treeColumn.setText(title);
            treeColumn.setWidth(width);
            treeColumn.setResizable(true);
            column.setLabelProvider(labelProvider);
            return column;
        }

        public TreeViewer getTreeViewer() {
            return treeViewer;
        }

        void show(DocsContainer docs) {
            treeViewer.setInput(docs);
            // Opens a visible container at once, so its documents appear as its children without
            // an extra click.
            if (docs != null && docs.isVisible()) {
                treeViewer.setExpandedState(docs, true);
            }
        }
    }

    /** The table view: one row a document, one column a top-level field. */
    public class DocsTableView {
        /** Whether the columns are ordered by name. */
        protected boolean colsAlphabeticallyOrdered = true;
        /** The field that identifies a row's document. */
        protected String idFieldName = Document.DEFAULT_ID_FIELD_NAME;
        /** Whether the column of the id field is left out. */
        protected boolean suppressIdCol;
        /** Whether the path of the shown level is shown above the table. */
        protected boolean showBreadCrumbs = true;
        /** Whether the cells show an icon of their value's type. */
        protected boolean showTypeIcons = true;

        /**
         * Holds the breadcrumb label above the table; show puts this composite, not the bare
         * table, on top of the stack.
         */
        private final Composite control;
        private final Label breadCrumbs;
        private final T3TableViewer tableViewer;
        /**
         * The field name of each table column, by creation index, with VALUE_COLUMN for the column
         * of non-object items. Moving a column changes only where it is drawn, so ViewerCell
         * column indexes still match this list.
         */
        private final List<String> columns = new ArrayList<>();

        DocsTableView(Composite parent) {
            control = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.verticalSpacing = 2;
            control.setLayout(layout);
            breadCrumbs = new Label(control, SWT.NONE);
            breadCrumbs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            Table table = new Table(control, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
            table.setHeaderVisible(true);
            table.setLinesVisible(true);
            table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            tableViewer = new T3TableViewer(table);
            tableViewer.setContentProvider(ArrayContentProvider.getInstance());
            // Tracks one focused cell inside the selected row, so that selectedField and F2 can
            // target a single field rather than the whole document.
            TableViewerFocusCellManager focusCells = new TableViewerFocusCellManager(tableViewer,
                    new T3FocusCellOwnerDrawHighlighter(tableViewer));
            tableViewer.setFocusCellManager(focusCells);
            TableViewerEditor.create(tableViewer, focusCells, editOnRequest(tableViewer), ColumnViewerEditor.DEFAULT);
            // F2 opens the editor on the focused cell's own column; without a focused cell nothing
            // happens.
            table.addListener(SWT.KeyDown, e -> {
                ViewerCell cell = tableViewer.getFocusCell();
                if (e.keyCode == SWT.F2 && e.stateMask == 0 && cell != null) {
                    tableViewer.editElement(cell.getElement(), cell.getColumnIndex());
                }
            });
            tableViewer.addDoubleClickListener(event -> {
                Field field = getSelectedField();
                if (field != null) {
                    container.fieldDoubleClicked(field);
                }
            });
            tableViewer.addSelectionChangedListener(event -> container.viewSelectionChanged());
        }

        /**
         * The table options below are only stored here; they take effect the next time the table
         * is filled, through showDocuments or refreshLabels, except showTypeIcons, which the cell
         * label provider also reads each time it draws.
         */
        public void setColsAlphabeticallyOrdered(boolean colsAlphabeticallyOrdered) {
            this.colsAlphabeticallyOrdered = colsAlphabeticallyOrdered;
        }

        public void setIdFieldName(String idFieldName) {
            this.idFieldName = idFieldName;
        }

        public void setSuppressIdCol(boolean suppressIdCol) {
            this.suppressIdCol = suppressIdCol;
        }

        public void setShowBreadCrumbs(boolean showBreadCrumbs) {
            this.showBreadCrumbs = showBreadCrumbs;
        }

        public void setShowTypeIcons(boolean showTypeIcons) {
            this.showTypeIcons = showTypeIcons;
        }

        void show(DocsContainer docs) {
            Table table = tableViewer.getTable();
            // Redraw stays off while the columns are rebuilt, and the finally block turns it back
            // on even if the rebuild throws.
            table.setRedraw(false);
            try {
                // Clears the input first, so no rows are drawn against columns that are being
                // disposed.
                tableViewer.setInput(null);
                for (TableColumn column : table.getColumns()) {
                    column.dispose();
                }
                columns.clear();
                columns.addAll(columnNames(docs));
                for (String name : columns) {
                    TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.LEFT);
                    column.getColumn().setText(name.equals(VALUE_COLUMN) ? "Value" : name);
                    column.getColumn().setResizable(true);
                    column.getColumn().setMoveable(true);
                    // Each label provider captures its column name; a document that lacks that
                    // field shows an empty cell with no icon.
                    column.setLabelProvider(new ColumnLabelProvider() {
                        @Override
                        public String getText(Object element) {
                            Field cell = cellField(element, name);
                            return cell == null ? "" : valueText(cell);
                        }

                        @Override
                        public Image getImage(Object element) {
                            Field cell = cellField(element, name);
                            return cell == null || !showTypeIcons ? null : typeIcon(cell);
                        }
                    });
                    // Every column gets editing support, and ValueEditingSupport.canEdit decides
                    // cell by cell whether an edit is allowed.
                    column.setEditingSupport(new ValueEditingSupport(tableViewer, name));
                }
                tableViewer.setInput(docs == null ? new Object[0] : docs.getItems().toArray());
                for (TableColumn column : table.getColumns()) {
                    column.pack();
                    // Pads the packed width by 10 and keeps it between 60 and 320: a packed width
                    // of 400 becomes 320, 100 becomes 110, and 30 becomes 60.
                    column.setWidth(Math.max(60, Math.min(column.getWidth() + 10, 320)));
                }
            } finally {
                table.setRedraw(true);
            }
            String crumbs = docs == null || docs.getName() == null ? "" : docs.getName();
            breadCrumbs.setText(crumbs);
            GridData data = (GridData) breadCrumbs.getLayoutData();
            // Excluding the hidden label from the layout stops it from leaving an empty gap above
            // the table.
            data.exclude = !showBreadCrumbs;
            breadCrumbs.setVisible(showBreadCrumbs);
            control.layout(true, true);
        }

        private List<String> columnNames(DocsContainer docs) {
            // Collects every top-level key of the object items, in the order first seen; the
            // LinkedHashSet adds a key shared by many documents only once.
            Set<String> names = new LinkedHashSet<>();
            boolean hasValues = false;
            if (docs != null) {
                for (Field item : docs.getItems()) {
                    if (item instanceof ObjectField && item.getType() == FieldType.OBJECT) {
                        for (Field field : ((ObjectField) item).getFields()) {
                            names.add(field.getName());
                        }
                    } else {
                        hasValues = true;
                    }
                }
            }
            List<String> ordered = new ArrayList<>(names);
            // Names are sorted only when a comparator was given; otherwise the id field, if
            // present, moves to the front and the other keys keep the order first seen.
            if (colsAlphabeticallyOrdered && colComparator != null) {
                ordered.sort(colComparator);
            } else if (ordered.remove(idFieldName)) {
                ordered.add(0, idFieldName);
            }
            if (suppressIdCol) {
                ordered.remove(idFieldName);
            }
            // Any item that is not an object (an array or a plain value) adds the Value column at
            // the very front. Example: for the items {_id,b}, {a} and 5, unsorted, with id field
            // "_id", the columns are (value), _id, b, a.
            if (hasValues) {
                ordered.add(0, VALUE_COLUMN);
            }
            return ordered;
        }

        /**
         * Returns the field shown in one table cell. The Value column shows the item itself when
         * it is not an object; a named column shows that child of an object row; any other cell
         * has no field and returns null.
         */
        private Field cellField(Object element, String column) {
            if (!(element instanceof Field)) {
                return null;
            }
            Field item = (Field) element;
            if (column.equals(VALUE_COLUMN)) {
                return item instanceof ObjectField && item.getType() == FieldType.OBJECT ? null : item;
            }
            if (item instanceof ObjectField && item.getType() == FieldType.OBJECT) {
                return ((ObjectField) item).getField(column);
            }
            return null;
        }

        T3TableViewer getTableViewer() {
            return tableViewer;
        }

        /** The field of the focused cell, or else the selected row. */
        Field selectedField() {
            // Prefers the focused cell only when it lies on the selected row (compared by
            // identity) and within the known columns; an empty cell falls back to the whole row.
            Field row = (Field) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
            ViewerCell cell = tableViewer.getFocusCell();
            if (row != null && cell != null && cell.getElement() == row && cell.getColumnIndex() < columns.size()) {
                Field field = cellField(row, columns.get(cell.getColumnIndex()));
                if (field != null) {
                    return field;
                }
            }
            return row;
        }
    }

    /** The JSON view. */
    public class DocsJsonView {
        private final JsonEditor jsonEditor;

        DocsJsonView(Composite parent) {
            jsonEditor = new JsonEditor(parent, SWT.NONE, JsonEditor.READ_ONLY | JsonEditor.LINE_NUMBERS);
        }

        public JsonEditor getJsonEditor() {
            return jsonEditor;
        }

        void show(DocsContainer docs) {
            StringBuilder text = new StringBuilder();
            if (docs != null) {
                DBValueConverter.Serializer serializer = valueConverter.getJsonSerializer();
                List<Field> items = docs.getItems();
                for (int i = 0; i < items.size(); i++) {
                    text.append("/* ").append(i + 1).append(" */\n");
                    text.append(serializer.serialize(items.get(i), jsonViewFormat).text);
                    text.append(i + 1 < items.size() ? "\n\n" : "\n");
                }
            }
            jsonEditor.getDocument().set(text.toString());
        }
    }

    /**
     * Receives selection changes, double-clicks and edited values from every view, and supplies
     * the focus target for Escape.
     */
    private final DocsViewContainer container;
    final DBValueConverter valueConverter;
    private final CellEditorProvider cellEditorProvider;
    /**
     * May be null; the table then keeps the order keys were first seen in, with the id field
     * first.
     */
    private final Comparator<String> colComparator;
    private final StackLayout stackLayout = new StackLayout();

    private DocsTreeView treeView;
    private DocsTableView tableView;
    private DocsJsonView jsonView;
    /**
     * Stays TREE until init or one of the activate methods picks another view.
     */
    private Views activeView = Views.TREE;
    private DocsContainer docsContainer;
    /**
     * When true, the tree lists the fields of objects by name, ignoring case; array elements keep
     * their index order.
     */
    private boolean keysSortOrderAlpha;
    private SerializationOption jsonViewFormat = SerializationOption.NONE;
    /** Views that have not yet been filled with the current documents. */
    private final Set<Views> staleViews = new LinkedHashSet<>();
    /** The cell editor made last, disposed when the next one is made. */
    private CellEditor cellEditor;

    /**
     * @param parent the parent
     * @param container the container that owns this view and handles its menus and edits
     * @param valueConverter converts values for display and editing
     * @param cellEditorProvider creates the editors of values, or null if the view is read-only
     * @param colComparator orders the columns of the table view
     */
    public DocsView(Composite parent, DocsViewContainer container, DBValueConverter valueConverter,
            CellEditorProvider cellEditorProvider, Comparator<String> colComparator) {
        super(parent, SWT.NONE);
        this.container = container;
        this.valueConverter = valueConverter;
        this.cellEditorProvider = cellEditorProvider;
        this.colComparator = colComparator;
        // The views do not exist yet; init must be called before any method that reaches treeView,
        // tableView or jsonView.
        setLayout(stackLayout);
    }

    /**
     * Creates the views, the tree view shown first if treeViewFirst, else the table view.
     */
    public void init(boolean treeViewFirst) {
        // Uses unsorted keys and the plain JSON format, and opens the tree or the table as the
        // first view.
        init(treeViewFirst, treeViewFirst ? Views.TREE : Views.TABLE, false, SerializationOption.NONE);
    }

    /**
     * Creates the views.
     *
     * @param defaultView the view shown first
     * @param keysSortOrderAlpha true to order the keys by name
     * @param jsonViewFormat how the JSON view writes the documents
     */
    public void init(boolean treeViewFirst, Views defaultView, boolean keysSortOrderAlpha,
            SerializationOption jsonViewFormat) {
        this.keysSortOrderAlpha = keysSortOrderAlpha;
        // A null format falls back to NONE, so the JSON view always has a format to pass to the
        // serializer.
        this.jsonViewFormat = jsonViewFormat == null ? SerializationOption.NONE : jsonViewFormat;
        treeView = new DocsTreeView(this);
        tableView = new DocsTableView(this);
        jsonView = new DocsJsonView(this);
        // Drag support and the Escape shortcut are added to the tree and table controls only; the
        // JSON editor gets neither.
        for (Control control : new Control[] { treeView.treeViewer.getControl(), tableView.tableViewer.getControl() }) {
            addDragSupport(control);
            control.addListener(SWT.Traverse, e -> {
                // Escape moves the focus to the container's reset control when one is set and not
                // disposed; doit = false stops the key's default handling.
                if (e.detail == SWT.TRAVERSE_ESCAPE && container.resetFocusControl != null
                        && !container.resetFocusControl.isDisposed()) {
                    e.doit = false;
                    container.resetFocusControl.setFocus();
                }
            });
        }
        // A null default view is derived from treeViewFirst, as in the short form of init.
        show(defaultView == null ? (treeViewFirst ? Views.TREE : Views.TABLE) : defaultView);
    }

    private void addDragSupport(Control control) {
        Transfer[] transfers = { TextTransfer.getInstance() };
        DragSourceAdapter listener = new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                // A drag starts only when a field is selected in the active view.
                event.doit = getSelectedField() != null;
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                Field field = getSelectedField();
                // A dragged document gives its id field name as text; any other field gives its
                // path name.
                if (field instanceof Document) {
                    event.data = ((Document) field).getIdFieldName();
                } else {
                    event.data = field == null ? "" : field.getPathName();
                }
            }
        };
        // The same listener serves both viewers; the control passed in decides which viewer it is
        // registered on.
        if (control == treeView.treeViewer.getControl()) {
            treeView.treeViewer.addDragSupport(DND.DROP_COPY, transfers, listener);
        } else {
            tableView.tableViewer.addDragSupport(DND.DROP_COPY, transfers, listener);
        }
    }

    /**
     * Adds the listener to each of the views.
     */
    public void registerFocusListener(FocusListener listener) {
        treeView.treeViewer.getControl().addFocusListener(listener);
        tableView.tableViewer.getControl().addFocusListener(listener);
        // The JSON editor gets the listener on its inner text widget, the control that actually
        // takes the focus.
        jsonView.jsonEditor.addFocusListenerToTextWidget(listener);
    }

    /**
     * Sets the popup menu of the tree and table views.
     */
    public void setPopupMenu(Menu menu) {
        // Only the tree and the table get the popup menu; the JSON view has none from this method.
        treeView.treeViewer.getControl().setMenu(menu);
        tableView.tableViewer.getControl().setMenu(menu);
    }

    /**
     * Shows the documents of the container.
     */
    public void showDocuments(DocsContainer container) {
        this.docsContainer = container;
        String idFieldName = tableView.idFieldName;
        // A custom id field name is pushed into every top-level Document before any view is
        // filled, so the id checks in canEdit and the drag text use it; with the default name the
        // documents are left untouched.
        if (container != null && idFieldName != null && !idFieldName.equals(Document.DEFAULT_ID_FIELD_NAME)) {
            for (Field item : container.getItems()) {
                if (item instanceof Document) {
                    ((Document) item).setIdFieldName(idFieldName);
                }
            }
        }
        // All views become stale, but only the active one is filled now; the others are filled
        // when first shown.
        staleViews.add(Views.TREE);
        staleViews.add(Views.TABLE);
        staleViews.add(Views.JSON);
        fill(activeView);
    }

    private void fill(Views view) {
        // Set.remove returns false when the view is already up to date, so showing it again does
        // not rebuild it.
        if (!staleViews.remove(view)) {
            return;
        }
        switch (view) {
            case TREE:
                treeView.show(docsContainer);
                break;
            case TABLE:
                tableView.show(docsContainer);
                break;
            default:
                jsonView.show(docsContainer);
        }
    }

    /**
     * @return the documents shown, or null if none are
     */
    public DocsContainer getDocsContainer() {
        return docsContainer;
    }

    /**
     * Points the views at a renamed collection.
     */
    public void resetCollection(String collection) {
        if (docsContainer != null) {
            // The tree is refreshed so the container row's label shows the new name; the
            // breadcrumb label is set directly, without rebuilding the table.
            docsContainer.setName(collection);
            treeView.treeViewer.refresh(true);
            tableView.breadCrumbs.setText(collection);
        }
    }

    public DocsTreeView getDocsTreeView() {
        return treeView;
    }

    public DocsTableView getDocsTableView() {
        return tableView;
    }

    public DocsJsonView getDocsJsonView() {
        return jsonView;
    }

    public void activateTreeView() {
        show(Views.TREE);
    }

    public void activateTableView() {
        show(Views.TABLE);
    }

    public void activateJsonView() {
        show(Views.JSON);
    }

    private void show(Views view) {
        // The view is filled before it becomes the top control, so stale content is never shown.
        activeView = view;
        fill(view);
        Control top;
        switch (view) {
            case TREE:
                top = treeView.treeViewer.getControl();
                break;
            case TABLE:
                top = tableView.control;
                break;
            default:
                top = jsonView.jsonEditor;
        }
        stackLayout.topControl = top;
        // The stack layout shows the new top control only after this layout pass.
        layout(true, true);
    }

    /**
     * The view shown.
     */
    public Views getActiveView() {
        return activeView;
    }

    /**
     * @return the selected field, or null if none is
     */
    public Field getSelectedField() {
        switch (activeView) {
            case TREE: {
                // In the tree, the container row is not a Field, so selecting it gives null.
                Object element = treeView.treeViewer.getStructuredSelection().getFirstElement();
                return element instanceof Field ? (Field) element : null;
            }
            case TABLE:
                return tableView.selectedField();
            default:
                return null;
        }
    }

    /**
     * @return the selected object, or null if none is
     */
    public Field getSelectedObject() {
        switch (activeView) {
            case TREE:
                return getSelectedField();
            case TABLE:
                // Unlike getSelectedField, the table case returns the whole row document and
                // ignores the focused cell.
                Object row = tableView.tableViewer.getStructuredSelection().getFirstElement();
                return row instanceof Field ? (Field) row : null;
            default:
                return null;
        }
    }

    /**
     * The selected fields (the selected rows in the table view), none in the JSON view.
     */
    public List<Field> getSelectedFields() {
        List<Field> fields = new ArrayList<>();
        if (activeView == Views.JSON) {
            return fields;
        }
        IStructuredSelection selection = activeView == Views.TREE ? treeView.treeViewer.getStructuredSelection()
                : tableView.tableViewer.getStructuredSelection();
        for (Object element : selection.toList()) {
            if (element instanceof Field) {
                fields.add((Field) element);
            }
        }
        // With a single row selected in the table, that row is replaced by the focused cell's
        // field. Example: with row d selected and the focus on its "name" cell, the list holds
        // d.name, not d.
        if (activeView == Views.TABLE && fields.size() == 1) {
            fields.set(0, tableView.selectedField());
        }
        return fields;
    }

    /**
     * Selects the field at the path below the document.
     *
     * @param document the document
     * @param fieldPath the path of the field in the document
     */
    public void setSelection(Field document, List<Field> fieldPath) {
        Field target = document;
        // Follows the path by field name and stops at the first step it cannot take, so the
        // deepest field it reached is selected; an empty path selects the document itself.
        for (Field step : fieldPath) {
            if (!(target instanceof ObjectField)) {
                break;
            }
            Field next = ((ObjectField) target).getField(step.getName());
            if (next == null) {
                break;
            }
            target = next;
        }
        // The table has one row per document, so only the document row can be selected there; the
        // path is used only by the tree, and reveal scrolls the selected item into view.
        if (activeView == Views.TABLE) {
            tableView.tableViewer.setSelection(new StructuredSelection(document), true);
        } else {
            treeView.treeViewer.setSelection(new StructuredSelection(target), true);
        }
    }

    /**
     * Expands the selected objects and arrays of the tree view, with recursive all their levels.
     */
    public void expandSelected(boolean recursive) {
        // Always acts on the tree viewer, whichever view is active, using the fields that
        // getSelectedFields returns.
        for (Field field : getSelectedFields()) {
            treeView.treeViewer.expandToLevel(field, recursive ? TreeViewer.ALL_LEVELS : 1);
        }
    }

    /**
     * Collapses the selected objects and arrays of the tree view.
     */
    public void collapseSelected() {
        for (Field field : getSelectedFields()) {
            treeView.treeViewer.collapseToLevel(field, TreeViewer.ALL_LEVELS);
        }
    }

    /**
     * Shows the labels again, e.g. after values changed.
     */
    public void refreshLabels() {
        staleViews.add(Views.TREE);
        staleViews.add(Views.TABLE);
        staleViews.add(Views.JSON);
        // Refreshes the tree in place, which keeps its expanded items; any other active view is
        // rebuilt by fill, and the views not shown stay stale until they are next shown.
        if (activeView == Views.TREE) {
            staleViews.remove(Views.TREE);
            treeView.treeViewer.refresh(true);
        } else {
            fill(activeView);
        }
    }

    /**
     * The editors of values, or null if the view is read-only.
     */
    public CellEditorProvider getCellEditorProvider() {
        return cellEditorProvider;
    }

    /**
     * The field name of the table view's focused column, or null if the table view is not active
     * or no column of a field has the focus.
     */
    public String getFocusColumnName() {
        ViewerCell cell = activeView == Views.TABLE ? tableView.tableViewer.getFocusCell() : null;
        // Returns null for a missing focus cell, for an index outside the known columns and for
        // the Value column, which has no field name.
        if (cell == null || cell.getColumnIndex() >= tableView.columns.size()) {
            return null;
        }
        String name = tableView.columns.get(cell.getColumnIndex());
        return name.equals(VALUE_COLUMN) ? null : name;
    }

    /**
     * Puts the fields of fresh into doc, a document shown, and shows it again with the same
     * objects expanded and the same field selected.
     */
    public void replaceDocument(Document doc, Document fresh) {
        // Expanded items and the selection are saved as path names, because the old Field objects
        // are removed below and only their paths can be matched against the new fields.
        Set<String> expanded = new HashSet<>();
        for (Object element : treeView.treeViewer.getExpandedElements()) {
            if (element instanceof Field && ((Field) element).getDocRoot() == doc) {
                expanded.add(((Field) element).getPathName());
            }
        }
        Field selected = getSelectedField();
        String selectedPath = selected != null && selected.getDocRoot() == doc ? selected.getPathName() : null;
        // Removes the fields while looping over a copy, because each removal changes doc's own
        // field list.
        for (Field field : new ArrayList<>(doc.getFields())) {
            doc.removeField(field.getName());
        }
        new ArrayList<>(fresh.getFields()).forEach(doc::addField);
        // Marks all views stale; the tree branch below takes the tree back off the list once it
        // has refreshed it itself.
        staleViews.addAll(List.of(Views.values()));
        if (activeView != Views.TREE) {
            fill(activeView);
            // Outside the tree view, the document is selected again in the table viewer after the
            // refill.
            tableView.tableViewer.setSelection(new StructuredSelection(doc), true);
            return;
        }
        staleViews.remove(Views.TREE);
        TreeViewer viewer = treeView.treeViewer;
        // Refreshes only the subtree of doc, so the other documents keep their state.
        viewer.refresh(doc);
        List<Field> fields = doc.getEmbeddedFields(true);
        // The document itself goes first in the list, so its own expanded state and selection are
        // restored along with those of its fields.
        fields.add(0, doc);
        for (Field field : fields) {
            if (expanded.contains(field.getPathName())) {
                viewer.setExpandedState(field, true);
            }
            if (field.getPathName().equals(selectedPath)) {
                viewer.setSelection(new StructuredSelection(field), true);
            }
        }
    }

    /**
     * Accepts only PROGRAMMATIC activations, meaning calls to editElement such as the F2 handlers;
     * mouse and key events never open an editor on their own.
     */
    private static ColumnViewerEditorActivationStrategy editOnRequest(ColumnViewer viewer) {
        return new ColumnViewerEditorActivationStrategy(viewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
            }
        };
    }

    /**
     * In-place editing of a value that is no object or array, in a document, and not its id: the
     * text is turned into a value of the field's type and handed to the container; text that is
     * no such value is refused with a message.
     */
    private class ValueEditingSupport extends EditingSupport {
        /** The column of the table view, null in the tree view. */
        private final String column;

        ValueEditingSupport(ColumnViewer viewer, String column) {
            super(viewer);
            this.column = column;
        }

        private Field field(Object element) {
            if (column != null) {
                // In the table, the row element is a document, so the edited field is that row's
                // cell in this column.
                return tableView.cellField(element, column);
            }
            return element instanceof Field ? (Field) element : null;
        }

        @Override
        protected boolean canEdit(Object element) {
            Field field = field(element);
            // Editing needs an editor provider, a field in the cell, a plain value rather than an
            // object or array (ObjectField), a field that lies inside a document, and a field that
            // is not the document's id field.
            return cellEditorProvider != null && field != null && !(field instanceof ObjectField)
                    && field.getDocRoot() != null && !(field.getParent() instanceof Document
                            && field.getName().equals(((Document) field.getParent()).getIdFieldName()));
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // Disposes the previous editor, so that only the latest one stays alive on the viewer
            // control.
            if (cellEditor != null) {
                cellEditor.dispose();
            }
            cellEditor = cellEditorProvider.createCellEditor(field(element).getType(), (Composite) getViewer().getControl());
            return cellEditor;
        }

        @Override
        protected Object getValue(Object element) {
            // The editor starts with the same text form of the value that setValue compares
            // against.
            return FieldValues.toText(field(element));
        }

        @Override
        protected void setValue(Object element, Object value) {
            Field field = field(element);
            // Unchanged text is ignored, so merely opening and closing the editor does not report
            // an edit to the container.
            if (value.equals(FieldValues.toText(field))) {
                return;
            }
            try {
                // The text is read as a value of the field's current type; an
                // IllegalArgumentException shows an error dialog, the container is not told, and
                // the field keeps its old value.
                Object parsed = FieldValues.parse(field.getType(), (String) value);
                container.fieldValueEdited(field, parsed);
            } catch (IllegalArgumentException e) {
                MessageDialog.openError(getShell(), "Invalid Value", e.getMessage());
            }
        }
    }

    // -- Labels ----------------------------------------------------------------------------------------------

    private String keyText(Object element) {
        if (element instanceof DocsContainer) {
            DocsContainer docs = (DocsContainer) element;
            int n = docs.getItems().size();
            // The container row reads, for example, "users (1 document)" or "users (3 documents)";
            // a null name leaves just the count.
            return (docs.getName() == null ? "" : docs.getName()) + " (" + n + (n == 1 ? " document)" : " documents)");
        }
        Field field = (Field) element;
        String name = field.getName() == null ? "" : field.getName();
        // Array elements show their name in brackets, for example "[0]"; a null name shows as
        // empty text.
        return field.isArrayElement() ? "[" + name + "]" : name;
    }

    String valueText(Field field) {
        String text = valueConverter.convertValueToString(field);
        String decoration = field.getDecoration();
        // A decoration is added after the value in parentheses, for example "text (note)"; without
        // one the value text is returned as is.
        return decoration == null ? text : text + " (" + decoration + ")";
    }

    private static String typeText(Object element) {
        // Documents are checked before other fields, so they are labelled "Document" instead of
        // with their field type.
        if (element instanceof Document) {
            return "Document";
        }
        if (element instanceof Field) {
            FieldType type = ((Field) element).getType();
            return type == null ? "" : type.getDisplayName();
        }
        return "";
    }

    /** A small tile in the colour of the field's kind of type. */
    private Image typeIcon(Field field) {
        RGB rgb;
        // A Document always gets the object colour; a field with no type gets no icon at all.
        FieldType type = field instanceof Document ? FieldType.OBJECT : field.getType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case OBJECT: rgb = new RGB(0x4a, 0x7e, 0xbb); break;
            case ARRAY: rgb = new RGB(0x8e, 0x5a, 0xb5); break;
            case STRING: case SYMBOL: rgb = new RGB(0x3a, 0x9a, 0x4a); break;
            case NUMBER_INT: case NUMBER_LONG: case DOUBLE: case NUMBER_DECIMAL: rgb = new RGB(0xd0, 0x7a, 0x1e); break;
            case DATE: case TIMESTAMP: rgb = new RGB(0x1e, 0x9a, 0xa8); break;
            case OBJECT_ID: case DBREF: case UUID: rgb = new RGB(0xb0, 0x3a, 0x3a); break;
            default: rgb = new RGB(0x88, 0x88, 0x88);
        }
        // Returns an 8 by 12 tile in the chosen colour; all types not listed above share the grey
        // tile.
        return ImageSource.getColorTile(new Color(getDisplay(), rgb), 8, 12);
    }

    /** Top-level items, or the container itself when it is shown; children of objects and arrays. */
    private class TreeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            if (!(input instanceof DocsContainer)) {
                return new Object[0];
            }
            DocsContainer docs = (DocsContainer) input;
            // A visible container is the single root row, with the documents under it; otherwise
            // the documents themselves are the roots.
            return docs.isVisible() ? new Object[] { docs } : docs.getItems().toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            if (parent instanceof DocsContainer) {
                return ((DocsContainer) parent).getItems().toArray();
            }
            if (parent instanceof ObjectField) {
                // Sorts a copy, so the order in the model is left unchanged; String.valueOf turns
                // a null name into "null" so the comparison never fails on null.
                List<Field> fields = new ArrayList<>(((ObjectField) parent).getFields());
                if (keysSortOrderAlpha && ((ObjectField) parent).getType() != FieldType.ARRAY) {
                    fields.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()),
                            String.valueOf(b.getName())));
                }
                return fields.toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof Field) {
                Field field = (Field) element;
                // A top-level document's parent is the container row when that row is shown, and
                // null otherwise, which makes the document a root; every other field reports its
                // model parent.
                if (docsContainer != null && docsContainer.getItems().contains(field)) {
                    return docsContainer.isVisible() ? docsContainer : null;
                }
                return field.getParent();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof DocsContainer) {
                return !((DocsContainer) element).getItems().isEmpty();
            }
            // Empty objects, empty arrays and an empty container show no expand arrow.
            return element instanceof ObjectField && !((ObjectField) element).getFields().isEmpty();
        }
    }
}
