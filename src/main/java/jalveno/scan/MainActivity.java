package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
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

        findViewById(R.id.open_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMain();
            }
        });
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
