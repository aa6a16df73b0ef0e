package jalveno.scan;

import android.content.Context;

public class SignatureFiles {
    static int countSignatures(Context context) {
        return 0;
    }
}
