/*
 * Stand-in for the Google Drive Android API (not served): see Drive.
 */
package com.google.android.gms.drive;

import java.io.IOException;
import java.util.Date;

public final class Metadata {
    private final Drive.LocalFile file;

    Metadata(Drive.LocalFile file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public String getTitle() {
        try {
            return file.getTitle();
        } catch (IOException e) {
            return null;
        }
    }

    public Date getModifiedDate() {
        // A missing .bin makes lastModified 0, so the date is the epoch.
        return new Date(file.content.lastModified());
    }
}
