/*
 * Shows the entries of one folder in an AlertDialog, and clicking a folder shows a new dialog for
 * it. entries and labels are built in pairs, so a click's index picks the matching File. The
 * current folder is a field, so reopening the same FileDialog starts where the last one stopped.
 * Files are reported with the flag false; in FOLDER_SAVE_IMG, OK reports the folder shown and
 * whether its path is an app's own storage.
 */
package com.galdatec.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the folders of the device's storage in a list. LOAD picks a file (one of the given
 * names, when names are given); FOLDER_SAVE_IMG picks the folder shown. The listener's flag
 * tells that the folder picked lies in an app's own storage and goes when the app is removed.
 */
public class FileDialog {
    private final Activity activity;
    private final FileDialogMode mode;
    private final FileSelectListener listener;
    private final List<String> names;
    /**
     * The starting folder; clicks on folders replace it.
     */
    private File folder = Environment.getExternalStorageDirectory();

    public FileDialog(Activity activity, FileDialogMode mode, FileSelectListener listener, String[] names) {
        this.activity = activity;
        this.mode = mode;
        this.listener = listener;
        this.names = names == null ? null : Arrays.asList(names);
    }

    public void show() {
        final List<File> entries = new ArrayList<File>();
        List<String> labels = new ArrayList<String>();
        // A ".." entry appears only when there is a parent, so nothing is offered above a root.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            labels.add("..");
        }
        // listFiles gives null for a folder that can't be listed, and then only ".." is shown.
        File[] children = folder.listFiles();
        if (children != null) {
            // Sorted by path, so the order is the order of the names.
            Arrays.sort(children);
            for (File child : children) {
                // Folders always show; files show only in LOAD, and only under one of the given
                // names, matched exactly.
                boolean wanted = child.isDirectory() ||
                        (mode == FileDialogMode.LOAD && (names == null || names.contains(child.getName())));
                if (wanted && !child.isHidden()) {
                    entries.add(child);
                    labels.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(folder.getPath())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File entry = entries.get(which);
                        if (entry.isDirectory()) {
                            folder = entry;
                            show();
                        } else {
                            // The flag is always false for a picked file.
                            listener.onFileSelected(entry.getPath(), false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (mode == FileDialogMode.FOLDER_SAVE_IMG) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onFileSelected(folder.getPath(), isAppStorage(folder));
                }
            });
        }
        builder.show();
    }

    private static boolean isAppStorage(File folder) {
        // The "/" appended lets the folder ".../Android/data" itself match as well as the folders
        // inside it.
        String path = folder.getPath() + "/";
        return path.contains("/Android/data/") || path.contains("/Android/obb/");
    }
}
