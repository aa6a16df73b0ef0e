package jalveno.scan;

import android.app.Activity;

public class BatchOptionsDialog {
    BatchOptionsDialog(Activity activity, String folder) {
    }
}
