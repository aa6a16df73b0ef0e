/*
 * Starts the app from the launcher in three situations. A normal start lays out the default
 * folders and opens the folders screen; a setting flipped on the settings screen changes where
 * "open documents" leads; and a scan folder that is really a file makes the start report through a
 * toast. Each test resets the app statics first and settles background work afterwards.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.settle();
    }

    @Test
    public void launcherCreatesTheFoldersAndOpensThem() throws Exception {
        MainActivity main = TestApp.start();

        File projects = new File(ScanApp.getProjectsFolder(main));
        assertTrue(new File(projects, "icon.png").length() > 0);
        // Each pair holds the folder's directory name and the text its folder.dat must contain;
        // for the default folders the two are the same.
        String[][] folders = {{"Common", "Common"}, {"Home", "Home"}, {"Office", "Office"}, {"Trip", "Trip"}};
        for (String[] f : folders) {
            assertEquals(f[1], HelpNavigator.readTextFile(projects + "/" + f[0] + "/folder.dat"));
            assertTrue(new File(projects, f[0] + "/icon.png").length() > 0);
        }
        assertTrue(new File(Prefs.getPdfsDir(main)).isDirectory());
        assertTrue(new File(Prefs.getPagesDir(main)).isDirectory());

        FoldersActivity screen = TestApp.openFolders(main);
        ListView list = screen.findViewById(R.id.folder_list);
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals(new HashSet<String>(Arrays.asList("All", "Common", "Home", "Office", "Trip")), shown);
        // The first row's item is an empty string, not a folder name.
        assertEquals("", list.getAdapter().getItem(0));
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.docs_container));
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsReadByItsJob() throws Exception {
        MainActivity main = TestApp.start();
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        android.content.Intent settings = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getListView();
        assertEquals("Documents in folders", ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        // The click on the first row turns "Documents in folders" off, which the next step relies
        // on.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        // with the documents not in folders, "open documents" opens the documents screen
        main.findViewById(R.id.open_documents).performClick();
        TestApp.allowPermissions(main, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With folders off, the same button that TestApp.openFolders follows to the folders screen
        // starts the documents screen instead.
        assertEquals(DocumentsActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStartWithoutStorageTellsTheUser() throws Exception {
        File blocked = new File(android.os.Environment.getExternalStorageDirectory(), "blocked");
        // A plain file stands where the scan folder should be, so no folders can be made inside
        // it.
        blocked.createNewFile();
        Prefs.setScanDir(org.robolectric.RuntimeEnvironment.getApplication(), blocked.getPath());

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("Cannot write to the storage card.", ShadowToast.getTextOfLatestToast());
        // The failure is reported only by the toast; the error code stays ERROR_OK.
        assertEquals(ScanApp.ErrorCode.ERROR_OK, ScanApp.lastError);
    }
}
