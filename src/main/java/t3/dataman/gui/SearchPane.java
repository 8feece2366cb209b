/*
 * Base of the query-builder pane: a bordered composite that keeps its owner and a drag flag, with
 * subclasses supplying clear. The pane calls back through Owner to set query parts, get the
 * dragged field and converters, run the query or hide itself.
 */
package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;

public abstract class SearchPane extends Composite {

	protected final Owner owner;
    /**
     * Starts true; the owner turns it off while its JSON view is active.
     */
    protected boolean isDragEnabled = true;

    public SearchPane(Composite parent, Owner owner) {

        super(parent, SWT.BORDER);
        this.owner = owner;
    }

    public void enableDrag(boolean isEnabled) {

        isDragEnabled = isEnabled;
    }

    public abstract void clear(boolean resetFields);

    public interface Owner {

        void setQueryBase(String query);
        void setQuerySort(String sort);
        void setQueryFields(String fields);

        Field getDragField(String dragField);
        DBValueConverter getDBValueConverter();
        CellEditorProvider getCellEditorProvider();

        void runQuery();
        void hideSearchPane();
    }
}
