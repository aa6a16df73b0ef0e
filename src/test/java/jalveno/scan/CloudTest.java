/*
 * Robolectric tests that run backup and restore from the home screen's menu and check the archive
 * on disk, on Dropbox and on Drive, plus the PDF link that the page screen shares. setUp resets
 * the app, starts MainActivity and grants the storage, network and accounts permissions. It then
 * creates two documents: 'Contract' with two pages in Common and 'Invoice' with one page in Home.
 * The helpers menu and pick press a menu item or a file chooser row and then let the main looper
 * run; entries lists the names inside a zip, and titles reads each document's title from disk.
 * Tests that start their own servers point MarketConfig's static URLs at them and put the fields
 * back in finally blocks, because static fields outlive a single test.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DriveServer;
import standin.DropboxServer;

/**
 * Backups and restores through the home screen's menu; Dropbox and Drive through their local
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    /**
     * The home screen started in setUp; its menu is clicked, and it is the Context for the file
     * and title lookups.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        main = TestApp.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_ACCOUNTS);
        ScanApp.initialize(main);
        // The tests expect Home's only document in the folder 'Scan 0' and Common's only document
        // as the first subfolder.
        TestApp.document("Common", "Contract", 2);
        TestApp.document("Home", "Invoice", 1);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.settle();
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // getNextEntry returns null after the last entry; only the names are gathered, and no
            // contents are read.
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    /** The titles of the documents in a folder, as the list reads them. */
    List<String> titles(String folder) {
        List<String> titles = new ArrayList<String>();
        // The order follows listSubfolders, so callers compare with contains or with sizes rather
        // than with positions.
        for (String doc : FolderUtils.listSubfolders(main, folder))
            titles.add(Document.readTitle(main, folder, doc));
        return titles;
    }

    void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        // Idling after the click runs whatever the handler posted to the main looper before the
        // test checks toasts, dialogs or files.
        TestApp.idle();
    }

    @Test
    public void theScanFolderIsBackedUpAndRestoredFromStorage() throws Exception {
        // The place where the stored backup is expected, at the top of external storage; the toast
        // must read the backup_store_as text, a space and exactly this path.
        File zip = new File(Environment.getExternalStorageDirectory(), "MDScan3Backup.zip");
        menu(R.id.backup_store);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.backup_store_as) + " " + zip.getPath(), ShadowToast.getTextOfLatestToast());
        List<String> names = entries(zip);
        assertTrue(names.contains(".Projects/Home/Scan 0/document.dat"));
        // The archive holds document.dat and its _dt companion under .Projects/<folder>/<scan>/.
        assertTrue(names.contains(".Projects/Home/Scan 0/document.dat_dt"));

        // The archive at its place: a deleted document comes back.
        Document.deleteDocument(main, "Home", "Scan 0");
        // With the archive at its first place, restore reads it without asking for a file.
        menu(R.id.restore_store);
        TestApp.waitFor(() -> titles("Home").contains("Invoice"));

        // A whole folder that is gone comes back without the archive's time stamps.
        File home = new File(ScanApp.getProjectsFolder(main), "Home");
        HelpNavigator.deletePath(home.getPath());
        menu(R.id.restore_store);
        TestApp.waitFor(() -> titles("Home").contains("Invoice"));
        // Files.walk lists every path below Home; none may end in _dt, although the archive holds
        // document.dat_dt.
        assertEquals(0, java.nio.file.Files.walk(home.toPath()).filter(p -> p.toString().endsWith("_dt")).count());

        // Elsewhere: it is picked in the file chooser. A document of another title is added.
        File moved = new File(Environment.getExternalStorageDirectory(), "Backups/MDScan3Backup.zip");
        moved.getParentFile().mkdirs();
        // Once the archive is renamed away, restore no longer finds it at its first place, so a
        // dialog and the file chooser follow.
        assertTrue(zip.renameTo(moved));
        Document.openDocument(main, "Home", "Scan 0");
        // Home's document gets a new title and is saved; the restore must then add the archived
        // 'Invoice' beside it, giving two documents, not write over it.
        Document.getInstance().setTitle("Renamed");
        Document.getInstance().save();
        menu(R.id.restore_store);
        // The positive button leads to the chooser, which is walked into Backups/ and then to the
        // archive.
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        pick("Backups/");
        pick("MDScan3Backup.zip");
        TestApp.waitFor(() -> titles("Home").size() == 2);
        assertTrue(titles("Home").containsAll(java.util.Arrays.asList("Invoice", "Renamed")));
        // Common still holds only 'Contract', so a document that is still present is not
        // duplicated.
        assertEquals(1, titles("Common").size());

        // A zip that holds no scan folder is no backup.
        try (java.util.zip.ZipOutputStream other = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            other.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
        }
        // Cleared so that the wait below sees only this restore's toast, not the one left by the
        // backup.
        ShadowToast.reset();
        menu(R.id.restore_store);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestoreOfANewerBackupLeavesADeletedDocumentDeleted() throws Exception {
        // Round 0 backs up and restores both documents and then deletes Contract; round 1 backs up
        // without it and restores that newer archive.
        for (int round = 0; round < 2; round++) {
            // Cleared each round so that the wait waits for this round's backup toast.
            ShadowToast.reset();
            menu(R.id.backup_store);
            TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            menu(R.id.restore_store);
            // The deletion happens only after the restore's dialog has closed.
            TestApp.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            // deleted on purpose after the first restore, and absent from the newer backup
            if (round == 0)
                Document.deleteDocument(main, "Common", FolderUtils.listSubfolders(main, "Common").get(0));
        }
        // If the first archive's Contract had come back, Common would hold one document here.
        assertEquals(0, titles("Common").size());
        assertEquals("[Invoice]", titles("Home").toString());
    }

    @Test
    public void theBackupIsSentAsAZip() throws Exception {
        menu(R.id.backup_send);
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertEquals("MDScan3Backup.zip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // getZipPath gives the path of the shared archive, which is read back to show that it
        // holds Common's document.
        File zip = new File(HelpNavigator.getZipPath(main, "MDScan3Backup"));
        assertTrue(entries(zip).contains(".Projects/Common/Scan 0/document.dat"));
    }

    DropboxServer dropbox() throws Exception {
        // The Dropbox client sits in a static field; clearing it by reflection makes the next
        // Dropbox action start from the sign-in screen, as the test below shows.
        Field client = DropboxClientHolder.class.getDeclaredField("client");
        client.setAccessible(true);
        // The field is static, so the target object is null.
        client.set(null, null);
        // Cleared so that no sign-in result is waiting before a test sets one.
        AuthActivity.result = null;
        DropboxServer server = new DropboxServer(new File(main.getFilesDir(), "dropbox"));
        // Every Dropbox call after this goes to the new server; the caller must stop it and set
        // the URL back to null.
        MarketConfig.dropboxServerUrl = server.url();
        return server;
    }

    @Test
    public void dropboxKeepsTheBackupAndGivesItBackAfterTheSignIn() throws Exception {
        DropboxServer server = dropbox();
        try {
            // Not signed in: the sign-in screen; back from it, the backup goes on.
            menu(R.id.backup_dropbox);
            TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                    .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "7");
            // A new MainActivity taken through setup resumes with AuthActivity.result set, and the
            // waiting backup goes on from there.
            org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
            // Both the file on the server and a toast ending in the archive name are awaited, so
            // the check below reads a finished upload.
            TestApp.waitFor(() -> server.file("/MDScan3Backup.zip").exists() && ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().endsWith("MDScan3Backup.zip"));
            assertTrue(entries(server.file("/MDScan3Backup.zip")).contains(".Projects/Home/Scan 0/document.dat"));

            Document.deleteDocument(main, "Home", "Scan 0");
            menu(R.id.restore_dropbox);
            TestApp.waitFor(() -> titles("Home").contains("Invoice"));

            // No backup there: the user is told.
            server.file("/MDScan3Backup.zip").delete();
            ShadowToast.reset();
            menu(R.id.restore_dropbox);
            TestApp.waitFor(() -> main.getString(R.string.error_backup).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even if an assertion fails, so the next test does not inherit the server or its
            // URL.
            server.stop();
            MarketConfig.dropboxServerUrl = null;
        }
    }

    @Test
    public void googleDriveKeepsTheBackupAndGivesItBack() throws Exception {
        menu(R.id.backup_drive);
        TestApp.waitFor(() -> main.getString(R.string.backup_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded archive is found as the only .bin file in files/drive.
        File[] stored = new File(main.getFilesDir(), "drive").listFiles((dir, name) -> name.endsWith(".bin"));
        assertEquals(1, stored.length);
        assertTrue(entries(stored[0]).contains(".Projects/Home/Scan 0/document.dat"));

        Document.deleteDocument(main, "Home", "Scan 0");
        menu(R.id.restore_drive);
        TestApp.waitFor(() -> titles("Home").contains("Invoice"));
    }

    /** The link that the page screen shares, and what it serves. */
    static byte[] linked(PageActivity page) throws Exception {
        TestApp.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent link = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, then the link; everything after the first
        // newline is opened as a URL and read to the end.
        String text = link.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Invoice\n"));
        try (java.io.InputStream in = new java.net.URL(text.substring(text.indexOf('\n') + 1)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aLinkToThePdfIsSentThroughDropboxOrDrive() throws Exception {
        // The link is sent with the full version on; the finally block turns the lite flag back
        // on.
        MarketConfig.isLiteVersion = false;
        DropboxServer dropbox = dropbox();
        DriveServer drive = new DriveServer(new File(main.getFilesDir(), "drive-rest"));
        // The Drive URL is saved so it can be put back, whereas the Dropbox URL is reset to null.
        String driveUrl = MarketConfig.driveServerUrl;
        MarketConfig.driveServerUrl = drive.url();
        try {
            // With an access token stored for link sending, Dropbox opens no sign-in screen in
            // this test.
            main.getSharedPreferences("dropbox_send_link", 0).edit().putString("access-token", "token-1").commit();
            // '1' picks Dropbox for send_link_service; '0' below picks Drive.
            PdfTest.setting("send_link_service", "1");
            Document.openDocument(main, "Home", "Scan 0");
            PageActivity page = org.robolectric.Robolectric.buildActivity(PageActivity.class).setup().get();
            TestApp.idle();
            shadowOf(page).clickMenuItem(R.id.sendlink);
            byte[] pdf = linked(page);
            // The downloaded bytes must be as long as the PDF that Dropbox stores under /MDScan
            // PDFs/Invoice.pdf, and they must start with the %PDF signature.
            assertEquals(dropbox.file("/MDScan PDFs/Invoice.pdf").length(), pdf.length);
            assertEquals("%PDF", new String(pdf, 0, 4));

            // Drive: the account is chosen first; the PDF goes into its folder, readable by anyone.
            PdfTest.setting("send_link_service", "0");
            shadowOf(android.accounts.AccountManager.get(main)).addAccount(new android.accounts.Account("me@example.com", "com.google"));
            shadowOf(page).clickMenuItem(R.id.sendlink);
            TestApp.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
            // The started activity is the account picker; answering it with RESULT_OK and the
            // account name lets the upload go on.
            shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                    new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
            assertEquals(pdf.length, linked(page).length);
            // f1 is checked as the folder and f2 as the PDF inside it, shared with type anyone.
            org.json.JSONObject folder = drive.metadata("f1"), file = drive.metadata("f2");
            assertEquals("MDScan PDFs", folder.getString("title"));
            assertEquals("Invoice.pdf", file.getString("title"));
            assertEquals("f1", file.getJSONArray("parents").getJSONObject(0).getString("id"));
            assertEquals("anyone", file.getJSONArray("permissions").getJSONObject(0).getString("type"));
        } finally {
            dropbox.stop();
            drive.stop();
            MarketConfig.dropboxServerUrl = null;
            MarketConfig.driveServerUrl = driveUrl;
            MarketConfig.isLiteVersion = true;
        }
    }

    /** A row of the file chooser. */
    static void pick(String row) {
        // Clicks every row whose text equals the given one; if no row matches, nothing is clicked
        // and the chooser stays as it was.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < chooser.getListView().getCount(); i++)
            if (row.equals(chooser.getListView().getItemAtPosition(i)))
                shadowOf(chooser).clickOnItem(i);
        TestApp.idle();
    }
}
