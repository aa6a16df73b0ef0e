/*
 * Loads a bundled HTML help page from the help folder of the assets into the layout's WebView. The
 * page name comes from the intent, and "main" is used when the extra is absent. For example,
 * "pages" loads help/pages.html.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page named by the HelpNavigator.HELP_PAGE extra, from assets/help/<page>.html.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        String page = getIntent().getStringExtra(HelpNavigator.HELP_PAGE);
        ((WebView) findViewById(R.id.help_view)).loadUrl("file:///android_asset/help/" + (page == null ? "main" : page) + ".html");
    }

    @Override
    protected Intent getUpIntent() {
        // A null up intent here, unlike the screens that return a parent, gives this screen no
        // parent screen to go up to.
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "main";
    }
}
