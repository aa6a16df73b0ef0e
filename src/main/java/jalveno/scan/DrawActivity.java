/*
 * Lets the user draw on the current page. onCreate tries SpenDrawTool first and falls back to
 * PainterTool, unless the pen tool asks for an install; then it returns with no tool, which is why
 * the menu, Back and destroy handlers check for null. The chosen tool gets the panel, the canvas
 * and the fit scale. Done writes the tool's result through a temporary JPEG onto the page after a
 * backup, and tool settings are kept on Done or Back.
 */
package jalveno.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galdatec.painter.PainterTool;

import java.io.File;

/**
 * Drawing on the current page with the S Pen tool where the pen SDK is there, else with the
 * painter. Done writes the page with the drawing (after a backup, so undo shows).
 */
public class DrawActivity extends BaseActivity implements MenuHost {
    ScanFeature feature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw);
        SpenDrawTool spen = new SpenDrawTool();
        ScanFeature.FeatureResult result = spen.attach(this);
        // On RET_NEEDINSTALL, feature stays null and nothing is set up.
        if (result == ScanFeature.FeatureResult.RET_NEEDINSTALL)
            return;
        feature = result == ScanFeature.FeatureResult.RET_OK ? spen : new PainterTool();
        // SpenDrawTool was already attached by the check above, so only the painter needs
        // attaching.
        if (feature != spen)
            feature.attach(this);
        feature.name = featureName();
        feature.process((FrameLayout) findViewById(R.id.draw_panel), (RelativeLayout) findViewById(R.id.draw_canvas),
                loadsPage(), true, getIntent().getFloatExtra(PageFragment.FIT_SCALE, 1f));
    }

    /** Preference suffix of the tool's settings. */
    String featureName() {
        return "";
    }

    boolean loadsPage() {
        return true;
    }

    /**
     * The drawing is kept: here it goes onto the current page.
     */
    boolean save() {
        File tmp = new File(HelpNavigator.getJpgPath(this, "draw"));
        // If the tool writes nothing, false keeps the activity open and the page untouched.
        if (!feature.writePageTo(tmp.getPath()))
            return false;
        Page page = Document.getInstance().getPage(Document.getCurrentPage());
        // The backup comes before the page is overwritten, and the temporary file is deleted once
        // decoded.
        page.saveBackup();
        Bitmap drawn = BitmapFactory.decodeFile(tmp.getPath());
        page.saveBitmap(drawn, Prefs.getJpegQuality(this), true, false);
        tmp.delete();
        return true;
    }

    public void refreshMenu() {
        refreshMenus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (feature == null)
            return false;
        inflateMenu(this, menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Other items go to the tool; its result tells onOptionsItemSelected whether to fall back
        // to the default handling.
        if (itemId != R.id.done)
            return feature.onOptionSelected(itemId);
        // Settings are saved and the activity closed only when saving the page worked.
        if (save()) {
            feature.saveSettings();
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public void prepareMenu(Menu menu) {
        if (feature != null)
            feature.addMenuItems(menu);
    }

    @Override
    public int getFullMenuResId() {
        return feature.getFullMenuId();
    }

    @Override
    public int getToolbarMenuResId() {
        return feature.getToolbarMenuId();
    }

    @Override
    public int getActionBarMenuResId() {
        return feature.getActionBarMenuId();
    }

    @Override
    public void onBackPressed() {
        if (feature != null)
            feature.saveSettings();
        // Back keeps the tool settings but writes nothing to the page and reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The tool is released only if one was set up.
        if (feature != null)
            feature.release();
        super.onDestroy();
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "draw";
    }
}
