/*
 * Works on the signatures folder under the app's files directory, creating it on every call.
 * countSignatures counts the PNGs there. newSignatureFile starts one past that count and steps up
 * until a name is free. With sign1 and sign3 present, the count is 2, so sign3 is tried, then
 * sign4 is returned, and the gap at sign2 is not reused.
 */
package jalveno.scan;

import android.content.Context;

import java.io.File;

/**
 * The user's signatures: transparent PNGs in the app's signatures folder. The current one is
 * Prefs' cursignature.
 */
public class SignatureFiles {
    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "signatures");
        // Makes sure the folder exists before it is listed or written to; a folder that already
        // exists is left as it is.
        folder.mkdirs();
        return folder;
    }

    static int countSignatures(Context context) {
        String[] names = folder(context).list((dir, name) -> name.endsWith(".png"));
        // list returns null when the folder cannot be read; that counts as no signatures.
        return names == null ? 0 : names.length;
    }

    /** A file for one more signature: sign1.png, sign2.png, ... */
    static File newSignatureFile(Context context) {
        int n = countSignatures(context) + 1;
        File file;
        while ((file = new File(folder(context), "sign" + n + ".png")).exists())
            n++;
        return file;
    }
}
