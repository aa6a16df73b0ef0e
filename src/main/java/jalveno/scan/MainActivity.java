package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * Home screen and launcher. Each button starts one job through the CameraHelper request that
 * guards it; the answer to a permission prompt comes back through BaseActivity.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // BaseActivity.onCreate ran ScanApp.initialize; a failure is reported once.
        ScanApp.showError(this);
        AppRater.rateAppIfDue(this);

        findViewById(R.id.open_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog.showRatePrompt(MainActivity.this, true);
            }
        });

        View buy = findViewById(R.id.buy_button);
        buy.setVisibility(MarketConfig.isLiteVersion ? View.VISIBLE : View.GONE);
        // An unlocked trial hides the buy button, now that the layout holds it.
        TrialLicense.isUnlocked(this);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpNavigator.requirePurchase(MainActivity.this, R.id.purchase_full);
            }
        });

        final CallerIdHelper callerId = new CallerIdHelper();
        View callerIdButton = findViewById(R.id.caller_id);
        callerIdButton.setVisibility(callerId.canShowCallerId(this) ? View.VISIBLE : View.GONE);
        callerIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callerId.enableCallerId(MainActivity.this, view);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        RateDialog.showRatePrompt(this, false);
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
