package jalveno.scan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.calroren.mycamera2.Camera2Activity;

import standin.DriveServer;
import standin.DropboxServer;
import standin.OcrPackServer;
import standin.TranslateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Starts the app the way a user does: the manifest's MAIN/LAUNCHER activity, then one step for
 * each entry of -Dsteps, comma separated: a view id name (in the open dialog first), "menu:name"
 * for a menu item (on the bottom toolbar when it shows it), "list:name:n" for row n of a list ("android.list" for the platform's
 * list id) and "long:name:n" to press it long (its context menu), "dialog:yes|no|later" for a button of the open alert, "back", "shot" for the
 * camera taking a picture, "text:id:value" to type into a field (an empty id: the first text field
 * of the open dialog or screen), "pick:file[+file]" to answer the last intent for another app
 * (gallery, file picker, "save as") with that file (a path, or a file of the run's folder; a
 * missing image is made) and "signin:dropbox" for the web sign-in's redirect to the Dropbox sign-in
 * screen. A permission prompt is answered "allow" through the platform's request; a screen that a
 * step starts is opened over a paused one, and a screen that finishes hands its result back and
 * the one below is resumed. Each screen (and an open dialog) is written as a PNG into
 * -Dscreenshots (default target/screenshots); the toasts and the intents for other apps are printed.
 * The hosts it provides: the store's billing service, the OCR language-pack server (Debian's
 * Tesseract data), the translation service, the Dropbox API and the Drive REST API (stand-ins of
 * stubs/), and a back camera whose
 * shot is a photo of a white page on a dark table. Not part of the test run:
 *   mvn -q test -Dtest=LaunchApp [-Dsteps=open_documents] [-Dscreenshots=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {
    /**
     * Open screens with the top one first; push and peek work at the head, so peek is the screen
     * the user sees.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * The intent that opened each screen, kept in step with screens so that its head always
     * belongs to the head of screens; settle pops it to address a finished screen's result to the
     * screen below.
     */
    private final Deque<Intent> requests = new ArrayDeque<Intent>();
    /** The last intent started for another app (gallery, file picker, browser), and its sender. */
    private Intent outside;
    /**
     * The activity that started outside; a pick or signin step needs settle to have recorded an
     * outside intent first, and the pick's answer goes to this activity even if it is no longer on
     * top.
     */
    private Activity outsideFrom;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is found by resolving MAIN/LAUNCHER inside the app's own package, so the
        // manifest decides which screen opens first.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        // open loads the activity by the component's class name, so the resolved activity is made
        // the intent's explicit target.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bind to the store's billing intent is answered by the shadow application with
        // BillingServiceStandIn, so the app's purchase calls reach it in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
        // One back-facing camera with flash and two output sizes, 4000x3000 and 1600x1200,
        // registered under id "0"; the shot step bypasses it and hands photo() straight to the
        // preview.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1600, 1200)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        // These MarketConfig URLs are static fields, and they are all set before the first screen
        // is opened.
        MarketConfig.ocrServerUrl = new OcrPackServer(OcrTest.debianTessdata()).url();
        MarketConfig.translateServerUrl = new TranslateServer("en", "de", "fr", "es").url();
        File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        // the servers' files stay in the run's folder
        MarketConfig.dropboxServerUrl = new DropboxServer(new File(dir, "dropbox")).url();
        MarketConfig.driveServerUrl = new DriveServer(new File(dir, "drive-rest")).url();
        open(main);
        // The first screenshot is named 0-<activity class>; later ones take the step's number and
        // text.
        save(top(), new File(dir, "0-" + top().getClass().getSimpleName()));

        // An empty property yields no steps at all, because splitting an empty string would yield
        // one empty step.
        String steps = System.getProperty("steps", "");
        int n = 0;
        android.widget.Toast toast = null;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            Activity activity = top();
            // A dialog counts as open only while it is showing, since the latest dialog may
            // already be dismissed; a "dialog:" step casts it to AlertDialog and presses positive
            // for yes, negative for no and neutral for any other ending.
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean inDialog = dialog != null && dialog.isShowing();
            android.support.v7.widget.Toolbar bar = activity.findViewById(id("split_toolbar"));
            // The item is looked up from the text after the first colon on every step; for a step
            // without a colon indexOf gives -1, so substring(0) is the whole step, and for steps
            // other than menu: the result is unused.
            android.view.MenuItem onBar = bar == null ? null : bar.getMenu().findItem(id(step.substring(step.indexOf(':') + 1)));
            // A menu item visible on the bottom toolbar is performed through that toolbar's menu;
            // otherwise the activity's options menu item is clicked through its shadow.
            if (step.startsWith("menu:") && onBar != null && onBar.isVisible())
                bar.getMenu().performIdentifierAction(onBar.getItemId(), 0); // the item shown on the bottom toolbar
            else if (step.startsWith("menu:"))
                shadowOf(activity).clickMenuItem(id(step.substring(5)));
            else if (step.equals("back"))
                activity.onBackPressed();
            else if (step.startsWith("list:") || step.startsWith("long:")) {
                String[] p = step.split(":");
                // For "list:files:3", p is ["list","files","3"]; a list with that id in the open
                // dialog wins over one on the screen.
                android.widget.ListView list = inDialog && dialog.findViewById(id(p[1])) != null
                        ? (android.widget.ListView) dialog.findViewById(id(p[1])) : activity.findViewById(id(p[1]));
                // row is an adapter position, but getChildAt counts only visible children, so the
                // first visible position is subtracted: row 5 with row 3 at the top is child 2.
                int row = Integer.parseInt(p[2]);
                if (p[0].equals("long"))
                    list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
                else
                    list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
            } else if (step.startsWith("text:")) {
                // A limit of 3 keeps colons inside the typed value: "text:name:a:b" types "a:b".
                String[] p = step.split(":", 3);
                View root = inDialog ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                // An empty id takes the first EditText found depth-first under the dialog's or
                // screen's window; a named id not found there falls back to the activity.
                View field = p[1].isEmpty() ? firstEdit(root) : root.findViewById(id(p[1]));
                if (field == null)
                    field = activity.findViewById(id(p[1]));
                ((android.widget.TextView) field).setText(p[2]);
            } else if (step.startsWith("pick:")) {
                // "pick:a.jpg+b.jpg" gives two names: the first becomes the result's data, and
                // every name, the first included, becomes an item of the ClipData, the way a
                // multi-select picker answers.
                String[] names = step.substring(5).split("\\+");
                Intent picked = new Intent().setData(Uri.fromFile(pickFile(dir, names[0])));
                if (names.length > 1) {
                    // A single file is answered with data only; ClipData is added only for two or
                    // more names.
                    picked.setClipData(ClipData.newRawUri("", picked.getData()));
                    for (int i = 1; i < names.length; i++)
                        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(pickFile(dir, names[i]))));
                }
                // The result is delivered against the recorded outside intent, so the sender can
                // match it to the request it made.
                shadowOf(outsideFrom).receiveResult(outside, Activity.RESULT_OK, picked);
            } else if (step.equals("signin:dropbox")) {
                // the web sign-in's redirect back to the app, with the state that the SDK sent
                Uri web = outside.getData();
                // The redirect scheme is "db-" plus the sign-in address's k parameter; the state
                // is encoded again because getQueryParameter returned it decoded, and newIntent
                // delivers the redirect to the top screen.
                screens.peek().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + web.getQueryParameter("k")
                        + "://1/connect?oauth_token=oauth2:&oauth_token_secret=launch-token&uid=1&state="
                        + Uri.encode(web.getQueryParameter("state")))));
            } else if (step.equals("shot"))
                ((Camera2Activity) activity).getPreview().savePicture(photo());
            else if (step.startsWith("dialog:"))
                ((AlertDialog) dialog).getButton(step.endsWith("yes") ? AlertDialog.BUTTON_POSITIVE
                        : step.endsWith("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
            else if (inDialog && dialog.findViewById(id(step)) != null)
                dialog.findViewById(id(step)).performClick();
            else
                activity.findViewById(id(step)).performClick();
            // settle runs after every step so that screens the step started or finished are in
            // place before the screenshot is taken.
            settle();
            // The assignment inside the condition updates toast only when a new toast has
            // appeared, so each toast is printed once.
            if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Colons and slashes become underscores so the step can be part of a file name: step 2
            // "list:files:3" on MainActivity saves 2-list_files_3-MainActivity.png.
            save(top(), new File(dir, (++n) + "-" + step.replaceAll("[:/]", "_") + "-" + top().getClass().getSimpleName()));
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    /** Opens a screen of the app; the one below is paused. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // Only explicit intents can be opened, because the class is loaded by the component's
        // class name.
        String name = intent.getComponent().getClassName();
        // Clearing happens only when a screen of that class is already on the stack; otherwise the
        // flag has no effect and the screen opens on top.
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && screens.stream().anyMatch(screen -> screen.get().getClass().getName().equals(name));
        // The current top is paused before anything closes or opens, as the platform pauses the
        // screen being left.
        if (!screens.isEmpty())
            screens.peek().pause();
        // FLAG_ACTIVITY_CLEAR_TOP: the screens down to the one of that class close, and it opens anew
        while (clear) {
            // Each pass closes the top screen together with its request, and the loop stops after
            // closing the screen of the requested class: with C on top of B on top of A and target
            // B, C and B close and a new B opens over A.
            requests.pop();
            ActivityController<? extends Activity> closed = screens.pop();
            close(closed);
            clear = !closed.get().getClass().getName().equals(name);
        }
        // setup drives the new activity through create, start and resume; its intent is pushed
        // right after so the two stacks stay paired.
        screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
        requests.push(intent);
        idle();
    }

    /** An intent's action, data and extras (a chooser's intent with its own). */
    static String describe(Intent intent) {
        // A missing action is printed as "null".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
            text.append(' ').append(intent.getData());
        android.os.Bundle extras = intent.getExtras();
        // Arrays of objects are printed element by element; any other value, primitive arrays
        // included, uses its own toString.
        for (String key : extras == null ? java.util.Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    /** A screen closes, and the windows of its dialogs go with it. */
    private static void close(ActivityController<? extends Activity> screen) {
        // The screen is stopped and then destroyed; its dialogs are dismissed afterwards so that a
        // later step does not take a leftover showing dialog as the open one.
        screen.stop().destroy();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == screen.get())
                dialog.dismiss();
    }

    /** A file that a pick answers with: a path as given, else one in the run's folder (an image is made). */
    static File pickFile(File dir, String name) throws Exception {
        // A name containing a slash is a path as given; a bare name lives in the run's folder.
        File file = name.contains("/") ? new File(name) : new File(dir, name);
        // Only a missing bare name ending in .jpg, .jpeg or .png, in any case, is created, and it
        // gets the photo's JPEG bytes even for .png; other missing names are returned as they are.
        if (!name.contains("/") && !file.exists() && name.matches("(?i).*\\.(jpe?g|png)"))
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(photo());
            }
        return file;
    }

    /**
     * Depth-first search in child order that includes the view itself; it returns null when there
     * is no EditText, and for a view that is not a group the loop does not run at all.
     */
    static View firstEdit(View view) {
        if (view instanceof android.widget.EditText)
            return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View edit = firstEdit(((android.view.ViewGroup) view).getChildAt(i));
            if (edit != null)
                return edit;
        }
        return null;
    }

    /** Answers prompts, hands results back and follows started screens until nothing moves. */
    private void settle() throws Exception {
        // Always runs 100 rounds, each sleeping 20 ms between two looper idles, so work from
        // background threads has time to post to the main looper; each round handles at most one
        // finished screen or one started intent.
        for (int round = 0; round < 100; round++) {
            idle();
            Thread.sleep(20);
            idle();
            Activity activity = top();
            // The bottom screen is never popped, even when it finishes, because a result needs a
            // screen below to receive it.
            if (activity.isFinishing() && screens.size() > 1) {
                // the finished screen hands its result back and the one below comes back
                ActivityController<? extends Activity> finished = screens.pop().pause();
                Intent request = requests.pop();
                shadowOf(top()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                screens.peek().resume();
                close(finished);
                // The next round starts over, so the resumed screen is idled before its own
                // started intents are read.
                continue;
            }
            // getNextStartedActivity removes the intent it returns, so each started intent is
            // handled once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
                allowPermissions(activity, next);
            else if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName()))
                open(next);
            else if (next != null) {
                System.out.println("intent for another app: " + describe(next));
                // Only the last outside intent is kept; a newer one replaces it.
                outside = next;
                outsideFrom = activity;
            }
        }
    }

    /** An id of the app, or of the platform when the name starts with "android.". */
    static int id(String name) {
        // "android.list" looks up "list" among the platform's ids, and any other name among the
        // jalveno.scan ids; getIdentifier returns 0 for an unknown name.
        return name.startsWith("android.") ? RuntimeEnvironment.getApplication().getResources().getIdentifier(name.substring(8), "id", "android")
                : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "jalveno.scan");
    }

    static void idle() {
        // Runs the tasks due on the main looper now; delayed tasks wait for later rounds of
        // settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the camera sees: a white page with a line of print, on a dark table. */
    static byte[] photo() {
        // The 1600x1200 size matches the camera's smaller output size; the page is an 800x900
        // white rectangle from (400,150) to (1200,1050) on a dark brown-grey ground, with a line
        // of black 48 px text near its top left.
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 50, 40));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Canvas c = new Canvas(b);
        c.drawRect(400, 150, 1200, 1050, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        c.drawText("Invoice 2026", 480, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, the form a camera picture is saved in.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The user answers the platform's permission prompt with "allow"; its result goes back as the platform's does. */
    static void allowPermissions(Activity activity, Intent prompt) {
        // The requested names come from the prompt intent, and the result reuses them in the same
        // order.
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(names);
        // One PERMISSION_GRANTED entry per name, the same shape the platform's result carries.
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The grant is recorded on the application before the result is delivered, so permission
        // checks made while the result is handled already pass.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
        idle();
    }

    static void save(Activity activity, File name) throws Exception {
        // The screen goes to <name>.png, and an open dialog, drawn from its own window, to
        // <name>-dialog.png.
        save(activity.getWindow().getDecorView(), new File(name.getPath() + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            save(dialog.getWindow().getDecorView(), new File(name.getPath() + "-dialog.png"));
    }

    static void save(View root, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size; a view that has not been laid out has
        // width 0, and createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
