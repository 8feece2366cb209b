package t3.utils.editors.json;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;

/**
 * A text editor for JSON and shell code, with syntax colouring, a context menu and a search box.
 */
public class JsonEditor extends Composite {

    /**
     * @param parent the parent
     * @param style the SWT style of the editor
     * @param options the editor's option flags
     */
    public JsonEditor(Composite parent, int style, int options) {
        super(parent, style);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @param contentAssistProcessor the content assist, or null for none
     */
    public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor) {
        super(parent, style);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @param contentAssistProcessor the content assist, or null for none
     * @param onStateChanged run when the editor's content or selection changes state
     */
    public JsonEditor(Composite parent, int style, int options, MegaShellContentAssistProcessor contentAssistProcessor,
            Runnable onStateChanged) {
        super(parent, style);
        throw new UnsupportedOperationException("gap");
    }

    public SourceViewer getViewer() {
        throw new UnsupportedOperationException("gap");
    }

    public IDocument getDocument() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Selects a range of the text and shows it.
     */
    public void setSelection(int start, int end) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows or hides the search box above the text.
     *
     * @param show true to show it
     */
    public void showSearchBox(boolean show, boolean withReplace) {
        throw new UnsupportedOperationException("gap");
    }

    public Menu getEditorContextMenu() {
        throw new UnsupportedOperationException("gap");
    }

    public void addFocusListenerToTextWidget(FocusListener listener) {
        throw new UnsupportedOperationException("gap");
    }
}
