package t3.datacomp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.Connection;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * The tab where the user sets up and starts a comparison of collections.
 */
public class ComparisonTab extends Composite {

    public ComparisonTab(DTabFolder tabFolder, DTabItem tabItem, Connection connection, String database, String collection,
            CompareSyncController controller) {
        super(tabFolder, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }
}
