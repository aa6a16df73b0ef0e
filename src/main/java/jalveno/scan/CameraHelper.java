/*
 * Runs Android runtime permission checks for the scanner's camera, storage, backup, export and
 * language-pack actions, then starts the action that needed them. Each request method builds an
 * anonymous PermissionRequest whose onGranted overloads hold that action, and stores it in the
 * static pendingRequest. The PermissionRequest constructor either calls onGranted at once or asks
 * the system. The system's answer reaches the action only through onRequestPermissionsResult or
 * onRequestPermissionsResultFromFragment, which call onGranted on whatever pendingRequest holds at
 * that moment. A denied overlay permission detours through the overlay settings screen under
 * request code 9 before the action runs.
 */
package jalveno.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

public class CameraHelper {
    /**
     * Only one request is held at a time, because each request method overwrites this field. If
     * two requests overlap, the answer to the first runs the second's action. A request granted
     * inside its own constructor runs before this assignment, while the field still holds the
     * previous request.
     */
    public static PermissionRequest pendingRequest = null;

    /**
     * Code 1 asks for the camera and both storage permissions. On grant it initializes ScanApp,
     * refreshes the watermark options and launches the camera, passing the isSystemCamera
     * preference read from hostActivity. Only onGranted(Activity) acts, because the request is
     * built from an activity.
     */
    static void requestCameraPermission(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 1,
                view, R.string.permission_camera) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                MarketConfig.refreshWatermarkOptions(activity);
                CameraLauncher.launch(
                        activity, Prefs.isSystemCamera(hostActivity), false);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    /**
     * Fragment form of the camera request. The constructor sees a Fragment, so the granted path
     * calls onGranted(Fragment), which launches from the fragment with the preference read from
     * its activity. No ScanApp or watermark step runs here.
     */
    static void requestCameraPermissionFromFragment(final Fragment fragment, View view) {
        pendingRequest = new PermissionRequest(fragment, new String[] {
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 1,
                view, R.string.permission_camera) {

            @Override
            public void onGranted(Activity activity) {


            }

            @Override
            public void onGranted(Fragment fragment) {

                CameraLauncher.launchFromFragment(fragment, Prefs.isSystemCamera(
                        fragment.getActivity()), false);
            }
        };

    }

    /**
     * Same three permissions under code 2. On grant it initializes ScanApp and opens a
     * BatchOptionsDialog on hostActivity with an empty string.
     */
    static void requestCameraForSession(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 2,
                view, R.string.permission_camera) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                new BatchOptionsDialog(hostActivity, "");
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    /**
     * Resets DocsListFragment.lastClickedPosition to -1 before either screen opens.
     */
    private static void openFileBrowser(Activity activity) {
        DocsListFragment.lastClickedPosition = -1;

        // With the folders preference set it opens FoldersActivity, otherwise DocumentsActivity
        // with an empty folder_id extra. FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the
        // task to the top and closes the activities above it, rather than stacking another.
        if (Prefs.isUseFolders(activity)) {
            Intent intent = new Intent(activity, FoldersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        else {
            Intent intent = new Intent(activity, DocumentsActivity.class);
            intent.putExtra("folder_id", "");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * Storage only, under code 3. On grant it initializes ScanApp and opens the document browser
     * on hostActivity.
     */
    static void requestStoragePermission(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 3,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                openFileBrowser(hostActivity);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    /**
     * Code 4 storage request whose action imports through PdfExporter.importPdf with the captured
     * path. The onGranted parameter shadows the outer activity, so the activity handed to
     * onGranted is the one used.
     */
    static void requestStoragePermissionForPath(final Activity activity, View view, final String path) {
        pendingRequest = new PermissionRequest(activity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 4,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                PdfExporter.importPdf(activity, true, path);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    /**
     * Fragment form sharing code 4. It calls PdfExporter.pickPdf on the fragment with the captured
     * path instead of importPdf.
     */
    static void requestStoragePermissionForPathFromFragment(final Fragment fragment, View view, final String path) {
        pendingRequest = new PermissionRequest(fragment, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 4,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {

            }

            @Override
            public void onGranted(Fragment fragment) {
                PdfExporter.pickPdf(fragment, true, path);
            }
        };

    }

    /**
     * Code 5 storage request that initializes ScanApp and then opens ImagePicker on the activity.
     * The fragment form below opens the picker on the fragment without the initialize step.
     */
    static void requestStorageForFileAction(final Activity activity, View view) {
        pendingRequest = new PermissionRequest(activity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                ImagePicker.openPicker(activity);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    static void requestStorageForFileActionFromFragment(final Fragment fragment, View view) {
        pendingRequest = new PermissionRequest(fragment, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {

            }

            @Override
            public void onGranted(Fragment fragment) {
                ImagePicker.openPicker(fragment);
            }
        };

    }

    /**
     * Storage under code 5, like the backup and restore requests that follow. The code is shared,
     * so only pendingRequest tells them apart. This one starts a BACKUP_STORE backup on
     * hostActivity.
     */
    static void requestStorageForBackupStore(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                (new BackupManager()).startBackup(hostActivity,
                        BackupManager.BackupTarget.BACKUP_STORE);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    /**
     * Restores from storage. The restore requests refresh watermark options before restoring,
     * while the backup requests do not.
     */
    static void requestStorageForBackupRestore(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                MarketConfig.refreshWatermarkOptions(activity);
                (new BackupManager()).restoreFromStorage(hostActivity);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    /**
     * Same as the store backup, but with the BACKUP_STORE_SEND target.
     */
    static void requestStorageForBackupSend(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                (new BackupManager()).startBackup(hostActivity,
                        BackupManager.BackupTarget.BACKUP_STORE_SEND);
            }

            @Override
            public void onGranted(Fragment fragment) {

            }
        };

    }

    /**
     * INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install, so only the
     * storage pair can reach the system prompt, which the storage rationale text matches. On grant
     * this starts a BACKUP_DROPBOX backup. The three requests below follow the same pattern for
     * Dropbox restore and for Google Drive backup and restore.
     */
    static void requestNetworkForDropbox(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5, view,
                R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                (new BackupManager()).startBackup(hostActivity,
                        BackupManager.BackupTarget.BACKUP_DROPBOX);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    static void requestNetworkForDropboxRestore(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5, view,
                R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                MarketConfig.refreshWatermarkOptions(activity);
                (new BackupManager()).restoreFromDropbox(hostActivity);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    static void requestNetworkForGoogleDrive(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5, view,
                R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                (new BackupManager()).startBackup(hostActivity,
                        BackupManager.BackupTarget.BACKUP_GOOGLE_DRIVE);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    static void requestNetworkForDriveRestore(final Activity hostActivity, View view) {
        pendingRequest = new PermissionRequest(hostActivity, new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5, view,
                R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                MarketConfig.refreshWatermarkOptions(activity);
                (new BackupManager()).restoreFromDrive(hostActivity);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    /**
     * The send-link service preference is read twice, once for the permission list and once for
     * the rationale. A value of 0 adds GET_ACCOUNTS and uses permission_account; any other value
     * leaves it out and uses permission_internet. The request is built from the fragment, so on
     * grant onGranted(Fragment) exports the current Document through the fragment's activity.
     */
    static void requestAccountPermission(final Fragment hostFragment, final View view) {
        String[] permissions;
        if (Prefs.getSendLinkService(hostFragment.getActivity()) == 0) {
            permissions = new String[] { Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        else {
            permissions = new String[] { Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        pendingRequest =
                new PermissionRequest(hostFragment, permissions,
                        5, view,
                        (Prefs.getSendLinkService(hostFragment.getActivity()) == 0 ?
                                R.string.permission_account :
                                R.string.permission_internet)) {

                    @Override
                    public void onGranted(Activity activity) {

                    }

                    @Override
                    public void onGranted(Fragment fragment) {
                        Document.getInstance().exportDocument(
                                hostFragment.getActivity());
                    }
                };

    }

    /**
     * Although it takes a fragment, the request is built from the fragment's activity. The
     * constructor therefore calls onGranted(Activity), and ActivityCompat sends the system answer
     * to the activity. Both overloads share the current PDF from an activity. This is the only
     * request that uses code 10.
     */
    static void requestStorageForPdfShare(final Fragment hostFragment, View view) {
        pendingRequest = new PermissionRequest(hostFragment.getActivity(), new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 10,
                view, R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                Document.getInstance().sharePdf(activity);
            }

            @Override
            public void onGranted(Fragment fragment) {
                Document.getInstance().sharePdf(hostFragment.getActivity());
            }
        };

    }

    /**
     * Network and storage under code 5. On grant it initializes ScanApp, refreshes watermark
     * options and shows the LanguagePacks install dialog.
     */
    static void requestNetworkForOcrInstall(final Activity activity, View view) {
        pendingRequest = new PermissionRequest(activity, new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE }, 5, view,
                R.string.permission_storage) {

            @Override
            public void onGranted(Activity activity) {
                ScanApp.initialize(activity);
                MarketConfig.refreshWatermarkOptions(activity);
                LanguagePacks.showInstallDialog(activity);
            }

            @Override
            public void onGranted(Fragment fragment) {


            }
        };

    }

    /**
     * For codes other than 9, the answer is read from the two arrays, walked in step, stopping at
     * the first denial that is not SYSTEM_ALERT_WINDOW. Example: {CAMERA, WRITE_EXTERNAL_STORAGE}
     * with {GRANTED, DENIED} stops at index 1 and shows the no-permission dialog, while both
     * GRANTED calls pendingRequest.onGranted(activity). An empty permissions array leaves
     * hasPermission true and also runs the action. The method returns true in every case.
     */
    public static boolean onRequestPermissionsResult(Activity activity,
                                                  int requestCode, String[] permissions, int[] grantResults) {
        // Code 9 is the code openOverlaySettings uses. This branch decides from the current
        // overlay setting, not from grantResults, and before API 23 overlays count as allowed;
        // the permission arrays are not looked at.
        if (requestCode == 9) {
            boolean canDraw = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                canDraw = Settings.canDrawOverlays(activity);
            }
            if (!canDraw)
                CameraHelper.showNoPermissionDialog(activity);
            else {
                pendingRequest.onGranted(activity);
            }
            return true;
        }

        int i = 0;
        boolean hasPermission = true;
        boolean hasSystemPermission = false;
        for (String permission : permissions) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denied SYSTEM_ALERT_WINDOW does not fail the set. On API 23 and up with
                // overlays still off, it only sets hasSystemPermission, and the user is sent to
                // the overlay settings screen; the code 9 result from that screen later decides
                // whether the action runs. Otherwise the denial is ignored.
                if (permission.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                            && !Settings.canDrawOverlays(activity))
                        hasSystemPermission = true;
                }
                else {
                    hasPermission = false;
                    break;
                }
            }
            i++;
        }
        if (hasPermission) {
            if (hasSystemPermission) {
                CameraHelper.openOverlaySettings(activity);
            }
            else {
                pendingRequest.onGranted(activity);
            }
        }
        else
            CameraHelper.showNoPermissionDialog(activity);
        return true;
    }

    /**
     * Fragment twin of onRequestPermissionsResult, with the same code 9 branch and loop. The
     * activity used for checks and dialogs is fragment.getActivity(), and a grant runs
     * onGranted(Fragment).
     */
    public static boolean onRequestPermissionsResultFromFragment(Fragment fragment,
                                                          int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9) {
            boolean canDraw = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                canDraw = Settings.canDrawOverlays(fragment.getActivity());
            }
            if (!canDraw)
                CameraHelper.showNoPermissionDialog(fragment.getActivity());
            else {
                pendingRequest.onGranted(fragment);
            }
            return true;
        }

        int i = 0;
        boolean hasPermission = true;
        boolean hasSystemPermission = false;
        for (String permission : permissions) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permission.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                            && !Settings.canDrawOverlays(fragment.getActivity()))
                        hasSystemPermission = true;
                }
                else {
                    hasPermission = false;
                    break;
                }
            }
            i++;
        }
        if (hasPermission) {
            if (hasSystemPermission) {
                CameraHelper.openOverlaySettings(fragment.getActivity());
            }
            else
                pendingRequest.onGranted(fragment);

        }
        else
            CameraHelper.showNoPermissionDialog(fragment.getActivity());
        return true;

    }

    /**
     * Opens the system overlay permission page for this package through a package: URI, started
     * for result with code 9, the code both result handlers treat as the overlay check. In this
     * file it is reached only from the API 23 and up branch of those loops, where
     * ACTION_MANAGE_OVERLAY_PERMISSION exists.
     */
    static void openOverlaySettings(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Denial path: an alert titled with the activity's title, whose OK only closes it, so the
     * pending action does not run.
     */
    private static void showNoPermissionDialog(Activity activity) {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                };
        new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * Checks, and where needed requests, a set of permissions inside its constructor, then hands
     * success to the onGranted overload matching the host it was built from. requestCode is kept
     * so the deferred Snackbar request can reuse it.
     */
    public static abstract class PermissionRequest {

        public int requestCode;

        /**
         * obj should be an Activity or a Fragment. activity2 is that activity or the fragment's
         * host, and it serves every permission check. onGranted may run synchronously here, before
         * the caller has stored the object in pendingRequest.
         */
        public PermissionRequest(final Object obj, final String[] permissions,
                                 int code, View view, int cancelMessage) {
            final boolean marshmallowOrNewer =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            final Activity activity = (obj instanceof Activity ?
                    (Activity) obj : null);
            final Fragment fragment = (obj instanceof Fragment ?
                    (Fragment) obj : null);
            Activity temp;
            if (fragment != null)
                temp = fragment.getActivity();
            else
                temp = activity;
            final Activity activity2 = temp;
            requestCode = code;
            // Before API 23, permissions are granted at install time, so the action runs at once
            // with no check.
            if (!marshmallowOrNewer) {
                if (fragment == null)
                    onGranted(activity);
                else
                    onGranted(fragment);
                return;
            }

            // Now check which required permissions not granted
            final ArrayList<String> tobeRequested = new ArrayList<String>();
            // Only the permissions not yet granted are collected. Example: with CAMERA granted and
            // both storage permissions missing, the list is {WRITE_EXTERNAL_STORAGE,
            // READ_EXTERNAL_STORAGE}. An empty list runs the action immediately.
            for (int i = 0; i < permissions.length; i++) {
                final int permissionState =
                        ActivityCompat.checkSelfPermission(activity2, permissions[i]);
                if (permissionState != PackageManager.PERMISSION_GRANTED)
                    tobeRequested.add(permissions[i]);
            }
            if (tobeRequested.size() == 0) {
                if (fragment == null)
                    onGranted(activity2);
                else
                    onGranted(fragment);
                return;
            }
            final String[] permissionsList = new String[tobeRequested.size()];
            boolean displayRationale = false;
            for (int i = 0; i < tobeRequested.size(); i++) {
                permissionsList[i] = tobeRequested.get(i);
                // A single permission needing a rationale is enough to send the whole list through
                // the Snackbar.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity2,
                        permissionsList[i]))
                    displayRationale = true;
            }

            // fragment.requestPermissions delivers the answer to the fragment's
            // onRequestPermissionsResult, and ActivityCompat.requestPermissions delivers it to the
            // activity's. That choice decides which of the two result handlers above has to
            // receive it.
            if (!displayRationale) {
                // No rationale needed, request the missing permissions directly
                if (fragment != null &&
                        marshmallowOrNewer)
                    fragment.requestPermissions(
                            permissionsList, requestCode);
                else
                    ActivityCompat.requestPermissions(activity2,
                            permissionsList,
                            requestCode);
                return;
            }


            // With a rationale due, nothing is requested until the user taps OK on an indefinite
            // Snackbar showing cancelMessage, anchored from view. Without that tap, onGranted
            // never runs.
            Snackbar snackbar = Snackbar.make(view, cancelMessage,
                    Snackbar.LENGTH_INDEFINITE);
            View.OnClickListener listener =
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (fragment != null &&
                                    marshmallowOrNewer) {
                                fragment.requestPermissions(
                                        permissionsList,
                                        requestCode);
                            }
                            else
                                ActivityCompat.requestPermissions(activity2,
                                        permissionsList,
                                        requestCode);
                        }
                    };
            snackbar.setAction(android.R.string.ok, listener);
            snackbar.show();

        }

        /**
         * Called with the host the request was built from; most requests above give only that
         * overload a body.
         */
        public abstract void onGranted(Activity activity);
        public abstract void onGranted(Fragment fragment);

    }
}
