/*
 * Shows a batch-import options dialog for a list of picked image URIs and, when Start is pressed,
 * imports them into the shared Document through ImagePicker.handlePickedUri. The preset spinner
 * and auto-crop box start from Prefs and are written back on Start, and those values then decide
 * whether each newly added page is queued for processing. Screen orientation is locked while the
 * dialog lives and unlocked in its onStop. The callback's onFinished runs from the task's
 * onFinished when a callback was given.
 */
package jalveno.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BatchDialog {

	public BatchDialog(final Activity activity, final ImagePicker.PickCallback callback, final ArrayList<Parcelable> list,
					   final boolean newDocument, final String folderName)
        {
		// The lock is taken before the dialog is built, and the matching unlock sits in the
		// dialog's onStop, so closing the dialog releases it.
		HelpNavigator.lockCurrentOrientation(activity);
		boolean useAutoCrop = Prefs.isMlAutoCrop(activity);
		int preset = Prefs.getMlPreset(activity);
		final Dialog dialog = new Dialog(activity) {
			@Override
			public void onStop() {
				HelpNavigator.unlockOrientation(activity);
				super.onStop();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.batchoptions);
		
			// The delay row of the batchoptions layout is always hidden in this dialog.
			dialog.findViewById(R.id.batchdelay).setVisibility(View.GONE);
		
		
				final Spinner spinner = (Spinner) dialog.findViewById(R.id.processas_spinner);
				final CheckBox autoCrop = ((CheckBox) dialog.findViewById(R.id.autocrop));
				autoCrop.setChecked(useAutoCrop);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
					R.array.presets, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(preset);
				final TextView note = (TextView) dialog.findViewById(R.id.batchnote_text);
			
				// The slow-processing note shows only on a single core with a non-zero preset;
				// otherwise it is hidden until a single core's spinner choice shows it.
				if (preset > 0 && ScanApp.getProcessorCount() < 2) {
					note.setText(R.string.slow_note);
				} else
					note.setVisibility(View.GONE);
				// Only single-core devices react here: position 0 shows batchnote_text and any
				// higher preset shows slow_note. On more cores the note keeps the hidden state set
				// above.
				spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
									int pos, long id) {
						final int cores = ScanApp.getProcessorCount();
						if (cores < 2) {
							note.setVisibility(View.VISIBLE);
							if (pos > 0)
								note.setText(R.string.slow_note);
							else
								note.setText(R.string.batchnote_text);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		autoCrop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		Button start = (Button) dialog.findViewById(R.id.batch_start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					new ProgressTask(activity) {
					
					void work() {
						boolean ac = autoCrop.isChecked();
						// Both choices are stored before import, so the next batch dialog opens
						// with them preselected.
						Prefs.setMlAutoCrop(activity, ac);
						int ps = spinner.getSelectedItemPosition();
						Prefs.setMlPreset(activity, ps);
						dialog.dismiss();
						// Processing is queued only when auto-crop is on or a non-zero preset is
						// chosen. For example, preset 0 with auto-crop off imports the pages
						// untouched.
						boolean requiresProcessing = (ac || ps > 0);
						int index = 0;
						for (int i = 0, size = list.size(); i<size; i++) {
							Uri uri = (Uri) list.get(i);
							// With newDocument, only the first non-null URI starts a document;
							// the rest are appended to the current document. index counts only
							// non-null URIs, so a leading null does not use up the first slot.
							boolean createsDocument = false;
							if (newDocument)
								createsDocument = (index == 0);
							else
								createsDocument = false;
							if (uri == null) 
								continue;
							ImagePicker.handlePickedUri(uri, activity, createsDocument, folderName);
							index++;
							if (requiresProcessing) {
								// The page just added is taken to be the document's last, so that
								// page is queued with the preset and auto-crop as 1 or 0, then
								// saved. An empty document is skipped.
								Document doc = Document.getInstance();
								int pCount = doc.pageCount();
								if (pCount > 0) {
									Page p = doc.getPage(pCount - 1);
									p.queue(ps, ac ? 1 : 0);
									p.savePageData();
								}
							}
						}
					}
					
					void onFinished() {
						// The callback is null when the host does not implement PickCallback.
						if (callback!=null) {
							callback.onFinished();
						}
					}
				};
			}
		});
		dialog.show();
	}
}
