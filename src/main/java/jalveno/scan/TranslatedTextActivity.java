/*
 * Displays a text passed in the launching intent and offers actions on it. onCreate keeps TEXT in
 * a field that every menu action and the save result use. The credit line shows only when MESSAGE
 * is present, as the message followed by LINK on a new line. Copy, save and translate hand the
 * text to OcrActions. Saving goes through a picker whose answer comes back in onActivityResult,
 * where the kept text is written to the chosen place.
 */
package jalveno.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a text (the extra TEXT): a page's or a document's recognized text, or a translation with
 * the service's MESSAGE and LINK. The text can be copied, saved and translated.
 */
public class TranslatedTextActivity extends BaseActivity {
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translated_text);
        // Null when the extra is absent; the actions then receive null.
        text = getIntent().getStringExtra("TEXT");
        ((TextView) findViewById(R.id.text)).setText(text);
        String message = getIntent().getStringExtra("MESSAGE");
        TextView credit = findViewById(R.id.message);
        // Without a MESSAGE there is no credit to show, so the line is hidden.
        if (message == null)
            credit.setVisibility(View.GONE);
        else
            credit.setText(message + "\n" + getIntent().getStringExtra("LINK"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_text:
                OcrActions.copyToClipboard(this, text);
                return true;
            case R.id.save_text:
                OcrActions.saveText(this, text);
                return true;
            case R.id.translate:
                OcrActions.translateText(this, text);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** The place picked for saving the text. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only that request code with an OK result is written; a cancelled pick writes nothing.
        if (requestCode == ScanApp.requestOpenPdf && resultCode == RESULT_OK)
            OcrActions.writeResult(this, requestCode, resultCode, data, text);
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "text";
    }
}
