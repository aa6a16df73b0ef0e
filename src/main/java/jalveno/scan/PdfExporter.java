package jalveno.scan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public class PdfExporter {
    static void showEncryptDialog(Activity activity, View.OnClickListener onOk) {
    }

    static void writePdfToFile(Document document, Activity activity, String path, boolean encrypt) {
    }

    static void importPdf(Activity activity, boolean newDocument, String path) {
    }

    static void pickPdf(Fragment fragment, boolean newDocument, String folder) {
    }

    static void printCurrentPage(Activity activity) {
    }

    static void printDocument(Activity activity) {
    }

    static void savePdf(Fragment fragment) {
    }

    static void onSaveResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
    }

    static void onImportResult(Activity activity, int requestCode, int resultCode, Intent data, boolean newDocument, String folder) {
    }
}
