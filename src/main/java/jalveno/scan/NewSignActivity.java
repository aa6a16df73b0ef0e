/*
 * Lets the user draw a signature on a blank sheet instead of a page, since loadsPage is false.
 * save() writes the drawing to a new signature file and records its path in Prefs as the current
 * signature.
 */
package jalveno.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature drawn on a blank sheet; Done keeps it as a new signature file and makes it the
 * current one.
 */
public class NewSignActivity extends DrawActivity {

    @Override
    String featureName() {
        return "sign";
    }

    @Override
    boolean loadsPage() {
        return false;
    }

    @Override
    boolean save() {
        File file = SignatureFiles.newSignatureFile(this);
        boolean written = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An IOException from opening or writing leaves written false, so the file is deleted
            // below.
            written = feature.writeTo(out);
        } catch (IOException e) {
        }
        // nothing drawn (or not written): no signature file is left
        if (!written) {
            file.delete();
            return false;
        }
        Prefs.setSignature(this, file.getPath());
        return true;
    }
}
