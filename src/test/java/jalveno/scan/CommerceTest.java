/*
 * Robolectric tests of the app's about, help, purchase, advertising, watermark, rating and
 * caller-ID paths. setUp resets the app; each test then builds the screens it needs. The store is
 * unreachable unless a test calls TestApp.storeReachable, whose returned object records buy
 * requests and can mark products as owned. The checks read MarketConfig's static flags, the
 * preferences files that the screens write and the dialogs shown, which they answer with
 * TestApp.tap.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommerceTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.settle();
    }

    /**
     * The about screen may start the mail app wrapped in an ACTION_CHOOSER intent; in that case
     * the inner intent is returned, otherwise the started one, so the checks work either way.
     */
    private static Intent chosen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(next.getAction()) ? (Intent) next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    @Test
    public void aboutShowsTheVersionAndMailsSupport() {
        MainActivity main = TestApp.start();
        shadowOf(main).clickMenuItem(R.id.action_about);

        Dialog about = ShadowDialog.getLatestDialog();
        // The shown version, which the mail subject below also carries after 'Scanner '.
        assertEquals("v.1.0(GP)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.email).performClick();

        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Scanner v.1.0(GP)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void helpShowsThePageOfTheScreen() throws Exception {
        FoldersActivity folders = TestApp.openFolders(TestApp.start());
        shadowOf(folders).clickMenuItem(R.id.action_help);

        Intent next = shadowOf(folders).getNextStartedActivity();
        // Built from the intent that the folders screen started, so the URL checked is the one
        // that screen asked for.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.help_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/folders.html", url);
        // Opening the asset throws if help/folders.html is missing, so this shows that the page
        // named by the URL is packaged with the app.
        help.getAssets().open("help/folders.html").close();
    }

    @Test
    public void aReachableStoreOffersTheFeatureItself() {
        BillingServiceStandIn store = TestApp.storeReachable();
        MainActivity main = TestApp.start();

        // With the store reachable, the offer asks with purchase_feature; the positive button
        // sends one buy request for ocr_feature, after which checkPayment reports it paid.
        HelpNavigator.requirePurchase(main, R.id.ocr_feature);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.purchase_feature), shadowOf(offer).getMessage().toString());
        TestApp.tap(offer, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Collections.singletonList("ocr_feature"), store.buyRequests);
        assertTrue(MarketConfig.checkPayment(main, R.id.ocr_feature));
    }

    @Test
    public void withoutTheStoreTheBuyButtonOpensTheStorePage() {
        MainActivity main = TestApp.start();
        // With no store, the buy button shows notinfree, and the positive button opens detailUrl
        // with ACTION_VIEW.
        main.findViewById(R.id.buy_button).performClick();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notinfree), shadowOf(offer).getMessage().toString());
        TestApp.tap(offer, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MarketConfig.detailUrl, store.getDataString());
    }

    @Test
    public void theLiteVersionOffersTheFullOneForQuickMailAndInterstitialsComeEverySecondPage() throws Exception {
        TestApp.document("Common", "Mail me", 1);
        // Built without an intent, the page screen shows the document just made.
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        shadowOf(page).clickMenuItem(R.id.quickmail);
        assertEquals(page.getString(R.string.notinfree), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(page);
        // fullscreenadrequest rises by one with each page screen: 1 after the first and 2 after
        // the second.
        assertEquals(1, prefs.getInt("fullscreenadrequest", 0));
        Robolectric.buildActivity(PageActivity.class).setup();
        assertEquals(2, prefs.getInt("fullscreenadrequest", 0));
    }

    @Test
    public void aPurchaseResultUnlocksAndTheBindingEndsWithTheScreen() throws Exception {
        TestApp.storeReachable();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestApp.idle();
        // Setup binds one service connection to the store; destroying the screen unbinds it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(MarketConfig.showWatermark);

        // Only productId is filled in; opt_out_ads_watermarks is the product that, as the
        // owned-product test shows, also removes the banner.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"opt_out_ads_watermarks\"}");
        // Called directly with REQUEST_PURCHASE and RESULT_OK, the result the purchase screen
        // would deliver.
        main.onActivityResult(ScanApp.REQUEST_PURCHASE, Activity.RESULT_OK, result);

        assertFalse(MarketConfig.showWatermark);
        // The purchase is also written to the file Xc1 in the app's files dir with the text ok.
        assertEquals("ok", HelpNavigator.readTextFile(main.getFileStreamPath("Xc1").getPath()));
        controller.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidListsCarryABannerAndPaidOnesNone() {
        FoldersActivity unpaid = TestApp.openFolders(TestApp.start());
        // While unpaid, adsplace is shown with the AdView as its first child; once the product is
        // owned, it is gone and empty.
        ViewGroup adsplace = unpaid.findViewById(R.id.adsplace);
        assertEquals(View.VISIBLE, adsplace.getVisibility());
        assertTrue(adsplace.getChildAt(0) instanceof AdView);

        TestApp.storeReachable().owned("opt_out_ads_watermarks");
        FoldersActivity paid = TestApp.openFolders(TestApp.start());
        adsplace = paid.findViewById(R.id.adsplace);
        assertEquals(View.GONE, adsplace.getVisibility());
        assertEquals(0, adsplace.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unpaidPagesAreWatermarked() throws Exception {
        MainActivity main = TestApp.start();
        File shot = new File(main.getCacheDir(), "shot.jpg");
        // An all-white 800x600 page, so any dark pixel found later comes from the watermark.
        Bitmap white = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Page page = new Page(main.getFilesDir().getPath(), shot.getPath(), false);

        // Each save gets its own mutable copy, leaving white untouched for the next one.
        page.saveBitmap(white.copy(Bitmap.Config.ARGB_8888, true), 95, false, true);
        // More than 20 dark pixels in the lower right region mean a mark was drawn; with
        // showWatermark off, the same save leaves none.
        assertTrue(darkPixels(page) > 20);

        MarketConfig.showWatermark = false;
        page.saveBitmap(white.copy(Bitmap.Config.ARGB_8888, true), 95, false, true);
        assertEquals(0, darkPixels(page));
    }

    private static int darkPixels(Page page) {
        // Decodes the saved page and counts pixels whose red channel is below 100, from three
        // quarters of the height and half of the width onward. For 800x600 that is x 400..799 and
        // y 450..599, 60000 pixels in all.
        Bitmap saved = BitmapFactory.decodeFile(page.getPagePath());
        int dark = 0;
        for (int y = saved.getHeight() * 3 / 4; y < saved.getHeight(); y++)
            for (int x = saved.getWidth() / 2; x < saved.getWidth(); x++)
                if (Color.red(saved.getPixel(x, y)) < 100)
                    dark++;
        return dark;
    }

    @Test
    public void theRatingPromptsComeWhenTheyAreDue() {
        // Four days in milliseconds, 345,600,000; the L on 1000 makes the last multiplication a
        // long one.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 6).putLong("date_firstlaunch", fourDaysAgo).commit();
        MainActivity main = TestApp.start();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ratemsg), shadowOf(rate).getMessage().toString());
        TestApp.tap(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MarketConfig.detailUrlPackage, shadowOf(main).getNextStartedActivity().getDataString());

        // leaving: the first time goes straight out and starts the count
        main.onBackPressed();
        // The first back press finishes at once and sets moresoft's ms_launch_count to 1.
        assertTrue(main.isFinishing());
        SharedPreferences moresoft = main.getSharedPreferences("moresoft", 0);
        assertEquals(1, moresoft.getLong("ms_launch_count", 0));

        // Two counted launches, the first four days back, make the next back press show
        // askmoresoft instead; the neutral button still finishes.
        moresoft.edit().putLong("ms_launch_count", 2).putLong("ms_date_firstlaunch", fourDaysAgo).commit();
        MainActivity again = TestApp.start();
        again.onBackPressed();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.askmoresoft), shadowOf(more).getMessage().toString());
        TestApp.tap(more, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(again.isFinishing());
    }

    @Test
    public void callerIdIsOfferedOnPhonesAndTurnsOn() {
        // Without the telephony feature, the caller_id item is hidden.
        assertEquals(View.GONE, TestApp.start().findViewById(R.id.caller_id).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = TestApp.start();
        View item = main.findViewById(R.id.caller_id);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();

        // Clicking the item stores conditions_accepted as true in that preferences file.
        assertTrue(main.getSharedPreferences("calldorado", 0).getBoolean("conditions_accepted", false));
    }
}
