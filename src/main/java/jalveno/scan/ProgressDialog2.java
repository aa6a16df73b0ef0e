package jalveno.scan;

import android.app.Activity;
import android.content.Context;

public class ProgressDialog2 {
    public enum SessionListener {PROCESS_CALCBOUNDS, PROCESS_CROP}

    public enum ProcessState {STATE_PROCESSED}

    static SessionListener modeForPreset(int preset) {
        return SessionListener.PROCESS_CROP;
    }

    void setActivity(Activity activity) {
    }

    void open(Context context, SessionListener mode, boolean canRotate, boolean showBackgroundColorsMenu) {
    }

    void openProgress(Context context, boolean indeterminate, int maxSteps) {
    }

    void prepare(Activity activity, boolean indeterminate, int steps) {
    }

    void start(Activity activity) {
    }
}
