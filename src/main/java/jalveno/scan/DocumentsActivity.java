/*
 * Hosts DocsListFragment for a folder's documents, passing the intent's extras as its arguments,
 * after offering to convert legacy projects.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;

/**
 * The documents of one folder (extra "folder_id", "" for all), used when folders are turned off.
 */
public class DocumentsActivity extends BaseActivity {
    DocsListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents);
        LegacyProject.offerConversion(this);

        fragment = (DocsListFragment) getSupportFragmentManager().findFragmentById(R.id.docs_container);
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only the first time.
        if (fragment == null) {
            fragment = new DocsListFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.docs_container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when the fragment returns true; otherwise the fragment has
        // taken the press.
        if (fragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected String getHelpUrl() {
        return "documents";
    }
}
