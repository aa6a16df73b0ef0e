/*
 * Stand-in for Google Play services (not served here): outcome of a call, 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0, null);

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        // Negative codes fail here, though the library counts them as success.
        return code == 0;
    }

    public String getStatusMessage() {
        return message;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
