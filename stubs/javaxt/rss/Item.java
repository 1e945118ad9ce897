/*
 * Stand-in for javaxt-core's RSS item: title, description, link, pubDate and media:thumbnail.
 */
package javaxt.rss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Item {

    public static class Thumbnail {
        public String url;
        public int width;
    }

    public final List<Thumbnail> thumbnails = new ArrayList<>();

    private String title;

    private String description;

    private String link;

    private String pubDate;

    Item(Element item) {
        for (Node node = item.getFirstChild(); node != null; node = node.getNextSibling()) {
            final String name = node.getNodeName();
            if ("title".equals(name))
                title = node.getTextContent();
            else if ("description".equals(name))
                description = node.getTextContent();
            else if ("link".equals(name))
                link = node.getTextContent().trim();
            else if ("pubDate".equals(name))
                pubDate = node.getTextContent().trim();
            else if ("media:thumbnail".equals(name)) {
                final Thumbnail thumbnail = new Thumbnail();
                thumbnail.url = ((Element) node).getAttribute("url");
                final String width = ((Element) node).getAttribute("width");
                thumbnail.width = width.isEmpty() ? 0 : Integer.parseInt(width);
                thumbnails.add(thumbnail);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** @return the link, {@code null} when it is missing or malformed. */
    public URL getLink() {
        try {
            return link == null ? null : new URL(link);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** @return the date of pubDate (RFC 822), {@code null} when it is missing or malformed. */
    public Date getDate() {
        try {
            return pubDate == null ? null : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
