/*
 * Holds the feed's messages in a mutable list; getMessages returns that same list, not a copy.
 */
package t3.dataman.gui.welcometab.FeedParser;

import java.util.ArrayList;
import java.util.List;

public class Feed {
  final List<FeedMessage> entries = new ArrayList<FeedMessage>(10);



  public List<FeedMessage> getMessages() {
    return entries;
  }

}
