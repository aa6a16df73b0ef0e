/*
 * Turns a document's page images into a PDF and hands that file to saving or printing. It also
 * turns a picked PDF back into page images. Every output path runs writePdfToFile or writePdf
 * inside a ProgressTask's work(), then judges success in onFinished() by a flag or by whether the
 * file still exists, since a failed write deletes it. Encryption is a second pass over the
 * finished file with PdfBox, using the static password that showEncryptDialog stored, so the
 * dialog must close before the write starts. Failures are reported through ScanApp.lastError and
 * ScanApp.errorMessage and shown with ScanApp.showError.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calroren.pdfview.PdfPageRenderer;
import com.galdatec.generator.PageGenerator;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PDF out (share, save, print) through one of the two writers, and PDF in as page images.
 */
public class PdfExporter {
    /** Imported pages are rendered at this resolution on the paper size of the settings. */
    static final int IMPORT_DPI = 150;

    /** The password of the last encrypt dialog; kept for the next one when savepdfpassword is on. */
    private static String password = "";

    /**
     * Asks for the password that writePdfToFile encrypts with, then runs onOk.
     */
    static void showEncryptDialog(final Activity activity, final View.OnClickListener onOk) {
        final EditText input = new EditText(activity);
        // The input shows its characters only when the view-password preference is on; otherwise
        // it masks them.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (Prefs.isViewPdfPassword(activity) ?
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // The last password is offered again only when saving it is enabled; otherwise the field
        // starts empty, though the static field keeps the old value until the next OK.
        if (Prefs.isSavePdfPassword(activity))
            input.setText(password);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pdf_password)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is stored before onOk runs, because onOk leads to
                        // writePdfToFile, which reads this field; Cancel leaves the field as it
                        // was and skips onOk.
                        password = input.getText().toString();
                        onOk.onClick(input);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Writes the document's pages, one to a sheet of the paper size in the settings. Encryption
     * needs the new converter, whose dialog asked for the password. On failure no file is left
     * and ScanApp.lastError says so.
     */
    static void writePdfToFile(Document document, Activity activity, String path, boolean encrypt) {
        // Pages go into an array so that writePdf can equally be given a single page, as
        // printCurrentPage does.
        Page[] pages = new Page[document.pageCount()];
        for (int i = 0; i < pages.length; i++)
            pages[i] = document.getPage(i);
        boolean newConverter = Prefs.isUseNewPdfConverter(activity);
        // Encryption runs only after a successful write, with the new converter and a non-empty
        // password; with the old converter or an empty password the file stays unencrypted even
        // when encrypt is true.
        if (writePdf(activity, pages, path) && encrypt && newConverter && password.length() > 0)
            encryptFile(activity, path);
    }

    /**
     * With the new converter, the pages' recognized text goes under their images when
     * add_text_to_pdf is on.
     */
    private static boolean writePdf(Context context, Page[] pages, String path) {
        // Both writers are built from the two values fillPaperSize stores, so changing the paper
        // size in the settings changes every exported sheet.
        float[] paper = new float[2];
        Prefs.fillPaperSize(context, paper);
        boolean written = false;
        try {
            if (Prefs.isUseNewPdfConverter(context)) {
                boolean addText = Prefs.isAddTextToPdf(context);
                if (addText) {
                    com.galdatec.pdf.PdfWriter.setLanguage(Prefs.getOcrLanguage(context));
                    // PdfBox-Android's font metrics (the text's widths) are read from its assets
                    PDFBoxResourceLoader.init(context.getApplicationContext());
                }
                com.galdatec.pdf.PdfWriter writer = new com.galdatec.pdf.PdfWriter(paper[0], paper[1]);
                for (int i = 0; i < pages.length; i++) {
                    // finishPage closes the previous sheet before each further image, so n pages
                    // take n−1 calls and the last sheet is never finished inside this loop.
                    if (i > 0)
                        writer.finishPage();
                    writer.drawImage(pages[i].getPagePath());
                    if (addText) {
                        // The text box is fitted from the image's own pixel size: computeFit fills
                        // box with four values that drawOcrText gets in the same order, so the
                        // text is placed by the fit the writer uses for that image.
                        Point size = HelpNavigator.getImageSize(pages[i].getPagePath());
                        int[] box = new int[4];
                        writer.computeFit(size.x, size.y, box);
                        pages[i].drawOcrText(new PageGenerator(writer), box[0], box[1], box[2], box[3]);
                    }
                }
                // The output file is opened only after every page is drawn, so an exception while
                // drawing leaves no file behind.
                OutputStream out = new FileOutputStream(path);
                written = writer.writeTo(out);
                out.close();
            } else {
                PdfWriter writer = new PdfWriter(paper[0], paper[1], new FileOutputStream(path));
                // written starts true and every addImage and the final save are ANDed in, so one
                // failed page makes the whole result false while the remaining pages are still
                // tried.
                written = true;
                for (Page page : pages)
                    written &= writer.addImage(page.getPagePath());
                written &= writer.save();
            }
        } catch (Exception e) {
            // Only the message is kept here; the error code is set below together with the delete.
            ScanApp.errorMessage = e.getMessage();
        }
        // A failed or partial file is deleted, which lets callers test success by whether the path
        // exists, as printDocument, pickPlace and onSaveResult do.
        if (!written) {
            ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
            new File(path).delete();
        }
        return written;
    }

    private static void encryptFile(Context context, String path) {
        // The written file is moved aside to path + ".plain" so the encrypted result can be saved
        // under the original name; the plain copy is deleted on every outcome.
        File plain = new File(path + ".plain");
        try {
            new File(path).renameTo(plain);
            PDFBoxResourceLoader.init(context.getApplicationContext());
            PDDocument pdf = PDDocument.load(plain);
            // The same password serves as owner and user password, with default permissions and a
            // 128-bit key.
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            pdf.protect(policy);
            pdf.save(new File(path));
            pdf.close();
        } catch (Exception e) {
            ScanApp.errorMessage = e.getMessage();
            ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
            // On failure the path is deleted so no unencrypted file remains under the expected
            // name.
            new File(path).delete();
        }
        plain.delete();
    }

    /**
     * Renders each page of the PDF into a page of a new document in the default folder
     * (newDocument) or of the current one, then opens the pages. Reading PDFs is bought.
     */
    static void importPdf(final Activity activity, final boolean newDocument, final String path) {
        // The short form passes an empty folder name, which the class doc calls the default
        // folder.
        importPdf(activity, newDocument, path, "");
    }

    private static void importPdf(final Activity activity, final boolean newDocument, final String path, final String folder) {
        // When checkPayment returns true the purchase screen is shown and nothing is read; pickPdf
        // makes the same check before the picker opens.
        if (MarketConfig.checkPayment(activity, R.id.read_pdf_feature)) {
            HelpNavigator.requirePurchase(activity, R.id.read_pdf_feature);
            return;
        }
        new ProgressTask(activity) {
            // Counts pages that reached a document; it decides both which page creates the new
            // document and whether the pages list opens.
            private int imported = 0;

            @Override
            void work() {
                float[] paper = new float[2];
                Prefs.fillPaperSize(activity, paper);
                try {
                    PdfPageRenderer renderer = new PdfPageRenderer(activity, path);
                    for (int i = 0; i < renderer.getPageCount(); i++) {
                        // Each page is rendered at IMPORT_DPI times the paper values: for 8.27 by
                        // 11.69 that is 1240 by 1753 pixels, truncated by the int cast.
                        Bitmap bitmap = renderer.renderPage((int) (paper[0] * IMPORT_DPI), (int) (paper[1] * IMPORT_DPI), i);
                        String image = HelpNavigator.getJpgPath(activity, "pdfpage");
                        OutputStream out = new FileOutputStream(image);
                        // The bitmap is recycled right after compressing at JPEG quality 90, so
                        // only one page's pixels are held at a time.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                        bitmap.recycle();
                        // The page takes the file over.
                        if (newDocument && imported == 0)
                            Document.createDocument(activity, image, true, folder);
                        else
                            Document.getInstance().addPage(image, true);
                        // Only the first imported page creates the new document; later pages, and
                        // every page without newDocument, go to Document.getInstance().
                        imported++;
                    }
                    renderer.close();
                } catch (Exception e) {
                    // An error on any page ends the loop, but pages already imported stay in the
                    // document and onFinished still opens them.
                    ScanApp.errorMessage = e.getMessage();
                    ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
                }
            }

            @Override
            void onFinished() {
                // showError runs on every finish; the pages list opens when at least one page
                // arrived, even after a later error.
                ScanApp.showError(activity);
                if (imported > 0)
                    activity.startActivity(new Intent(activity, PagesListActivity.class));
            }
        };
    }

    /**
     * Lets the user pick a PDF; the result comes back to the fragment under ScanApp.requestFilter.
     */
    static void pickPdf(Fragment fragment, boolean newDocument, String folder) {
        if (MarketConfig.checkPayment(fragment.getActivity(), R.id.read_pdf_feature)) {
            HelpNavigator.requirePurchase(fragment.getActivity(), R.id.read_pdf_feature);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser's result arrives in the fragment's onActivityResult with
        // ScanApp.requestFilter, which onImportResult checks.
        fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.action_load_pdf)),
                ScanApp.requestFilter);
    }

    static void onImportResult(Activity activity, int requestCode, int resultCode, Intent data, boolean newDocument, String folder) {
        // Results for other requests, cancelled picks and intents without data are ignored.
        if (requestCode != ScanApp.requestFilter || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        // A null path means the content could not be copied, and the import is skipped without a
        // message.
        String path = localPath(activity, data.getData());
        if (path != null)
            importPdf(activity, newDocument, path, folder);
    }

    /**
     * A file's own path, or a copy in the cache of what a content URI holds.
     */
    static String localPath(Activity activity, Uri uri) {
        // A file URI whose path exists is read in place; other URIs, such as content URIs whose
        // path names no real file, are copied first.
        if (uri.getPath() != null && new File(uri.getPath()).exists())
            return uri.getPath();
        String path = HelpNavigator.getPdfPath(activity, "import");
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(path);
            // The copy moves up to 8192 bytes at a time until read returns no bytes; any exception
            // returns null and the caller skips the import.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            in.close();
            out.close();
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    static void printCurrentPage(final Activity activity) {
        final Document document = Document.getInstance();
        // The page number is 1-based: with getCurrentPage() at 2 and title "Scan" the name is
        // "Scan Page 3", which after sanitizing also names the PDF.
        final String name = document.getFileTitle() + " Page " + Integer.toString(Document.getCurrentPage() + 1);
        final String path = HelpNavigator.getPdfPath(activity, HelpNavigator.sanitizeFileName(name));
        new ProgressTask(activity) {
            private boolean written;

            @Override
            void work() {
                // Only the current page is written, and never encrypted, since writePdf is called
                // directly.
                written = writePdf(activity, new Page[]{document.getPage(Document.getCurrentPage())}, path);
            }

            @Override
            void onFinished() {
                print(activity, written, name, path);
            }
        };
    }

    static void printDocument(final Activity activity) {
        final Document document = Document.getInstance();
        final String path = HelpNavigator.getPdfPath(activity, document.getFileTitle());
        new ProgressTask(activity) {
            @Override
            void work() {
                // The whole document is written without encryption; success is read back as the
                // file's existence, since a failed write deletes it.
                writePdfToFile(document, activity, path, false);
            }

            @Override
            void onFinished() {
                print(activity, new File(path).exists(), document.getFileTitle(), path);
            }
        };
    }

    /**
     * Hands the written PDF to the system's print dialog.
     */
    private static void print(Activity activity, boolean written, final String name, final String path) {
        // On failure the error left by the writer is shown and no print job starts.
        if (!written) {
            ScanApp.showError(activity);
            return;
        }
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(name, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                // No page count is set, so the document reports an unknown count; true marks the
                // layout as changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                // The whole file is copied whatever page ranges are asked for, and ALL_PAGES
                // reports that every page was written.
                if (HelpNavigator.copyFileToStream(path, new FileOutputStream(destination.getFileDescriptor())))
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                else
                    callback.onWriteFailed(null);
            }
        }, null);
    }

    /**
     * Asks where to save the document's PDF (ScanApp.REQUEST_SAVE_PDF). With export folders, or
     * when no app picks places, it goes straight into the PDF folder.
     */
    static void savePdf(final Fragment fragment) {
        final Activity activity = fragment.getActivity();
        // The password is asked for only when encryption is on and the new converter is used, the
        // same condition under which writePdfToFile encrypts.
        if (Prefs.isPdfEncryption(activity) && Prefs.isUseNewPdfConverter(activity)) {
            showEncryptDialog(activity, new View.OnClickListener() {
                public void onClick(View view) {
                    pickPlace(fragment);
                }
            });
        } else {
            pickPlace(fragment);
        }
    }

    private static void pickPlace(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        final String title = Document.getInstance().getFileTitle();
        try {
            // Throwing here sends export folders down the same direct-save branch that runs when
            // no app handles ACTION_CREATE_DOCUMENT.
            if (Prefs.isUseExportFolders(activity))
                throw new ActivityNotFoundException();
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, title + ".pdf");
            fragment.startActivityForResult(intent, ScanApp.REQUEST_SAVE_PDF);
        } catch (ActivityNotFoundException e) {
            // The direct save writes into the PDF folder under the document title, e.g. title
            // "Scan" gives Scan.pdf there, and success is judged by the file's existence.
            final String path = ScanApp.getPdfFolder(activity) + "/" + title + ".pdf";
            new ProgressTask(activity) {
                @Override
                void work() {
                    writePdfToFile(Document.getInstance(), activity, path, Prefs.isPdfEncryption(activity));
                }

                @Override
                void onFinished() {
                    saved(activity, new File(path).exists(), path);
                }
            };
        }
    }

    static void onSaveResult(Fragment fragment, int requestCode, int resultCode, final Intent data) {
        final Activity activity = fragment.getActivity();
        // The PDF is first written to the path getPdfPath gives, then copied into the place the
        // user chose through the content resolver.
        final String path = HelpNavigator.getPdfPath(activity, Document.getInstance().getFileTitle());
        new ProgressTask(activity) {
            private boolean copied;

            @Override
            void work() {
                writePdfToFile(Document.getInstance(), activity, path, Prefs.isPdfEncryption(activity));
                try {
                    // copied stays false when the write left no file or the copy failed; an
                    // exception while opening the target also sets ERROR_FILE.
                    copied = new File(path).exists() &&
                            HelpNavigator.copyFileToStream(path, activity.getContentResolver().openOutputStream(data.getData()));
                } catch (Exception e) {
                    ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
                }
            }

            @Override
            void onFinished() {
                // The confirmation names the chosen URI rather than the local file.
                saved(activity, copied, data.getData().toString());
            }
        };
    }

    private static void saved(Activity activity, boolean written, String where) {
        if (!written) {
            ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
            ScanApp.showError(activity);
            return;
        }
        // Only a path that exists as a local file is media-scanned; a URI string names no local
        // file, so saves through the picker skip the scan.
        if (new File(where).exists())
            new MediaScanTrigger(activity, new File(where));
        Toast.makeText(activity, activity.getString(R.string.filesaved) + " " + where, Toast.LENGTH_LONG).show();
    }
}
