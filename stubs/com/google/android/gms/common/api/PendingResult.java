/*
 * Stand-in for Google Play services (not served here): a call's result, computed when it is
 * awaited (on the caller's thread) or, with a callback, on a worker thread and then handed to the
 * callback on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<R extends Result> {
    private final Callable<R> call;

    public PendingResult(Callable<R> call) {
        this.call = call;
    }

    /**
     * Works on any thread, the main one included, which the library refuses; a failure escapes as
     * IllegalStateException, not as a failed Status.
     */
    public R await() {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                final R result = await();
                main.post(new Runnable() {
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }
}
