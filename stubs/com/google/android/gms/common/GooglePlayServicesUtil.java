/*
 * Stand-in for Google Play services (not served here): the static helpers, answered by
 * GoogleApiAvailability of this folder.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /** Only a missing service could be fixed by the user (by installing it). */
    public static boolean isUserRecoverableError(int errorCode) {
        // The library also counts an update required or a disabled service as recoverable.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }

    /** The stand-in ships no third-party licence texts. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
