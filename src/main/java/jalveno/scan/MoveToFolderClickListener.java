package jalveno.scan;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

/** Click on move to folder item. Make a task from it so it can show progress of moving pages */
class MoveToFolderClickListener implements View.OnClickListener {
	/**
	 * The fragment, the dialog's spinner and the folder index removed from that spinner.
	 * MoveToFolderTask reads all of these later to work out the target folder.
	 */
	final DocsListFragment fragment;
	final Dialog dialog;
	final Spinner spinner;
	/**
	 * This is the index in the full folder list that was left out of the spinner, or -1 if none
	 * was left out.
	 */
	final int currentIndex;
	final String item;

	MoveToFolderClickListener(DocsListFragment fragment, Dialog dialog, Spinner spinner, int currentIndex, String item) {
		this.fragment = fragment;

		this.dialog = dialog;
		this.spinner = spinner;
		this.currentIndex = currentIndex;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the task starts, so the choice can't be changed while the
		// move runs.
		dialog.dismiss();
		new MoveToFolderTask(this, fragment.getActivity());
	}
}
