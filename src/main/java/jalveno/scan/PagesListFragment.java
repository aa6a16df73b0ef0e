/*
 * Lists the pages of the Document singleton, one row per page with its number and icon. The
 * adapter reads the document on every call, so refreshList only needs to notify it and check the
 * current row again. In normal mode the list allows a single checked row that follows the current
 * page, and a tap is passed to PagesListActivity.showPage. Edit mode switches to multiple choice
 * with check boxes. Copy collects the checked pages into ItemList and leaves edit mode. The menu
 * groups are shown or hidden to match the mode through prepareMenu.
 */
package jalveno.scan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The pages of the current document. In edit mode pages are checked, to be copied (and pasted
 * into another document from the documents list).
 */
public class PagesListFragment extends MenuFragment {
    /**
     * Intent extra: the pages come from a batch import, so all pages queued for processing are
     * processed now.
     */
    public static String EXTRA_ALL_PAGES = "jalveno.scan.ALL_PAGES";

    /**
     * This flag decides the choice mode, the check boxes, whether taps open pages and which menu
     * group is visible.
     */
    boolean editMode = false;
    PagesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pages_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(adapter = new PagesAdapter());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Document doc = Document.getInstance();
        // Both the extra and queued pages are required; with 0 queued no session is opened.
        if (getActivity().getIntent().getBooleanExtra(EXTRA_ALL_PAGES, false) && doc.countQueued() > 0)
            ScanApp.openSecondarySession(getActivity(), false, doc.countQueued());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up title and page changes made on other screens.
        refreshList();
    }

    /**
     * Shows the current document anew (its title, pages and icons).
     */
    public void refreshList() {
        getActivity().setTitle(Document.getInstance().getTitle());
        adapter.notifyDataSetChanged();
        showCurrentPage();
    }

    void showCurrentPage() {
        // The index is clamped to the last row: current page 5 with 3 pages checks row 2. In edit
        // mode the checks belong to the user, so nothing is set.
        if (!editMode && adapter.getCount() > 0)
            getListView().setItemChecked(Math.min(Document.getCurrentPage(), adapter.getCount() - 1), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps in edit mode only toggle the check.
        if (!editMode)
            ((PagesListActivity) getActivity()).showPage(position);
    }

    private void setEditMode(boolean edit) {
        editMode = edit;
        // Choices are cleared before the mode changes, so no check carries over between the single
        // and multiple modes.
        getListView().clearChoices();
        getListView().setChoiceMode(edit ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        adapter.notifyDataSetChanged();
        showCurrentPage();
        // The visible menu group follows editMode through prepareMenu.
        refreshMenus();
    }

    /**
     * Back leaves edit mode; returns true when the host should handle it.
     */
    boolean handleBackPressed() {
        if (!editMode)
            return true;
        setEditMode(false);
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setupMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        switch (itemId) {
            case R.id.menu_edit:
                setEditMode(true);
                return true;
            case R.id.done:
                setEditMode(false);
                return true;
            case R.id.selectall:
                for (int i = 0; i < adapter.getCount(); i++)
                    getListView().setItemChecked(i, true);
                return true;
            case R.id.copy_pages:
                ArrayList<Page> pages = new ArrayList<Page>();
                // Positions the user never touched are absent from the array, and get() returns
                // false for them.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                for (int i = 0; i < adapter.getCount(); i++)
                    if (checked.get(i))
                        pages.add(Document.getInstance().getPage(i));
                // The copied list replaces any earlier copy, and edit mode ends right after
                // copying.
                ItemList.setItems(pages);
                setEditMode(false);
                return true;
            case R.id.merge_pages:
                MergeDialog.showMergeDialog(this);
                return true;
        }
        return false;
    }

    @Override
    public void prepareMenu(Menu menu) {
        // The menu may still be null at this point, and then there is nothing to show or hide.
        if (menu != null) {
            menu.setGroupVisible(R.id.group_normal, !editMode);
            menu.setGroupVisible(R.id.group_edit, editMode);
        }
    }

    @Override
    public int getFullMenuResId() {
        return R.menu.pages;
    }

    @Override
    public int getToolbarMenuResId() {
        return R.menu.pages_tbar;
    }

    @Override
    public int getActionBarMenuResId() {
        return R.menu.pages_abar;
    }

    class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Document.getInstance().pageCount();
        }

        @Override
        public Object getItem(int position) {
            return Document.getInstance().getPage(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is given.
            CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.pages_item, parent, false));
            // Rows are numbered from 1, so position 0 reads as page 1.
            row.setText(getString(R.string.page_n, position + 1));
            // A null check mark hides the box outside edit mode.
            row.setCheckMarkDrawable(editMode ? getResources().getDrawable(R.drawable.check_box) : null);
            Bitmap icon = Document.getInstance().getPage(position).getIcon();
            // A page with no icon gets no left drawable.
            row.setCompoundDrawablesWithIntrinsicBounds(icon == null ? null : new BitmapDrawable(getResources(), icon), null, null, null);
            return row;
        }
    }
}
