package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for reading or writing documents as CSV.
 */
public class CsvOptions {
    /** The fields written, one a column, in this order; dotted names reach into embedded documents. Empty: every top-level field. When reading without a header line, the names of the columns. */
    public List<String> fields = new ArrayList<>();
    public char delimiter = ',';
    /** Whether the first line holds the field names. */
    public boolean header = true;
}
