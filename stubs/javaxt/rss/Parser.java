/*
 * Stand-in for javaxt-core's RSS parser (not served by any registry): reads the channels of an RSS 2.0 document.
 */
package javaxt.rss;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Parser {

    private final Document document;

    public Parser(Document document) {
        this.document = document;
    }

    /** @return a feed for each channel. */
    public Feed[] getFeeds() {
        final NodeList channels = document.getElementsByTagName("channel");
        final Feed[] feeds = new Feed[channels.getLength()];
        for (int i = 0; i < feeds.length; i++)
            feeds[i] = new Feed((org.w3c.dom.Element) channels.item(i));
        return feeds;
    }
}
