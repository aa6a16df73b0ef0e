/*
 * Adjusts brightness and contrast of the current page. A copy scaled to at most 800 pixels on its
 * longer side is adjusted each time a bar is released and shown as the preview. Done takes a
 * backup, applies the same bar values to the full page bitmap and saves it with the JPEG quality
 * from Prefs.
 */
package jalveno.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galdatec.ImageSDK.ImageSDK;

/**
 * Brightness and contrast of the current page, seen on a preview while the bars move; Done
 * writes the page (after a backup, so undo shows).
 */
public class AdjustmentActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    Page page;
    Bitmap preview;
    SeekBar brightness;
    SeekBar contrast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjustment);
        page = Document.getInstance().getPage(Document.getCurrentPage());
        Bitmap image = page.loadPageBitmap(this, true);
        // The scale is never above 1, so small pages are not enlarged: a 4000 by 3000 page gets
        // 0.2 and an 800 by 600 preview. Math.max keeps each side at least 1 pixel.
        float scale = Math.min(1, 800f / Math.max(image.getWidth(), image.getHeight()));
        preview = Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), true);
        brightness = findViewById(R.id.brightness);
        contrast = findViewById(R.id.contrast);
        brightness.setOnSeekBarChangeListener(this);
        contrast.setOnSeekBarChangeListener(this);
        // Calling the release handler once shows the preview with the bars' starting values.
        onStopTrackingTouch(null);
    }

    /** The bars run 0..200 for -100..100 percent. */
    private Bitmap adjusted(Bitmap image) {
        // Works on a mutable copy, so the preview or the loaded page stays as it was and
        // adjustments never pile up.
        Bitmap copy = image.copy(Bitmap.Config.ARGB_8888, true);
        new ImageSDK(copy.getWidth(), copy.getHeight()).brightnessContrast(copy, brightness.getProgress() - 100, contrast.getProgress() - 100);
        return copy;
    }

    /**
     * Nothing happens while a bar moves; the preview is recomputed only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ((ImageView) findViewById(R.id.adjust_preview)).setImageBitmap(adjusted(preview));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_area, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.done)
            return super.onOptionsItemSelected(item);
        // The backup comes before the page is overwritten.
        page.saveBackup();
        page.saveBitmap(adjusted(page.loadPageBitmap(this, false)), Prefs.getJpegQuality(this), true, false);
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "page";
    }
}
