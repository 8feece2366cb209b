/*
 * Turns RSS text into a Feed of FeedMessages: parse builds a DOM from the string, takes every item
 * element and fills each message's title, link and reformatted publication date. Any exception
 * while parsing is logged and yields null, so callers never get a partly filled feed.
 */
package t3.dataman.gui.welcometab.FeedParser;

import java.io.StringReader;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pmw.tinylog.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the items of an RSS document.
 */
public class RSSFeedParser {

  private static final DateTimeFormatter PRETTY_DATE = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH);

  /**
   * Parses RSS text into a feed, or returns null when the text cannot be parsed.
   */
  public static Feed parse(String rss) {
    try {
      // The parser is set not to fetch external entities or DTDs and not to expand entity
      // references, so the result depends only on the given text.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      org.w3c.dom.Document doc = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(rss)));
      Feed feed = new Feed();
      // Items are found anywhere in the document, in document order, not only under a channel
      // element.
      NodeList items = doc.getElementsByTagName("item");
      for (int i = 0; i < items.getLength(); i++) {
        Element item = (Element) items.item(i);
        FeedMessage message = new FeedMessage();
        message.title = childText(item, "title");
        message.link = childText(item, "link");
        // A missing pubDate gives an empty string, which fails to parse and so stays empty.
        message.prettyDate = prettyDate(childText(item, "pubDate"));
        feed.entries.add(message);
      }
      return feed;
    }
    catch (Exception e) {
      Logger.error(e, "RSSFeedParser: the feed could not be parsed");
      return null;
    }
  }

  /**
   * Takes the first descendant with the tag, which need not be a direct child, and trims it; a
   * missing tag gives an empty string rather than null.
   */
  private static String childText(Element item, String tag) {
    NodeList nodes = item.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }

  /** RSS dates are RFC 822 dates; one that is not stays as it was written. */
  private static String prettyDate(String pubDate) {
    try {
      return PRETTY_DATE.format(ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME));
    }
    catch (DateTimeParseException e) {
      return pubDate;
    }
  }

}
