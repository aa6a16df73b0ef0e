package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import android.preference.PreferenceManager;
import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.OcrPackServer;
import standin.TranslateServer;

/**
 * OCR through the machine's Tesseract (Debian's tesseract-ocr-eng), language packs from the
 * pack server stand-in, translations from the translation stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    /**
     * Set by tests that start the app; packs and translations are replaced in every setUp and
     * stopped in tearDown.
     */
    MainActivity main;
    OcrPackServer packs;
    TranslateServer translations;

    /** Debian's Tesseract data. */
    static File debianTessdata() {
        // Takes the first version folder under /usr/share/tesseract-ocr that holds
        // eng.traineddata; the assertion's message names the package that provides it.
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        for (File version : versions)
            if (new File(version, "tessdata/eng.traineddata").exists())
                return new File(version, "tessdata");
        throw new AssertionError("apt-get install tesseract-ocr-eng");
    }

    static File installed() {
        // The app's pack folder on external storage, MarketConfig.ocrDataFolder plus tessdata; its
        // parent is what firstPath is expected to return once English is installed.
        return new File(Environment.getExternalStorageDirectory(), MarketConfig.ocrDataFolder + "/tessdata");
    }

    @Before
    public void setUp() throws Exception {
        // The app's state and the static language list are reset so that one test's packs do not
        // carry into the next.
        TestApp.reset();
        LanguagePacks.languages.clear();
        packs = new OcrPackServer(debianTessdata());
        // Only en, de and fr are served, and the translation test's expected dialog entries depend
        // on this set.
        translations = new TranslateServer("en", "de", "fr");
        MarketConfig.ocrServerUrl = packs.url();
        MarketConfig.translateServerUrl = translations.url();
        // The permissions are granted up front so no permission prompt interrupts the tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() throws Exception {
        // Pending work is settled first so that the test's background tasks finish before the
        // servers they may call are stopped.
        TestApp.settle();
        packs.stop();
        translations.stop();
    }

    /** English, as if installed before this start. */
    static void installEnglish() throws Exception {
        // Copies the machine's English data straight into the app's folder, the way an earlier
        // install would have left it.
        installed().mkdirs();
        Files.copy(new File(debianTessdata(), "eng.traineddata").toPath(), new File(installed(), "eng.traineddata").toPath());
    }

    /** An image with lines of print. */
    static String print(String... lines) throws Exception {
        // Each line gets 250 px plus a 250 px margin, with baselines at 280 + 250·i: two lines
        // give a 750 px high image with baselines at 280 and 530.
        Bitmap b = Bitmap.createBitmap(1400, 250 * lines.length + 250, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(90);
        for (int i = 0; i < lines.length; i++)
            new Canvas(b).drawText(lines[i], 60, 280 + 250 * i, paint);
        // The file name depends only on the line count, so two images with the same number of
        // lines overwrite the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print" + lines.length + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** A page with a line of print. */
    static Page printedPage(String words) throws Exception {
        // createDocument builds the document singleton around the image; the title set next is why
        // the save test expects Letter.txt.
        Document.createDocument(RuntimeEnvironment.getApplication(), print(words), false, "Common");
        Document.getInstance().setTitle("Letter");
        Document.getInstance().save();
        return Document.getInstance().getPage(0);
    }

    /** The app started with English installed, and a page of print recognized. */
    void recognizedPage() throws Exception {
        installEnglish();
        main = TestApp.start();
        // The page is recognized with main as its context, so the later tests start from a page
        // that already has OCR text.
        printedPage("Hello scanner world").runOcr(main);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent started(Activity activity) throws InterruptedException {
        // The wait only peeks, so the started intent is still there for getNextStartedActivity to
        // consume and return.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLanguageIsInstalledOnceBoughtAndRemovedAlone() throws Exception {
        BillingServiceStandIn store = TestApp.storeReachable();
        main = TestApp.start();
        shadowOf(main).clickMenuItem(R.id.install_ocr);
        // The offer list appears only after its data arrives, hence the wait for a list view
        // rather than just a dialog.
        TestApp.waitFor(() -> latest() != null && latest().getListView() != null);
        AlertDialog list = latest();
        // Before anything is bought, the install list has one entry, English.
        assertEquals(1, list.getListView().getCount());
        assertEquals("English", list.getListView().getItemAtPosition(0));
        shadowOf(list).clickOnItem(0);
        TestApp.idle();
        AlertDialog offer = latest();
        assertEquals(main.getString(R.string.purchase_feature), shadowOf(offer).getMessage().toString());
        store.owned("ocr_feature");
        TestApp.tap(offer, AlertDialog.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.install_ocr);
        // The wait compares against both earlier dialogs, so it continues only once a new list is
        // shown.
        TestApp.waitFor(() -> latest() != list && latest() != offer);
        shadowOf(latest()).clickOnItem(0);
        // firstPath stays null until a pack is installed; the installed file must then have the
        // same length as the source.
        TestApp.waitFor(() -> LanguagePacks.firstPath(main) != null);
        assertEquals(new File(debianTessdata(), "eng.traineddata").length(), new File(installed(), "eng.traineddata").length());

        // Danish beside its Fraktur variant: removing Danish leaves the variant.
        Files.write(new File(installed(), "dan.traineddata").toPath(), new byte[1]);
        Files.write(new File(installed(), "dan-frak.traineddata").toPath(), new byte[1]);
        LanguagePacks.scanInstalled(main);
        shadowOf(main).clickMenuItem(R.id.uninstall_ocr);
        AlertDialog remove = latest();
        // Danish and its Fraktur variant are separate entries, and removing Danish must delete
        // dan.traineddata alone.
        assertEquals("Danish", remove.getListView().getItemAtPosition(0));
        shadowOf(remove).clickOnItem(0);
        assertFalse(new File(installed(), "dan.traineddata").exists());
        assertTrue(new File(installed(), "dan-frak.traineddata").exists());
        assertEquals("[Danish Fraktur, English]", java.util.Arrays.toString(LanguagePacks.getNames()));
    }

    @Test
    public void thePrintOnAPageIsRecognizedWithTheLanguagesKnownFromTheStart() throws Exception {
        installEnglish();
        main = TestApp.start();
        // With English already installed at startup, firstPath is the parent of the tessdata
        // folder.
        assertEquals(installed().getParent(), LanguagePacks.firstPath(main));

        Page page = printedPage("Hello scanner world");
        PageActivity screen = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        shadowOf(screen).clickMenuItem(R.id.ocr);
        // The OCR menu item starts TranslatedTextActivity with the recognized words in the TEXT
        // extra.
        Intent text = started(screen);
        assertEquals(TranslatedTextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Hello scanner world", text.getStringExtra("TEXT").trim());
        // Three words are counted for three printed words, and the page's HTML output carries hOCR
        // word spans.
        assertEquals(3, page.getOcrWordCount());
        assertTrue(HelpNavigator.readTextFile(page.getHtmlPath()).contains("ocrx_word"));
        assertEquals("eng", Document.getInstance().readOcrText(screen));

        // A language whose pack is not installed: no text, as without any pack.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("ocrlanguage", "deu").commit();
        shadowOf(screen).clickMenuItem(R.id.ocr);
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.no_ocr_text), ShadowToast.getTextOfLatestToast());

        // A page the user stopped is not recognized.
        Document.getInstance().setOrientationAll(1);
        assertEquals(0, page.runOcr(screen)[0]);

        // A page whose image is gone: no text.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("ocrlanguage", "eng").commit();
        Page gone = TestApp.document("Common", "Gone", 1).getPage(0);
        new File(gone.getPagePath()).delete();
        assertEquals(0, gone.runOcr(screen)[0]);
    }

    @Test
    public void theTextIsCopiedSavedAndTranslated() throws Exception {
        recognizedPage();
        // The recognized text is saved with the document so that the doc_text menu item has text
        // to show.
        Document.getInstance().saveOcrText(main);
        PageActivity screen = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        shadowOf(screen).clickMenuItem(R.id.doc_text);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        // The text screen is built straight from the captured intent, so it gets the same TEXT
        // extra the page screen sent.
        TranslatedTextActivity text = Robolectric.buildActivity(TranslatedTextActivity.class, shown).setup().get();
        String words = shown.getStringExtra("TEXT");
        assertTrue(words.startsWith("Hello scanner world"));

        shadowOf(text).clickMenuItem(R.id.copy_text);
        assertEquals(words, ((ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        shadowOf(text).clickMenuItem(R.id.save_text);
        Intent ask = shadowOf(text).getNextStartedActivity();
        // Without export folders, save_text asks another app for a target, suggesting the document
        // title plus .txt; the returned file URI receives the text.
        assertEquals("Letter.txt", ask.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(text.getFilesDir(), "words.txt");
        shadowOf(text).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(words, new String(Files.readAllBytes(target.toPath())));
        shadowOf(text).clickMenuItem(R.id.save_text);
        ask = shadowOf(text).getNextStartedActivity();
        // A target inside a missing folder cannot be written, and the failure is reported with the
        // cantsdcard toast instead of being thrown.
        shadowOf(text).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(text.getFilesDir(), "gone/words.txt"))));
        assertEquals(text.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());

        // With use_export_folders on, save_text shows the app's own name dialog, and the text is
        // written as Notes.txt in the pages folder.
        PdfTest.setting("use_export_folders", true);
        shadowOf(text).clickMenuItem(R.id.save_text);
        android.app.Dialog name = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) name.findViewById(R.id.fileName)).setText("Notes");
        name.findViewById(R.id.fileSaveLoad).performClick();
        assertEquals(words, HelpNavigator.readTextFile(ScanApp.getPagesFolder(text) + "/Notes.txt"));

        shadowOf(text).clickMenuItem(R.id.translate);
        TestApp.waitFor(() -> latest().getListView() != null);
        AlertDialog targets = latest();
        // German comes first among the translation targets for an English document.
        assertEquals("German", targets.getListView().getItemAtPosition(0));
        shadowOf(targets).clickOnItem(0);
        // Picking row 0 and pressing the positive button starts the translation screen with the
        // original text and a LINK extra, and the chosen index 0 is stored as the translate-to
        // preference.
        TestApp.tap(targets, AlertDialog.BUTTON_POSITIVE);
        Intent translated = started(text);
        assertEquals(words, translated.getStringExtra("TEXT"));
        assertNotNull(translated.getStringExtra("LINK"));
        assertEquals(0, Prefs.getTranslateTo(text));

        // Two languages of the document that translate into the same one: it is offered once.
        PreferenceManager.getDefaultSharedPreferences(text).edit().putString("ocrlanguage", "eng+deu").commit();
        // saveOcrText runs again after the preference change, so the document's languages are read
        // anew before translate is offered.
        Document.getInstance().saveOcrText(text);
        shadowOf(text).clickMenuItem(R.id.translate);
        TestApp.waitFor(() -> latest() != targets && latest().getListView() != null);
        assertEquals(3, latest().getListView().getCount());

        // A language that the service translates from nowhere is named.
        PreferenceManager.getDefaultSharedPreferences(text).edit().putString("ocrlanguage", "tha").commit();
        Document.getInstance().saveOcrText(text);
        // The current dialog is captured before the click so the wait can tell the new one apart;
        // progress dialogs shown in the meantime are passed over.
        AlertDialog offered = latest();
        shadowOf(text).clickMenuItem(R.id.translate);
        TestApp.waitFor(() -> latest() != offered && !(latest() instanceof android.app.ProgressDialog));
        // The message is cant_translate_from followed by the language's English name.
        assertEquals(text.getString(R.string.cant_translate_from) + " Thai", shadowOf(latest()).getMessage().toString());

        // An error without an exception is reported, not thrown.
        OcrActions.showException(text, null);
        assertEquals(text.getString(R.string.service_unavailable), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void theRecognizedTextIsUnderThePdfPage() throws Exception {
        recognizedPage();
        Document.getInstance().addPage(print("Scanned with care", "on the second page"), false);
        Document.getInstance().getPage(1).runOcr(main);
        // With add_text_to_pdf on, the export puts the recognized words of both pages under the
        // page images.
        PdfTest.setting("add_text_to_pdf", true);
        String pdf = main.getFilesDir() + "/text.pdf";
        PdfExporter.writePdfToFile(Document.getInstance(), main, pdf, false);
        PdfTest.read(pdf);
        // each word fits its box: the lines keep their order and their words stay apart
        String text = PdfTest.run("pdftotext", "-layout", pdf, "-").trim().replaceAll("[ \\f]+", " ").replaceAll("\\s*\\n\\s*", "|");
        assertEquals("Hello scanner world|Scanned with care|on the second page", text);
    }
}
