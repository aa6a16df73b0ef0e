/*
 * Drives the share, save, print, mail and PDF-import actions of the folder and page screens, then
 * reads what they produce with real tools: qpdf checks structure and passwords, pdfinfo gives page
 * count and size, and pdftoppm draws a page so a pixel can be tested. Documents come from
 * TestApp.document, whose first page is white and whose later pages are dark red. This lets a
 * drawn colour show which page landed where. Background writers are waited for through the
 * activity they start or through TestApp.waitFor. setUp grants storage permissions and initializes
 * ScanApp before each test.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.EditText;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * PDFs out and in. Each PDF is opened by real readers: qpdf checks its structure, poppler counts
 * and draws its pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {
    /**
     * The home screen started fresh in setUp; tests also use its cache and files folders as places
     * to write output.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so that statics left by an earlier test do not shape
        // the new one.
        TestApp.reset();
        main = TestApp.start();
        // Granted up front so storage steps run without a prompt; TestApp.openFolders answers a
        // prompt only if one is still asked.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        ScanApp.initialize(main);
    }

    @After
    public void tearDown() throws Exception {
        // Lets this test's loaders and writers finish, and their posts run, before the next test
        // starts.
        TestApp.settle();
    }

    static void setting(String key, Object value) {
        // Writes to the default preferences that the app's screens read; a Boolean goes in as a
        // boolean, and any other value is cast to String.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before the next screen is built
        // and reads it.
        e.commit();
    }

    static String run(String... command) throws Exception {
        // stderr is merged into stdout so a tool's error text shows up in the returned string.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the process.
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit prefixes "failed: ", so the callers' contains checks fail while still
        // showing the output.
        return p.waitFor() == 0 ? out : "failed: " + out;
    }

    /** qpdf finds no fault; poppler's page count and size. */
    static String read(String pdf, String... password) throws Exception {
        // With no password given, qpdf gets an empty --password= and pdfinfo an empty -upw.
        String pw = password.length > 0 ? password[0] : "";
        assertTrue(run("qpdf", "--password=" + pw, "--check", pdf).contains("No syntax or stream encoding errors"));
        // pdfinfo pads its columns with runs of spaces; collapsing them lets callers match "Pages:
        // 2" or "Page size: 612 x 792 pts (letter)" directly.
        return run("pdfinfo", "-upw", pw, pdf).replaceAll(" +", " ");
    }

    /** The middle of a page as poppler draws it. */
    static int middle(String pdf, int page) throws Exception {
        File png = new File(pdf + ".png");
        // At 20 dpi, with first and last page equal and -singlefile, pdftoppm uses the PDF path as
        // its output root and adds no page number. The image therefore lands at pdf + ".png", the
        // file decoded next.
        run("pdftoppm", "-r", "20", "-f", "" + page, "-l", "" + page, "-singlefile", "-png", pdf, pdf);
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static String sharedPdf(Activity activity) {
        // The path the share actions write to, taken from the current Document's file title, so it
        // follows whichever document was made or opened last.
        return HelpNavigator.getPdfPath(activity, Document.getInstance().getFileTitle());
    }

    static PageActivity pageScreen() {
        // setup takes the screen through create, start and resume; the idle then runs what it
        // posted while starting.
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        return page;
    }

    static Intent started(Activity activity) throws InterruptedException {
        // Sharing writes the PDF in the background and starts the chooser when done, so this polls
        // until an activity has been started.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void selectedDocumentsAndOneDocumentAreSharedAsPdfs() throws Exception {
        TestApp.document("Common", "First", 2);
        TestApp.document("Common", "Second", 3);
        FoldersActivity folders = TestApp.openFolders(main);
        DocsListFragment f = folders.fragment;
        DocumentsTest.menuItem(f, R.id.menu_edit);
        DocumentsTest.menuItem(f, R.id.selectall);
        DocumentsTest.menuItem(f, R.id.share);
        Intent shared = started(folders);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        // Select-all on two documents gives one ACTION_SEND_MULTIPLE carrying both PDFs, each
        // written with its own page count.
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(read(HelpNavigator.getPdfPath(main, "First")).contains("Pages: 2"));
        assertTrue(read(HelpNavigator.getPdfPath(main, "Second")).contains("Pages: 3"));

        f.handleBackPressed();
        // The PDF is deleted, so the single share below can only pass by writing it again.
        new File(HelpNavigator.getPdfPath(main, "First")).delete();
        int first = DocumentsTest.titles(f).indexOf("First");
        DocumentsTest.contextItem(f, first, R.id.share);
        // A single share starts a chooser; the PDF send intent is the one inside it.
        Intent one = started(folders).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", one.getType());
        assertEquals("First.pdf", one.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(read(HelpNavigator.getPdfPath(main, "First")).contains("Pages: 2"));
    }

    @Test
    public void bothWritersPutEachPageOnTheChosenPaper() throws Exception {
        TestApp.document("Common", "Letter", 2);
        setting("papersize", "Letter");
        // false comes last, so the file checked after the loop is the one written by the old
        // writer.
        for (boolean newConverter : new boolean[]{true, false}) {
            setting("use_new_pdf_converter", newConverter);
            PageActivity page = pageScreen();
            shadowOf(page).clickMenuItem(R.id.share);
            Intent chooser = started(page);
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", send.getType());
            String info = read(sharedPdf(page));
            assertTrue(info.contains("Pages: 2"));
            assertTrue(info.contains("Page size: 612 x 792 pts (letter)"));
            // Page 1 is white; a red channel above 220 leaves room for JPEG and drawing error.
            assertTrue(Color.red(middle(sharedPdf(page), 1)) > 220);
            int second = middle(sharedPdf(page), 2);
            // Page 2 was made as rgb(40, 0, 0). Its red must stay under 80 and exceed green by 20,
            // so 40 against 0 passes, while a white or gray page fails.
            assertTrue(Color.red(second) < 80 && Color.red(second) > Color.green(second) + 20);
        }

        // the old writer's table points at each object, and a gray JPEG stays gray
        byte[] written = java.nio.file.Files.readAllBytes(new File(sharedPdf(main)).toPath());
        // ISO-8859-1 turns each byte into one char, so string indexes equal the byte offsets the
        // xref table holds.
        String text = new String(written, "ISO-8859-1");
        // entries[0] is "xref" and entries[1] the subsection header "0 N". entries[2] is the entry
        // for free object 0, so object i's entry is entries[2 + i], whose first ten digits are its
        // byte offset.
        String[] entries = text.substring(text.lastIndexOf("\nxref") + 1).split("\r\n");
        // For each object 1 to N-1, the text at its recorded offset must begin "i 0 obj"; an
        // offset off by even one byte fails.
        for (int i = 1; i < Integer.parseInt(entries[1].split(" ")[1]); i++)
            assertTrue(text.startsWith(i + " 0 obj", Integer.parseInt(entries[2 + i].substring(0, 10))));
        java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(40, 60, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        File grayJpeg = new File(main.getCacheDir(), "gray.jpg");
        javax.imageio.ImageIO.write(gray, "jpg", grayJpeg);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Writes straight into memory, so the bytes can be searched without a file.
        PdfWriter writer = new PdfWriter(8.5f, 11f, out);
        assertTrue(writer.addImage(grayJpeg.getPath()));
        writer.save();
        // TYPE_BYTE_GRAY gives a one-channel JPEG, and the writer must label it DeviceGray rather
        // than as colour.
        assertTrue(out.toString("ISO-8859-1").contains("/ColorSpace/DeviceGray"));

        // A PDF that can't be written leaves nothing and says so.
        String nowhere = main.getCacheDir() + "/missing/folder/x.pdf";
        // The parent folders do not exist, so the write fails; the error code is the only report,
        // and no partial file may remain.
        PdfExporter.writePdfToFile(Document.getInstance(), main, nowhere, false);
        assertEquals(ScanApp.ErrorCode.ERROR_FILE, ScanApp.lastError);
        assertFalse(new File(nowhere).exists());
    }

    @Test
    public void aPasswordLocksThePdf() throws Exception {
        // The password prompt appears only when the pdfencryption setting is on.
        TestApp.document("Common", "Secret", 2);
        setting("pdfencryption", true);
        PageActivity page = pageScreen();
        shadowOf(page).clickMenuItem(R.id.share);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("s3cret");
        // The positive button takes the typed text as the password and starts the share.
        TestApp.tap(ask, AlertDialog.BUTTON_POSITIVE);
        started(page);
        String pdf = sharedPdf(page);
        // Without a password qpdf cannot open the file; run returns its error text with the
        // "failed: " prefix, which still contains "invalid password".
        assertTrue(run("qpdf", "--check", pdf).contains("invalid password"));
        String info = read(pdf, "s3cret");
        assertTrue(info.contains("Encrypted: yes") && info.contains("Pages: 2"));
    }

    @Test
    public void thePdfAndThePagesAreSavedWhereTheUserSays() throws Exception {
        TestApp.document("Common", "Keep", 2);
        PageActivity page = pageScreen();
        shadowOf(page).clickMenuItem(R.id.savepdf);
        // Save-as-PDF first asks the system where to write through ACTION_CREATE_DOCUMENT, named
        // after the document title.
        Intent ask = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        assertEquals("Keep.pdf", ask.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(main.getFilesDir(), "picked.pdf");
        // The picked location comes back as a file Uri, and the PDF is written there in the
        // background.
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        TestApp.waitFor(() -> target.length() > 0);
        assertTrue(read(target.getPath()).contains("Pages: 2"));

        shadowOf(page).clickMenuItem(R.id.saveimg);
        ask = shadowOf(page).peekNextStartedActivityForResult().intent;
        // The title names Page 2, and the copy is compared with getPage(1), so the screen opened
        // on the second, last-added page.
        assertEquals("Keep Page 2.jpg", ask.getStringExtra(Intent.EXTRA_TITLE));
        File jpeg = new File(main.getFilesDir(), "picked.jpg");
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Checked right after the result with no wait, so the image save ends on the main thread;
        // equal length means the JPEG was copied, not re-encoded.
        assertEquals(new File(Document.getInstance().getPage(1).getPagePath()).length(), jpeg.length());

        shadowOf(page).clickMenuItem(R.id.savejpegs);
        // Without export folders, saving all pages asks the system for a folder tree; getNext
        // consumes that request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

        // With export folders: the app's own dialog, its folder changed in the folder chooser.
        setting("use_export_folders", true);
        File exports = new File(Environment.getExternalStorageDirectory(), "Exports");
        exports.mkdirs();
        shadowOf(page).clickMenuItem(R.id.savejpegs);
        Dialog save = ShadowDialog.getLatestDialog();
        // Opens the folder chooser; its rows are folder names shown with a trailing slash, so the
        // match is on "Exports/".
        save.findViewById(R.id.changeFolder).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < chooser.getListView().getCount(); i++)
            rows.add(chooser.getListView().getItemAtPosition(i).toString());
        shadowOf(chooser).clickOnItem(rows.indexOf("Exports/"));
        TestApp.idle();
        // After the pick, the latest alert is a confirmation, and its positive button stores the
        // folder as the pages folder.
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(exports.getPath(), Prefs.getPagesDir(page));
        save.findViewById(R.id.fileSaveLoad).performClick();
        // The pages are written in the background and named "title Page n.jpg"; waiting for the
        // second and then checking the first covers both.
        TestApp.waitFor(() -> new File(exports, "Keep Page 2.jpg").exists());
        assertTrue(new File(exports, "Keep Page 1.jpg").exists());
    }

    /** Catches what the app hands to the system's print service. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        /**
         * Static so the test can reach the adapter that the app's print call handed over; it
         * outlives a test and must be set to null before waiting for a new one.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // No print job is made; the app gets null back from print.
            return null;
        }
    }

    /** What the print service gets from the adapter: the layout's name, then the written file. */
    static String printed(File out) throws Exception {
        // A one-element array lets the anonymous callback pass the name out.
        final String[] name = new String[1];
        // The name is captured only if the adapter calls onLayoutFinished before onLayout returns;
        // otherwise null is returned.
        ShadowPrinter.adapter.onLayout(null, new PrintAttributes.Builder().build(), null,
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        name[0] = info.getName();
                    }
                }, null);
        // Opened for create and write, standing for the file the print service would receive; the
        // same file is reused for each print.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // The write callback ignores every result, so the PDF must be fully written when onWrite
        // returns, because the caller reads it right after.
        ShadowPrinter.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, null, new PrintDocumentAdapter.WriteResultCallback() {
        });
        // Closed before returning, so the written bytes are in place when qpdf reads the file.
        fd.close();
        return name[0];
    }

    @Test
    @Config(shadows = ShadowPrinter.class)
    public void thePageAndTheDocumentArePrinted() throws Exception {
        TestApp.document("Common", "Print", 2);
        PageActivity page = pageScreen();
        File out = new File(main.getFilesDir(), "printed.pdf");
        shadowOf(page).clickMenuItem(R.id.printimg);
        TestApp.waitFor(() -> ShadowPrinter.adapter != null);
        assertEquals("Print Page 2.pdf", printed(out));
        assertTrue(read(out.getPath()).contains("Pages: 1"));

        // Cleared so that waitFor waits for the adapter of the second print, not the one from the
        // first.
        ShadowPrinter.adapter = null;
        shadowOf(page).clickMenuItem(R.id.printpdf);
        TestApp.waitFor(() -> ShadowPrinter.adapter != null);
        assertEquals("Print.pdf", printed(out));
        assertTrue(read(out.getPath()).contains("Pages: 2"));
    }

    @Test
    public void thePageAndThePagesAsZipAreShared() throws Exception {
        TestApp.document("Common", "Send", 2);
        PageActivity page = pageScreen();
        shadowOf(page).clickMenuItem(R.id.sendimg);
        Intent image = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        try (java.io.InputStream in = page.getContentResolver().openInputStream(image.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // 400 is the width TestApp.document gives every page, so the shared page image keeps
            // its width.
            assertEquals(400, BitmapFactory.decodeStream(in).getWidth());
        }

        shadowOf(page).clickMenuItem(R.id.sendzip);
        Intent zip = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(page.getContentResolver().openInputStream(zip.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.add(e.getName());
        }
        // The zip holds one JPEG per page, named by page number and in page order, without the
        // document title.
        assertEquals("[Page 1.jpg, Page 2.jpg]", names.toString());
    }

    @Test
    public void quickMailSendsThePdfToTheHomeAddress() throws Exception {
        TestApp.document("Common", "Mail", 2);
        setting("home_mail", "me@example.com");
        setting("home_mail_text", "From the scanner");
        // Quick mail needs the full version; the finally block sets the static back to true
        // because it outlives the test.
        MarketConfig.isLiteVersion = false;
        try {
            PageActivity page = pageScreen();
            shadowOf(page).clickMenuItem(R.id.quickmail);
            Intent mail = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Mail", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            String text = mail.getStringExtra(Intent.EXTRA_TEXT);
            // The mail body is the configured text and a newline, followed by more text the app
            // adds.
            assertTrue(text.startsWith("From the scanner\n") && text.length() > "From the scanner\n".length());
            assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(read(sharedPdf(page)).contains("Pages: 2"));

            // Deleted so that the quick mail from the folder list below has to write the PDF
            // again.
            new File(sharedPdf(page)).delete();
            FoldersActivity folders = TestApp.openFolders(main);
            // Row 0 of the folder list's document list is mailed; sharedPdf still names the
            // current Document, which is "Mail".
            DocumentsTest.contextItem(folders.fragment, 0, R.id.quickmail);
            mail = started(folders).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(read(sharedPdf(page)).contains("Pages: 2"));
        } finally {
            MarketConfig.isLiteVersion = true;
        }
    }

    @Test
    public void aPdfBecomesADocumentOfPagesOnceReadingPdfsIsBought() throws Exception {
        TestApp.document("Common", "Source", 2);
        String pdf = main.getFilesDir() + "/in.pdf";
        // Written with the app's own exporter, so the import reads a two-page PDF in the form the
        // app produces.
        PdfExporter.writePdfToFile(Document.getInstance(), main, pdf, false);
        // Binding is set up before the folders screen opens, and nothing is owned yet, so loading
        // a PDF first shows the purchase offer.
        BillingServiceStandIn store = TestApp.storeReachable();
        FoldersActivity folders = TestApp.openFolders(main);
        android.widget.ListView folderList = folders.findViewById(R.id.folder_list);
        for (int i = 0; i < folderList.getCount(); i++)
            if ("Home".equals(folderList.getAdapter().getItem(i)))
                folders.selectFolder(i);
        TestApp.idle();
        DocsListFragment f = folders.fragment;
        DocumentsTest.menuItem(f, R.id.action_load_pdf);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.purchase_feature), shadowOf(offer).getMessage().toString());
        // Marked as owned before the offer is accepted, so the purchase step finds the feature
        // already bought.
        store.owned("read_pdf_feature");
        TestApp.tap(offer, AlertDialog.BUTTON_POSITIVE);

        DocumentsTest.menuItem(f, R.id.action_load_pdf);
        Intent chooser = shadowOf(folders).getNextStartedActivity();
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The picked PDF becomes a new document in the selected folder, "Home", which had none
        // until now; that is why the count below is 1.
        shadowOf(folders).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pdf))));
        assertEquals(PagesListActivity.class.getName(), started(folders).getComponent().getClassName());
        assertEquals(1, FolderUtils.listSubfolders(main, "Home").size());
        Bitmap second = BitmapFactory.decodeFile(Document.getInstance().getPage(1).getPagePath());
        assertEquals(2, Document.getInstance().pageCount());
        // Page 2 of the source was rgb(40, 0, 0), so its drawn middle must still be dark red.
        assertTrue(Color.red(second.getPixel(second.getWidth() / 2, second.getHeight() / 2)) < 80);
        // The source picture was dark red to its edges, so a near-white corner shows that the page
        // was read back with the paper around the picture. The OR tolerates small deviations:
        // 0xFFF2F5F8 | 0x0f0f0f gives 0xFFFFFFFF, which equals WHITE.
        assertEquals(Color.WHITE, second.getPixel(2, 2) | 0x0f0f0f);

        // A PDF the app is asked to open, on the home screen.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(pdf)), "application/pdf");
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(PagesListActivity.class.getName(), started(opened).getComponent().getClassName());
        // Opened from outside, the PDF lands in "Common", which already held "Source", so it now
        // has 2 subfolders.
        assertEquals(2, FolderUtils.listSubfolders(main, "Common").size());
    }
}
