package t3.datacomp.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.datacomp.data.ComparisonConfigData;
import t3.utils.connman.Connection;
import t3.utils.swt.DTabFolder.DTabFolder;

/**
 * The tab that runs one comparison and shows its results.
 */
public class ResultsTab extends Composite {

    public ResultsTab(DTabFolder tabFolder, ComparisonConfigData configData, String fullName, Connection sourceConnection,
            Connection targetConnection, CompareSyncController controller) {
        super(tabFolder, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }
}
