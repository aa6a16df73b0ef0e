package com.galdatec.filedialog;

public enum FileDialogMode {LOAD}
