/*
 * Holds the pages copied from a pages list in one static list, shared across screens until the
 * next copy replaces it.
 */
package jalveno.scan;

import java.util.ArrayList;

/**
 * Pages copied in the pages list, waiting to be pasted into a document.
 */
public class ItemList {
    private static final ArrayList<Page> items = new ArrayList<Page>();

    static void setItems(ArrayList<Page> pages) {
        // The list is cleared before adding, so a new copy replaces the old one rather than
        // appending to it.
        items.clear();
        items.addAll(pages);
    }

    static boolean hasItems() {
        return !items.isEmpty();
    }

    static int size() {
        return items.size();
    }

    static Page getItem(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    /**
     * A deleted page can no longer be pasted.
     */
    static void removeItem(Page page) {
        // ArrayList.remove uses equals and removes only the first matching entry.
        items.remove(page);
    }
}
