/*
 * Manages one scanned document stored on disk as a directory under a category folder, holding a
 * binary index file (document.dat) plus one folder per page that Page handles. The static methods
 * open, restore, create, move, rename, measure and delete documents: most build a short-lived
 * Document from a category and a document folder, then call loadPagePaths and read its title, page
 * names or sizes. loadPagePaths reads the index, or lists the "Page" subdirectories when the index
 * is empty or missing; addPages then turns each name into a Page. save writes a backup file and
 * renames it over the index, and every method that changes the page list calls it. The static
 * instance and currentPage hold the open document and the displayed page for the screens; other
 * methods export pages as a ZIP, PDF or text, or render several pages onto one sheet per page of
 * another document.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.ArrayList;

public class Document {

	String folder; /** The folder where the document page folders are located */
	String dirName; /** The folder where the pages are located */
	/**
	 * The three suffixes begin with "/", so they are appended straight to folder + "/" + dirName
	 * to form file paths inside the document directory.
	 */
	public static String documentSuffix = "/document.dat"; /**File name for the database of the document. */
	public static String backupSuffix = "/document.bak"; /**The backup file name while saving the database */
	public static String ocrSuffix = "/ocr.dat"; /**The file name for storing OCR'ed text */

	/**
	 * Shared open document. openDocument, createDocument and setInstance replace it, and
	 * restoreState fills it only while it is null.
	 */
	private static Document instance = null;
	/**
	 * Static, so it outlives any one instance. openDocument and the page-creating constructor
	 * reset it to 0, and addPage points it at the newly added page.
	 */
	private static int currentPage = 0; /*current page being displayed*/

	private ArrayList<Page> pages;
	private String title = "";
	private long timestamp = 0;
	private boolean flagged = false;

	/**
	 * Stays null unless a saved index with a non-zero swap count, or a legacy project with an
	 * order list, supplies it. save writes its size as the swap count followed by its entries.
	 */
	private ArrayList<Integer> pageOrder = null;

	/**
	 * Written first by save. readPagePaths branches on it: from 1 a timestamp is present, above 1
	 * a swap count, above 3 a flag.
	 */
	private final int version = 4;

	/**
	 * autoRotate and rotation reach the index file only when pageOrder is non-empty; otherwise
	 * save skips them and a reload keeps these defaults.
	 */
	boolean autoRotate = true;
	int rotation = 0;

	/**
	 * The lazily made Document has no folder, directory or page list, so pages stays null until
	 * addPages or addPage runs.
	 */
	public static Document getInstance() {
		if (instance == null)
			instance = new Document();
		return instance;
	}

	public static void setInstance(Document doc) {
		instance = doc;
	}

	//Static functions
	public static void openDocument(Activity activity, String category, String docFolder) {
		// Reset before the new instance is built so the first page is shown; the index is read,
		// then one Page is created per stored name.
		currentPage = 0;
		instance = new Document(activity, category, docFolder);
		String[] results = instance.loadPagePaths();
		instance.addPages(results);
	}

	/**
	 * The document is written to disk before its location goes into the bundle, so restoreState
	 * can rebuild it from the files using the same three keys.
	 */
	public static void saveState(Bundle savedInstanceState) {
		if (instance != null) {
			instance.save();
			savedInstanceState.putString("STORE_DOCFOLDER", instance.folder);
			savedInstanceState.putString("STORE_DIRNAME", instance.dirName);
			savedInstanceState.putInt("STORE_CURPAGE", currentPage);
		}
	}


	public static void restoreState(Bundle savedInstanceState) {
		// Rebuilds only when no document is in memory, so a live instance is never overwritten by
		// bundle data; the keys must match those written by saveState.
		if (instance == null && savedInstanceState != null) {
			instance = new Document();
			instance.folder = savedInstanceState.getString("STORE_DOCFOLDER");
			instance.dirName = savedInstanceState.getString("STORE_DIRNAME");
			currentPage = savedInstanceState.getInt("STORE_CURPAGE");
			String [] results = instance.loadPagePaths();
			instance.addPages(results);
		}
	}

	/**
	 * The constructor makes a new "Scan N" directory and adds the first page, which already saves;
	 * the extra save here rewrites the index once the instance is set.
	 */
	public static void createDocument(Context context, String name, boolean moveShot, String docFolder) {
		instance = new Document(context, name, moveShot, docFolder);
		instance.save();
	}

	static void setCurrentPage(int current) {
		currentPage = current;
	}

	public static int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Uses the first stored page name only; a document with no readable index and no "Page"
	 * folders yields null.
	 */
	public static Bitmap getThumbnail(Activity activity, String category, String docFolder) {
		Document document = new Document(activity, category, docFolder);
		String[] results = document.loadPagePaths();
		if (results == null || results.length == 0)
			return null;
		Bitmap bitmap = Page.loadIcon(activity, category, docFolder, results[0]);
		return bitmap;
	}

	public static String getFirstPagePath(Activity activity, String category, String docFolder) {
		Document document = new Document(activity, category, docFolder);
		String[] results = document.loadPagePaths();
		if (results == null || results.length == 0)
			return null;
		String fullPath = Page.getPagePathFor(activity, category, docFolder, results[0]);

		return fullPath;
	}

	/**
	 * loadPagePaths sets title as a side effect: the stored title, "Untitled" for a zero-length
	 * stored title, or the directory name when the index is empty or missing.
	 */
	public static String readTitle(Activity activity, String category, String docFolder) {
		Document document = new Document(activity, category, docFolder);
		document.loadPagePaths();
		return document.title;
	}

	/**
	 * Builds the same path rule as the three-argument constructor. File.lastModified gives 0 for a
	 * missing file, so the result is then the epoch date.
	 */
	public static Date getLastModified(Activity activity, String category, String docFolder) {
		String fname;
		if (category == null || category.length() == 0)
			fname = ScanApp.getProjectsFolder(activity) + "/" + docFolder;
		else
			fname = ScanApp.getProjectsFolder(activity) + "/" + category + "/" + docFolder;
		fname += Document.documentSuffix;
		File file = new File(fname);
		Date result = new Date(file.lastModified());
		return result;
	}

	/**
	 * With a category the text is "title, N pages"; without one the category's display name is
	 * prefixed with "/". A null page list throws inside the try, and the method returns an empty
	 * string.
	 */
	public static String describe(Activity activity, String category, String docFolder) {
		String description = "";
		try {
			Document document = new Document(activity, category, docFolder);
			String[] results = document.loadPagePaths();
			String title = document.title;

			if (category != null && category.length() != 0) {
				description = title + ", " +
								Integer.toString(results.length) + " " + activity.getString(R.string.pages);
			} else {
				String folder = document.getDisplayName(activity); /*get category display name*/
				description = folder + "/" +
								title + ", " +
								Integer.toString(results.length) + " " + activity.getString(R.string.pages);
			}
		} catch (Exception e) { }
		return description;
	}

	/**
	 * Loads every Page and sums their sizes; any exception during loading or summing makes the
	 * whole result 0.
	 */
	static long sizeOf(Activity activity, String category, String docFolder) {
		long total = 0;
		try {
			Document document = new Document(activity, category, docFolder);
			String[] results = document.loadPagePaths();
			document.addPages(results);

			int count = document.pages.size();
			for (int i = 0; i < count; i++)
				total += document.pages.get(i).getPageSize();
		} catch (Exception e) {
			total = 0;
		}
		return total;
	}

	/**
	 * Example: 1,572,864 bytes gives ksize 1536 and msize 1.5, so the output is "1.51MB" because
	 * 0.009 is added before rounding to two places; 512,000 bytes gives "500.01KB".
	 */
	public static String formatSize(Activity activity, String folder, String docFolder) {
		long size = sizeOf(activity, folder, docFolder);
		float ksize = size / 1024.0f;
		float msize = ksize / 1024.0f;
		if (msize >= 1.0f)
			return String.format("%.2fMB", msize + 0.009);
		else
			return String.format("%.2fKB", ksize + 0.009);
	}

	/**
	 * Removes the whole document directory, page folders and index included, through
	 * HelpNavigator.deletePath.
	 */
	public static void deleteDocument(Activity activity, String category, String docFolder) {
		//Delete document folder
		String fname;
		if (category == null || category.length() == 0)
			fname = ScanApp.getProjectsFolder(activity) + "/" + docFolder;
		else
			fname = ScanApp.getProjectsFolder(activity) + "/" + category + "/" + docFolder;
		HelpNavigator.deletePath(fname);
	}

	public static void deleteDocuments(Activity activity, String category, ArrayList<String> docFolders) {
		int count = docFolders.size();
		for (int i = 0; i < count; i++)
			deleteDocument(activity, category, docFolders.get(i));
	}

	/**
	 * Each document is moved on its own, so one that is skipped or fails does not stop the rest.
	 */
	public static void moveDocuments(Activity activity, String category, ArrayList<String> docFolders,
		String targetCategory, boolean deleteOriginal) {
		int count = docFolders.size();
		for (int i = 0; i < count; i++)
			moveDocument(activity, category, docFolders.get(i), targetCategory, deleteOriginal);
	}

	public static void moveDocument(Activity activity, String category, String docFolder,
		String targetCategory, boolean deleteOriginal) {

		// Without a category, docFolder is expected as "category/dir" and its first segment names
		// the source category; a move into the same category returns at once.
		String cat = (category != null && category.length() != 0) ? category : docFolder.split("/")[0];
		if (cat.equals(targetCategory))
			return;
		// This constructor makes a fresh "Scan N" directory in the target category. The source
		// timestamp is copied before merging so the moved document keeps its date.
		Document targetDoc = new Document(activity, ScanApp.getProjectsFolder(activity) + "/" + targetCategory);
		targetDoc.timestamp = Document.getTimestamp(activity, category, docFolder);
		boolean saved = targetDoc.mergeFrom(activity, category, docFolder, true);

		// The source is deleted only when the final save of the target succeeded, so a failed copy
		// leaves the original in place.
		if (deleteOriginal && saved)
			Document.deleteDocument(activity, category, docFolder);
	}

	/**
	 * Pages are loaded before saving because save writes pages.size() and each page name; with a
	 * null page list save would throw inside its try and return false.
	 */
	public static void renameDocument(Activity activity, String category, String docFolder, String name) {
		Document document = new Document(activity, category, docFolder);
		String[] results = document.loadPagePaths();
		document.addPages(results);
		document.title = name;
		document.save();
	}

	/**
	 * Both arguments are full directory paths. The result is true when both index reads return
	 * null, or when both succeed and the titles are equal.
	 */
	public static boolean canMerge(String docFolder1, String docFolder2) {
		boolean result = false;

		if (!new File(docFolder1).exists() || !new File(docFolder2).exists()) {
			return false;
		}

		Document doc1 = new Document();
		Document doc2 = new Document();
		if (doc1.readPagePaths(new File(docFolder1 + Document.documentSuffix)) == null) {
			result = (doc2.readPagePaths(new File(docFolder2 + Document.documentSuffix)) == null);
		} else {
			if (doc2.readPagePaths(new File(docFolder2 + Document.documentSuffix)) != null) {
				result = (doc1.title.compareTo(doc2.title) == 0);
			}
		}
		return result;
	}

	/**
	 * Reading an empty or missing index goes through scanPageDirectories, which sets the timestamp
	 * to the current time.
	 */
	public static long getTimestamp(Activity activity, String category, String docFolder) {
		Document document = new Document(activity, category, docFolder);
		document.loadPagePaths();
		return document.timestamp;
	}

	/**
	 * A null name list counts as zero pages.
	 */
	public static int getPageCount(Activity activity, String category, String docFolder) {
		Document document = new Document(activity, category, docFolder);
		String[] results = document.loadPagePaths();

		if (results == null)
			return 0;
		return results.length;
	}

	public static long getTotalSize(Activity activity, String category, String docFolder) {
		return sizeOf(activity, category, docFolder);
	}


	/**
	 * Leaves folder, dirName and pages unset; getInstance, restoreState and canMerge fill or read
	 * what they need themselves.
	 */
	public Document() {
	}

	/**
	 * Creates a new document in the "Common" folder from the given document data.
	 */
	public Document(Activity activity, LegacyProject info) {
		// The new "Scan N" directory is created under "Common" before any field is copied. Each
		// legacy page, the order list and the rotation settings are copied, but nothing is written
		// until save is called.
		createScanFolder(activity, ScanApp.getProjectsFolder(activity) + "/Common");

		if (folder.length() != 0) {
			title = info.projectName;
			timestamp = info.timestamp;
			pages = new ArrayList<Page>();
			int count = info.pages.size();
			for (int i = 0; i < count; i++) {
				LegacyProject.LegacyPage pageInfo = info.pages.get(i);
				Page page = new Page(folder + "/" + dirName, pageInfo.title, pageInfo.imagePath,
						pageInfo.corners, pageInfo.rotation);
				pages.add(page);
			}

			if (info.pageOrder != null) {
				pageOrder = new ArrayList<Integer>();
				int orderCount = info.pageOrder.size();
				for (int i = 0; i < orderCount; i++) {
					pageOrder.add(info.pageOrder.get(i));
				}
			}
			autoRotate = info.autoRotate;
			rotation = info.rotation;
		}
	}

	/**
	 * With a category, docFolder is the short directory name. Without one it must split into
	 * exactly two parts, "category/dir"; any other shape leaves folder and dirName null.
	 */
	public Document(Activity activity, String category, String docFolder) {
		if (category != null && category.length() != 0) {
			this.dirName = docFolder;
			this.folder = ScanApp.getProjectsFolder(activity) + "/" + category;
		} else { /*fullname of folder */
			String [] parts = docFolder.split("/");
			if (parts.length == 2) {
				dirName = parts[1];
				this.folder = ScanApp.getProjectsFolder(activity) + "/" + parts[0];
			}
		}
	}

 	/**
 	 * Creates a new "Scan N" directory under the given folder and stamps it with the current time;
 	 * pages stays null until pages are added.
 	 */
 	public Document(Context context, String folder) {
		createScanFolder(context, folder);
		this.timestamp = (new java.util.Date()).getTime();
	}
	/**
	 * Instantiate Document
	 * @param context: context of activity
	 * @param pageName: relative path of the page name
	 * @param moveShot: the shot file is moved, not copied
	 * @param docFolder: short folder name of the document
	 */
	public Document(Context context,
			String pageName,
			boolean moveShot, String docFolder) {
		//Create the folder first.
		createScanFolder(context, ScanApp.getProjectsFolder(context) + "/" +
				(docFolder == null || docFolder.length() == 0 ?
						Prefs.getDefaultDocFolder(context) : docFolder));

		// An empty folder path stops construction before a timestamp or first page is set.
		// Otherwise addPage adds the shot as page 0 and saves the index.
		if (folder.length() == 0)
			return;

		this.timestamp = (new java.util.Date()).getTime();
		addPage(pageName, moveShot);
		currentPage = 0;
	}

	/**
	 * Tries "Scan 0", "Scan 1" and so on, and creates the first one that does not exist. Because i
	 * is incremented before mkdirs, "Scan 2" gets formatDefaultName(context, 3). If mkdirs fails
	 * the loop still stops, and dirName and title keep their previous values.
	 */
	private void createScanFolder(Context context, String docFolder) {
		this.folder = docFolder;
		int i = 0;
		while (true) {
			String folderName = "Scan " + Integer.toString(i);
			String path = docFolder + "/" + folderName;
			File scanFldr = new File(path);
			i++;

			//Check if this already exists
			if (scanFldr.exists())
				continue;

			if (scanFldr.mkdirs()) {
				dirName = folderName;
				title = Prefs.formatDefaultName(context, i);
			}
			break;
		}
	}

	/**
	 * Index layout: int version, long timestamp, int title length n, n two-byte chars, int page
	 * count, int swap count, int flag; then, when the swap count is above 0, int autoRotate, int
	 * rotation and the swap entries; then each page name through Page.writeName. readPagePaths
	 * reads these fields back in the same order.
	 */
	public boolean save() {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			File backup = new File(folder + "/" + dirName + Document.backupSuffix);
			fos = new FileOutputStream(backup);
			FileChannel fc = fos.getChannel();
			int strSize = title.length();
			// Sized exactly for the fixed part: 12 bytes for version and timestamp, 2 per title
			// char, and 16 for the four trailing ints. Example: title "Receipt" needs 12 + 14 + 16
			// = 42 bytes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(12 + strSize * 2 + 4 + 4 + 4 + 4); //version, timestamp, title length, title, page count, swap count, flag
			buffer.putInt(version); //current version number
			buffer.putLong(timestamp);

			buffer.putInt(strSize);
			if (strSize > 0) {
				char [] chars = new char[strSize];
				title.getChars(0, strSize, chars, 0);
				for (int i = 0; i < strSize; i++) {
					buffer.putChar(chars[i]);
				}
			}

			//Write out page count
			buffer.putInt(pages.size()); //Save page count

			int swapCount = (pageOrder == null ? 0 : pageOrder.size());
			buffer.putInt(swapCount); //Save swap count
			buffer.putInt(flagged ? 1 : 0);
			// The buffer is filled completely, so rewinding to 0 writes every byte; the default
			// big-endian order matches the ByteBuffer.allocate buffers used when reading.
			buffer.position(0);
			fc.write(buffer);

			if (swapCount > 0) {
				//Write out autoRotate, rotation, and page order
				int bsize = 4 * (swapCount + 2);
				ByteBuffer swapBuf = ByteBuffer.allocateDirect(bsize);
				if (autoRotate)
					swapBuf.putInt(1);
				else
					swapBuf.putInt(0);
				swapBuf.putInt(rotation);
				for (int i = 0; i < swapCount; i++) {
					swapBuf.putInt(pageOrder.get(i)); //Save swap item
				}
				swapBuf.position(0);
				fc.write(swapBuf);
			}

			// Names are written in list order, which becomes the page order on the next load; each
			// page also saves its own data here.
			for (int i = 0; i < pages.size(); i++) {
				pages.get(i).writeName(fc);
				pages.get(i).savePageData();
			}

			fc.force(false);

			fc.close();
			fos.flush();
			fos.close();

			// The backup replaces document.dat only when it is non-empty, so a write that produced
			// nothing leaves the previous index in place. The result turns true once the streams
			// close without an exception; renameTo's return value does not change it.
			if (backup.length() > 0) {
				File f = new File(folder + "/" + dirName + Document.documentSuffix);
				backup.renameTo(f);
			}
			result = true;
		} catch (Exception e) {
		} finally {
			HelpNavigator.closeStreams(fos);
		}
		return result;
	}

	/**
	 * Needs folder and dirName set; both come from a constructor, createScanFolder or
	 * restoreState.
	 */
	public String[] loadPagePaths() {
		File root = new File(folder + "/" + dirName + Document.documentSuffix);
		return readPagePaths(root);
	}

	/**
	 * Lists subdirectories whose names start with "Page". File.list gives no guaranteed order and
	 * returns null if the directory is missing. As a side effect the timestamp becomes the current
	 * time and the title becomes the directory name.
	 */
	public String[] scanPageDirectories() {
		File dir = new File(folder + "/" + dirName);
		String[] results = dir.list(new  FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith("Page")) {
					File tmp = new File(dir, name);
					return tmp.isDirectory();
				} else
					return false;
			}
		});

		timestamp = (new java.util.Date()).getTime();
		title = dirName;
		return results;
	}

	public String[] readPagePaths(File root) {
		String[] results = null;
		// A missing file also has length 0, so a document without an index falls back to listing
		// its page folders.
		if (root.length() == 0) { /*empty document file. Scan for page folders*/
			results = scanPageDirectories();
		} else {
			FileInputStream fis = null;
			try {
				//Read from file
				fis = new FileInputStream(root);
				FileChannel fc = fis.getChannel();
				ByteBuffer buffer = ByteBuffer.allocate(4);
				do {
					// The loop reads until the first four bytes are in the buffer and then parses
					// the whole index in one pass and returns; a file shorter than four bytes ends
					// the loop with results null.
					if (buffer.remaining() <= 0) { //First 4 bytes has the version number
						int dataVersion = buffer.getInt(0);
						int strSize;

						//Read in the time stamp and the title length.
						if (dataVersion >= 1) {
							// Version 1 and later store an 8-byte timestamp followed by the title
							// length. For a first int below 1, that int is taken as the title
							// length and the timestamp becomes the current time.
							ByteBuffer timebuf = ByteBuffer.allocate(8);
							while (timebuf.remaining() > 0)
								if (fc.read(timebuf) == -1) throw new EOFException();
							timestamp = timebuf.getLong(0);
							buffer.position(0);
							while (buffer.remaining() > 0)
								if (fc.read(buffer) == -1) throw new EOFException();
							strSize = buffer.getInt(0);
						} else {
							timestamp = (new java.util.Date()).getTime();
							strSize = dataVersion;
						}

						//read document title
						if (strSize > 0) {
							// Titles are stored as two-byte chars, so n chars take 2n bytes and
							// char i is read at absolute offset 2i.
							ByteBuffer titleBuffer = ByteBuffer.allocate(strSize * 2); //char is 2 bytes
							while (titleBuffer.remaining() > 0) {
								if (fc.read(titleBuffer) == -1) throw new EOFException();
							}

							titleBuffer.position(0);
							char[] chars = new char[strSize];
							for (int i = 0; i < strSize; i++) {
								chars[i] = titleBuffer.getChar(i * 2);
							}
							title = new String(chars);
						} else
							title = "Untitled";

						//Read in the count of pages
						buffer.position(0);
						// The page count is read for every version and sizes the returned array
						// further down.
						while (buffer.remaining() > 0)
							if (fc.read(buffer) == -1) throw new EOFException();
						int pageCount = buffer.getInt(0);

						// The swap count exists only above version 1 and the flag only above
						// version 3. Files of versions 2 and 3 load as flagged.
						if (dataVersion > 1) {
							buffer.position(0);
							while (buffer.remaining() > 0)
								if (fc.read(buffer) == -1) throw new EOFException();

							//Read swap count
							int swapCount = buffer.getInt(0);

							if (dataVersion > 3) {
								buffer.position(0);
								while (buffer.remaining() > 0)
									if (fc.read(buffer) == -1) throw new EOFException();
								flagged = (buffer.getInt(0) == 1);
							} else
								flagged = true;

							// autoRotate and rotation follow only when the swap count is non-zero,
							// matching the condition save uses to write them.
							if (swapCount != 0) {
								//Read autoRotate, rotation
								buffer.position(0);
								while (buffer.remaining() > 0)
									if (fc.read(buffer) == -1) throw new EOFException();
								int swap = buffer.getInt(0);
								if (swap != 0)
									autoRotate = true;
								else
									autoRotate = false;

								buffer.position(0);
								while (buffer.remaining() > 0)
									if (fc.read(buffer) == -1) throw new EOFException();
								rotation = buffer.getInt(0);
								pageOrder = new ArrayList<Integer>();
								//Read page order
								for (int i = 0; i < swapCount; i++) {
									buffer.position(0);
									while (buffer.remaining() > 0)
										if (fc.read(buffer) == -1) throw new EOFException();
									int op = buffer.getInt(0);
									pageOrder.add(op);
								}
							}
						}

						// The page count read above sizes the result, and names are read with
						// Page.readString in the order save wrote them. Any read error leaves
						// results null.
						results = new String[pageCount];
						for (int i = 0; i < pageCount; i++) {
							results[i] = Page.readString(fc);
						}

						// The channel and stream are closed before the early return; the finally
						// block passes the stream to HelpNavigator.closeStreams again.
						fc.force(false);
						fc.close();
						fis.close();
						return results;
					}
				} while (fc.read(buffer) != -1);
			} catch (Exception e) {
			} finally {
				HelpNavigator.closeStreams(fis);
			}
		} //Read the file

		return results;
	}

	/**
	 * Appends without clearing, so calling this twice duplicates pages; a null array still leaves
	 * an empty, non-null list.
	 */
	public void addPages(String[] results) {
		if (pages == null)
			pages = new ArrayList<Page>();

		if (results != null) {
			int count = results.length;
			for (int i = 0; i < count; i++) {
				Page page = new Page(folder + "/" + dirName, results[i]);
				pages.add(page);
			}
		}
	}

	public int pageCount() {
		return (pages == null) ? 0 : pages.size();
	}

	/**
	 * Indices past the end clamp to the last page: with 5 pages, getPage(9) returns index 4. A
	 * negative index still throws from ArrayList.get.
	 */
	public Page getPage(int current) {
		if (pages == null || pages.size() == 0)
			return null;
		int page = Math.min(current, pages.size() - 1);
		Page spage = pages.get(page);
		return spage;
	}

	/**
	 * Neither removePage nor insertPage saves, so a reorder made with them is lost unless save is
	 * called afterwards.
	 */
	public Page removePage(int index) {
 		return pages.remove(index);
	}

	public void insertPage(int index, Page item) {
		pages.add(index, item);
	}

	/**
	 * The page is taken out of the list and its own files are removed through Page.deletePage
	 * before the index is rewritten without it.
	 */
	public void deletePage(int current) {
		pages.remove(current).deletePage();
		save();
	}

	/**
	 * The new page becomes the current page, and the index is saved immediately, so one addPage is
	 * one write of document.dat.
	 */
	public void addPage(String pageName, boolean moveShot) {
		if (pages == null)
			pages = new ArrayList<Page>();
		pages.add(new Page(folder + "/" + dirName + "/", pageName, moveShot));
		currentPage = pages.size()- 1; //point to the newly added page

		save();
	}

	/**
	 * Assumes pages is non-null, unlike countQueued; returns the lowest-index queued page or null.
	 */
	public Page getFirstQueuedPage() {
		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			if (page.isQueued()) {
				return page;
			}
		}
		return null;
	}

	public int countQueued() {
		int result = 0;
		if (pages != null) {
			int count = pages.size();
			for (int i = 0; i < count; i++) {
				Page page = pages.get(i);
				if (page.isQueued())
					result++;
			}
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String str) {
		title = str;
	}

  	/**
  	 * Only pages that were queued are changed, and each saves its own page data; the document
  	 * index is not rewritten.
  	 */
  	public void clearQueue() {
		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			if (page.isQueued()) {
				page.setQueued(false);
				page.savePageData();
			}
		}
	}

	public void adjustSelected(final Activity activity, final int preset,
								final int autoCrop,  ArrayList<Boolean> checkFlags) {
		//Queue the selected pages first
		int count = checkFlags.size();
		int totalSelected = 0;
		// checkFlags is indexed like pages. Pages are queued before the progress dialog, which opens
		// only if at least one page was selected.
		for (int i = 0; i < count; i++) {
			if (checkFlags.get(i)) {
				totalSelected++;
				pages.get(i).queue(preset, autoCrop);
			}
		}

		if (totalSelected == 0)
			return;

		// The dialog is prepared with the number of queued pages, so its progress is measured
		// against the selection rather than the whole document.
		ProgressDialog2 progress = new ProgressDialog2();
		progress.prepare(activity, true, totalSelected);
		progress.start(activity);
	}

	public void deleteSelected(ArrayList<Boolean> checkFlags) {
		int count = checkFlags.size();
		// Walks from the end so each removal shifts only indices already visited. Example: flags
		// [true, false, true] delete index 2 and then index 0, each followed by a save.
		for (int i = count - 1; i >= 0; i--) {
			if (checkFlags.get(i)) {
				deletePage(i);
			}
		}
	}

	String getFolder() {
		return folder;
	}

	/**
	 * The last path segment of folder, the category directory name, is looked up through
	 * FolderUtils.loadFolderName.
	 */
	String getDisplayName(Context context) {
		final String[] pieces = folder.split("/");
		if (pieces != null) {
			return FolderUtils.loadFolderName(context, pieces[pieces.length - 1]);
		}
		return "";
	}

	/**
	 * A new Page is built under this document's directory from the given page, and the index is
	 * saved after every appended page.
	 */
	void appendPage(Page page) {
		if (pages == null)
			pages = new ArrayList<Page>();

		Page newPage = new Page(folder + "/" + dirName, page);
		pages.add(newPage);
		save();
	}

	/**
	 * Copies pages from the indicated document to the current documents
	 * The current doc title is kept unless useTitle is set.
	 * @param merge
	 * @param dirName
	 * @param useTitle
	 */
	public boolean mergeFrom(Activity activity,
			String merge, String dirName, boolean useTitle) {
		// merge is the source category and dirName the source document folder, resolved as in the
		// three-argument constructor. The result is that of the final save.
		Document mergeDoc = new Document(activity, merge, dirName);
		String[] results = mergeDoc.loadPagePaths();
		mergeDoc.addPages(results);

		int count = mergeDoc.pages.size();
		for (int i = 0; i < count; i++) {
			appendPage(mergeDoc.pages.get(i));
		}

		if (useTitle)
			title = mergeDoc.title;
		return save();
	}

	/**
	 * Places the page one slot after insertPos, so insertPos -1 puts it first; a position past the
	 * end throws from ArrayList.add.
	 */
	public void insertPageAfter(int insertPos, Page page) {
		if (pages == null)
			pages = new ArrayList<Page>();
		Page newPage = new Page(folder + "/" + dirName, page);
		pages.add(insertPos + 1, newPage);
		save();
	}

	public void shareAsZip(final Activity activity) {
		if (pages == null || pages.size() == 0)
			return;

		// Each page image is copied to the external cache as "Page 1.jpg", "Page 2.jpg" and so on,
		// those files are zipped under the sanitized title, and onFinished hands the ZIP path to
		// ShareHelper.
		new ProgressTask(activity) {
			private String zipPath;

		   	@Override
			void work() {
				//Extract all the pages to cache for zipping
				File cacheDir = activity.getExternalCacheDir();
				int count = pages.size();
				String[] filePaths = new String[count];
				for (int i = 0; i < count; i++) {
					Page page = pages.get(i);
					String pagePath = cacheDir.getPath() +
							"/Page " + Integer.toString((i + 1)) + ".jpg";
					HelpNavigator.copyFile(page.getPagePath(), pagePath);
					filePaths[i] = pagePath;
				}

				zipPath = HelpNavigator.getZipPath(activity,
					HelpNavigator.sanitizeFileName(title));

				ZipExporter sender = new ZipExporter(filePaths, zipPath);
				sender.exportZip(activity);
			}

			@Override
			void onFinished() {
				ShareHelper sender = new ShareHelper();
				sender.shareFile(activity, zipPath, "application/zip",
					activity.getString(R.string.sendzip), HelpNavigator.sanitizeFileName(title) + ".zip");
			}
		};
	}

   	public String getFileTitle() {
		String fileName = HelpNavigator.sanitizeFileName(title);
		return fileName;
	}

	public void sharePdf(final Activity activity) {
		if (pages == null || pages.size() == 0)
			return;

		// When encryption and the new converter are both enabled, the encrypt dialog is shown
		// first and the PDF task is created only in its click listener; otherwise the same task is
		// created right away.
		if (Prefs.isPdfEncryption(activity) && Prefs.isUseNewPdfConverter(activity)) {
		 	PdfExporter.showEncryptDialog(activity, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ProgressTask(activity) {
						private String pdfPath;
						@Override
						void work() {
							pdfPath = HelpNavigator.getPdfPath(activity, HelpNavigator.sanitizeFileName(title));
							PdfExporter.writePdfToFile(Document.this, activity, pdfPath,
								Prefs.isPdfEncryption(activity));
						}

						@Override
						void onFinished() {
							ShareHelper sender = new ShareHelper();
							sender.shareFile(activity, pdfPath, "application/pdf",
								activity.getString(R.string.sendpdf), HelpNavigator.sanitizeFileName(title) + ".pdf");
						}
					};
				}
			});
		} else {
			new ProgressTask(activity) {
				private String pdfPath;
				@Override
				void work() {
					pdfPath = HelpNavigator.getPdfPath(activity, HelpNavigator.sanitizeFileName(title));
					PdfExporter.writePdfToFile(Document.this, activity, pdfPath,
						Prefs.isPdfEncryption(activity));
				}

				@Override
				void onFinished() {
					ShareHelper sender = new ShareHelper();
					sender.shareFile(activity, pdfPath, "application/pdf",
						activity.getString(R.string.sendpdf), HelpNavigator.sanitizeFileName(title) + ".pdf");
				}
			};
	    }
	}

	/**
	 * Counts pages whose text file, at Page.getTextPath, exists on disk.
	 */
	public int countExistingFiles() {
		int result = 0;
		if (pages == null || pages.size() == 0)
			return 0;

		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			if (new File(page.getTextPath()).exists())
				result++;
		}
		return result;
	}

	/**
	 * Writes the OCR language preference string into ocr.dat inside the document directory;
	 * readOcrText reads the same path back.
	 */
	public void saveOcrText(final Activity activity) {
		String path = folder + "/" + dirName + Document.ocrSuffix;
		String ocrLang = Prefs.getOcrLanguage(activity);
		HelpNavigator.writeTextFile(ocrLang, path);
	}

	public String readOcrText(Activity activity) {
		String path = folder + "/" + dirName + Document.ocrSuffix;
		String text = HelpNavigator.readTextFile(path);
		return text;
	}

	public void exportDocument(final Activity activity) {
		if (pages == null || pages.size() == 0)
			return;

		// Same branching as sharePdf, but the encryption argument is fixed: true after the dialog,
		// false otherwise. After the PDF is written, send-link service 0 uses DriveUploader, 1
		// uses DropboxSender, and any other value uploads nothing.
		if (Prefs.isPdfEncryption(activity) && Prefs.isUseNewPdfConverter(activity)) {
		 	PdfExporter.showEncryptDialog(activity, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ProgressTask(activity) {
					   		private String pdfPath;
							@Override
							void work() {
				    			pdfPath = HelpNavigator.getPdfPath(activity, HelpNavigator.sanitizeFileName(title));
				    			PdfExporter.writePdfToFile(Document.this, activity, pdfPath, true);
				    		}

							@Override
				    		void onFinished() {
				    			switch (Prefs.getSendLinkService(activity)) {
				    				case 0:
				    					new DriveUploader().uploadFile(pdfPath, activity, title);
				    					break;
				    				case 1:
				    					new DropboxSender().startUpload(pdfPath, activity, title);
				    					break;
				    				default:
				    					break;
				    			}
				    		}
			    	    };
			    }
		    });
		} else {
			new ProgressTask(activity) {
				private String pdfPath;
				@Override
				void work() {
			    	pdfPath = HelpNavigator.getPdfPath(activity, HelpNavigator.sanitizeFileName(title));
			    	PdfExporter.writePdfToFile(Document.this, activity, pdfPath, false);
				}

				@Override
				void onFinished() {
					switch (Prefs.getSendLinkService(activity)) {
						case 0:
							new DriveUploader().uploadFile(pdfPath, activity, title);
							break;
						case 1:
							new DropboxSender().startUpload(pdfPath, activity, title);
							break;
						default:
							break;
					}
				}
			}; //exportDoc
		}
	}

  	/**
  	 * Returns the largest scale at which every page image fits one grid cell, the minimum over
  	 * pages of the per-axis ratio. Example: paper values 10 and 8, dpi 100, portrait, 2 columns, 1
  	 * row give a 400 by 1000 cell; a 1000 by 2000 image scores min(0.4, 0.5) = 0.4. With no pages
  	 * the starting 10000000 is returned.
  	 */
  	private float computeScale(Activity activity, boolean isLandscape,
			int columns, int rows, int dpi) {
		float wDpi, lDpi;
		float scale = 10000000.0f;

		float[] paperSize = new float[2];
		Prefs.fillPaperSize(activity, paperSize);

		wDpi = (isLandscape ? paperSize[0] * dpi : paperSize[1] * dpi) / (float)columns;
		lDpi = (isLandscape ? paperSize[1] * dpi : paperSize[0] * dpi) / (float)rows;

		int count = pageCount();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			Point size = page.getImageSize();

			float scalex = wDpi / (float)size.x;
			float scaley = lDpi / (float)size.y;
			float fscale = Math.min(scalex, scaley);
			if (fscale < scale)
				scale = fscale;
		}

		return scale;
	}

	/**
	 * Grid and scale chosen by computeLayout and used by renderSheet to size cells and draw each
	 * page.
	 */
	class PageLayout {
		int rows, columns;
		float scale;
		boolean landscape;
	};

	/**
	 * Tries each divisor i of pagesPerFace as the column count with pagesPerFace / i rows, in both
	 * orientations. Example: 4 per sheet tries 1x4, 2x2 and 4x1. The largest scale wins, and a tie
	 * between orientations goes to portrait because the comparison is strict.
	 */
	private PageLayout computeLayout(Activity activity, int pagesPerFace, int dpi) {
		PageLayout layout = new PageLayout();

		int bestLandscapeRow = pagesPerFace, bestLandscapeCol = 1;
		int bestPortraitRow = 1, bestPortraitCol = pagesPerFace;
		float bestLandscapeScale = 0;
		float bestPortraitScale = 0;

		for (int i = 1; i <= pagesPerFace; i++) {
			if ((pagesPerFace % i) != 0)
				continue;
			float lscale = computeScale(activity, true, i,
					pagesPerFace / i, dpi);
			if (lscale > bestLandscapeScale) {
				bestLandscapeScale = lscale;
				bestLandscapeCol = i;
				bestLandscapeRow = pagesPerFace	/ i;
			}

			float pscale = computeScale(activity, false, i,
					pagesPerFace / i, dpi);
			if (pscale > bestPortraitScale) {
				bestPortraitScale = pscale;
				bestPortraitCol = i;
				bestPortraitRow = pagesPerFace / i;
			}

		}

		if (bestLandscapeScale > bestPortraitScale) {
			layout.landscape = true;
			layout.scale = bestLandscapeScale;
			layout.rows = bestLandscapeRow;
			layout.columns = bestLandscapeCol;
		} else {
			layout.landscape = false;
			layout.scale = bestPortraitScale;
			layout.rows = bestPortraitRow;
			layout.columns = bestPortraitCol;
		}
		return layout;
	}

	public void layoutInto(Activity activity, Document selectedDocument, int pagesPerFace, int dpi) {
		//Determine best scale.
		PageLayout layout = computeLayout(activity, pagesPerFace, dpi);
		// Ceiling division: 7 pages at 4 per sheet give 2 sheets, covering pages 0 to 3 and 4 to
		// 6. An empty document returns after the layout is computed but before rendering.
		int steps = (pageCount() + pagesPerFace - 1) / pagesPerFace;
		if (steps == 0)
			return;

		for (int i = 0; i < steps; i++) {
			int start = i * pagesPerFace;
			int end = Math.min((i + 1) * pagesPerFace, pageCount());
			String path = renderSheet(activity, start, end, dpi, layout);

			// A sheet that failed to render is skipped; each one that rendered becomes a new page
			// of selectedDocument, which saves that document.
			if (path != null)
				selectedDocument.addPage(path, true);
		}
	}

	/**
	 * Draws pages begin to end-1 onto a white bitmap of columns by rows cells, writes it as JPEG
	 * quality 85 to the "tmp" path, and returns that path. Any Throwable, an out-of-memory error
	 * included, makes the result null.
	 */
	private String renderSheet(Activity activity, int begin, int end, int dpi, PageLayout layout) {
		String outstr = null;
		try {
			int pageIndex = 0;

			float[] paperSize = new float[2];
			Prefs.fillPaperSize(activity, paperSize);

			float wDpi = layout.landscape ? paperSize[0] * dpi : paperSize[1] * dpi;
			float lDpi = layout.landscape ? paperSize[1] * dpi : paperSize[0] * dpi;

			int drawWidth = (int) (wDpi / (float)layout.columns);
			int drawLength = (int) (lDpi / (float)layout.rows);

			Bitmap bitmap = Bitmap.createBitmap(drawWidth
					* layout.columns,
					drawLength
					* layout.rows,
					Prefs.isUse24Bit(activity) ?
						Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			canvas.drawColor(Color.WHITE);

			outstr = HelpNavigator.getJpgPath(activity, "tmp");
			for (pageIndex = begin; pageIndex < end; pageIndex++) {
				// row holds the horizontal cell index and col the vertical one. Example: 2 columns
				// and offset 3 give row 1, col 1, so the cell starts at drawWidth, drawLength.
				int row = (pageIndex - begin) % layout.columns;
				int col = (pageIndex - begin) / layout.columns;
				Bitmap pageBmp = getPage(pageIndex).loadPageBitmap(activity, false);
				if (pageBmp == null)
					continue;

				// Each margin is half the gap between the cell and the scaled image, centring the
				// page in its cell.
				int drawMargWidth = (int) ((drawWidth - (int) (pageBmp.getWidth() * layout.scale)) / 2);
				int drawMargLength = (int) ((drawLength - (int) (pageBmp.getHeight() * layout.scale)) / 2);
				canvas.drawBitmap(pageBmp, new Rect(0, 0, pageBmp.getWidth(),
						pageBmp.getHeight()), new Rect(row * drawWidth
						+ drawMargWidth, col * drawLength + drawMargLength, row
						* drawWidth + (int) (pageBmp.getWidth() * layout.scale)
						+ drawMargWidth, col * drawLength
						+ (int) (pageBmp.getHeight() * layout.scale)
						+ drawMargLength), paint);

				// Each page bitmap is recycled right after drawing, so at most one page image is
				// held next to the sheet at a time.
				pageBmp.recycle();
			}

			File file = new File(outstr);
			FileOutputStream fout = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fout);
			fout.close();
			bitmap.recycle();
		} catch (Throwable e) {
			outstr = null;
		}
		return outstr;
	}

	/**
	 * Pages are loaded from the index on demand when none are in memory; any exception makes the
	 * total 0.
	 */
	public long calculateSize(Activity activity) {
		long total = 0;
		try {
			if (pages == null || pages.size() == 0) {
				String[] results = loadPagePaths();
				addPages(results);
			}

			int count = pages.size();
			for (int i = 0; i < count; i++) {
				Page page = pages.get(i);
				long pageSize = page.getPageSize();
				total += pageSize;
			}
		} catch (Exception e) {
			total = 0;
		}
		return total;
	}

	/**
	 * The joined page text is written to the path given in docTitle; an empty document writes
	 * nothing.
	 */
	public void exportText(Activity activity, String docTitle) {
		if (pages == null || pages.size() == 0)
			return;
		String text = getText();
		if (text == null)
			return;
		HelpNavigator.writeTextFile(text, docTitle);
	}

	/**
	 * Pages are joined with a blank line (CRLF CRLF) between them and none after the last.
	 * Example: three pages give "A\r\n\r\nB\r\n\r\nC".
	 */
	public String getText() {
		if (pages == null || pages.size() == 0)
			return null;
		String outstr = "";
		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			String strText = page.readText();
			outstr += strText;
			if (i < count - 1)
				outstr += "\r\n\r\n";
		}
		return outstr;
	}

	/**
	 * Calls flattenOverlay on every page; pages must already be loaded.
	 */
	public void clearCaches(Context context) {
		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			page.flattenOverlay(context);
		}
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Sums getOcrWordCount over all loaded pages.
	 */
	public int getTotalCount() {
		int pageCount = pages.size();
		int total = 0;
		for (int i = 0; i < pageCount; i++) {
			Page page = pages.get(i);
			total += page.getOcrWordCount();
		}
		return total;
	}

	public void setOrientationAll(int newOrient) {
		int pageCount = pages.size();
		for (int i = 0; i < pageCount; i++) {
			Page page = pages.get(i);
			page.setOcrStatus(newOrient);
		}
	}

	/**
	 * Removes each page's OCR files through deleteOcrFiles; the page list and the index stay
	 * unchanged.
	 */
	public void resetPages() {
		int count = pages.size();
		for (int i = 0; i < count; i++) {
			Page page = pages.get(i);
			page.deleteOcrFiles();
		}
	}

	/**
	 * A timestamp of 0 means none was set or loaded, so the index file's modification time is used
	 * instead, which is 0 when the file is missing.
	 */
	public long getModifiedTime() {
		if (timestamp == 0) { //No data
			String fullPath = folder + "/" + dirName + Document.documentSuffix;
			File ckfile = new File(fullPath);
			long timeStamp = ckfile.lastModified();
			return timeStamp;
		} else
			return timestamp;
	}

}
