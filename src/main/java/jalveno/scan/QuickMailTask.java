package jalveno.scan;

import android.app.Activity;

public class QuickMailTask {
    QuickMailTask(Activity activity, Document document, boolean keepOpen) {
    }
}
