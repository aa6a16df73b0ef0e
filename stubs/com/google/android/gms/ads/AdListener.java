/*
 * Stand-in for the Google Mobile Ads SDK (not served here): ad events; the stand-in sends none.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists, and nothing here ever calls it.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
