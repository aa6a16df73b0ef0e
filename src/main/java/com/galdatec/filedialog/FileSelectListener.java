/*
 * Receives the path FileDialog picked and its app-storage flag.
 */
package com.galdatec.filedialog;

public interface FileSelectListener {
    void onFileSelected(String path, boolean flag);
}
