package jalveno.scan;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

/** Click on move to folder item. Make a task from it so it can show progress of moving pages */
class MoveSelectedClickListener implements View.OnClickListener {
	/**
	 * Same state as MoveToFolderClickListener, but without an item. The task moves the adapter's
	 * current selection.
	 */
	final DocsListFragment fragment;
	final Dialog dialog;
	final Spinner spinner;
	final int currentIndex;

	MoveSelectedClickListener(DocsListFragment fragment, Dialog dialog, Spinner spinner, int currentIndex) {
		this.fragment = fragment;

		this.dialog = dialog;
		this.spinner = spinner;
		this.currentIndex = currentIndex;
	}

	@Override
	public void onClick(View v) {
		// Dismiss first, then start the task that moves the selected documents.
		dialog.dismiss();

		new MoveSelectedTask(this, fragment.getActivity());

	}
}
