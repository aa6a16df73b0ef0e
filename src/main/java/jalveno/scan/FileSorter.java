/*
 * Sorts a folder's document paths by one of five keys, then stores the new order as that folder's
 * saved sort order. Each public method wraps its key in a comparator and hands it to sort(), which
 * always saves right after sorting. The saved order therefore always matches the last sort run.
 * Every comparison reads both documents' values again through Document; none are cached.
 */
package jalveno.scan;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts the document paths of a folder ("" = all folders, paths "folder/scan") in place and
 * keeps the order as the folder's saved sort order. Names sort A to Z; dates, page counts and
 * sizes largest (newest) first.
 */
public class FileSorter {

    /**
     * Case is ignored when comparing titles, so "apple" sorts before "Banana".
     */
    public void sortByName(final Activity activity, final String folder, ArrayList<String> paths) {
        sort(activity, folder, paths, new Comparator<String>() {
            public int compare(String a, String b) {
                return Document.readTitle(activity, folder, a).compareToIgnoreCase(Document.readTitle(activity, folder, b));
            }
        });
    }

    public void sortByDate(final Activity activity, final String folder, ArrayList<String> paths) {
        sort(activity, folder, paths, new Comparator<String>() {
            public int compare(String a, String b) {
                // The arguments are passed as (b, a), which reverses the order: timestamps 100 and
                // 200 put 200 first.
                return Long.compare(Document.getTimestamp(activity, folder, b), Document.getTimestamp(activity, folder, a));
            }
        });
    }

    public void sortByModified(final Activity activity, final String folder, ArrayList<String> paths) {
        sort(activity, folder, paths, new Comparator<String>() {
            public int compare(String a, String b) {
                // The operands are swapped here too, so the latest modification comes first.
                return Document.getLastModified(activity, folder, b).compareTo(Document.getLastModified(activity, folder, a));
            }
        });
    }

    public void sortByPageCount(final Activity activity, final String folder, ArrayList<String> paths) {
        sort(activity, folder, paths, new Comparator<String>() {
            public int compare(String a, String b) {
                // A document with 9 pages sorts ahead of one with 5.
                return Integer.compare(Document.getPageCount(activity, folder, b), Document.getPageCount(activity, folder, a));
            }
        });
    }

    public void sortBySize(final Activity activity, final String folder, ArrayList<String> paths) {
        sort(activity, folder, paths, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(Document.getTotalSize(activity, folder, b), Document.getTotalSize(activity, folder, a));
            }
        });
    }

    /**
     * Collections.sort is stable, so paths with equal keys keep their previous relative order in
     * the saved list.
     */
    private void sort(Activity activity, String folder, ArrayList<String> paths, Comparator<String> order) {
        Collections.sort(paths, order);
        FolderUtils.saveSortOrder(activity, folder, paths);
    }
}
