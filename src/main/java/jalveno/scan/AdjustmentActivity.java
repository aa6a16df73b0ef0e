package jalveno.scan;

import android.content.Intent;

public class AdjustmentActivity extends BaseActivity {
    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "page";
    }
}
