package t3.dataman.gui.welcometab.FeedParser;

/**
 * One item of an RSS feed.
 */
public class FeedMessage {

  String title;
  String link;
  String prettyDate;

  public String getTitle() {
    return title;
  }

  public String getLink() {
    return link;
  }

  /**
   * The publication date as shown to the user.
   */
  public String getPrettyDate() {
    return prettyDate;
  }

}
