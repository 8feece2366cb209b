package t3.utils.export;

/**
 * Options for reading or writing documents as CSV.
 */
public class CsvOptions {
}
