package t3.utils.mongodb.intellishell;

import java.time.Duration;
import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Document;

/**
 * Documents a command returned, held in memory.
 */
public class IntelliShellStaticDocumentCollection extends IntelliShellOutputPart {

    private final String title;
    private final Duration duration;
    private final boolean mayHaveChangedConnectionStatus;
    private final List<Document> documents;

    public IntelliShellStaticDocumentCollection(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, List<Document> documents) {
        super(command, shellOutput);
        this.title = title;
        this.duration = duration;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.documents = documents;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Duration getDuration() {
        return duration;
    }

    @Override
    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }

    public List<Document> getDocuments() {
        return documents;
    }
}
