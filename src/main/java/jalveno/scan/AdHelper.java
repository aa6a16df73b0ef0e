/*
 * Shows ads in an activity: a banner placed into the adsplace container, and an interstitial on
 * every second request. Both paths do nothing unless adsEnabled is 1. The interstitial request
 * counter lives in the default shared preferences, so the alternation carries over between
 * launches.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
  static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
  static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  static String trackingId = "YOUR_TRACKING_ID";
  static String secondaryId = "YOUR_SECONDARY_ID";

  /**
   * Only the value 1 turns ads on. Any other value makes createBannerAd return null and leaves
   * showInterstitialAd only counting.
   */
  static int adsEnabled = 1;

  /**
   * Returns the banner, or null when ads are off. The ad is still requested when no adsplace
   * container exists, so the caller may get a view that is attached nowhere.
   */
  public static View createBannerAd(Activity activity) {
    AdView adView = null;
    // loads the AsyncTask class before the ad view is created
    try {
      Class.forName("android.os.AsyncTask");
    } catch (Throwable e) {
    }

    if (adsEnabled == 1) {
      adView = new AdView(activity);
      adView.setAdUnitId(AdHelper.bannerAdUnitId);
      adView.setAdSize(AdSize.BANNER);

      LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adsplace);
      if (layout != null) {
        // add the adView to it
        layout.addView(adView);
      }

      // Initiate a generic request to load it with an ad
      adView.loadAd(new AdRequest.Builder().build());
    }
    return adView;
  }

  public static void showInterstitialAd(final Activity activity) {
    // The counter is read, incremented and committed before anything else, so calls alternate. The
    // 1st and 3rd calls only count; the 2nd and 4th load an ad (i = 2 gives 2 % 2 == 0).
    int i = PreferenceManager.getDefaultSharedPreferences(activity).getInt("fullscreenadrequest", 0) + 1;
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
    edit.putInt("fullscreenadrequest", i);
    edit.commit();
    if (i % 2 == 0) {
      if (adsEnabled == 1) {
        final InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(interstitialAdUnitId);

        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial
        interstitial.loadAd(adRequest);

        // The listener shows the ad as soon as loading ends, so no further call is needed to
        // display it.
        interstitial.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            if (interstitial.isLoaded()) {
              interstitial.show();
            }
          }
        });

      }

    }
  }
}
