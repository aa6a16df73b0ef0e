/*
 * Shows the folder list beside a DocsListFragment that holds the selected folder's documents.
 * Tapping a row calls selectFolder. selectFolder stores the position in Prefs, checks the row and
 * swaps in a new fragment whose "folder_id" argument is that row's adapter item. onResume reloads
 * the adapter so the counts are current. Back goes to the fragment first, and the activity handles
 * it only when the fragment reports that it did not consume it.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The folder list ("All" and each folder) beside the documents of the selected folder.
 */
public class FoldersActivity extends BaseActivity {
    FolderAdapter folderAdapter;
    ListView folderList;
    DocsListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folders);
        LegacyProject.offerConversion(this);

        folderList = findViewById(R.id.folder_list);
        folderAdapter = new FolderAdapter(this);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectFolder(position);
            }
        });
        // A remembered position past the current rows falls back to 0: if 7 was saved and only 3
        // rows exist, row 0 ("All") is selected.
        int remembered = Prefs.getFolder(this);
        selectFolder(remembered < folderAdapter.getCount() ? remembered : 0);
    }

    /** The counts follow what changed while another screen was open (an import, a scan). */
    @Override
    protected void onResume() {
        super.onResume();
        refreshFolders();
    }

    /**
     * Rebuilds the rows, e.g. after documents were deleted, merged or moved.
     */
    public void refreshFolders() {
        folderAdapter.loadFolders(this);
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Selects the row at the adapter position (0 is "All") and shows that folder's documents.
     */
    public void selectFolder(int position) {
        Prefs.setFolder(this, position);
        folderList.setItemChecked(position, true);

        Bundle args = new Bundle();
        // The fragment reads its folder from this string argument.
        args.putString("folder_id", (String) folderAdapter.getItem(position));
        // the replaced list's menu handler and toolbar items go with it
        if (fragment != null) {
            // Without this step the old fragment's handler and toolbar items would remain
            // alongside the new fragment's.
            menuHandlers.remove(fragment);
            if (toolbar != null)
                toolbar.getMenu().clear();
        }
        fragment = new DocsListFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.docs_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // handleBackPressed returning false means the fragment used the back press itself.
        if (fragment == null || fragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected String getHelpUrl() {
        return "folders";
    }
}
