package jalveno.scan;

import android.content.Intent;

public class SelectAreaActivity extends BaseActivity {
    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "selectarea";
    }
}
