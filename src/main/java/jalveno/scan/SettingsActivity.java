/*
 * Shows the preference screen and fills the default-folder list at runtime. Each entry shows a
 * folder's stored name, while its value is the string that FolderUtils.listFolders returned for
 * that folder, so the preference stores that string. Names and values are built from the same list
 * in the same order, which keeps each name paired with its value.
 */
package jalveno.scan;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

/**
 * The settings that Prefs reads from the default preferences, on the platform's preference screen.
 * The folder of new documents is picked from the folders there are.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * addPreferencesFromResource on PreferenceActivity is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ArrayList<String> folders = FolderUtils.listFolders(this);
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = FolderUtils.loadFolderName(this, folders.get(i));
        ListPreference folder = (ListPreference) findPreference("defaultdocfolder");
        folder.setEntries(names);
        folder.setEntryValues(folders.toArray(new String[0]));
    }
}
