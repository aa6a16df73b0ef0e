package com.galdatec.filedialog;

import android.app.Activity;

public class FileDialog {
    public FileDialog(Activity activity, FileDialogMode mode, FileSelectListener listener, String[] names) {
    }

    public void show() {
    }
}
