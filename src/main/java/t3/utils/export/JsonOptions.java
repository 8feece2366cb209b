package t3.utils.export;

/**
 * Options for reading or writing documents as JSON.
 */
public class JsonOptions {
}
