package t3.utils.jar;

/**
 * What the program's jar manifest says about the program.
 */
public class Metadata {

    private final String longVersionNumber;

    public Metadata(String longVersionNumber) {
        this.longVersionNumber = longVersionNumber;
    }

    /** The Implementation-Version of the manifest. */
    public String getLongVersionNumber() {
        return longVersionNumber;
    }
}
