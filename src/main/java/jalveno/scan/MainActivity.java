/*
 * Serves as the launcher and home screen. onCreate wires each button to a CameraHelper request,
 * which checks a permission before the work starts. Camera and picker results return to
 * onActivityResult. There a single shot goes on to area selection through onPickResult, and a
 * batch goes to the pages list through onFinished. A view intent carrying a PDF is handed to the
 * storage request as a local path. The options menu sends backups, restores and OCR-pack installs
 * through the matching CameraHelper request, and the View passed to those requests is always the
 * open_documents button.
 */
package jalveno.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Home screen and launcher. Each button starts its work through the CameraHelper request that
 * guards it; the answer to a permission prompt comes back through BaseActivity.
 */
public class MainActivity extends BaseActivity implements ImagePicker.PickCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // BaseActivity.onCreate ran ScanApp.initialize; a failure is reported once.
        ScanApp.showError(this);
        // The rating prompt runs only when AppRater finds it due.
        AppRater.rateAppIfDue(this);

        findViewById(R.id.open_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The documents button goes through the prompt with true, while back passes false.
                RateDialog.showMoreAppsPrompt(MainActivity.this, true);
            }
        });

        findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera button takes one shot, while the batch button starts a session of
                // several shots.
                CameraHelper.requestCameraPermission(MainActivity.this, view);
            }
        });
        findViewById(R.id.batch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraHelper.requestCameraForSession(MainActivity.this, view);
            }
        });
        findViewById(R.id.import_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraHelper.requestStorageForFileAction(MainActivity.this, view);
            }
        });

        View buy = findViewById(R.id.buy_button);
        // Full builds hide the buy button; lite builds show it.
        buy.setVisibility(MarketConfig.isLiteVersion ? View.VISIBLE : View.GONE);
        // An unlocked trial hides the buy button, now that the layout holds it.
        TrialLicense.isUnlocked(this);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpNavigator.requirePurchase(MainActivity.this, R.id.purchase_full);
            }
        });

        // A PDF the app is asked to open becomes a new document.
        Uri pdf = getIntent().getData();
        // Only ACTION_VIEW with data counts here, so an ordinary launch skips this step.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && pdf != null)
            CameraHelper.requestStoragePermissionForPath(this, findViewById(R.id.open_documents), PdfExporter.localPath(this, pdf));

        final CallerIdHelper callerId = new CallerIdHelper();
        View callerIdButton = findViewById(R.id.caller_id);
        // The button shows only when CallerIdHelper reports that caller ID can be offered on this
        // device.
        callerIdButton.setVisibility(callerId.canShowCallerId(this) ? View.VISIBLE : View.GONE);
        callerIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callerId.enableCallerId(MainActivity.this, view);
            }
        });
    }

    /**
     * A shot or picked images become a new document in the default folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraLauncher gets the first look at the result, with true and "" as the default-folder
        // arguments. Anything it does not claim goes to ImagePicker.
        if (CameraLauncher.handleResult(this, requestCode, resultCode, data, true, "")) {
            // A batch session finishes into the list of all pages; a single shot continues to area
            // selection.
            if (CameraLauncher.isBatch())
                onFinished();
            else
                onPickResult();
        } else {
            ImagePicker.handleResult(this, requestCode, resultCode, data, true, "");
        }
    }

    /**
     * One new page: its area is selected (found first when that is on).
     */
    @Override
    public void onPickResult() {
        // When auto-select is on, the page's bounds are calculated in a primary session before the
        // selection screen opens.
        if (Prefs.isAutoSelect(this))
            ScanApp.openPrimarySession(this, ProgressDialog2.SessionListener.PROCESS_CALCBOUNDS, false, false);
        startActivity(new Intent(this, SelectAreaActivity.class));
    }

    /**
     * Several new pages: their list, where the queued ones are processed.
     */
    @Override
    public void onFinished() {
        // EXTRA_ALL_PAGES tells PagesListFragment to process every queued page when it starts.
        startActivity(new Intent(this, PagesListActivity.class).putExtra(PagesListFragment.EXTRA_ALL_PAGES, true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Backups (to storage, sent, to Dropbox or Drive) and their restores; OCR languages installed
     * from the pack server, or removed; the settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Permission rationales and results are anchored to this button.
        View view = findViewById(R.id.open_documents);
        switch (item.getItemId()) {
            case R.id.backup_store:
                CameraHelper.requestStorageForBackupStore(this, view);
                return true;
            case R.id.backup_send:
                CameraHelper.requestStorageForBackupSend(this, view);
                return true;
            case R.id.restore_store:
                CameraHelper.requestStorageForBackupRestore(this, view);
                return true;
            case R.id.backup_dropbox:
                CameraHelper.requestNetworkForDropbox(this, view);
                return true;
            case R.id.restore_dropbox:
                CameraHelper.requestNetworkForDropboxRestore(this, view);
                return true;
            case R.id.backup_drive:
                CameraHelper.requestNetworkForGoogleDrive(this, view);
                return true;
            case R.id.restore_drive:
                CameraHelper.requestNetworkForDriveRestore(this, view);
                return true;
            case R.id.install_ocr:
                CameraHelper.requestNetworkForOcrInstall(this, view);
                return true;
            // Removing a language needs no permission request, so it opens its dialog directly.
            case R.id.uninstall_ocr:
                LanguagePacks.showUninstallDialog(this);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close this screen directly; it shows the more-apps prompt with false.
        RateDialog.showMoreAppsPrompt(this, false);
    }

    /**
     * Goes on to the documents.
     */
    public void openMain() {
        CameraHelper.requestStoragePermission(this, findViewById(R.id.open_documents));
    }

    /**
     * Leaves the app; this screen is the root of the task.
     */
    public void exitApp() {
        // The screen finishes only when exitApp is called.
        finish();
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "main";
    }
}
