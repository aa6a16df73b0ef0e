/*
 * Stand-in for the Google Mobile Ads SDK (not served here): a plain, empty banner view. No ad
 * network is reached, so nothing is ever loaded into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Does nothing and makes no check that size and unit id are set, where the SDK throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
    }
}
