/*
 * The two browsing modes FileDialog supports: picking a file, or a folder.
 */
package com.galdatec.filedialog;

public enum FileDialogMode {LOAD, FOLDER_SAVE_IMG}
