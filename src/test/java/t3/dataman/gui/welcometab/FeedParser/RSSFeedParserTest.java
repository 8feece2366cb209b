/*
 * Checks that RSSFeedParser.parse turns each item of an RSS 2.0 string into a FeedMessage with its
 * unescaped title, its link and a reformatted date, keeping a pubDate it cannot read as written,
 * and that text which is not well-formed XML gives null.
 */
package t3.dataman.gui.welcometab.FeedParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class RSSFeedParserTest {

    @Test
    void readsEachItemWithItsTitleLinkAndDate() {
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Blog</title>"
                + "<item><title>First &amp; best</title><link>https://blog.example/1</link>"
                + "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Second</title><link>https://blog.example/2</link><pubDate>yesterday</pubDate></item>"
                + "</channel></rss>";

        List<FeedMessage> messages = RSSFeedParser.parse(rss).getMessages();

        assertEquals(2, messages.size());
        assertEquals("First & best", messages.get(0).getTitle());
        assertEquals("https://blog.example/1", messages.get(0).getLink());
        // A pubDate in the usual RSS form is rewritten as month name, day and year.
        assertEquals("December 15, 2026", messages.get(0).getPrettyDate());
        assertEquals("yesterday", messages.get(1).getPrettyDate());
    }

    @Test
    void textThatIsNotXmlGivesNoFeed() {
        // The elements are never closed, so parsing fails and null is returned instead of an empty
        // feed.
        assertNull(RSSFeedParser.parse("<rss><channel><item>"));
    }
}
