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
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!feature.writeTo(out))
                return false;
        } catch (IOException e) {
            return false;
        }
        Prefs.setSignature(this, file.getPath());
        return true;
    }
}
