/*
 * Shows the batch-scan options as soon as it is constructed, each control filled from Prefs. Start
 * stores the chosen preset position and the auto-crop and spy-mode flags back to Prefs, closes the
 * dialog and only then starts ScanSession for the folder. Closing the dialog any other way stores
 * nothing.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Options of a batch scan (preset, finding the page edges, processing only afterwards); Start
 * keeps them and opens the camera for a session that collects every shot into one document in
 * the folder.
 */
public class BatchOptionsDialog {
    BatchOptionsDialog(final Activity activity, final String folder) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.batchoptions);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.processas_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The preset is kept as a position in R.array.presets, so the stored value follows that
        // array's order.
        spinner.setSelection(Prefs.getBatchPreset(activity));
        final CheckBox autoCrop = (CheckBox) dialog.findViewById(R.id.autocrop);
        autoCrop.setChecked(Prefs.isBatchAutoCrop(activity));
        final CheckBox spyMode = (CheckBox) dialog.findViewById(R.id.spymode);
        spyMode.setChecked(Prefs.isBatchSpyMode(activity));
        TextView note = (TextView) dialog.findViewById(R.id.batchnote_text);
        // With fewer than two processors, the slow note replaces the usual text.
        note.setText(ScanApp.getProcessorCount() < 2 ? R.string.slow_note : R.string.batchnote_text);

        dialog.findViewById(R.id.batch_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Prefs.setBatchPreset(activity, spinner.getSelectedItemPosition());
                Prefs.setBatchAutoCrop(activity, autoCrop.isChecked());
                Prefs.setBatchSpyMode(activity, spyMode.isChecked());
                dialog.dismiss();
                // init runs after the Prefs writes, so anything it reads from Prefs already holds
                // these choices.
                ScanSession.init(activity, false, folder);
            }
        });
        dialog.show();
    }
}
