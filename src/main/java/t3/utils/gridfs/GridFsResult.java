package t3.utils.gridfs;

import java.util.List;
import java.util.Objects;

/**
 * One page of files found in a GridFS bucket.
 */
public class GridFsResult {

    /** The files of this page. */
    public List<GridFsFile> files;
    /** The number of files skipped before this page. */
    public int from;
    /** The maximum number of files in a page. */
    public int limit;

    /**
     * Removes every file with the given name from {@link #files}.
     */
    public void removeFile(String name) {
        files.removeIf(file -> Objects.equals(file.getName(), name));
    }
}
