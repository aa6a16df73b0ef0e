/*
 * Backs a list view of scanned documents. It loads document paths for one folder or for all
 * folders, keeps a selection flag and a thumbnail for each path, and maps visible rows to those
 * paths through an items array built by a filter. The constructor and refresh call loadDocuments,
 * which fills paths and selected, has FolderUtils order them, and starts a background thread that
 * fills thumbnails and asks the creating thread to redraw. Every notifyDataSetChanged first runs
 * applyFilter, so items is rebuilt from the current filter text and path order before rows are
 * drawn. paths, selected and thumbnails share one index, and moveItem shifts all three together
 * under the adapter's lock, which the thumbnail thread also takes for each entry.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DocumentListAdapter extends BaseAdapter
{
	/**
	 * One visible row. index points into paths, selected and thumbnails. matchStart and matchEnd
	 * are the highlighted range, or -1 when no filter is active. inModified and inCreated tell
	 * which text the range belongs to; both false means the title.
	 */
	public static class DocumentItem
	{
		int index;
		int matchStart;
		int matchEnd;
		boolean inModified;
		boolean inCreated;
	}
	
	public  LayoutInflater inflater;
    
	String folderPath;
	/**
	 * Static, so every adapter instance shares one path list; loadDocuments replaces it and
	 * moveItem reorders it in place.
	 */
	private static ArrayList<String> paths = new ArrayList<String>();
	/**
	 * One flag per entry of paths, in the same order; public and static, so it is shared across
	 * instances.
	 */
	public static ArrayList<Boolean> selected = new ArrayList<Boolean>();
	
	private boolean reorderEnabled = false;
	/**
	 * One bitmap per entry of paths, null until the loader thread fills it or after
	 * recycleThumbnails frees it.
	 */
	public ArrayList<Bitmap>  thumbnails;
	/**
	 * Handshake with the loader thread: setting cancelLoading makes it stop before its next entry,
	 * and loadDone becomes true once it has stopped, which recycleThumbnails waits for.
	 */
	private volatile Boolean cancelLoading = false;
	private volatile Boolean loadDone = true;
	Activity activity;
	
	/**
	 * Uppercased search text; empty means no filtering. matchStart and the two flags below are
	 * scratch output of matchesFilter, and applyFilter reads them right after each call.
	 */
	private String filterText = "";
	private int    matchStart;
	private boolean matchInModified;
	private boolean matchInCreated;
	public DocumentItem[] items;
	
	/**
	 * When nothing is found, items stays null, and getCount treats that as zero rows.
	 */
	public DocumentListAdapter(Activity activity, String folderPath) 
	{
		this.folderPath = folderPath;
		this.activity = activity;

		loadDocuments();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void deselectAll()
	{
		for (int i=0; i<selected.size(); i++)
			selected.set(i,false);
	}
	
	public void selectAll()
	{
		for (int i=0; i<selected.size(); i++)
			selected.set(i,true);
	}
	
	/**
	 * Turning reorder off also clears every selection; the redraw shows or hides the grab handle
	 * on each row.
	 */
	public void setReorderEnabled(boolean enabled)
	{
		reorderEnabled = enabled;
		if (reorderEnabled == false)
			deselectAll();
		
		notifyDataSetChanged();
	}
	/**
	 * Only stores the text; rows change on the next notifyDataSetChanged, which reruns
	 * applyFilter. A null argument throws on toUpperCase.
	 */
	public void setFilter(String filterText)
	{
		this.filterText = filterText.toUpperCase(Locale.getDefault());
	}
	
	/**
	 * An empty or null folderPath lists scans from all folders as "folder/name" entries; otherwise
	 * it lists entries of that one folder. If nothing comes back, the selection is cleared, and
	 * items and thumbnails keep their previous contents.
	 */
	private void loadDocuments()
	{
		if (folderPath == null || folderPath.length()==0)
			paths = FolderUtils.listAllScans(activity);
		else
			paths = FolderUtils.listSubfolders(activity,folderPath);
		
		int n = paths.size();
		if (n != 0)
		{
			// items and selected are sized to n here and thumbnails in startThumbnailLoading, so
			// all indexes line up with paths.
			items = new DocumentItem[n];
			
			selected = new ArrayList<Boolean>();
			for (int i=0;i<n;++i)
			{
				items[i] = new DocumentItem();
				items[i].index = i;
				items[i].matchEnd = items[i].matchStart = -1;
				selected.add(false);
			}
			// Puts the list in the folder's saved order (documents new to it first) and saves it.
			FolderUtils.sortScans(activity, folderPath, paths);
			// Started after sorting, so each thumbnail is fetched for the path at its final
			// position.
			startThumbnailLoading();
		}
		else
			selected = new ArrayList<Boolean>();
		
	}
	
	/**
	 * Stops the loader first, polling every 100 ms on the calling thread until loadDone is true,
	 * so bitmaps are not recycled while the thread may still store one. It then frees each bitmap
	 * and leaves null slots of the same count, and the redraw makes the rows fall back to the
	 * empty icon.
	 */
	public void recycleThumbnails()
	{
		if (thumbnails != null)
		{
			cancelLoading = true;
			while (loadDone == false)
			{
				try {Thread.currentThread().sleep(100);} catch (Exception e) {}
			}
			int n = thumbnails.size();
			for (int i = 0; i < n; ++i)
			{
				if (thumbnails.get(i)!=null) thumbnails.get(i).recycle();
				thumbnails.set(i,null);
			}
			
			notifyDataSetChanged();
			System.gc();
			System.runFinalization();
			System.gc();
		}
	}
	private void startThumbnailLoading()
	{
		// The previous loader has to stop before thumbnails is replaced. loadDone is false from
		// here, so a recycle call made before the new thread starts waits for it too.
		recycleThumbnails();
		cancelLoading = false;
		loadDone = false;
		
		// count is read once; the thread walks exactly this many entries even if paths changes
		// size later.
		final int count = paths.size();
		thumbnails = new ArrayList<Bitmap>();
		for (int i=0; i<count; ++i)
		{
			thumbnails.add(null);
		}
		
		// Bound to the calling thread's looper, so each message, one per entry attempted, runs
		// notifyDataSetChanged on that thread.
		Handler uiHandler = new Handler()
		{
	        public void handleMessage(Message msg) 
	        {
	        	notifyDataSetChanged();
	        }
	    };
		
		new Thread() 
	    {
	        @Override
	        public void run()
	        {
	        	loadDone = false;
	            for (int i = 0; i < count; ++i)
	            {
	            	if (cancelLoading == true)
	            	{
	            		loadDone = true;
	            		break;
	            	}
	            	
	            	// Held while one entry is loaded, so that moveItem can't shift the lists between
	            	// reading its path and storing its thumbnail.
	            	synchronized (DocumentListAdapter.this)
	            	{
		            	// A failure while loading one thumbnail is swallowed, which leaves its
		            	// slot null so the row shows the empty icon, and the loop goes on.
		            	try
		            	{
		            		// In all-folders mode each entry is "folder/name"; an entry without
		            		// exactly one slash keeps a null thumbnail.
		            		if (folderPath == null || folderPath.length()==0)
		            		{
		            			String path[] = paths.get(i).split("/");
		            			if (path.length == 2)
		            				thumbnails.set(i, Document.getThumbnail(activity, path[0], path[1]));
		            		}
		            		else
		            		{
		            			thumbnails.set(i, Document.getThumbnail(activity, folderPath, paths.get(i)));
		            		}
	            		
		            	}
		            	catch (Exception e) 
		            	{
		            	}
	            	}
	            	uiHandler.sendEmptyMessage(0);
	                
	            }
	            loadDone = true;
	        }
	    }.start();
	}
	
	/**
	 * Tests one path against filterText in three places, in this order: the title, the creation
	 * date, then the last-modified date, each uppercased and the dates formatted in the default
	 * locale's date style. The first hit wins; it records its offset in matchStart and which text
	 * held it in the two flags. A miss leaves those fields untouched. Example: the title "Tax
	 * Receipt" becomes "TAX RECEIPT", and the filter "REC" is found at 4, so matchStart is 4 with
	 * both flags false.
	 */
	private boolean matchesFilter(int idx)
	{
		String title = "";
		
		if (folderPath == null || folderPath.length()==0)
		{
			// In all-folders mode the title is the folder's display name, a slash, then the
			// document title, so a filter can match either part. An entry not in "folder/name"
			// form never matches.
			String path[] = paths.get(idx).split("/");
			if (path.length != 2)
				return false;
			
			title = FolderUtils.loadFolderName(activity, path[0]) + "/" + Document.readTitle(activity, path[0], path[1]);
		}
		else
		{
			title = Document.readTitle(activity, folderPath, paths.get(idx)); 
		}
		
		// (1) check title
		title = title.toUpperCase(Locale.getDefault());
		int k = title.indexOf(filterText);
		if (k!=-1)
		{
			// text found in title
			matchStart = k;
			matchInModified = false;
			matchInCreated = false;
			return true;
		}
		
		// (2) check creation date
		String dateStr;
		Date d;
        // getTimestamp's value is used as epoch milliseconds for the date.
        d = new Date(Document.getTimestamp(activity, folderPath, paths.get(idx)));
		dateStr = (DateFormat.getDateInstance().format(d)).toUpperCase(Locale.getDefault());
		k = dateStr.indexOf(filterText);
		if (k != -1)
		{
			// text found in creation date
			matchStart = k;
			matchInModified = false;
			matchInCreated = true;
			return true;
		}
		
		// (3) check modification date
		d = Document.getLastModified(activity, folderPath, paths.get(idx));
		dateStr = (DateFormat.getDateInstance().format(d)).toUpperCase(Locale.getDefault());
		k = dateStr.indexOf(filterText);
		if (k != -1)
		{
			// text found in modification date
			matchStart = k;
			matchInModified = true;
			matchInCreated = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rebuilds items from paths. With no filter text, every path becomes a row in path order with
	 * no highlight. Otherwise matchesFilter runs twice per path: the first pass counts hits so the
	 * array can be sized exactly, and the second fills it, copying the scratch match fields right
	 * after each call. matchEnd is matchStart plus the filter length; for example, offset 4 with
	 * "REC" gives 4 to 7.
	 */
	private void applyFilter()
	{
		int n = paths.size();
		
		if (filterText.length()==0)
		{
			items = new DocumentItem[n];
			for (int i=0;i<n;++i)
			{
				items[i] = new DocumentItem();
				items[i].index = i;
				items[i].matchEnd = items[i].matchStart = -1;
			}
		}
		else
		{
			
			int cnt = 0;
			for (int i=0;i<n;++i)
			{
				if (matchesFilter(i) == true)
					++cnt;
			}
			
			items = new DocumentItem[cnt];
			
			cnt = 0;
			for (int i=0; i<n; ++i)
			{
				if (matchesFilter(i)==true)
				{
					items[cnt] = new DocumentItem();
					items[cnt].index = i;
					items[cnt].matchStart = matchStart;
					items[cnt].matchEnd = items[cnt].matchStart+filterText.length();
					items[cnt].inModified = matchInModified;
					items[cnt].inCreated = matchInCreated;
					++cnt;
				}
			}
			
		}
	}
	
	@Override
	public int getCount() 
	{
		if (items == null)
			return 0;
		
		return items.length;
	}

	/**
	 * Goes through the row's index, because filtered rows don't line up with positions in paths.
	 */
	@Override
	public Object getItem(int i) 
	{
		return paths.get((int)getItemId(i));
	}

	/**
	 * The id is the index into paths, not the row position.
	 */
	@Override
	public long getItemId(int i) 
	{
		return items[i].index;
	}
	
	/**
	 * Reuses a recycled row view through its ViewHolder tag, then fills the title, size, created
	 * and modified texts. The filter match is highlighted in red on whichever text matchesFilter
	 * found it in. Date highlights are shifted by the length of the label placed before the date;
	 * for example, a 9-character label with a match from 0 to 3 gives a span from 9 to 12.
	 */
	@Override
	public View getView(int position,  View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null) 
		{
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.adaptor_documents_content, null);
			// Themes 3 and 4 set a gradient background, and only on newly inflated rows; reused
			// rows keep the background they were inflated with.
			switch(Prefs.getUiTheme(activity))
			{
				case 3:	
				case 4:	convertView.setBackgroundResource(R.drawable.item_grad_std); break;
			}
			holder.title      = (TextView)  convertView.findViewById(R.id.title);
			holder.modified   = (TextView)  convertView.findViewById(R.id.description);
			holder.created	  = (TextView)  convertView.findViewById(R.id.created);
			holder.size   	  = (TextView)  convertView.findViewById(R.id.size);
			holder.checkMark  = (ImageView) convertView.findViewById(R.id.mark);
			holder.icon       = (ImageView) convertView.findViewById(R.id.icon);
			holder.grabber    = (ImageView) convertView.findViewById(R.id.grabber);
			
			
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		final int itemIndex = items[position].index;
		String title = Document.describe(activity, folderPath, paths.get(itemIndex));
		holder.title.setText(title);
		if (items[position].matchStart != -1 && items[position].inModified == false && items[position].inCreated == false)
		{
			SpannableString spitem = new SpannableString(title);
			BackgroundColorSpan bcs = new BackgroundColorSpan(Color.RED);
			spitem.setSpan(bcs, items[position].matchStart, items[position].matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			holder.title.setText(spitem);
		}
		
		String size = activity.getString(R.string.size)+Document.formatSize(activity, folderPath, paths.get(itemIndex));
		holder.size.setText(size);

		String created = activity.getString(R.string.created);
		Long ts = Document.getTimestamp(activity, folderPath, paths.get(itemIndex));
		String createdStr = created+DateFormat.getDateInstance().format(ts);
		holder.created.setText(createdStr);
		if (items[position].matchStart !=-1 && items[position].inCreated == true)
		{
			SpannableString spitem = new SpannableString(createdStr);
			
			BackgroundColorSpan bcs = new BackgroundColorSpan(Color.RED);
			int crLength = created.length();
			spitem.setSpan(bcs, items[position].matchStart+crLength, items[position].matchEnd+crLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			holder.created.setText(spitem);
		}
		
		String modified = activity.getString(R.string.modified);
		Date lastModified = Document.getLastModified(activity, folderPath, paths.get(itemIndex));
		String modifiedStr = modified + DateFormat.getDateInstance().format(lastModified);
		holder.modified.setText(modifiedStr);
		if (items[position].matchStart !=-1 && items[position].inModified == true)
		{
			SpannableString spitem = new SpannableString(modifiedStr);
			BackgroundColorSpan bcs = new BackgroundColorSpan(Color.RED);
			int crLength = modified.length();
			spitem.setSpan(bcs, items[position].matchStart+crLength, items[position].matchEnd+crLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.modified.setText(spitem);
		}
		
		// Falls back to the empty icon when the thumbnail is still loading, failed, was recycled,
		// or is missing from a shorter list.
		if (thumbnails == null || 
			itemIndex >= thumbnails.size() || 
			thumbnails.get(itemIndex)==null || 
			thumbnails.get(itemIndex).isRecycled()==true)
		{
			holder.icon.setImageResource(R.drawable.emptyicon);
		}
		else
		{
			holder.icon.setImageBitmap(thumbnails.get(itemIndex));
		}
		
		// The image is always check_on; only its visibility shows the selection flag.
		holder.checkMark.setImageResource(R.drawable.check_on);
		
		if (position < selected.size() && selected.get(itemIndex)==true)
			holder.checkMark.setVisibility(View.VISIBLE);
		else
			holder.checkMark.setVisibility(View.INVISIBLE);
		
		// The grab handle appears only while reordering is on; otherwise its image is cleared.
		if (position < selected.size() && reorderEnabled==true)
		{
			holder.grabber.setImageResource(R.drawable.grabber);
		}
		else
		{
			holder.grabber.setImageBitmap(null);
		}
		return convertView;
	}

	public void onDataUpdate(Object obj)
	{
	}
	
	/**
	 * Moves the path at row oldPosition to the place of row newPosition and shifts selected and
	 * thumbnails the same way, so the three lists stay aligned. Both positions are row positions
	 * resolved through items. Example: with paths A, B, C, moving 0 to 2 removes A to leave B, C,
	 * then inserts at 2 to give B, C, A. Synchronized with the loader's per-entry block so that a
	 * thumbnail is not stored at a shifted index. The new order is kept only in memory until
	 * saveOrder.
	 */
	public synchronized void moveItem(int oldPosition, int newPosition)
	{
		String path = paths.remove(items[oldPosition].index);
		
		boolean select = selected.remove(items[oldPosition].index);
		
		Bitmap thumbnail = thumbnails.remove(items[oldPosition].index);
		
		paths.add(items[newPosition].index, path);
		selected.add(items[newPosition].index, select);
		thumbnails.add(items[newPosition].index, thumbnail);
		
		notifyDataSetChanged();

	}
	
	/**
	 * Every redraw filters first, so items matches paths and filterText before the list asks for
	 * rows.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		applyFilter();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Flips the flag of the path behind the row, not the flag at the row position.
	 */
	public void toggleSelected(int position)
	{
		int itemIndex = (int)getItemId(position);
		selected.set(itemIndex, !selected.get(itemIndex));
		notifyDataSetChanged();
	}
	
	/**
	 * Reloads from storage, which also restarts thumbnail loading and clears the selection, then
	 * redraws.
	 */
	public void refresh()
	{
		loadDocuments();
		notifyDataSetChanged();
	}
	
	/**
	 * Persists the current in-memory order, such as the result of moveItem calls.
	 */
	public void saveOrder()
	{
		FolderUtils.saveSortOrder(activity,folderPath,paths);
	}
	
	public boolean hasSelection()
	{
		for (int i = 0, n = selected.size(); i < n; i++) 
		{
			if (selected.get(i)==true)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns as soon as a second selected flag is seen.
	 */
	public boolean hasMultipleSelected()
	{
		int cnt = 0;
		for (int i=0, n = selected.size(); i<n; i++)
		{
			if (selected.get(i)==true)
			{
				++cnt;
			}

			if (cnt == 2)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the selected paths in current list order; the local items hides the field of the
	 * same name.
	 */
	public ArrayList<String> getSelectedPaths()
	{
		ArrayList<String> items = new ArrayList<String>();
		
		for (int i = 0, n = selected.size(); i < n; i++) 
		{
			if (selected.get(i)==false)
				continue;
			
			items.add(paths.get(i));
		}
		
		return items;
	}

	/**
	 * Returns the folder of the first selected path in list order, or null when nothing is
	 * selected; a Document is built only for that one path.
	 */
	public String getFirstSelectedFolder(Activity activity)
	{
		for (int i = 0, n = selected.size(); i < n; i++) 
		{
			if (selected.get(i)==false)
				continue;
			
			String path = paths.get(i);
			Document doc = new Document(activity, folderPath, path);
			return doc.getFolder();
		}
		return null;
	}
	
	/**
	 * Returns the folder shared by every selected path. It returns null when nothing is selected,
	 * and stops with null at the first path whose folder differs.
	 */
	public String getCommonSelectedFolder(Activity activity)
	{
		String result = null;
		for (int i = 0, n = selected.size(); i < n; i++) 
		{
			if (selected.get(i)==false)
				continue;
			
			String path = paths.get(i);
			Document doc = new Document(activity, folderPath, path);
			
			if (result == null)
			{
				result = doc.getFolder();
			}
			else if (result.equals(doc.getFolder())==false)
			{
				return null;
			}
		}
		return result;
	}
	/**
	 * FileSorter works on the shared paths list inside ProgressTask's work. onFinished then
	 * reloads the documents and redraws, which also resets selection and thumbnails. The other
	 * sort methods below follow the same pattern.
	 */
	public void sortByDate(Activity activity)
	{
		new ProgressTask(activity) 
        {
			@Override
			void work()
			{
				FileSorter fileSorter = new FileSorter();
				fileSorter.sortByDate(activity, folderPath, paths);
			}

			@Override
			void onFinished()
			{
				loadDocuments();
				notifyDataSetChanged();
			}
        };
        
	}
	public void sortBySize(Activity activity)
	{
		new ProgressTask(activity) 
        {
			@Override
			void work()
			{
				FileSorter fileSorter = new FileSorter();
				fileSorter.sortBySize(activity, folderPath, paths);
			}

			@Override
			void onFinished()
			{
				loadDocuments();
				notifyDataSetChanged();
			}
        };
	}
	public void sortByName(Activity activity)
	{
		new ProgressTask(activity) 
        {
			@Override
			void work()
			{
				FileSorter fileSorter = new FileSorter();
				fileSorter.sortByName(activity, folderPath, paths);
			}

			@Override
			void onFinished()
			{
				loadDocuments();
				notifyDataSetChanged();
			}
        };
	}
	public void sortByPageCount(Activity activity)
	{
		new ProgressTask(activity) 
        {
			@Override
			void work()
			{
				FileSorter fileSorter = new FileSorter();
				fileSorter.sortByPageCount(activity, folderPath, paths);
			}
			
			@Override
			void onFinished()
			{
				loadDocuments();
				notifyDataSetChanged();
			}
        };
	}
	public void sortByModified(Activity activity)
	{
		new ProgressTask(activity) 
        {
			@Override
			void work()
			{
				FileSorter fileSorter = new FileSorter();
				fileSorter.sortByModified(activity, folderPath, paths);
			}

			@Override
			void onFinished()
			{
				loadDocuments();
				notifyDataSetChanged();
			}
        };
	}
	
	 /**
	  * Views of one row, looked up once when it is inflated and kept in its tag so that reused
	  * rows skip findViewById.
	  */
	 public static class ViewHolder 
	 {
	    	TextView  title;
	    	TextView  modified;
	    	TextView  created;
	    	TextView  size;
	    	ImageView checkMark;
	    	ImageView icon;
	    	ImageView grabber;
	 }
	
}
