/*
 * Describes the store and purchase setup for the build, plus the paid state the screens read.
 * Static fields hold the store type, whether this is a lite build, the store and server addresses,
 * and the watermark flag. checkPayment decides whether a feature is still locked by asking the
 * BillingManager that the activity exposes through ValueHolder. refreshWatermarkOptions stores
 * that answer for the ads and watermarks feature in showWatermark.
 */
package jalveno.scan;

import android.app.Activity;

/**
 * The store this build is sold through and the purchase state the screens read. The static side
 * describes the build; an instance is the Samsung in-app purchase, which a Google build does not
 * offer.
 */
public class MarketConfig {
    enum MarketType {GOOGLE_PLAY, SAMSUNG_APPS, SLIDE_ME, AMAZON, NO_MARKET}

    enum PaymentType {GOOGLE_INAPP, SAMSUNG_INAPP, NO_INAPP}

    static MarketType marketType = MarketType.GOOGLE_PLAY;
    static PaymentType paymentType = PaymentType.GOOGLE_INAPP;
    /**
     * This is evaluated once when the class initializes, from the initial marketType.
     */
    static boolean samsungMode = marketType == MarketType.SAMSUNG_APPS;
    static boolean isLiteVersion = true;

    /** Store page of the full version; "" when there is none. */
    static String detailUrl = "market://details?id=jalveno.scan.full";
    /** Store page where this app is rated. */
    static String detailUrlPackage = "market://details?id=jalveno.scan";
    /** Store page listing the developer's other apps. */
    static String developerUrl = "market://search?q=pub:Jalveno";
    static String supportEmail = "support@example.com";

    /** Folder under external storage that holds tessdata. */
    static String ocrDataFolder = "OCR";
    /** Where the OCR language packs (index.txt, code.zip) are served. */
    static String ocrServerUrl = "https://ocr.example.com/packs/";
    /** Where the translation service (getLangs, translate) answers. */
    static String translateServerUrl = "https://translate.yandex.net/api/v1.5/tr.json/";
    /** null: Dropbox itself; else a server that answers the Dropbox API in its place. */
    static String dropboxServerUrl = null;
    /** Where the Drive REST API answers. */
    static String driveServerUrl = "https://www.googleapis.com/";

    /** Unpaid: ads are shown and pages are watermarked. */
    static boolean showWatermark = true;

    public MarketConfig() {
        // This recomputes samsungMode, so a marketType changed after class initialization is
        // picked up whenever an instance is created.
        samsungMode = marketType == MarketType.SAMSUNG_APPS;
    }

    /**
     * True while the feature is still locked, i.e. a payment is needed. The purchase state is
     * known to the BillingManager that the screen holds; without one the feature stays locked.
     */
    static boolean checkPayment(Activity activity, int featureId) {
        // An activity that is not a ValueHolder, or one that holds something other than a
        // BillingManager, leaves every feature locked.
        Object value = activity instanceof ValueHolder ? ((ValueHolder) activity).getValue() : null;
        if (!(value instanceof BillingManager))
            return true;
        BillingManager billing = (BillingManager) value;
        if (featureId == R.id.opt_out_ads_watermarks)
            return !billing.isOptOutAdsUnlocked(activity);
        if (featureId == R.id.read_pdf_feature)
            return !billing.isPdfFeatureUnlocked(activity);
        if (featureId == R.id.ocr_feature)
            return !billing.isOcrFeatureUnlocked(activity);
        // Any other feature id counts as locked.
        return true;
    }

    static void refreshWatermarkOptions(Activity activity) {
        // showWatermark stays true until the ads and watermarks opt-out is unlocked for this
        // activity.
        showWatermark = checkPayment(activity, R.id.opt_out_ads_watermarks);
    }

    static boolean isAdsEnabled() {
        // Any nonzero value turns ads on.
        return AdHelper.adsEnabled != 0;
    }

    boolean canPurchase(Activity activity) {
        return false;
    }

    void buyReadPdf(Activity activity) {
    }

    void buyOcr(Activity activity) {
    }

    void buyAdsWatermarkOptOut(Activity activity) {
    }
}
