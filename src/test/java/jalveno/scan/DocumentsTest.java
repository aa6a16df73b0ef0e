/*
 * Robolectric tests of the document list, page list and page screens. They cover listing, search,
 * sorting, edit mode with selection and drag, deletion, merging, moving, renaming, copy and paste,
 * zoom and rotation, reading cut-off document files, and converting old-version projects. setUp
 * resets the app and starts MainActivity; tests make documents with TestApp.document and open each
 * next screen with Robolectric.buildActivity and the intent the previous screen started. The
 * helpers reach into the list fragment and its adapter directly, feed it context menu and menu
 * items without a real menu, and build touch events with MotionEvent.obtain. Background work runs
 * through TestApp.idle, or TestApp.waitFor waits on a condition, before each check.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        main = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.settle();
    }

    static DocsListFragment list(FoldersActivity folders) {
        // Read anew at each call, so it returns whatever fragment the screen holds at that moment.
        return folders.fragment;
    }

    static List<String> titles(DocsListFragment f) {
        List<String> titles = new ArrayList<String>();
        // Titles in the adapter's current order, read from disk for each item name, so filtering,
        // sorting and dragging all show up here.
        for (int i = 0; i < f.docsAdapter.getCount(); i++)
            titles.add(Document.readTitle(f.getActivity(), f.folderId, (String) f.docsAdapter.getItem(i)));
        return titles;
    }

    /** A long press on the row, then the context menu item. */
    static void contextItem(DocsListFragment f, int position, int itemId) {
        ListView listView = f.getListView();
        // getChildAt counts only visible rows, so the adapter position becomes a child index once
        // the first visible position is subtracted.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // The menu is created with the row's AdapterContextMenuInfo before the item is chosen, the
        // same order a long press follows.
        f.onCreateContextMenu(new ContextMenuBuilder(f.getActivity()), listView,
                new AdapterView.AdapterContextMenuInfo(row, position, position));
        f.onContextItemSelected(new RoboMenuItem(itemId));
        TestApp.idle();
    }

    /** A press where row 0's grabber is, moved to the bottom of row 1. */
    static void dragFirstRowDown(ListView listView) {
        View grabber = listView.getChildAt(0).findViewById(R.id.grabber);
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        // The grabber's drawing rect is in its own coordinates; this moves it into the list's
        // coordinates, so the press lands on the grabber's centre.
        listView.offsetDescendantRectToMyCoords(grabber, r);
        // Five pixels above row 1's bottom is still inside row 1, so the drop falls past it and
        // row 0's document is expected at index 1.
        int lastRowY = listView.getChildAt(1).getBottom() - 5;
        touch(listView, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(listView, MotionEvent.ACTION_MOVE, r.centerX(), lastRowY);
        touch(listView, MotionEvent.ACTION_UP, r.centerX(), lastRowY);
    }

    static void menuItem(DocsListFragment f, int itemId) {
        f.onMenuItemSelected(itemId);
        TestApp.idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the last 0 is the meta state.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching goes through the list's own touch handling, including any interception a
        // drag or a swipe needs.
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void documentsAreListedOpenedAndTheirPagesShown() throws Exception {
        TestApp.document("Common", "Contract", 1);
        TestApp.document("Home", "Invoice", 2);
        FoldersActivity folders = TestApp.openFolders(main);
        // The first list shown holds both documents, one from each folder.
        assertEquals(2, list(folders).docsAdapter.getCount());

        ListView folderList = folders.findViewById(R.id.folder_list);
        for (int i = 0; i < folderList.getCount(); i++)
            if ("Home".equals(folderList.getAdapter().getItem(i)))
                folders.selectFolder(i);
        TestApp.idle();
        DocsListFragment home = list(folders);
        assertEquals("Home", home.folderId);
        assertEquals("[Invoice]", titles(home).toString());

        home.onListItemClick(home.getListView(), null, 0, 0);
        Intent next = shadowOf(folders).getNextStartedActivity();
        PagesListActivity pages = Robolectric.buildActivity(PagesListActivity.class, next).setup().get();
        TestApp.idle();
        ListView pageList = pages.listFragment.getListView();
        assertEquals(2, pageList.getCount());
        assertEquals("Invoice", pages.getTitle().toString());

        // Position 1 opens the page screen at the second page; the title shows the one-based page
        // and the count, 'Invoice (2/2)'.
        pages.listFragment.onListItemClick(pageList, null, 1, 1);
        PageActivity page = Robolectric.buildActivity(PageActivity.class, shadowOf(pages).getNextStartedActivity()).setup().get();
        TestApp.idle();
        ViewPager pager = page.findViewById(R.id.page);
        assertEquals(1, pager.getCurrentItem());
        // The pager tags each page view with its index as a string.
        assertNotNull(pager.findViewWithTag("1"));
        assertEquals("Invoice (2/2)", page.getTitle().toString());
        pager.setCurrentItem(0);
        TestApp.idle();
        // Turning the pager back to item 0 also moves Document's current page.
        assertEquals(0, Document.getCurrentPage());
        assertEquals("Invoice (1/2)", page.getTitle().toString());
    }

    @Test
    public void theSearchFieldFiltersTheList() throws Exception {
        TestApp.document("Common", "Receipt March", 1);
        TestApp.document("Common", "Letter", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);
        // A lower-case query finds 'Receipt March', so matching ignores case.
        f.searchView.setQuery("march", false);
        assertEquals("[Receipt March]", titles(f).toString());

        // a match in the creation date marks the date, not the title
        f.searchView.setQuery(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), false);
        // Both documents were made this year, so both match; neither title may carry a highlight
        // span.
        for (int i = 0; i < 2; i++) {
            CharSequence title = ((TextView) f.docsAdapter.getView(i, null, f.getListView()).findViewById(R.id.title)).getText();
            assertFalse(title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), Object.class).length > 0);
        }
    }

    @Test
    public void aCutOffDocumentFileIsReadAsFarAsItGoes() throws Exception {
        Document d = TestApp.document("Common", "Cut", 2);
        // The data file's path is the folder, '/', dirName and documentSuffix joined.
        File data = new File(d.folder + "/" + d.dirName + Document.documentSuffix);
        byte[] whole = java.nio.file.Files.readAllBytes(data.toPath());
        Object[] read = new Object[3];
        // The reads run on their own thread with a 20-second join, so a read that never ends fails
        // at the isAlive check instead of hanging the run. An exception there leaves nulls in
        // read, which then fails the final comparison.
        Thread reader = new Thread(() -> {
            try {
                // inside the header, then inside the last page's name
                java.nio.file.Files.write(data.toPath(), java.util.Arrays.copyOf(whole, 14));
                read[0] = Document.getPageCount(main, "Common", d.dirName);
                read[1] = Document.getThumbnail(main, "Common", d.dirName);
                // Cutting two bytes from the end loses part of the last page's name, yet both
                // pages are still counted.
                java.nio.file.Files.write(data.toPath(), java.util.Arrays.copyOf(whole, whole.length - 2));
                read[2] = Document.getPageCount(main, "Common", d.dirName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        reader.join(20000);
        assertFalse(reader.isAlive());
        // At 14 bytes: 0 pages and no thumbnail; two bytes short: 2 pages.
        assertEquals("[0, null, 2]", java.util.Arrays.toString(read));
    }

    @Test
    public void editModeSelectsAndTheDraggedOrderStays() throws Exception {
        TestApp.document("Common", "A", 1);
        TestApp.document("Common", "B", 1);
        TestApp.document("Common", "C", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);
        List<String> before = titles(f);

        menuItem(f, R.id.menu_edit);
        menuItem(f, R.id.selectall);
        // Select all marks all three and select none clears them; in edit mode a click toggles one
        // row instead of opening it.
        assertEquals(3, f.docsAdapter.getSelectedPaths().size());
        menuItem(f, R.id.selectnone);
        f.onListItemClick(f.getListView(), null, 1, 1);
        assertEquals(1, f.docsAdapter.getSelectedPaths().size());

        dragFirstRowDown(f.getListView());
        List<String> dragged = titles(f);
        // Row 0's document now sits second.
        assertEquals(before.get(0), dragged.get(1));

        // Back in edit mode returns false and ends edit mode.
        assertFalse(f.handleBackPressed());
        assertFalse(f.editMode);
        // A new folders screen reads the dragged order, so the order was stored, not only shown.
        FoldersActivity again = TestApp.openFolders(main);
        assertEquals(dragged, titles(list(again)));
    }

    @Test
    public void outsideEditModeTheRowsEndDoesNotDrag() throws Exception {
        TestApp.document("Common", "A", 1);
        TestApp.document("Common", "B", 1);
        DocsListFragment f = list(TestApp.openFolders(main));
        List<String> before = titles(f);
        // Without edit mode, the same gesture on the grabber must leave the order as it was.
        dragFirstRowDown(f.getListView());
        assertEquals(before, titles(f));
    }

    @Test
    public void afterAnotherFolderIsChosenTheToolbarWorksOnItsList() throws Exception {
        FoldersActivity folders = TestApp.openFolders(main);
        folders.selectFolder(1);
        TestApp.idle();
        // Choosing another folder must not add a second edit item, and the one that is there must
        // reach the list now shown.
        android.view.Menu toolbar = folders.toolbar.getMenu();
        int edits = 0;
        for (int i = 0; i < toolbar.size(); i++)
            if (toolbar.getItem(i).getItemId() == R.id.menu_edit)
                edits++;
        assertEquals(1, edits);
        toolbar.performIdentifierAction(R.id.menu_edit, 0);
        assertTrue(list(folders).editMode);
    }

    @Test
    public void theFolderCountsFollowWhenTheScreenComesBack() throws Exception {
        org.robolectric.android.controller.ActivityController<FoldersActivity> screen = Robolectric.buildActivity(FoldersActivity.class).setup();
        TestApp.document("Common", "Imported", 1);
        // After pausing and resuming, Common's row must read '1 scans' for the document added
        // after setup.
        screen.pause().resume();
        TestApp.idle();
        ListView folders = screen.get().findViewById(R.id.folder_list);
        assertEquals("1 scans", ((android.widget.TextView) folders.getChildAt(0).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aPageImageThatDoesNotDecodeHasNoIcon() throws Exception {
        Page page = TestApp.document("Common", "Cut off", 1).getPage(0);
        // With icon.jpg gone, the icon has to come from the page image itself.
        new File(new File(page.getPagePath()).getParent(), "icon.jpg").delete();
        // FF D8 opens a JPEG, but the two bytes after it are no image, so decoding fails and
        // getIcon gives null.
        java.nio.file.Files.write(new File(page.getPagePath()).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        assertEquals(null, page.getIcon());
    }

    @Test
    public void sortingUsesTheChosenKey() throws Exception {
        TestApp.document("Common", "beta", 3);
        TestApp.document("Common", "Alpha", 1);
        TestApp.document("Common", "gamma", 2);
        FoldersActivity folders = TestApp.openFolders(main);
        final DocsListFragment f = list(folders);

        // By name the order ignores case: Alpha, beta, gamma.
        menuItem(f, R.id.sort_name);
        TestApp.waitFor(() -> titles(f).toString().equals("[Alpha, beta, gamma]"));
        // By size the expected order follows the page count from most to least: beta with 3, gamma
        // with 2, Alpha with 1.
        menuItem(f, R.id.sort_size);
        TestApp.waitFor(() -> titles(f).toString().equals("[beta, gamma, Alpha]"));

        File projects = new File(ScanApp.getProjectsFolder(main) + "/Common");
        long t = System.currentTimeMillis();
        // Each pair is a title and how many steps of 100000 ms its document.dat is dated back:
        // beta to t-100000, gamma to t-200000, Alpha to t-300000, so the newest first is beta,
        // gamma, Alpha.
        for (String[] d : new String[][]{{"Alpha", "3"}, {"beta", "1"}, {"gamma", "2"}})
            for (File scan : projects.listFiles())
                if (scan.isDirectory() && d[0].equals(Document.readTitle(main, "Common", scan.getName())))
                    new File(scan, "document.dat").setLastModified(t - 100000 * Integer.parseInt(d[1]));
        menuItem(f, R.id.sort_date_modif);
        TestApp.waitFor(() -> titles(f).toString().equals("[beta, gamma, Alpha]"));
    }

    @Test
    public void documentsAreDeletedFromTheMenuBySwipeAndBySelection() throws Exception {
        TestApp.document("Common", "One", 1);
        TestApp.document("Common", "Two", 1);
        TestApp.document("Common", "Three", 1);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("swipe_to_del", false).commit();
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);
        String first = titles(f).get(0);

        // Delete from the context menu asks first; yes removes the document from the list and its
        // folder from disk, leaving 2 of 3.
        contextItem(f, 0, R.id.delete_doc);
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(titles(f).contains(first));
        assertEquals(2, new File(ScanApp.getProjectsFolder(main) + "/Common").listFiles(File::isDirectory).length);

        ListView listView = f.getListView();
        View row = listView.getChildAt(0);
        String swiped = titles(f).get(0);
        // The swipe runs along the middle of row 0, from x 10 to 10 short of the list's right
        // edge, with a small move first.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(listView, MotionEvent.ACTION_DOWN, 10, y);
        touch(listView, MotionEvent.ACTION_MOVE, 60, y);
        touch(listView, MotionEvent.ACTION_MOVE, listView.getWidth() - 10, y);
        touch(listView, MotionEvent.ACTION_UP, listView.getWidth() - 10, y);
        TestApp.idle();
        // A delete by swipe also asks first.
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(titles(f).contains(swiped));

        menuItem(f, R.id.menu_edit);
        // In edit mode the click selects row 0 and delete_doc works on the selection; the folder
        // empties in the background, and the selection ends up empty.
        f.onListItemClick(listView, null, 0, 0);
        menuItem(f, R.id.delete_doc);
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        File common = new File(ScanApp.getProjectsFolder(main) + "/Common");
        TestApp.waitFor(() -> common.listFiles(File::isDirectory).length == 0);
        assertEquals(0, f.docsAdapter.getSelectedPaths().size());

        // a selected document deleted elsewhere, the list refreshed
        TestApp.document("Common", "Four", 1);
        f.refreshAdapter();
        // A selection that points at a document deleted from disk is dropped when the adapter
        // refreshes.
        f.docsAdapter.toggleSelected(0);
        Document.deleteDocument(main, f.folderId, (String) f.docsAdapter.getItem(0));
        f.refreshAdapter();
        assertEquals(0, f.docsAdapter.getSelectedPaths().size());
    }

    @Test
    public void mergingJoinsThePagesAndCancelLeavesNothingBehind() throws Exception {
        TestApp.document("Common", "One", 1);
        TestApp.document("Common", "Two", 2);
        FoldersActivity folders = TestApp.openFolders(main);
        final DocsListFragment f = list(folders);
        File common = new File(ScanApp.getProjectsFolder(main) + "/Common");

        menuItem(f, R.id.menu_edit);
        f.onListItemClick(f.getListView(), null, 0, 0);
        f.onListItemClick(f.getListView(), null, 1, 1);
        menuItem(f, R.id.merge_docs);
        // Cancel leaves both folders as they were and adds none.
        TestApp.tap(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, common.listFiles(File::isDirectory).length);

        menuItem(f, R.id.merge_docs);
        ((EditText) shadowOf(alert()).getView()).setText("Both");
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(() -> common.listFiles(File::isDirectory).length == 1);
        String scan = common.listFiles(File::isDirectory)[0].getName();
        assertEquals("Both", Document.readTitle(main, "Common", scan));
        // The merged document keeps all pages, 1 plus 2, and has a timestamp above 0.
        assertEquals(3, Document.getPageCount(main, "Common", scan));
        assertTrue(Document.getTimestamp(main, "Common", scan) > 0);
    }

    @Test
    public void pagesAreLaidOutSeveralToASheet() throws Exception {
        TestApp.document("Common", "Four", 4);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);
        f.onListItemClick(f.getListView(), null, 0, 0);
        PagesListActivity pages = Robolectric.buildActivity(PagesListActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        TestApp.idle();

        pages.listFragment.onMenuItemSelected(R.id.merge_pages);
        // Four pages become two sheets, two pages each, in a document titled 'Four(merged)'.
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        TestApp.waitFor(() -> "Four(merged)".equals(Document.getInstance().getTitle()) && pages.listFragment.getListView().getCount() == 2);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size; a width above 0 shows that the first sheet was
        // written as a decodable image.
        BitmapFactory.decodeFile(Document.getInstance().getPage(0).getPagePath(), o);
        assertTrue(o.outWidth > 0);
    }

    @Test
    public void aDocumentMovesToAnotherFolder() throws Exception {
        TestApp.document("Common", "Trip notes", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        final DocsListFragment f = list(folders);

        contextItem(f, 0, R.id.move_to_folder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        // The spinner row is picked by its text, 'Trip'.
        for (int i = 0; i < spinner.getCount(); i++)
            if ("Trip".equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        dialog.findViewById(R.id.ok).performClick();
        // After the move, the list follows the document to Trip, and the folder list checks Trip's
        // row.
        TestApp.waitFor(() -> "Trip".equals(f.folderId));
        assertEquals(1, FolderUtils.listSubfolders(main, "Trip").size());
        assertEquals(0, FolderUtils.listSubfolders(main, "Common").size());
        assertEquals("Trip", ((ListView) folders.findViewById(R.id.folder_list)).getAdapter()
                .getItem(((ListView) folders.findViewById(R.id.folder_list)).getCheckedItemPosition()));
    }

    @Test
    public void renamingDoesNotSwallowTheNextBack() throws Exception {
        TestApp.document("Common", "Old", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);

        contextItem(f, 0, R.id.rename_doc);
        ((EditText) shadowOf(alert()).getView()).setText("New");
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[New]", titles(f).toString());

        // The rename dialog is closed, so the next back press finishes the screen.
        folders.onBackPressed();
        assertTrue(folders.isFinishing());
    }

    @Test
    public void theFirstPageIsPreviewed() throws Exception {
        TestApp.document("Common", "Look", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        contextItem(list(folders), 0, R.id.preview);
        // Preview shows the first page in a popup window.
        assertTrue(shadowOf(folders.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void copiedPagesArePastedIntoAnotherDocument() throws Exception {
        TestApp.document("Common", "Source", 2);
        TestApp.document("Home", "Target", 1);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = list(folders);
        int source = titles(f).indexOf("Source");
        // The row is found by title, because the list order is not fixed.
        f.onListItemClick(f.getListView(), null, source, source);
        PagesListActivity pages = Robolectric.buildActivity(PagesListActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        TestApp.idle();

        pages.listFragment.onMenuItemSelected(R.id.menu_edit);
        // Checks the second page; after the copy, ItemList holds one page.
        pages.listFragment.getListView().setItemChecked(1, true);
        pages.listFragment.onMenuItemSelected(R.id.copy_pages);
        assertEquals(1, ItemList.size());

        FoldersActivity again = TestApp.openFolders(main);
        DocsListFragment g = list(again);
        int target = titles(g).indexOf("Target");
        contextItem(g, target, R.id.paste);
        // Target had 1 page; pasting the one copied page gives 2.
        assertEquals(2, Document.getPageCount(main, "", (String) g.docsAdapter.getItem(titles(g).indexOf("Target"))));
    }

    @Test
    public void doneOnThePageScreenNamesTheDocumentOnce() throws Exception {
        TestApp.document("Common", "Scan 1", 1);
        // With the flag off, the first done shows the name dialog; once named, done goes straight
        // to the page list.
        Document.getInstance().setFlagged(false);
        Document.getInstance().save();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();

        shadowOf(page).clickMenuItem(R.id.done);
        ((EditText) shadowOf(alert()).getView()).setText("Named");
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PagesListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Read with an empty folder and the path 'Common/' plus dirName.
        assertEquals("Named", Document.readTitle(main, "", "Common/" + Document.getInstance().dirName));

        AlertDialog first = alert();
        shadowOf(page).clickMenuItem(R.id.done);
        // The latest dialog is still the first one, so no second name dialog was shown.
        assertEquals(first, alert());
        assertEquals(PagesListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    static void fingers(View view, int action, float... xy) {
        pointers(view, action, new int[]{0, 1}, xy);
    }

    /** Fingers with the given ids (in id order, as the platform keeps them) at x,y pairs. */
    static void pointers(View view, int action, int[] ids, float... xy) {
        // xy holds x,y pairs, so n is the finger count, and ids needs at least n entries.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        // The full form of obtain: meta and button state 0, a precision of 1 on both axes, and
        // device id, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Goes straight to the view's onTouchEvent, past the pager and any touch listener.
        view.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void thePageZoomsAndTurns() throws Exception {
        TestApp.document("Common", "Turn", 1);
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        ZoomImageView view = ((ViewPager) page.findViewById(R.id.page)).findViewWithTag("0");
        assertEquals(1f, view.getCurrentZoom(), 0.01f);

        // ACTION_POINTER_DOWN with pointer index 1 in the index bits, the second finger; secondUp
        // lifts that same index.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        fingers(view, MotionEvent.ACTION_DOWN, 60, 300);
        fingers(view, second, 60, 300, 260, 300);
        // Each step moves both fingers 10 further out, from 200 apart to 300 apart, a spread of
        // 1.5.
        for (int step = 1; step <= 5; step++)
            fingers(view, MotionEvent.ACTION_MOVE, 60 - 10 * step, 300, 260 + 10 * step, 300);
        fingers(view, secondUp, 10, 300, 310, 300);
        fingers(view, MotionEvent.ACTION_UP, 10, 300);
        assertTrue(view.getCurrentZoom() > 1.1f);

        fingers(view, MotionEvent.ACTION_DOWN, 200, 300);
        fingers(view, second, 200, 300, 300, 300);
        // The second finger goes from 100 to the right of the first to 100 below it, a quarter
        // turn around the first finger at (200,300).
        fingers(view, MotionEvent.ACTION_MOVE, 200, 300, 200, 400);
        fingers(view, secondUp, 200, 300, 200, 400);
        fingers(view, MotionEvent.ACTION_UP, 200, 300);
        TestApp.idle();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Document.getInstance().getPage(0).getPagePath(), o);
        // After the quarter turn, the saved image is 600 wide and 400 high, and the page reports a
        // backup.
        assertEquals(600, o.outWidth);
        assertEquals(400, o.outHeight);
        assertTrue(Document.getInstance().getPage(0).hasBackup());

        // three fingers, the first two lifted, a new one turning around the last
        int third = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Pointer index 0 in the index bits, so it lifts whichever finger is listed first.
        int firstUp = MotionEvent.ACTION_POINTER_UP;
        pointers(view, MotionEvent.ACTION_DOWN, new int[]{0}, 100, 300);
        pointers(view, second, new int[]{0, 1}, 100, 300, 150, 300);
        pointers(view, third, new int[]{0, 1, 2}, 100, 300, 150, 300, 300, 300);
        pointers(view, firstUp, new int[]{0, 1, 2}, 100, 300, 150, 300, 300, 300);
        // Index 0 is now id 1, so this lifts id 1 and leaves id 2 down.
        pointers(view, firstUp, new int[]{1, 2}, 150, 300, 300, 300);
        // A new finger takes the free id 0 and, listed in id order, comes before id 2.
        pointers(view, MotionEvent.ACTION_POINTER_DOWN, new int[]{0, 2}, 200, 300, 300, 300);
        // It moves from 100 to the left of id 2 at (300,300) to 100 below it, another quarter
        // turn.
        pointers(view, MotionEvent.ACTION_MOVE, new int[]{0, 2}, 300, 400, 300, 300);
        pointers(view, firstUp, new int[]{0, 2}, 300, 400, 300, 300);
        pointers(view, MotionEvent.ACTION_UP, new int[]{2}, 300, 300);
        TestApp.idle();
        BitmapFactory.decodeFile(Document.getInstance().getPage(0).getPagePath(), o);
        // The second quarter turn brings the width back to 400.
        assertEquals(400, o.outWidth);
    }

    /** An old version's project, less its last bytes; returns the old version's folder. */
    File oldProject(int cut) throws Exception {
        // The old folder's name is the scan folder's name with its trailing digits removed; a name
        // ending in 3 loses the 3.
        String legacy = new File(Prefs.getScanDir(main)).getName().replaceAll("\\d+$", "");
        File projects = new File(android.os.Environment.getExternalStorageDirectory(), legacy + "/Projects");
        projects.mkdirs();
        String image = TestApp.jpeg("old", 300, 400, android.graphics.Color.GRAY);
        // ByteBuffer writes big-endian, with ints as 4 bytes, the long as 8 and each char as 2.
        // Put in order: an int, a long, the name as length and chars, two ints, two image paths,
        // then nine ints.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4096);
        String name = "Old project";
        b.putInt(2).putLong(1000L).putInt(name.length());
        for (char c : name.toCharArray()) b.putChar(c);
        b.putInt(1).putInt(0);
        // The same image path is written twice, each time as its length followed by its chars.
        for (String s : new String[]{image, image}) {
            b.putInt(s.length());
            for (char c : s.toCharArray()) b.putChar(c);
        }
        b.putInt(0).putInt(0).putInt(10000).putInt(0).putInt(10000).putInt(10000).putInt(0).putInt(10000).putInt(0);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(projects, "a.mds"))) {
            // Writes only what was put, less cut bytes; a cut of 8 drops the last two of the nine
            // closing ints.
            out.write(b.array(), 0, b.position() - cut);
        }
        // The parent of Projects, the folder expected to remain when a conversion fails.
        return projects.getParentFile();
    }

    @Test
    public void projectsOfTheOldVersionAreConverted() throws Exception {
        oldProject(0);
        FoldersActivity folders = TestApp.openFolders(main);
        // Opening the list offers the conversion, and yes starts it.
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        // the converter makes the folder before it writes the title
        TestApp.waitFor(() -> FolderUtils.listSubfolders(main, "Common").size() == 1
                && "Old project".equals(Document.readTitle(main, "Common", FolderUtils.listSubfolders(main, "Common").get(0))));
        // the screen that converted them shows them
        TestApp.waitFor(() -> list(folders).docsAdapter.getCount() == 1);
    }

    @Test
    public void aCutOffOldProjectKeepsTheOldFiles() throws Exception {
        File old = oldProject(8);
        FoldersActivity folders = TestApp.openFolders(main);
        ((android.widget.CheckBox) ((android.view.ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).setChecked(true);
        TestApp.tap(alert(), AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !progress.isShowing());
        // A project 8 bytes short fails to convert, and its old files stay.
        assertTrue(old.exists());

        // one that ends inside its header
        java.nio.file.Files.write(new File(old, "Projects/a.mds").toPath(), java.nio.ByteBuffer.allocate(10).putInt(2).array());
        // Cleared before converting again, so the flag reflects only this run.
        LegacyProject.failed = false;
        LegacyProject.convertAll(folders);
        Dialog again = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !again.isShowing());
        assertTrue(old.exists());
        // Static fields outlive the test, so deleteOld is turned off at the end.
        LegacyProject.deleteOld = false;
    }
}
