/*
 * Helpers every Robolectric test here shares. reset puts the app's statics and the FileProvider's
 * cached roots back to a fresh state, and settle waits for the app's own threads, so that no test
 * leaks into the next. Main-looper idling and waitFor polling let the test thread see the results
 * of posted and background work. Other helpers build colour-coded documents, bind the billing
 * service, walk from the home screen to the folders screen, and answer permission prompts. The
 * order a test needs is reset, then start, then the steps, and settle last.
 */
package jalveno.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.android.vending.billing.BillingServiceStandIn;

/**
 * What tests share: a fresh app state per test (the app's statics outlive a Robolectric test),
 * the user's answer to a permission prompt, and the way from the start to a screen.
 */
class TestApp {

    static void reset() throws Exception {
        // The field is private, so it is set through reflection and put back to -1 for each test;
        // a value from an earlier test would otherwise carry over.
        Field f = ScanApp.class.getDeclaredField("pageBufferSize");
        f.setAccessible(true);
        f.setInt(null, -1);
        ScanApp.lastError = ScanApp.ErrorCode.ERROR_OK;
        ScanApp.closeSessions();
        // The FileProvider keeps the roots it found first, those of an earlier test's folders.
        f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    /** A tap on a button of the alert; the alert handles it on the main looper. */
    static void tap(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper now, including those the tasks themselves
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's own threads of a test (list loaders, progress tasks) end, and what they post is
     * handled, within that test: posted later, it would reach the next test's start.
     */
    static void settle() throws InterruptedException {
        // One five-second deadline is shared by all the threads waited on, so settle cannot take
        // much longer than that in total.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread != Thread.currentThread() && Arrays.toString(thread.getStackTrace()).contains("jalveno.scan."))
                thread.join(Math.max(1, end - System.currentTimeMillis()));
        idle();
    }

    /** Makes the store's billing service reachable: the stand-in, where nothing is bought yet. */
    static BillingServiceStandIn storeReachable() {
        BillingServiceStandIn store = new BillingServiceStandIn();
        // This is the intent the app binds with; the shadow returns the given object as the bound
        // service for it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Waits (running the main looper) until a background task has made the condition true. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep, about five seconds, while background
        // threads run on their own.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle and check, so a condition met during the final sleep still passes.
        idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** A JPEG of one colour in the cache folder. */
    static String jpeg(String name, int width, int height, int color) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // Every pixel is set to one colour before compressing at quality 90, so decoded pixels
        // stay close to it.
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A document that the app's own Document code makes: a title and pages of one colour. */
    static Document document(String folder, String title, int pages) throws java.io.IOException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The first page is always white; the file name p0 is reused on each call, so each call
        // overwrites the JPEG of the one before.
        Document.createDocument(context, jpeg("p0", 400, 600, android.graphics.Color.WHITE), false, folder);
        Document doc = Document.getInstance();
        // Page i is rgb(40·i, 0, 0): for three pages that gives white, rgb(40, 0, 0) and rgb(80,
        // 0, 0). A count of 0 or 1 still yields the single white page.
        for (int i = 1; i < pages; i++)
            doc.addPage(jpeg("p" + i, 400, 600, android.graphics.Color.rgb(40 * i, 0, 0)), false);
        // The title is set before save, so the saved document and its PDF file name carry it.
        doc.setTitle(title);
        doc.save();
        return doc;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** "Open documents" on the home screen, storage allowed: the folders screen. */
    static FoldersActivity openFolders(MainActivity main) {
        main.findViewById(R.id.open_documents).performClick();
        idle();
        // A prompt appears only when storage is not yet allowed; it must be answered before the
        // folders screen is started.
        if (shadowOf(main).getLastRequestedPermission() != null)
            allowPermissions(main, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The folders screen is built from the intent the home screen started, so any extras the
        // home screen put in reach it.
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, next).setup().get();
        idle();
        return folders;
    }

    /** Checks that the prompt asked for the permission, then answers it with "allow". */
    static void allowPermissions(Activity activity, String expected) {
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails when the last prompt did not ask for the expected permission.
        if (!Arrays.asList(request.requestedPermissions).contains(expected))
            throw new AssertionError("no prompt for " + expected);
        // Every requested permission is granted, not just the expected one, both in the shadow's
        // state and in the result passed to the activity.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivered the way the system would after "allow", with the request's own code, so the
        // activity resumes what it asked permission for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
    }
}
