/*
 * Shows the documents of one folder in a list and runs the per-document actions from it: open,
 * sort, search, select, delete, merge, move, share, mail, paste, rename and import. onResume picks
 * the folder from the folder_id argument or the default-folder preference and builds a new
 * DocumentListAdapter, which the other methods read through docsAdapter. Options-menu and
 * context-menu clicks both land in onMenuItemSelected, where contextMenuInfo (set by a long-press,
 * cleared after the context item runs) decides whether an action targets that row or the edit-mode
 * selection. Longer work runs in ProgressTask subclasses whose onFinished refreshes the adapter
 * and asks a FoldersActivity host to refresh. editMode is shared state that the menu groups, row
 * taps, the search filter and drag reordering all follow.
 */
package jalveno.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment for displaying a list of documents in a folder
 */
public class DocsListFragment extends MenuFragment implements ImagePicker.PickCallback {
	/**
	 * Set in onResume from the custom action-bar view; prepareMenu hides it in edit mode and shows
	 * it otherwise, and it stays null when the activity has no support action bar.
	 */
	SearchView searchView;
	/**
	 * saves last clicked list position so it can be restored.
	 */
	public static int lastClickedPosition = -1;

	/**
	 * Replaced with a fresh adapter on every onResume and after a successful folder move; it is
	 * null until the first onResume has run.
	 */
	DocumentListAdapter docsAdapter = null;
	/**
	 * Folder whose documents are listed, taken from the folder_id argument or the default-folder
	 * preference in onResume; a null or empty value is titled with the "all" string.
	 */
	String folderId;


	/**
	 * Set in onAttach; notifyFoldersActivity and the move tasks cast the host to FoldersActivity
	 * only when this is true.
	 */
	boolean inFoldersActivity = false;
	/**
	 * In edit mode a row tap toggles its selection, the edit menu group shows, the search filter
	 * is cleared and reordering is enabled. onPause, Back, the done item and a finished move all
	 * turn it off again.
	 */
	boolean editMode = false;

    /**
     * Row info from the last list long-press. When non-null, delete, move, share and quick mail
     * act on that row (or the selection in edit mode), and paste, preview and rename need it to do
     * anything.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editMode = false;

		// Without this call the framework does not invoke onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof FoldersActivity)
			inFoldersActivity = true;
		else
			inFoldersActivity = false;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (MarketConfig.showWatermark) {
			AdHelper.createBannerAd(getActivity());
		}

		setupListAdapter();

	}

    private void setupListAdapter(){

        // Registering the list makes long-presses open the docs_context menu built in
        // onCreateContextMenu.
        registerForContextMenu(getListView());

    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.docs_context, menu);
        // The context menu follows the same rules as the options menu for these groups: edit items
        // only in edit mode, paste only when ItemList holds items.
        updateMenuVisibility(menu);

		// Only long-presses on the list record row info; a context menu from any other view leaves
		// contextMenuInfo unchanged.
		if (v == getListView()) {
			contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items go through the same dispatcher as the options menu; contextMenuInfo is
		// cleared on both outcomes so a later toolbar action is not aimed at this row.
		if(!onMenuItemSelected(item.getItemId())){
            contextMenuInfo = null;
            return super.onContextItemSelected(item);
        }
        else{
            contextMenuInfo = null;
            return true;
        }
	}

    private void updateMenuVisibility(Menu menu) {
		if (editMode) {
			menu.setGroupVisible(R.id.group_edit, true);
		} else {
			menu.setGroupVisible(R.id.group_edit, false);
		}
        menu.setGroupVisible(R.id.group_paste, ItemList.hasItems());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In edit mode a tap only flips the row's selection. Otherwise the position is remembered
		// for onResume to scroll back to, the document is opened, and PagesListActivity is
		// started.
		if (editMode) {
			docsAdapter.toggleSelected(position);
		} else {
			lastClickedPosition = position;
			Document.openDocument(getActivity(), folderId,
					(String) docsAdapter.getItem(position));
			Intent intent = new Intent(getActivity(), PagesListActivity.class);
			// CLEAR_TOP closes any activities above an existing PagesListActivity in the task
			// rather than stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Create the ListView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.cust_drop_list_content, container, false);
		// The ads placeholder is hidden unless both checkPayment for the ad opt-out returns true
		// and AdHelper.adsEnabled is non-zero; the null check covers layouts that lack that view.
		if (!(MarketConfig.checkPayment(getActivity(), R.id.opt_out_ads_watermarks) && AdHelper.adsEnabled != 0)){
			if (res.findViewById(R.id.adsplace)!=null)
		res.findViewById(R.id.adsplace).setVisibility(8);}
		return res;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu inflation is left to MenuFragment.setupMenu; updateMenu then refreshes the menus
        // for the current mode.
        setupMenu(menu, inflater);
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!onMenuItemSelected(item.getItemId())){
            return super.onOptionsItemSelected(item);
        }
        else{
            return true;
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Drag and drop is wired here because setupDragDrop needs the list view and casts it to
		// DragDropListView, so the layout's list must be of that type.
		setupDragDrop();

		// The FAB belongs to the host activity's layout; hosts without one simply get no camera
		// shortcut.
		final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		if (fab!=null) fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCamera();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen drops edit mode, so the list and menus come back in normal mode.
		if (editMode) {
			editMode = false;
			refreshListView();
			updateMenu();
		}


	}

	/**
	 * Attempts to pass on the Back key press.
	 * 
	 * @return false if it handled the event itself, true if super should handle
	 *         it
	 */
	boolean handleBackPressed() {
		// Edit mode has priority over a pending rename; each Back press undoes one of them, and
		// only when neither is active does the activity get the key (true).
		boolean result = true;
		if (editMode) {
			editMode = false;
			refreshListView();
			updateMenu();
			result = false;
		}
		else if(renamePosition != -1) {
			cancelRename();
			result = false;
		}

		return result;

	}

	@Override
	public int getFullMenuResId(){
		return R.menu.docs;
	}

	@Override
	public int getToolbarMenuResId(){
		return R.menu.docs_tbar;
	}

	@Override
	public int getActionBarMenuResId(){
		return R.menu.docs_abar;
	}

    @Override
    public boolean onMenuItemSelected(int itemId){
        // Returns false for unknown ids so both callers fall through to the framework. Items that
        // have a row variant check contextMenuInfo to choose between the long-pressed row and the
        // current selection.
        boolean handled = true;
        switch (itemId) {
            case R.id.selectall:
                selectAll();
                break;
            case R.id.sort_name:
                // Each sort order is applied by the adapter, which receives the activity as
                // context.
                docsAdapter.sortByName(getActivity());
                break;
            case R.id.sort_date_create:
                docsAdapter.sortByDate(getActivity());
                break;
            case R.id.sort_date_modif:
                docsAdapter.sortByModified(getActivity());
                break;
            case R.id.sort_num_pages:
                docsAdapter.sortByPageCount(getActivity());
                break;
            case R.id.sort_size:
                docsAdapter.sortBySize(getActivity());
                break;
            case R.id.selectnone:
                selectNone();
                break;
            case R.id.done:
                editMode = false;
                refreshListView();
                updateMenu();
                break;
            case R.id.menu_camera:
                openCamera();
                break;
            case R.id.preview:
                previewDoc();
                break;
            case R.id.action_load:
                // Loading goes through CameraHelper's storage-permission request; the PDF variant
                // also receives folderId.
                CameraHelper.requestStorageForFileActionFromFragment(this, getView());
                break;

            case R.id.action_load_pdf:
                CameraHelper.requestStoragePermissionForPathFromFragment(this, getView(), folderId);
                break;
            // Entering edit mode must refresh both the list (filter, reorder) and the menus, the
            // same pair done and Back call when leaving.
            case R.id.menu_edit:
                editMode = true;
                refreshListView();
                updateMenu();
                break;
            case R.id.delete_doc:
                if(contextMenuInfo != null)
                    deleteContextDoc();
                else deleteScans();
                break;

            case R.id.merge_docs:
                mergeDocs();
                break;

            case R.id.move_to_folder:
                if(contextMenuInfo != null)
                    moveContextDocToFolder();
                else moveSelectedToFolder();
                break;
            // Quick mail acts only on a long-pressed row; chosen from the options menu it does
            // nothing but is still reported as handled.
            case R.id.quickmail:
                if(contextMenuInfo != null)
                    quickMailDoc();
                break;
            case R.id.share:
                if(contextMenuInfo != null)
                    shareContextDoc();
                else shareDocs();
                break;
            // pasteDocs and renameDoc also return early without a context row, so from the options
            // menu they are no-ops reported as handled.
            case R.id.paste:
                pasteDocs();
                break;
            case R.id.rename_doc:
                renameDoc();
                break;
            default:
               handled = false;
        }
        return handled;
    }

    protected void updateMenu() {
        refreshMenus();
    }

	@Override
      public void prepareMenu(Menu menu) {
         if(menu != null) {
             if (editMode) {
                 menu.setGroupVisible(R.id.group_normal, false);
                 menu.setGroupVisible(R.id.group_folder, false);
                 menu.setGroupVisible(R.id.group_edit, true);
                 if (searchView != null) searchView.setVisibility(View.INVISIBLE);
             }
             else {
                 menu.setGroupVisible(R.id.group_normal, true);
                 menu.setGroupVisible(R.id.group_folder, true);
                 menu.setGroupVisible(R.id.group_edit, false);
                 if (searchView != null) searchView.setVisibility(View.VISIBLE);
             }

         }
    }

    	/**
	 * Refresh the list after changing edit mode.
	 */
	void refreshListView() {
		// Entering edit mode clears the search filter, so every document of the folder is listed
		// while selecting and reordering.
		if (editMode) {
			// clear filter
			docsAdapter.setFilter("");

		}

		// The first visible row is captured before reorder is toggled and restored afterwards,
		// clamped to the last row: first visible 12 with 10 documents gives min(12, 9) = 9.
		int visIndex = getListView().getFirstVisiblePosition();

		docsAdapter.setReorderEnabled(editMode);

		int newIndex = Math.min(visIndex, docsAdapter.getCount() - 1);
		if (newIndex >= 0)
			getListView().setSelectionFromTop(newIndex, 0);
		getListView().setSelectionFromTop(newIndex, 0);
	}
	
	private DragSortController dragSortController = null;

	/**
	 * Creates the swipe controller and the drop, remove and drag listeners of the
	 * DragDropListView.
	 */
	void setupDragDrop() {
		ListView list = getListView();
		if (list != null) {
			// Allow swipe to delete
			DragSortController.RemoveCallback removeCallback = new DragSortController.RemoveCallback() {
				@Override
				public DragSortController.RemoveAction onRemoveRequest(AbsListView parent, int position) {
					final int id = (int) docsAdapter.getItemId(position);
					// The confirmation dialog is posted with runOnUiThread and no RemoveAction is
					// returned, so a document is deleted only through the dialog's Yes button.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							confirmDeleteScan(id);
						}
					});
                    return null;
				}
			};
			DragSortController.RemoveMode removeMode = DragSortController.RemoveMode.SINGLE_UNDO;
			dragSortController = new DragSortController(list, removeCallback, removeMode);
			// onDragStart reapplies the same preference check, and onDragStop enables the
			// controller regardless of the preference.
			dragSortController.setEnabled(!Prefs.isSwipeToDelete(getActivity()));
		} else {
			dragSortController = null;
		}
		final DragDropListView dragListView = (DragDropListView) list;
		dragListView.setDropListener(new DragDropListView.DropListener() {
			public void onDrop(int from, int to) {
				// A drop moves the item in the adapter, selects it at its new row and saves the
				// order right away.
				docsAdapter.moveItem(from, to);
				dragListView.setSelection(to);
				docsAdapter.saveOrder();
			}
		});
		dragListView.setRemoveListener(new DragDropListView.RemoveListener() {
			public void onRemove(int which) {
                // A completed removal reports the affected item to the adapter through
                // onDataUpdate.
                docsAdapter.onDataUpdate(docsAdapter.getItem(which));
			}
		});
		dragListView.setDragListener(new DragDropListView.DragListener() {
			public void onDragStart() {
				dragSortController.setEnabled(!Prefs.isSwipeToDelete(getActivity()));
			}
			public void onDrag(int x, int y) {}
			public void onDragStop() {
				dragSortController.setEnabled(true);
			}
		});
	}

	/**
	 * position indexes the adapter's current list; both the title in the prompt and the path that
	 * is deleted come from getItem(position).
	 */
	void confirmDeleteScan(final int position) {
		// Get Title
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg = getString(R.string.askdeleteonescan) + " " + Document.readTitle(getActivity(), folderId, (String) docsAdapter.getItem(position)) + "?";
		String yes = getString(android.R.string.yes);
		String no = getString(android.R.string.no);

		builder.setMessage(msg).setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int item) {
        				((BaseActivity)getActivity()).backAsUp = true;
						Document.deleteDocument(getActivity(), folderId,
								(String) docsAdapter.getItem(position));
						// The scroll position is kept across refresh by clamping to the new last
						// row; deleting the only document gives count 0, newIndex -1, and the
						// guarded call is skipped.
						int visIndex = getListView().getFirstVisiblePosition();

						docsAdapter.refresh();

						int newIndex = Math.min(visIndex, docsAdapter.getCount() - 1);
						if (newIndex >= 0)
							getListView().setSelectionFromTop(newIndex, 0);
						getListView().setSelectionFromTop(newIndex, 0);

						// A FoldersActivity host refreshes its folder list after the delete.
						notifyFoldersActivity();
					}
				}).setNegativeButton(no, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int id) {
						// OK, don't delete
					}
				});
		AlertDialog alert = builder.create();
		alert.show();


	}

	/**
	 * Shows a cancelable notice and returns false when nothing is selected; delete, move and share
	 * stop there.
	 */
	private boolean checkProjectSelected() {

		boolean selected = true;
		if (!docsAdapter.hasSelection()) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(getString(R.string.projnotsel)).setCancelable(true);
			AlertDialog alert = adb.create();
			alert.show();
			selected = false;
		}

		return selected;
	}

	/**
	 * Merging requires hasMultipleSelected; otherwise a notice is shown and false returned.
	 */
	private boolean checkCanMerge() {

		boolean selected = true;
		if (!docsAdapter.hasMultipleSelected()) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(getString(R.string.cantmerge)).setCancelable(true);
			AlertDialog alert = adb.create();
			alert.show();
			selected = false;
		}
		return selected;
	}

	/**
	 * After confirmation, all selected paths are deleted in a ProgressTask, and onFinished
	 * refreshes, clears the selection and restores the clamped scroll position.
	 */
	private void deleteScans() {
		if (checkProjectSelected()) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			String msg = getString(R.string.askdeletescans);
			String yes = getString(R.string.yes);
			String no = getString(R.string.no);
			adb.setMessage(msg).setCancelable(false)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int id) {
            				((BaseActivity)getActivity()).backAsUp = true;
							new ProgressTask(getActivity()) {
								@Override
								void work() {
									// The selected paths are read inside work, so the selection as
									// it stands when the task runs is what gets deleted.
									Document.deleteDocuments(getActivity(), folderId, docsAdapter.getSelectedPaths());
								}
								@Override
								void onFinished() {
									int visIndex = getListView().getFirstVisiblePosition();
									docsAdapter.refresh();
									docsAdapter.deselectAll();

									int newIndex = Math.min(visIndex, docsAdapter.getCount() - 1);
									if (newIndex >= 0)
										getListView().setSelectionFromTop(newIndex, 0);

									notifyFoldersActivity();
								}
							};

						}
					}).setNegativeButton(no, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int id) {
							// OK, don't delete
						}
					});

			AlertDialog alert = adb.create();
			alert.show();
		}
	}

	private void mergeDocs() {
		if (checkCanMerge()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(getString(R.string.mergenewname));

			// Use EditView to get the name
			final EditText input = new EditText(getActivity());
			// The target document is created before the dialog, in the folder of the first
			// selected document, so its title can prefill the name box; Cancel deletes that
			// document's directory.
			final Document document = new Document(getActivity(), docsAdapter.getFirstSelectedFolder(getActivity()));
			input.setText(document.getTitle());
			alert.setView(input);
			alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                ((BaseActivity)getActivity()).backAsUp = true;
					new ProgressTask(getActivity()) {
						Exception error;

						@Override
						void work() {
							try {
								ArrayList<String> paths = docsAdapter.getSelectedPaths();

								int m = paths.size();
								// Each selected document is merged in getSelectedPaths order, then
								// the title is set and saved, and only after that are the sources
								// deleted, so an exception earlier in the try leaves them in
								// place.
								for (int i = 0; i < m; i++) {
									document.mergeFrom(getActivity(), folderId, paths.get(i), false);
								}
								document.setTitle(input.getText().toString());
								document.save();

								Document.deleteDocuments(getActivity(), folderId, docsAdapter.getSelectedPaths());
							} catch (Exception ex) { error = ex; }
						}

						@Override
						void onFinished() {
							// Any failure shows the storage error toast; the list is refreshed and
							// the host notified either way.
							if (error != null)
								Toast.makeText(getActivity(), R.string.cantsdcard, Toast.LENGTH_LONG).show();
							docsAdapter.refresh();
							notifyFoldersActivity();
						}
					};
				}
			});

			alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled: delete the planned document
					HelpNavigator.deletePath(document.getFolder() + "/" + document.dirName);
				}
			});

			alert.show();
		}
	}



	private void moveContextDocToFolder() {
        if(contextMenuInfo != null){
			// In edit mode with a selection, the long-pressed move applies to the whole selection;
			// otherwise only the pressed row's path is moved.
			if (editMode && docsAdapter.hasSelection()) {
				moveSelectedToFolder();
			} else {
				final String item = (String) docsAdapter.getItem(contextMenuInfo.position);

				final Dialog dialog = new Dialog(getActivity()) {
					@Override
					public void onStop() {
						super.onStop();
					}
				};

				dialog.setTitle(R.string.selectfoldername);
				dialog.setContentView(R.layout.selfolder);

				final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
				// not offer to move to folder we take action from
				String curName = docsAdapter.getCommonSelectedFolder(getActivity());

                ArrayList<String> folderNames = FolderUtils.listFolders(getActivity());

				// The source folder is removed from the choices. currentIndex keeps its old place
				// so the task can map spinner positions back; it stays -1 when
				// getCommonSelectedFolder returns null or its last path segment is not among the
				// listFolders entries.
				int currentIndex = -1;
				if (curName != null) {
					String []arr = curName.split("/");
					String baseName = curName;
					if (arr != null && arr.length > 0) baseName = arr[arr.length-1];
					currentIndex = folderNames.indexOf(baseName);
					if (currentIndex != -1)
						folderNames.remove(currentIndex);
				}

				// Load names
                for (int i = 0, m = folderNames.size(); i < m; i++) {
                     // Entries are replaced by display names only after filtering, so spinner
                     // positions still line up with listFolders minus the removed entry.
                     folderNames.set(i, FolderUtils.loadFolderName(getActivity(), folderNames.get(i)));
                }

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folderNames);

				spinner.setAdapter(adapter);
				Button ok = (Button) dialog.findViewById(R.id.ok);
				// The listener carries the dialog, spinner, currentIndex and the row's path to
				// MoveToFolderTask.
				ok.setOnClickListener(new MoveToFolderClickListener(this, dialog, spinner, currentIndex, item));
				dialog.show();
			}
		}
    }

	private void moveSelectedToFolder() {
		// Same folder picker as the single-row move, but the listener hands off to
		// MoveSelectedTask, which moves every selected path.
		if (checkProjectSelected()) {

			final Dialog dialog = new Dialog(getActivity()) {
				@Override
				public void onStop() {
					super.onStop();
				}
			};

			dialog.setTitle(R.string.selectfoldername);
			dialog.setContentView(R.layout.selfolder);

			final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
			// not offer to move to folder we take action from
			String curName = docsAdapter.getCommonSelectedFolder(getActivity());

            ArrayList<String> folderNames = FolderUtils.listFolders(getActivity());

			int currentIndex = -1;
			if (curName != null) {
				String []arr = curName.split("/");
				String baseName = curName;
				if (arr != null && arr.length > 0) baseName = arr[arr.length-1];
				currentIndex = folderNames.indexOf(baseName);
				if (currentIndex != -1)
					folderNames.remove(currentIndex);
			}

			// Load names
            for (int i = 0, m = folderNames.size(); i < m; i++) {
                 folderNames.set(i, FolderUtils.loadFolderName(getActivity(), folderNames.get(i)));
            }

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folderNames);

			spinner.setAdapter(adapter);
			Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new MoveSelectedClickListener(this, dialog, spinner, currentIndex));
			dialog.show();
		}
	}

    protected void deleteContextDoc(){
        if(contextMenuInfo != null){
			// A long-press delete removes the whole selection in edit mode when one exists;
			// otherwise it asks about the pressed row only.
			if (editMode && docsAdapter.hasSelection()) {
				deleteScans();
			} else {
				confirmDeleteScan(contextMenuInfo.position);
			}
		}
    }

    protected void previewDoc(){
        if(contextMenuInfo != null){
			// The preview shows the document's first page, anchored to the pressed row's width and
			// position; without a row view nothing is shown.
			View doclayout = contextMenuInfo.targetView;
			String path = Document.getFirstPagePath(getActivity(), folderId, (String) docsAdapter.getItem(contextMenuInfo.position));
			if (doclayout != null)
				PreviewImageView.showPreview(getActivity(), path, doclayout.getWidth(), doclayout.getLeft() + 46, doclayout.getTop() + 46);
		}

    }

    protected void pasteDocs(){
        if(contextMenuInfo != null){

			// Appends every ItemList item as a page to the long-pressed document; the existing
			// page paths are loaded first so the new pages come after them. An empty ItemList
			// leaves the document untouched.
			int m = ItemList.size();
			if (m != 0) {
				// Open document
				Document document = new Document(getActivity(), folderId, (String) docsAdapter.getItem(contextMenuInfo.position));

				document.addPages(document.loadPagePaths());

				for (int i = 0; i < m; i++) {
					document.appendPage(ItemList.getItem(i));
				}

				int visIndex = getListView().getFirstVisiblePosition();
				docsAdapter.refresh();

				// y-position of current document
				int newIndex = Math.min(visIndex, docsAdapter.getCount() - 1);
				if (newIndex >= 0)
					getListView().setSelectionFromTop(newIndex, 0);
				getListView().setSelectionFromTop(newIndex, 0);
			}
		}

    }
	/** saved edittext for inline rename. So we can manage focus if list */
	private EditText titleEditor = null;
	/**
	 * Views of the row being renamed, looked up in renameDoc from the pressed row; cancelRename
	 * restores their visibility.
	 */
	private TextView titleView = null;
	private TextView descriptionView = null;
	private TextView sizeView = null;

	/** If not -1, it is the row of the document being renamed. */
	private int renamePosition = -1;

	private void cancelRename() {
		// Swaps the editor back for the text views and, if needed, returns focus to the list with
		// FOCUS_BEFORE_DESCENDANTS so the list takes focus ahead of the row's editor. Does nothing
		// when no rename is pending.
		if (renamePosition != -1) {
			titleEditor.setVisibility(View.INVISIBLE);
			titleView.setVisibility(View.VISIBLE);
			descriptionView.setVisibility(View.VISIBLE);
			sizeView.setVisibility(View.VISIBLE);
			ListView listView = getListView();
			if (!listView.isFocused()) {
				// Give the focus back to the list
				listView.setDescendantFocusability(
						ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				listView.requestFocus();
			}
			renamePosition = -1;
		}
	}

    protected void renameDoc(){
        if(contextMenuInfo != null){

			// Any earlier rename is cancelled before the new row's views are captured.
			// isRenameAllowed returns false, so showRenameDialog is used, and it reads and writes
			// the title at renamePosition.
			cancelRename();

			renamePosition = contextMenuInfo.position;
			titleView = (TextView) contextMenuInfo.targetView.findViewById(R.id.title);
			titleEditor = (EditText) contextMenuInfo.targetView.findViewById(R.id.editTitle);
			descriptionView = (TextView) contextMenuInfo.targetView.findViewById(R.id.description);
			sizeView = (TextView) contextMenuInfo.targetView.findViewById(R.id.size);
			if (!isRenameAllowed()) {
				showRenameDialog();
			} else {
				renamePosition = contextMenuInfo.position;

				if (titleEditor != null) {


					titleEditor.setText(Document.readTitle(getActivity(), folderId, (String) docsAdapter.getItem(renamePosition)));
					titleEditor.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.INVISIBLE);
					descriptionView.setVisibility(View.INVISIBLE);
					sizeView.setVisibility(View.INVISIBLE);

					getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

					titleEditor.requestFocus();

					// Show keyboard
					final InputMethodManager keyboard = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

					titleEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								String newTitle = titleEditor.getText().toString();
								if (newTitle.length() == 0)
									newTitle = getActivity().getString(android.R.string.untitled);
								Document.renameDocument(getActivity(), folderId, (String) docsAdapter.getItem(renamePosition), newTitle);
								String desc = Document.describe(getActivity(), folderId, (String) docsAdapter.getItem(renamePosition));
								titleView.setText(desc);
								cancelRename();
							}
							return false;
						}
					});
				}
			}
		}

    }

    /**
     * Selection changes are followed by notifyDataSetChanged so the rows redraw their checked
     * state.
     */
    protected void selectAll(){
        docsAdapter.selectAll();
        docsAdapter.notifyDataSetChanged();
    }

    protected void selectNone(){
        docsAdapter.deselectAll();
        docsAdapter.notifyDataSetChanged();
    }

	private void openCamera() {
		// Both the FAB and the camera menu item open the camera through CameraHelper's permission
		// request.
		CameraHelper.requestCameraPermissionFromFragment(this, getListView());
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // CameraHelper handles the results of the permission requests it made; any other request
        // goes to the base class.
        if(!CameraHelper.onRequestPermissionsResultFromFragment(this, requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * onActivityResult is delivered before onResume, which is where folderId is normally set, so a
     * null folderId is first filled from the default-folder preference.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-initialize to correct folder name
		if (folderId == null)
			folderId = Prefs.getDefaultFolder(getActivity());
		// Only RESULT_OK results are processed, offered in turn to PDF import, the camera and the
		// image picker. A handled camera result optionally starts bounds detection, then opens
		// area selection.
		if (resultCode == Activity.RESULT_OK && requestCode == ScanApp.requestFilter){
			PdfExporter.onImportResult(getActivity(), requestCode, resultCode, data, true, folderId);
		}
		else if (resultCode == Activity.RESULT_OK && CameraLauncher.handleResult(getActivity(), requestCode, resultCode, data, true, folderId)) {
            // If automatic find edges is on, start it
            if (Prefs.isAutoSelect(getActivity()))
            	ScanApp.openPrimarySession(getActivity(), ProgressDialog2.SessionListener.PROCESS_CALCBOUNDS, false, false);
            // Open area selection
            Intent captureIntent = new Intent(getActivity(), SelectAreaActivity.class);
            startActivity(captureIntent);
		}
		else if (resultCode == Activity.RESULT_OK && ImagePicker.handleResult(this, requestCode, resultCode, data, true, folderId)) {
        }
    }

	@Override
    public void onFinished() {
        // Opens the pages screen with EXTRA_ALL_PAGES set, using CLEAR_TOP as a row click does.
        Intent intent = new Intent(getActivity(), PagesListActivity.class);
        intent.putExtra(PagesListFragment.EXTRA_ALL_PAGES, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    @Override
    public void onPickResult() {
        // Same follow-up as a camera result: optional bounds detection when auto-select is on,
        // then area selection.
        if (Prefs.isAutoSelect(getActivity()))
            ScanApp.openPrimarySession(getActivity(), ProgressDialog2.SessionListener.PROCESS_CALCBOUNDS, false, false);
        Intent captureIntent = new Intent(getActivity(), SelectAreaActivity.class);
        startActivity(captureIntent);
    }

	@Override
	public void onResume() {
		super.onResume();
		// A folder_id argument also becomes the default-folder preference, stored as an empty
		// string when null; without it the preference decides. Either way a new adapter is built
		// on every resume.
		if (getArguments().containsKey("folder_id")) {
			folderId = getArguments().getString("folder_id");
			if (folderId != null)
				Prefs.setDefaultFolder(getActivity(), folderId);
			else
				Prefs.setDefaultFolder(getActivity(), "");
			setListAdapter(docsAdapter = new DocumentListAdapter(getActivity(), folderId));
		} else {
			// just prepare default folder
			folderId = Prefs.getDefaultFolder(getActivity());

			setListAdapter(docsAdapter = new DocumentListAdapter(getActivity(), folderId));
		}

        // The search box is inflated into the action bar's custom view each resume; typing filters
        // the adapter and redraws, and submitting does nothing extra.
        final android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(30);
			View view = View.inflate(Build.VERSION.SDK_INT < 14 ? getActivity() : actionBar.getThemedContext(), R.layout.search, null);
			actionBar.setCustomView(view,	new android.support.v7.app.ActionBar.LayoutParams(5));
            searchView = (SearchView) view.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if(docsAdapter != null){
                        docsAdapter.setFilter(query);
                        docsAdapter.notifyDataSetChanged();
                    }
                    return false;
                }

            });
        }

		// A null or empty folderId is titled with the "all" string; otherwise the folder's loaded
		// display name is used.
		String res = (folderId == null || folderId.length() == 0) ? getActivity().getString(R.string.all) : FolderUtils.loadFolderName(getActivity(), folderId);
		getActivity().setTitle(res);

		// lastClickedPosition is static, so it outlives this fragment instance; it is applied only
		// while it lies within the new adapter's count.
		if (lastClickedPosition >= 0 && lastClickedPosition < docsAdapter.getCount()) {
			getListView().setSelectionFromTop(lastClickedPosition, 0);
		}

    }

	final void notifyFoldersActivity() {
		// Only a FoldersActivity host is told to refresh; other hosts are skipped.
		if (inFoldersActivity) {
			FoldersActivity parent = (FoldersActivity) getActivity();
			parent.refreshFolders();
		}
	}

	/**
	 * The dialog prefills the current title. An empty entry is saved as the platform "untitled"
	 * string, and the row text is updated from Document.describe.
	 */
	private void showRenameDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.rename));
		// Use EditView to get the name
		final EditText input = new EditText(getActivity());
		input.setText(Document.readTitle(getActivity(), folderId, (String) docsAdapter.getItem(renamePosition)));
		alert.setView(input);
		alert.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String newTitle = input.getText().toString();
						if (newTitle.length() == 0)
							newTitle = getActivity().getString(
									android.R.string.untitled);
						Document.renameDocument(getActivity(), folderId,
								(String) docsAdapter.getItem(renamePosition), newTitle);
						String desc = Document.describe(getActivity(), folderId,
								(String) docsAdapter.getItem(renamePosition));
						titleView.setText(desc);
					}
				});

		alert.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled
					}
				});
		// However the dialog ends, no row is being renamed any more.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				renamePosition = -1;
			}
		});

		alert.show();
	}

	private boolean isRenameAllowed() {
		return false;
	}
	
	/**
	 * The move tasks call this to reload the current folder after a failed move.
	 */
	public void refreshAdapter(){
		docsAdapter.refresh();
	}

	  private void quickMailDoc(){
		  // Builds the pressed document with its page paths loaded and passes it to QuickMailTask;
		  // without a context row nothing happens.
		  if (contextMenuInfo != null) {
	          final Document d = new Document(getActivity(), folderId, (String) docsAdapter.getItem(contextMenuInfo.position));
	          d.addPages(d.loadPagePaths());
	          new QuickMailTask(getActivity(), d, false);
		  }
	  }

	 private void showDocInfo(int position){
		 // Loads the document's pages, clears its caches, then shares it as a PDF through
		 // sharePdf.
		 final Document d = new Document(getActivity(), folderId, (String) docsAdapter.getItem(position));
		 d.addPages(d.loadPagePaths());
		 d.clearCaches(getActivity());
		 d.sharePdf(getActivity());
	 }

	 private void shareContextDoc(){
		 if (contextMenuInfo != null) {
			 // In edit mode with a selection, sharing covers the whole selection; otherwise only
			 // the pressed row is shared.
			 if (editMode && docsAdapter.hasSelection()) {
				 shareDocs();
			 } else {
				 showDocInfo(contextMenuInfo.position);
			 }
		 }
	 }

	 /**
	  * The selected paths are read once, in the constructor. work writes one PDF per document,
	  * following the encryption preference, and keeps a Uri only for files that exist and are
	  * non-empty. onFinished sends them all in one ACTION_SEND_MULTIPLE intent.
	  */
	 class ShareDocsTask extends ProgressTask {

		 final ArrayList<Uri> fileUris = new ArrayList<Uri>();
		 final ArrayList<String> docIds;
		 private boolean keepOpen;

		 public ShareDocsTask(Activity activity, boolean keepOpen) {
			 super(activity);
			 this.docIds = docsAdapter.getSelectedPaths();
			 this.keepOpen = keepOpen;
		 }

		 void work() {
			 int m = docIds.size();
			 for (int i = 0; i < m; i++) {
				 final Document d = new Document(getActivity(), folderId, docIds.get(i));

				 d.addPages(d.loadPagePaths());


				 String title = d.getFileTitle();
				 String fileName = HelpNavigator.getPdfPath(getActivity(), title);
				 PdfExporter.writePdfToFile(d, getActivity(), fileName,		Prefs.isPdfEncryption(getActivity()));
				 File f = new File(fileName);
				 if (f.exists() && f.length() > 0) {
					 Uri uri = HelpNavigator.fileUri(getActivity(), f);
					 fileUris.add(uri);
				 }
			 }
		 }

		 void onFinished() {

			 if (fileUris.size() == 0) {
				 // When no file was produced, an error is shown only if ScanApp.lastError records
				 // one; otherwise nothing is shown.
				 if (ScanApp.lastError != ScanApp.ErrorCode.ERROR_OK)
					 ScanApp.showError(getActivity());
			 } else {
				 // Share it
				 Intent sharingIntent = new Intent();
				 sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				 sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
				 sharingIntent.setType("application/pdf"); // Always create PDF
				 sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				 startActivity(sharingIntent);
			 }
		 }
	 }

	 private void shareDocs() {
		 if (checkProjectSelected()) {
			 // With encryption on and the new converter in use, the encryption dialog comes first
			 // and its click creates the task; otherwise the task is created at once.
			 if (Prefs.isPdfEncryption(getActivity()) && Prefs.isUseNewPdfConverter(getActivity())) {
				 PdfExporter.showEncryptDialog(getActivity(), new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						new ShareDocsTask(getActivity(), false);
					 }
				 });
			 } else {
				 new ShareDocsTask(getActivity(), false);
			 }
		 }
	 }

}
