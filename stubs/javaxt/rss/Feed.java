/*
 * Stand-in for javaxt-core's RSS feed: the items of a channel.
 */
package javaxt.rss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class Feed {

    private final Item[] items;

    Feed(Element channel) {
        final List<Item> items = new ArrayList<>();
        for (Node node = channel.getFirstChild(); node != null; node = node.getNextSibling())
            if ("item".equals(node.getNodeName()))
                items.add(new Item((Element) node));
        this.items = items.toArray(new Item[0]);
    }

    public Item[] getItems() {
        return items;
    }
}
