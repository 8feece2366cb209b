/*
 * Wraps the list of documents a command returned as one shell output part; the constructor hands
 * the command, output, title, duration and connection flag to IntelliShellOutputPart.
 */
package t3.utils.mongodb.intellishell;

import java.time.Duration;
import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Document;

/**
 * Documents a command returned, held in memory.
 */
public class IntelliShellStaticDocumentCollection extends IntelliShellOutputPart {

    private final List<Document> documents;

    public IntelliShellStaticDocumentCollection(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, List<Document> documents) {
        super(command, shellOutput, title, duration, mayHaveChangedConnectionStatus);
        this.documents = documents;
    }

    public List<Document> getDocuments() {
        // Returns the same list the constructor got, not a copy.
        return documents;
    }
}
