/*
 * Moves every selected document of the fragment's folder into the folder chosen in the spinner,
 * then switches the fragment to that folder. work maps the spinner position back to the folder
 * list, resolves the target id and calls Document.moveDocuments, keeping any exception in error.
 * onFinished either shows a toast and reloads the old folder, or updates a FoldersActivity host,
 * rebuilds the adapter, leaves edit mode and retitles the activity.
 */
package jalveno.scan;

import android.app.Activity;
import android.widget.Toast;

/** Task that moves selected documents from one folder to another and updates the GUI.  */
class MoveSelectedTask extends ProgressTask {

	MoveSelectedTask(MoveSelectedClickListener listener, Activity activity) {
		super(activity);
		this.listener = listener;
	}

	final MoveSelectedClickListener listener;
	int selectedPosition;
	String newFolderId;
	Exception error;

	@Override
	void work() {
		try {
			// The spinner omits the source folder, so positions at or past its old index shift up
			// by one: with folders A, B, C and B current, the spinner shows A, C, and picking C
			// gives 1, which becomes 2.
			selectedPosition = listener.spinner.getSelectedItemPosition();
			if (listener.currentIndex != -1)
				if (selectedPosition >= listener.currentIndex)
					selectedPosition++;

			newFolderId = FolderUtils.folderNameAt(listener.fragment.getActivity(), selectedPosition);

			Document.moveDocuments(listener.fragment.getActivity(), listener.fragment.folderId, listener.fragment.docsAdapter.getSelectedPaths(), newFolderId, true);
		} catch (Exception ex) { error = ex; }
	}

	@Override
	void onFinished() {
		// A failed move shows the error and stays in the current folder.
		if (error != null) {
			Toast.makeText(listener.fragment.getActivity(), R.string.cantsdcard, Toast.LENGTH_LONG).show();
			listener.fragment.refreshAdapter();
			return;
		}
		if (listener.fragment.inFoldersActivity) {
			FoldersActivity parent = (FoldersActivity) listener.fragment.getActivity();
			// The host's folder selection index is one past the folder-list index.
			parent.selectFolder(selectedPosition + 1);
		}
		listener.fragment.folderId = newFolderId;
		listener.fragment.setListAdapter(listener.fragment.docsAdapter = new DocumentListAdapter(listener.fragment.getActivity(), listener.fragment.folderId));
		listener.fragment.editMode = false;
		listener.fragment.refreshListView();
		listener.fragment.updateMenu();
		listener.fragment.docsAdapter.deselectAll();
		listener.fragment.notifyFoldersActivity();

		newFolderId = (listener.fragment.folderId == null || listener.fragment.folderId.length() == 0) ? listener.fragment.getActivity().getString(R.string.all) : FolderUtils.loadFolderName(listener.fragment.getActivity(), listener.fragment.folderId);
		listener.fragment.getActivity().setTitle(newFolderId);

	}
}
