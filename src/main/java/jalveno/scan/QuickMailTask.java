/*
 * Writes the document's PDF in the background and then offers it to a mail app. The constructor
 * fixes the PDF path from the document's file title. work() writes the PDF to that path.
 * onFinished() reads only that path: it reports an error if no file is there, otherwise it builds
 * an ACTION_SEND intent with recipient, subject, body and the file's URI and opens a chooser.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Writes the document's PDF and hands it to a mail app, addressed to the home mail of the
 * settings with the home mail text (and today's date when that is on).
 */
public class QuickMailTask extends ProgressTask {
    private final Activity activity;
    private final Document document;
    private final String pdfPath;

    QuickMailTask(Activity activity, Document document, boolean keepOpen) {
        super(activity);
        this.activity = activity;
        this.document = document;
        // The path is fixed once here, so the file written in work() and the file attached in
        // onFinished() are always the same one.
        this.pdfPath = HelpNavigator.getPdfPath(activity, document.getFileTitle());
    }

    @Override
    void work() {
        PdfExporter.writePdfToFile(document, activity, pdfPath, false);
    }

    @Override
    void onFinished() {
        // A missing file means the write did not happen; the user gets the error and no chooser
        // opens.
        if (!new File(pdfPath).exists()) {
            ScanApp.showError(activity);
            return;
        }
        String text = Prefs.getHomeMailText(activity);
        // With the date option on, the body gets one more line: a text "Thanks" becomes "Thanks",
        // a line break, then today's date in the default locale's date style.
        if (Prefs.isHomeMailDate(activity))
            text += "\n" + DateFormat.getDateInstance().format(new Date());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // EXTRA_EMAIL takes an array of addresses; here it holds the single home address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Prefs.getHomeMail(activity)});
        intent.putExtra(Intent.EXTRA_SUBJECT, document.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, HelpNavigator.fileUri(activity, new File(pdfPath)));
        // Without this grant the app picked in the chooser could not read the attached file URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.quickmail)));
    }
}
