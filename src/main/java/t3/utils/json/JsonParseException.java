package t3.utils.json;

/**
 * Thrown when a text is not valid JSON. Carries where the error was found.
 */
public class JsonParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Offset of the error in the text, from 0. */
    private final int errPos;
    /** Line of the error. */
    private final int errRow;
    /** Column of the error. */
    private final int errCol;

    public JsonParseException(String message, int errPos, int errRow, int errCol) {
        super(message);
        this.errPos = errPos;
        this.errRow = errRow;
        this.errCol = errCol;
    }

    public int getErrPos() {
        return errPos;
    }

    public int getErrRow() {
        return errRow;
    }

    public int getErrCol() {
        return errCol;
    }
}
