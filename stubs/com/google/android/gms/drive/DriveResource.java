/*
 * Stand-in for the Google Drive Android API (not served): see Drive.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    PendingResult<Status> delete(GoogleApiClient client);
}
