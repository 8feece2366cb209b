package t3.dataman.gui.welcometab.FeedParser;

/**
 * Reads the items of an RSS document.
 */
public class RSSFeedParser {

  /**
   * Parses RSS text into a feed, or returns null when the text cannot be parsed.
   */
  public static Feed parse(String rss) {
    throw new UnsupportedOperationException("gap");
  }

}
