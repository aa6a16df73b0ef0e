/*
 * Stand-in for the Google Drive Android API (not served): see Drive.
 */
package com.google.android.gms.drive;

public final class DriveId {
    private final DriveFile file;

    DriveId(DriveFile file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return file;
    }
}
