package t3.schemaexplorer.gui;

/**
 * Runs schema analyses for analysis tabs and hands "show documents" requests to the main window.
 */
public class AnalysisController {

    /**
     * Shows the documents behind an analysis result: (AnalysisResult, Connection, query string).
     */
    public interface ShowDocsCallback {
        void showDocs(Object result, Object connection, Object query);
    }

    private ShowDocsCallback showDocsCallback;

    public void setShowDocsCallback(ShowDocsCallback showDocsCallback) {
        this.showDocsCallback = showDocsCallback;
    }
}
