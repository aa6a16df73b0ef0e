/*
 * Stand-in for the Play Store's in-app billing service: a store that is reachable, supports
 * in-app products, and in which nothing has been bought. Its purchase screen is never offered:
 * a purchase request is answered "user cancelled". Only a test's own call to owned() makes a
 * product count as bought.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps bought products in a set that only owned() fills and nothing ever empties.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Set<String> owned = new HashSet<String>();
    /** Each product a purchase was asked for, in order. */
    public final List<String> buyRequests = new ArrayList<String>();

    /** For tests only: the product counts as bought from now on. */
    public void owned(String sku) {
        owned.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyRequests.add(sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return result;
    }

    /** The app's token is "inapp:<package>:<sku>". */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = purchaseToken.substring(purchaseToken.lastIndexOf(':') + 1);
        // Unlike the store, consuming leaves the product owned, so a second consume of the same
        // token also gives RESULT_OK.
        return owned.contains(sku) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
