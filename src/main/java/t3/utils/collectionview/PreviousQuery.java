package t3.utils.collectionview;

/**
 * A query run earlier in a collection viewer, kept in its query history.
 */
public class PreviousQuery {
}
