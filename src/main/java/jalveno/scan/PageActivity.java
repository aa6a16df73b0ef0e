/*
 * Shows the current page of the Document singleton in a single PageFragment. The Document state is
 * saved and restored with the activity. The title shows the page's position among the document's
 * pages, and processing reports from the engine go on to the fragment.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;

/**
 * One page of the current document at a time (PageFragment alone).
 */
public class PageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is restored before the layout and fragment are built, so the fragment finds
        // the current document and page.
        Document.restoreState(savedInstanceState);
        setContentView(R.layout.page);
        // After recreation the fragment manager restores the existing fragment, and adding another
        // one would stack two copies.
        if (getSupportFragmentManager().findFragmentById(R.id.page_container) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, new PageFragment()).commit();
        onCurrentPageChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Document.saveState(outState);
    }

    /**
     * The title tells which page is shown.
     */
    public void onCurrentPageChanged() {
        // Current page 0 of 3 gives "Title (1/3)", because the index is 0-based.
        setTitle(Document.getInstance().getTitle() + " (" + (Document.getCurrentPage() + 1) + "/"
                + Document.getInstance().pageCount() + ")");
    }

    /**
     * The processing engine reports on the current page.
     */
    void onProcessStateChanged(ProgressDialog2.ProcessState state) {
        PageFragment page = (PageFragment) getSupportFragmentManager().findFragmentById(R.id.page_container);
        // A report that arrives while no fragment is attached is dropped.
        if (page != null)
            page.onProcessStateChanged(state);
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, PagesListActivity.class);
    }

    @Override
    protected String getHelpUrl() {
        return "page";
    }
}
