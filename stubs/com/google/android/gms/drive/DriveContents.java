/*
 * Stand-in for the Google Drive Android API (not served): see Drive.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    OutputStream getOutputStream();

    InputStream getInputStream();

    PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet);

    void discard(GoogleApiClient client);
}
