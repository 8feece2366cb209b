/*
 * Supplies a tree of pipeline stages: the input array gives the top-level items, and a
 * StageEntry's children are the lines of its trimmed specification, shown as plain string leaves.
 */
package t3.dataman.gui.screens.aggregate;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.utils.StringHelpers;

public class PipelineTreeContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {}


    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}


    @Override
    public Object[] getElements(Object inputElement) {
        // Any input other than an Object[] gives an empty tree.
        return inputElement instanceof Object[] ? (Object[])inputElement : new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof StageEntry) {
            List<String> lines = Splitter.on('\n')
                    .splitToList(Strings.nullToEmpty(((StageEntry)parentElement).specification).trim());

            return lines.toArray();
        }
        else {
            return new Object[0];
        }
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // A one-line specification reports no children, so that stage can't be expanded even
        // though getChildren would return its single line.
        return (element instanceof StageEntry) &&
                (StringHelpers.countLines(Strings.nullToEmpty(((StageEntry)element).specification).trim()) > 1);
    }
}
