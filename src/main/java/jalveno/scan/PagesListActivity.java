/*
 * Hosts the pages list of the current document. In landscape it also hosts a PageFragment beside
 * the list; otherwise that container is hidden. A tap in the list sets the current page in
 * Document, then either updates the side pane or opens PageActivity. Page changes from the pager
 * flow back the other way through onCurrentPageChanged, so the list's checked row follows along.
 * Document state is saved and restored with the activity.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The pages of the current document; in the landscape arrangement the page itself is shown
 * beside the list (two panes), otherwise a tapped page opens PageActivity.
 */
public class PagesListActivity extends BaseActivity {
    PagesListFragment listFragment;
    PageFragment pageFragment;
    boolean twoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Document.restoreState(savedInstanceState);
        setContentView(R.layout.pages);
        // Orientation alone decides the layout, and it is decided again whenever the activity is
        // recreated.
        twoPane = isLandscape();
        findViewById(R.id.page_container).setVisibility(twoPane ? View.VISIBLE : View.GONE);

        listFragment = (PagesListFragment) getSupportFragmentManager().findFragmentById(R.id.pages_container);
        // An existing fragment found by container id means it was restored after recreation, so it
        // is reused rather than added a second time.
        if (listFragment == null) {
            listFragment = new PagesListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.pages_container, listFragment).commit();
        }
        // In portrait pageFragment stays null, and showPage never touches it there.
        if (twoPane) {
            pageFragment = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.page_container);
            if (pageFragment == null) {
                pageFragment = new PageFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.page_container, pageFragment).commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Document.saveState(outState);
    }

    /**
     * A page was tapped in the list.
     */
    void showPage(int index) {
        // The index is stored before either branch, so both the side pane and PageActivity read
        // the same page.
        Document.setCurrentPage(index);
        if (twoPane) {
            pageFragment.showCurrentPage();
            pageFragment.showPageGroup();
        }
        else
            startActivity(new Intent(this, PageActivity.class));
    }

    /**
     * The page pager moved to another page.
     */
    public void onCurrentPageChanged() {
        listFragment.showCurrentPage();
    }

    /**
     * Page images changed: the list shows them anew.
     */
    public void refreshPages() {
        listFragment.refreshList();
    }

    /**
     * The processing engine reports on the current page.
     */
    void onProcessStateChanged(ProgressDialog2.ProcessState state) {
        PageFragment page = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.page_container);
        // In portrait no fragment sits in that container, so the report is dropped.
        if (page != null)
            page.onProcessStateChanged(state);
    }

    @Override
    public void onBackPressed() {
        // The list leaves edit mode first; only a back press outside edit mode reaches the
        // activity.
        if (listFragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    protected Intent getUpIntent() {
        // The up target depends on the folders preference, either the folder view or the plain
        // documents list.
        return new Intent(this, Prefs.isUseFolders(this) ? FoldersActivity.class : DocumentsActivity.class);
    }

    @Override
    protected String getHelpUrl() {
        return "pages";
    }
}
