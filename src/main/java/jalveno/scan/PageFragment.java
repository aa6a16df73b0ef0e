/*
 * Shows each page of the shared Document in a ViewPager and turns menu commands into page edits,
 * exports, sharing, printing, OCR, signing, drawing and renaming. The current page index lives in
 * Document as static state. onPageSelected writes that index, and the menu, image refreshes and
 * edits all read it. PageAdapter creates one ZoomImageView per page, and the fragment finds those
 * views again by their tag through the container field to reload bitmaps after filters, undo, redo
 * or returns from other activities. Edits run as ProgressTask objects: a work step changes the
 * bitmap, then an onFinished step saves it and refreshes the view and menu.
 */
package jalveno.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdatec.ImageSDK.ImageSDK;
import com.galdatec.filedialog.FileDialog;
import com.galdatec.filedialog.FileDialogMode;
import com.galdatec.filedialog.FileSelectListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Shows the pages of the current Document in a pager, one ZoomImageView per page, tagged with
 * its index as a decimal string. twoPane is true only when hosted by PagesListActivity, and every
 * cast of getActivity() below depends on that flag.
 */
public class PageFragment extends MenuActivity implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener, ZoomImageView.RotateCallback, ImagePicker.PickCallback {
	/**
	 * Null until onCreateView runs, and replaced by resetAdapter; onDestroyView checks it for null
	 * because the view may never have been created.
	 */
	PageAdapter adapter;
	ViewPager pager = null;
	/**
	 * The ViewGroup the pager hands to PageAdapter.instantiateItem, stored on the first call only;
	 * until then every lookup by tag is skipped, so refreshes do nothing.
	 */
	ViewGroup container = null;
	private boolean twoPane = false;
	/**
	 * Read by prepareMenu only in two-pane mode, where it shows or hides the R.id.group_page
	 * items.
	 */
	private boolean pageGroupVisible = false;
	/**
	 * Lets onProcessStateChanged open the adjustment screen at most once per attach; onAttach
	 * resets it.
	 */
	private boolean adjustShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and the menu callbacks below would not be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		adjustShown = false;
		// The host type decides twoPane. Later code casts getActivity() to PagesListActivity when it is true
		// and to PageActivity when it is false, so any other host would fail with a
		// ClassCastException.
		if (activity instanceof PagesListActivity) {
			twoPane = true;
		} else {
			twoPane = false;
		}
		// If a primary processing session is open, it is rebound to the newly attached activity.
		ProgressDialog2 processor = ScanApp.getPrimarySession();
		if (processor != null) {
			processor.setActivity(activity);
		}
		// The host must be an AppCompatActivity or this cast throws; only a single-pane host gets
		// its action bar options set here.
		android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity)activity).getSupportActionBar();
		if (ab != null) {
			if (!twoPane) {
				ab.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME | android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP
						| android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE | android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    	// Drops the bitmaps of the page views still attached, so they are not held after the view
    	// is gone.
    	if (adapter != null) adapter.recycleImages();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every attached page image, so page files changed while another activity was in
		// front are shown.
		refreshAllImages();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		setupMenu(menu, inflater);
	}
		
	private void updateMenu() {
		refreshMenus();
	}

	@Override
	public void prepareMenu(Menu menu) {
		// A null menu is ignored; group_page is only touched in two-pane mode, while undo and redo
		// visibility is set in both modes.
		if (menu != null) {
			if (twoPane) {
				if (pageGroupVisible) {
					menu.setGroupVisible(R.id.group_page, true);
				} else {
					menu.setGroupVisible(R.id.group_page, false);
				}
			}
			updateUndoRedo(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.cust_fragment_page, container, false);
		// The ad placeholder stays visible only when the payment check passes and
		// AdHelper.adsEnabled is nonzero; in every other case it is set to GONE.
		if (MarketConfig.checkPayment(getActivity(), R.id.opt_out_ads_watermarks) && AdHelper.adsEnabled != 0) {
		} else {
			if (view.findViewById(R.id.adsplace) != null) view.findViewById(R.id.adsplace).setVisibility(View.GONE);
		}
		pager = (ViewPager) view.findViewById(R.id.page);
		adapter = new PageAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int index) {
			    // The undo history of the page being left is cleared before the index changes, so
			    // undo and redo only act on the page in view; swapping these two lines would clear
			    // the new page instead.
			    Document.getInstance().getPage(Document.getCurrentPage()).clearHistory();
				Document.setCurrentPage(index);
				// Undo and redo visibility depend on the newly selected page, so the menu is
				// refreshed before the host is told.
				updateMenu();
				if (twoPane) {
					((PagesListActivity) getActivity()).onCurrentPageChanged();
				} else {
					((PageActivity) getActivity()).onCurrentPageChanged();
				}
			}
		});
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState); 
		// The pager starts at item 0, so it is moved to the page Document marks as current once
		// the view exists.
		showCurrentPage();
		if (MarketConfig.showWatermark) {
			AdHelper.createBannerAd(getActivity());
			AdHelper.showInterstitialAd(getActivity());
		}
	}
	
	/**
	 * Safe to call before the view exists: the pager move is skipped but the menu is still
	 * refreshed.
	 */
	public void showCurrentPage() {
		if (pager != null)
		    pager.setCurrentItem(Document.getCurrentPage(), true);
		updateMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Ids known to this fragment are handled by onMenuItemSelected; any other id falls through
		// to the superclass.
		if (onMenuItemSelected(item.getItemId())) {
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}
	
    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Shared by the options menu and by onMenuItemClick for the popup menu; it returns false
        // for any id not listed, so the caller can pass that id on.
        boolean handled = false;
        switch (itemId) {
        case R.id.adjustment:
        {
            openAdjustment();
            handled = true;
            break;
        }
        // Every id in this group goes to applyFilter, which switches again on the same id to
        // choose the image operation.
        case R.id.b_cont:
        case R.id.clear:
        case R.id.grayscale:
        case R.id.invert:
        case R.id.flatten:
        case R.id.white:
        case R.id.threshold:
        case R.id.autoenhance:
        case R.id.denoise:
        case R.id.bwdoc:
        case R.id.bwdoc_sw:
        case R.id.mag_page:
        case R.id.white_board_col:
        case R.id.black_board_bl:
        case R.id.spyshot:
        case R.id.buscard:
        case R.id.receipt:
        case R.id.id:
        case R.id.street:
        {
            applyFilter(itemId);
            handled = true;
            break;
        }
    	case R.id.process_preset: {
    		showPresetDialog();
    		handled = true;
    		break;
    	}
        case R.id.undo:
        {
            undo();
            handled = true;
            break;
        }
        case R.id.redo:
        {
            redo();
            handled = true;
            break;
        }
        case R.id.menu_reedit:
        {
            // as after a new page: this screen hears the processing engine's states
            ScanApp.openPrimarySession(getActivity(), ProgressDialog2.modeForPreset(Prefs.getPreset(getActivity())), false, false);
            // CLEAR_TOP brings back a SelectAreaActivity already in the task instead of stacking a
            // new one.
            Intent intent2 = new Intent(getActivity(), SelectAreaActivity.class); 
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
            handled = true;
            break;
        }
		case R.id.sendimg: {
			int index = Document.getCurrentPage();
			// Skips sharing when no page is current (-1) or the index is past the end; for title
			// "Scan" at index 0 the share name is "Scan Page 1".
			if (index != -1 && index < Document.getInstance().pageCount()) {
				Page page = Document.getInstance().getPage(index);
				page.sharePage(getActivity(), Document.getInstance().getTitle() + " Page " + Integer.toString(index + 1));
			}
			handled = true;
			break;
		}
		case R.id.printimg: {
			PdfExporter.printCurrentPage(getActivity());
			handled = true;
			break;
		}
		case R.id.sendzip: {
			Document.getInstance().shareAsZip(getActivity());
			handled = true;
			break;
		}
		case R.id.printpdf: {
			PdfExporter.printDocument(getActivity());
			handled = true;
			break;
		}
		case R.id.saveimg: {
			saveImage();
			handled = true;
			break;
		}
		case R.id.savepdf: {
			PdfExporter.savePdf(this);
			handled = true;
			break;
		}
		case R.id.savejpegs: {
			saveAsJpegs();
			handled = true;
			break;
		}
		case R.id.menu_camera: {
			startCamera();
			handled = true;
			break;
		}
        case R.id.menu_sign:
        {
            openSign();
            handled = true;
            break;
        }
        case R.id.menu_draw:
        {
            openDraw();
            handled = true;
            break;
        }
		case R.id.ocr: {
			recognizeText();
			handled = true;
			break;
		}
		case R.id.doc_text: {
			showDocumentText();
			handled = true;
			break;
		}
		case R.id.share: {
			// Sharing the PDF first goes through a storage permission request; the answer comes
			// back through onRequestPermissionsResult to CameraHelper.
			CameraHelper.requestStorageForPdfShare(this, getView());
			handled = true;
			break;
		}
		case R.id.done:
		{
		    renameDocument();
		    handled = true;
		    break;
		}
		case R.id.quickmail:
            // In the lite version a purchase prompt replaces quick mail; the same check guards
            // sendlink below.
            if (MarketConfig.isLiteVersion) {
                HelpNavigator.requirePurchase(getActivity(), 0);
            } else {
                new QuickMailTask(getActivity(), Document.getInstance(), false);
            }
            handled = true;
            break;
        case R.id.sendlink:
            if (MarketConfig.isLiteVersion) {
                HelpNavigator.requirePurchase(getActivity(), 0);
            } else {
                CameraHelper.requestAccountPermission(this, getView());
            }
            handled = true;
            break;
		// These three ids are reported as handled without doing anything here, so
		// onOptionsItemSelected does not pass them to the superclass.
		case R.id.menu_save_share: {
			handled = true;
			break;
		}
		case R.id.action_help: {
			handled = true;
			break;
		}
		case R.id.action_settings: {
			handled = true;
			break;
		}
	
        }
        return handled;
    }
	

    public int getFullMenuResId() {
        // Picks one of four menus from two flags; for example, ads enabled in single-pane mode
        // gives R.menu.page_draw, and ads disabled in two-pane mode gives R.menu.page_two_pane.
        return (MarketConfig.isAdsEnabled() ? (twoPane ? R.menu.page_two_pane_draw : R.menu.page_draw) : (twoPane ? R.menu.page_two_pane : R.menu.page)); 
    }
    public int getToolbarMenuResId() {
    	// The toolbar and action bar menus depend only on the ads flag, not on twoPane.
    	return (MarketConfig.isAdsEnabled() ? R.menu.page_draw_tbar : R.menu.page_tbar);
	}
 
	public int getActionBarMenuResId() {
    	return (MarketConfig.isAdsEnabled() ? R.menu.page_draw_abar : R.menu.page_abar);
	}
 
	private void showPresetDialog() {
		// Lists the presets and hands the chosen preset's menu id to applyFilter, so each preset
		// runs the same code path as its menu item.
		AlertDialog.Builder popBuilder = new AlertDialog.Builder(getActivity());
		popBuilder.setItems(R.array.presets_nono, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order must match the entries of R.array.presets_nono, because which indexes
				// this array. An array with more than ten entries would throw
				// ArrayIndexOutOfBoundsException.
				int[] ids = {R.id.bwdoc, R.id.bwdoc_sw, R.id.mag_page, R.id.white_board_col, R.id.black_board_bl, R.id.spyshot, R.id.buscard, R.id.receipt, R.id.id, R.id.street};
				applyFilter(ids[which]);
			}
		}).show();
	}
	
	/**
	 * Does nothing when the current page's bitmap cannot be loaded. Otherwise it backs up the
	 * page, runs the chosen operation on that bitmap, and saves the same bitmap in onFinished.
	 */
	private void applyFilter(int itemId) {
		final int filter = itemId;
		Page page = Document.getInstance().getPage(Document.getCurrentPage());
		Bitmap bitmap = page.loadPageBitmap(getActivity(), false);
		if (bitmap != null) {
			// The task is created and not kept; work changes the bitmap and onFinished persists
			// and displays it.
			new ProgressTask(getActivity()) {
				void work() {
					// The backup is taken before any pixel changes, so undo restores the page as
					// it was before this filter; it also makes the undo item visible after
					// updateMenu.
					page.saveBackup();
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					boolean monochrome = false;
				    // The SDK object is sized to the loaded bitmap, and each call below is given
				    // that bitmap and its return value is ignored.
				    ImageSDK sdk = new ImageSDK(width, height);
                    // Some ids chain operations in order: bwdoc_sw runs blackWhiteDocument then
                    // sharpen, mag_page runs denoise then brightnessContrast, and id runs
                    // brightnessContrast then sharpen. Any id not listed leaves the pixels
                    // unchanged but still backs up and saves the page.
                    switch (filter) {
                    case R.id.b_cont:
                    {
                        sdk.brightnessContrast(bitmap, 5, 30);
                        break;
                    }
                    case R.id.clear:
                    {
                        sdk.sharpen(bitmap, 125);
                        break;
                    }
                    case R.id.grayscale:
                    {
                        sdk.grayscale(bitmap, 0);
                        monochrome = true;
                        break;
                    }
                    case R.id.invert:
                    {
                        sdk.invert(bitmap);
                        break;
                    }
                    case R.id.flatten:
                    {
                        sdk.flatten(bitmap, 0);
                        break;
                    }
                    case R.id.white:
                    {
                        sdk.whiten(bitmap, 50, 25, 0);
                        break;
                    }
                    case R.id.threshold:
                    {
                        sdk.threshold(bitmap, 10, 0, 1);
                        monochrome = true;
                        break;
                    }
                    case R.id.autoenhance:
                    {
                        sdk.autoEnhance(bitmap, 20, 30, 0);
                        break;
                    }
                    case R.id.denoise:
                    {
                        sdk.denoise(bitmap, 20, 0);
                        break;
                    }
                    case R.id.bwdoc:
                    {
                        sdk.blackWhiteDocument(bitmap);
                        monochrome = true;
                        break;
                    }
                    case R.id.bwdoc_sw:
                    {
                        sdk.blackWhiteDocument(bitmap);
                        sdk.sharpen(bitmap, 125);
                        monochrome = true;
                        break;
                    }
                    case R.id.mag_page:
                    {
                        sdk.denoise(bitmap, 20, 0);
                        sdk.brightnessContrast(bitmap, 5, 50);
                        break;
                    }
                    case R.id.white_board_col:
                    {
                        sdk.whiteboard(bitmap);
                        break;
                    }
                    case R.id.black_board_bl:
                    {
                        sdk.blackboard(bitmap);
                        monochrome = true;
                        break;
                    }
                    case R.id.spyshot:
                    {
                        sdk.spyShot(bitmap);
                        break;
                    }
                    case R.id.buscard:
                    {
                        sdk.brightnessContrast(bitmap, 10, 100);
                        monochrome = true;
                        break;
                    }
                    case R.id.receipt:
                    {
                        sdk.receipt(bitmap);
                        monochrome = true;
                        break;
                    }
                    case R.id.id:
                    {
                        sdk.brightnessContrast(bitmap, 10, 5);
                        sdk.sharpen(bitmap, 125);
                        break;
                    }
                    case R.id.street:
                    {
                        sdk.brightnessContrast(bitmap, 10, 30);
                        break;
                    }
                    }				    
				    // Filters that give monochrome output mark the page inverted once; nothing
				    // here ever sets the flag back to false.
				    if (monochrome && !page.getInverted()) {
			    		page.setInverted(true);
			    	}
				}
				void onFinished() {
					// Saves first, then reloads the pager image from the page, updates the menu,
					// and in two-pane mode refreshes the host's page list.
					page.saveBitmap(bitmap, 90, true, false);
					refreshPageImage();
					updateMenu();
					if (twoPane) {
						((PagesListActivity) getActivity()).refreshPages();
					}
				}
			};
		}
	}
	
	/**
	 * Called from outside this fragment; the change only shows in two-pane mode, because
	 * prepareMenu checks twoPane first.
	 */
	public void showPageGroup() {
		pageGroupVisible = true;
		updateMenu();
	}
	
	public void hidePageGroup() {
		pageGroupVisible = false;
		updateMenu();
	}
	
	private void refreshPageImage() {
		// With no pages, the pager is hidden and nothing is loaded; with at least one page it is
		// made visible again.
		if ((adapter == null) || (adapter.getCount() == 0)) {
			if (pager != null) {
				pager.setVisibility(View.INVISIBLE);
			}
			return;
		}
		pager.setVisibility(View.VISIBLE);
		int index = Document.getCurrentPage();
		String tag = Integer.toString(index);
		if (container != null) {
			// Only the current page's view is reloaded, found by its decimal tag; if it is not
			// attached, or container is still null, nothing changes.
			ZoomImageView iv = (ZoomImageView) container.findViewWithTag(tag);
			if (iv != null) {
				Page page = Document.getInstance().getPage(index);
				if (page != null) {
					iv.setImageBitmap(page.loadPageBitmap(getActivity(), true));
				} else {
					// A missing page clears the view instead of leaving a stale bitmap.
					iv.setImageBitmap(null);
				}
			}
		}
	}
	
	/**
	 * In crop mode only STATE_PROCESSED passes this check and every earlier state is ignored; in
	 * other modes every state refreshes the image.
	 */
	public void onProcessStateChanged(ProgressDialog2.ProcessState state) {
	    if (ProgressDialog2.modeForPreset(Prefs.getPreset(getActivity())) == ProgressDialog2.SessionListener.PROCESS_CROP &&
	        state != ProgressDialog2.ProcessState.STATE_PROCESSED) 
	    {
	        return;
	    }
		refreshPageImage();
        // With preset 0, the first processed state opens the adjustment screen; adjustShown stops
        // later states from opening it again.
        if (!adjustShown && Prefs.getPreset(getActivity()) == 0) {
        	adjustShown = true;
            openAdjustment();
        }
	}

	public void reloadPages() {
		// Updates the pager's page count, then reloads the current page's bitmap.
		adapter.notifyDataSetChanged();
		refreshPageImage();
	}
	
	private void startCamera() {
		CameraHelper.requestCameraPermissionFromFragment(this, getView());
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // CameraHelper handles the permission results it requested, which covers camera and
        // storage-for-share; any other result goes to the superclass.
        if (!CameraHelper.onRequestPermissionsResultFromFragment(this,
                requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are checked in order: a folder-save result ends handling, then a camera capture,
		// then the remaining request codes, each of which needs RESULT_OK.
		if (resultCode == Activity.RESULT_OK && 
		    FolderSaver.handleFolderResult(getActivity(), requestCode, resultCode, data)) {
		    return;
		} 
		if (resultCode == Activity.RESULT_OK && CameraLauncher.handleResult(getActivity(), requestCode, resultCode, data, false, "")) {
			// The pager learns of the new page first; with auto-select on, a bounds-calculating
			// session is opened before the area selection screen starts.
			adapter.notifyDataSetChanged();
			if (Prefs.isAutoSelect(getActivity())) {
			    ScanApp.openPrimarySession(getActivity(), ProgressDialog2.SessionListener.PROCESS_CALCBOUNDS, false, false);
			}
			Intent intent2 = new Intent(getActivity(), SelectAreaActivity.class); 
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);		
		} else {
			// Draw and adjust results change only the current page, so only its image and the undo
			// and redo items are refreshed.
			if (((requestCode == ScanApp.REQUEST_DRAW) || (requestCode == ScanApp.REQUEST_ADJUST)) && (resultCode == Activity.RESULT_OK)) {
				refreshPageImage();
				updateMenu();
			}
			if (requestCode == ScanApp.REQUEST_ADD_SIGN && resultCode == Activity.RESULT_OK) {
				// A signature can be added to any page, so every attached page image is reloaded.
				refreshAllImages();
			}
			if (requestCode == ScanApp.REQUEST_NEW_SIGN && resultCode == Activity.RESULT_OK) {
				// After the first signature is created, the flow goes straight on to placing it.
				startActivityForResult(new Intent(getActivity(), AddSignActivity.class), ScanApp.REQUEST_ADD_SIGN);
			}
			if (requestCode == ScanApp.REQUEST_SAVE_PDF && resultCode == Activity.RESULT_OK) {
				PdfExporter.onSaveResult(this, requestCode, resultCode, data);
			}
			if (requestCode == ScanApp.REQUEST_SAVE_IMAGE && resultCode == Activity.RESULT_OK) {
			    // Copies the current page file into the document URI the user picked. A toast
			    // appears only when the copy succeeds and the URI has a path, and the media
			    // scanner runs only if that path exists as a local file.
			    String path = Document.getInstance().getPage(Document.getCurrentPage()).getPagePath();
			    Uri uri = data.getData();
			    try {
			        OutputStream os = getActivity().getContentResolver().openOutputStream(uri);
			        if (HelpNavigator.copyFileToStream(path, os)) {
                        String filename = uri.getPath();
                        if (filename != null) {
                            File f = new File(filename);
                            if (f.exists()) {
                                new MediaScanTrigger(getActivity(), f);
                            }
                            String s = getString(R.string.filesaved) + " " +filename;
                            Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }    
                    }
                } catch (FileNotFoundException e) {
                    // ignore
                }
			}
		}
	}
	
	@Override
	public void onFinished() {
		Intent intent = new Intent(getActivity(), PagesListActivity.class); 
		startActivity(intent);
	}

	@Override
	public void onPickResult() {
		// A picked image continues to area selection; unlike the camera path, no CLEAR_TOP flag is
		// set.
		Intent intent = new Intent(getActivity(), SelectAreaActivity.class); 
		startActivity(intent);
	}

	/**
	 * Recognizes the current page's text with the OCR language of the settings, keeps that
	 * language with the document and shows the text.
	 */
	private void recognizeText() {
		// The activity and page are captured before the task runs, so both steps use the page that
		// was current when OCR started.
		final Activity activity = getActivity();
		final Page page = Document.getInstance().getPage(Document.getCurrentPage());
		new ProgressTask(activity) {
			private int[] result;

			void work() {
				// The OCR text is saved with the document in the same work step, before onFinished
				// reads result.
				result = page.runOcr(activity);
				Document.getInstance().saveOcrText(activity);
			}

			void onFinished() {
				// A first result element of zero shows the no-text message; any other value opens
				// the page's stored text.
				if (result[0] == 0)
					Toast.makeText(activity, R.string.no_ocr_text, Toast.LENGTH_LONG).show();
				else
					startActivity(new Intent(activity, TranslatedTextActivity.class).putExtra("TEXT", page.readText()));
			}
		};
	}

	/**
	 * The recognized text of all pages, exported to a text file and shown.
	 */
	private void showDocumentText() {
		// Runs the export and the file read in the calling thread, not in a ProgressTask, and
		// shows whatever text the file holds.
		String path = HelpNavigator.getTxtPath(getActivity(), Document.getInstance().getFileTitle());
		Document.getInstance().exportText(getActivity(), path);
		startActivity(new Intent(getActivity(), TranslatedTextActivity.class).putExtra("TEXT", HelpNavigator.readTextFile(path)));
	}

	private void saveAsJpegs() {
		FolderSaver.showSaveDialog(this);
	}
	
	private void saveImage() {				
	    // When the export-folders preference is on, the throw jumps straight into the catch block,
	    // so that path and a missing document picker both end in the same folder dialog.
	    try {
	        if (Prefs.isUseExportFolders(getActivity())) {
	            throw new ActivityNotFoundException();
	        }
	        // For title "Scan" with current index 2, the suggested file name is "Scan Page 3.jpg".
	        String origName = Document.getInstance().getFileTitle() + " Page " + Integer.toString(Document.getCurrentPage() + 1) + ".jpg";
            Intent intent2 = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent2.addCategory(Intent.CATEGORY_OPENABLE);
            intent2.setType("image/jpeg");
            intent2.putExtra(Intent.EXTRA_TITLE, origName);
            startActivityForResult(intent2, ScanApp.REQUEST_SAVE_IMAGE);
	    } catch (Exception e) {
    		final Dialog fileNameDialog = new Dialog(getActivity());
    		fileNameDialog.setContentView(R.layout.filename_dialog);
    		final CheckBox cb = (CheckBox) fileNameDialog.findViewById(R.id.not_use_default_folder);
    		cb.setChecked(Prefs.isNotUseDefaultFolder(getActivity()));
    	    // The checkbox is loaded from preferences but hidden, so this dialog never changes
    	    // that setting.
    	    cb.setVisibility(View.GONE);
    		fileNameDialog.setTitle(getActivity().getString(R.string.saveimg));
    		String origName = Document.getInstance().getFileTitle() + " Page " + Integer.toString(Document.getCurrentPage() + 1);
    		final EditText etName = (EditText) fileNameDialog.findViewById(R.id.fileName);
    		etName.setText(origName);
    		String destFolder = getActivity().getString(R.string.willbesaved) + "\n" + ScanApp.getPagesFolder((Context) getActivity());
    		TextView dfView = (TextView) fileNameDialog.findViewById(R.id.foldertext); 
    		dfView.setText(destFolder);
    		View saveButton = fileNameDialog.findViewById(R.id.fileSaveLoad);
    		saveButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {						
    				// The path is built when Save is pressed, so a folder picked through
    				// changeFolder in the meantime is used; for "Scan Page 3" the file is the
    				// pages folder plus "/Scan Page 3.jpg" after sanitizing.
    				String destinationFile = ScanApp.getPagesFolder((Context) getActivity()) + "/" + HelpNavigator.sanitizeFileName(etName.getText().toString()) + ".jpg"; 
    				String sourceFile = Document.getInstance().getPage(Document.getCurrentPage()).getPagePath();
    				// The dialog closes before copying; a failed copy shows no message.
    				fileNameDialog.dismiss();
    				if (HelpNavigator.copyFile(sourceFile, destinationFile)) {
    					new MediaScanTrigger(getActivity(), new File(destinationFile));
    					String s = getString(R.string.filesaved) + " " + destinationFile;
    					Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();
    				}
    			}
    		});
    		View cancelButton = fileNameDialog.findViewById(R.id.fileCancel);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				fileNameDialog.dismiss();
    			}									
    		});
    		View changeFolderButton = fileNameDialog.findViewById(R.id.changeFolder);
    		changeFolderButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				FileSelectListener onSelect = new FileSelectListener() {
    					public void onFileSelected(String fileName, boolean add) {
    						// The folder choice is applied through ConfirmAction with the add flag
    						// from the file dialog; run stores the new pages folder and updates
    						// the label of the still-open dialog.
    						new HelpNavigator.ConfirmAction(getActivity(), add) {
    							void run(Activity activity) {
    								Prefs.setPagesDir(getActivity(), fileName);
    								String destFolder = getActivity().getString(R.string.willbesaved) + "\n" + ScanApp.getPagesFolder((Context) getActivity());
    								TextView dfView = (TextView) fileNameDialog.findViewById(R.id.foldertext); 
    								dfView.setText(destFolder);
    							}	   							
    						};
    					}
    				};
    				new FileDialog(getActivity(), FileDialogMode.FOLDER_SAVE_IMG, onSelect, null).show();
    			}									
    		});
    		fileNameDialog.show();
	    }
	}		
	
    private void updateUndoRedo(Menu menu) {
        // Hides both items when there is no current page; otherwise shows undo when a backup
        // exists and redo when a redo state exists. Each findItem is null-checked because some
        // menu variants may lack these items.
        if (menu == null) return;
        int index = Document.getCurrentPage();
        Page page = Document.getInstance().getPage(index);
        if (page == null) {
            if (menu.findItem(R.id.undo) != null) {
                menu.findItem(R.id.undo).setVisible(false);
            }
            if (menu.findItem(R.id.redo) != null) {
                menu.findItem(R.id.redo).setVisible(false);
            }
            return;
        }
        if (menu.findItem(R.id.undo) != null) {
            menu.findItem(R.id.undo).setVisible(page.hasBackup()); 
        }
        if (menu.findItem(R.id.redo) != null) {
            menu.findItem(R.id.redo).setVisible(page.hasRedo()); 
        }
    }
    
    /**
     * Assumes a current page exists; the undo item is hidden when there is none.
     */
    private void undo() {
        int index = Document.getCurrentPage();
        Page page = Document.getInstance().getPage(index);
        page.undo();
        refreshPageImage();
        updateMenu();
    }
    
    private void redo() {
        int index = Document.getCurrentPage();
        Page page = Document.getInstance().getPage(index);
        page.redo();
        refreshPageImage();
        updateMenu();
    }

	@Override
	public void onPause() {
	    super.onPause();
	    // Undo history is dropped whenever the screen pauses, so undo never reaches back past a
	    // visit to another activity.
	    int index = Document.getCurrentPage();
        Page page = Document.getInstance().getPage(index);
        if (page != null) {
            page.clearHistory();
        }
	}

	/**
	 * Needs onCreateView to have run, because pager is used without a null check.
	 */
	public void resetAdapter() {
		adapter = new PageAdapter();
		pager.setAdapter(adapter);
	}

	/** Extra of DrawActivity: the zoom the page is shown at. */
	static final String FIT_SCALE = "com.mdscan.view_fitscale";

	void openDraw() {
		// Falls back to a zoom of 1.0 when the current page's view is not attached.
		float zoom = 1.0f;
		String tag = Integer.toString(Document.getCurrentPage());
		if (container != null) {	
			ZoomImageView iv = (ZoomImageView) container.findViewWithTag(tag);
			if (iv != null) {
				 zoom = iv.getCurrentZoom();
			}
		}
		Intent intent = new Intent(getActivity(), DrawActivity.class); 
		intent.putExtra(FIT_SCALE, zoom);
		startActivityForResult(intent, ScanApp.REQUEST_DRAW);
	}
	
	void openAdjustment() {
		String tag = Integer.toString(Document.getCurrentPage());
		if (container != null) {
			ZoomImageView iv = (ZoomImageView) container.findViewWithTag(tag);
			if (iv != null) {
				iv.getCurrentZoom();
			}
		}
		// Its RESULT_OK comes back as REQUEST_ADJUST, which refreshes the current image and the
		// menu.
		final Intent intent = new Intent(getActivity(), AdjustmentActivity.class);
        startActivityForResult(intent, ScanApp.REQUEST_ADJUST);
	}
	
    void openSign() {
        // With no saved signatures the user creates one first; onActivityResult then chains on to
        // AddSignActivity.
        if (SignatureFiles.countSignatures(getActivity()) == 0) {
            startActivityForResult(new Intent(getActivity(), NewSignActivity.class), ScanApp.REQUEST_NEW_SIGN);
        } else {
            startActivityForResult(new Intent(getActivity(), AddSignActivity.class), ScanApp.REQUEST_ADD_SIGN);
        }
    }
    
	private void refreshAllImages() {
		int count = Document.getInstance().pageCount();
		// Walks every page index and reloads only those whose view is attached; pages scrolled out
		// of the pager are skipped.
		for (int index = 0; index < count; index++) {
			String tag = Integer.toString(index);
			if (container != null) {
				ZoomImageView iv = (ZoomImageView) container.findViewWithTag(tag);
				if (iv != null) {
					iv.setImageBitmap(Document.getInstance().getPage(index).loadPageBitmap(getActivity(), false));
				}
			}
		}
	}

	/**
	 * getCount reads the live page count from Document. Each view is returned as its own key,
	 * tagged with its position as a decimal string, which is what the fragment's findViewWithTag
	 * lookups depend on.
	 */
	class PageAdapter extends android.support.v4.view.PagerAdapter {
	  @Override
	  public int getCount() {
	    return Document.getInstance().pageCount();
	  }
	  
	  /**
	   * Clears the bitmap of each page view still attached to container; detached views are
	   * skipped.
	   */
	  public void recycleImages() {
		  if (container != null) {
			  int count = getCount();
			  for (int i = 0; i < count; i++) {		  
			      ZoomImageView view = (ZoomImageView) container.findViewWithTag(Integer.toString(i));
			      if (view != null) {
				      view.setImageBitmap(null);
			      }
			  }
		  }
	  }

	  @Override
	  public boolean isViewFromObject(View view, Object object) {
	    // instantiateItem returns the view itself as the key, so identity is the match test.
	    return view == object;
	  }

	  @Override
	  public Object instantiateItem(ViewGroup container, int position) {
	    ZoomImageView imageView = new ZoomImageView(container.getContext());
	    // Rotation callbacks from the view go to the fragment.
	    imageView.setRotateCallback(PageFragment.this);
	    String tag = Integer.toString(position);
		imageView.setTag(tag);
	    Page page = Document.getInstance().getPage(position);
		synchronized (imageView) {
			imageView.setImageBitmap(page.loadPageBitmap(getActivity(), true));
		}
	    container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    // Only the first container is kept; the pager passes the same ViewGroup on later calls.
	    if (PageFragment.this.container == null) {
	    	PageFragment.this.container = container;
	    }
	    return imageView;
	  }

	  @Override
	  public void destroyItem(ViewGroup container, int position, Object object) {
	    // The view is detached and its bitmap dropped, then the VM is asked for garbage collection
	    // and finalization; these calls are hints the runtime may ignore.
	    ZoomImageView view = (ZoomImageView) object;
	    container.removeView(view);
	    view.setImageBitmap(null);
	    System.gc();
	    System.runFinalization();
	    System.gc();
	  }

	}

	@Override
	public void onPagesChanged() {
		if (twoPane) {
			((PagesListActivity) getActivity()).refreshPages();
		}
		updateMenu();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onMenuItemSelected(item.getItemId());
	}

	protected void renameDocument() {
	    // The flag is set before the dialog appears, so only the first Done asks for a name; later
	    // ones go straight to the page list without saving. Both buttons save the document, and an
	    // empty name becomes the platform's untitled string.
	    if (Document.getInstance().isFlagged()) {
            Intent intent = new Intent(getActivity(), PagesListActivity.class); 
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
	    } else {
	        Document.getInstance().setFlagged(true);
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.rename));
	        final EditText input = new EditText(getActivity());
	        input.setText(Document.getInstance().getTitle());
	        builder.setView(input);
	        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                String newName = input.getText().toString();
	                if (newName.length() == 0) {
	                    newName = getActivity().getString(android.R.string.untitled);
	                }
	                Document.getInstance().setTitle(newName);
	                Document.getInstance().save();
	                Intent intent2 = new Intent(getActivity(), PagesListActivity.class); 
	                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent2);
	            }
	        });
	        builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                Document.getInstance().save();
	                Intent intent2 = new Intent(getActivity(), PagesListActivity.class); 
	                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent2);
	            }
	        });
	        builder.show();
	    }
	}

}
