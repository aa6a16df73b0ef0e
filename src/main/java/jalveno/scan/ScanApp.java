package jalveno.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ScanApp
{
	// Page buffer size (internal only)
	private static int pageBufferSize = -1;

	// Information about the devices's capability
	private static int memoryClass = -1;
	private static int largeMemoryClass = -1;
	private static int processorCount = -1;
	
	// Static flags
	private static int backgroundColor = 0xFF444444;
	private static boolean isLargeScreen = false;
	
	// Sessions
	private static ProgressDialog2 primarySession = null;
	private static ProgressDialog2 secondarySession = null;
	private static float density = 1.f;
	
	// Various strings
	private static String watermark;
	
	// Request codes
	public static int requestCamera = 13090;
	/**
	 * The request codes must stay distinct, because activity results are told apart only by this
	 * number.
	 */
	public static int requestGallery = 13091;
	public static int requestCrop = 13092;
	public static int requestSave = 13093;
	public static int requestImport = 13094;
    public static int requestExport = 13095;
    public static int requestPrint = 13096;
    public static int requestShare = 13097;
    public static int requestSettings = 13098;
    public static int requestOpenPdf = 13099;
    public static int requestEdit = 13100;
    public static int requestDelete = 13101;
    public static int requestRename = 13102;
    public static int requestFilter = 13103;
    public static int requestRotate = 13104;
    public static int requestAccountPicker = 13105;
    public static int requestAuthRecovery = 13106;
    public static int requestPlayServicesError = 13107;
    public static int requestPreview = 13108;
    public static int requestHelp = 13109;
    public static int PICK_IMAGES_REQUEST = 13110;
    public static int OPEN_TREE_REQUEST = 13111;
    public static int REQUEST_DRAW = 13112;
    public static int REQUEST_ADJUST = 13113;
    public static int REQUEST_ADD_SIGN = 13114;
    public static int REQUEST_NEW_SIGN = 13115;
    public static int REQUEST_SAVE_PDF = 13116;
    public static int REQUEST_SAVE_IMAGE = 13117;
    public static int REQUEST_LANGUAGE_PACK = 13118;
    public static int REQUEST_PURCHASE = 13119;
    public static int REQUEST_DRIVE_RESOLUTION = 13120;

    // Signifies an error
	enum ErrorCode {ERROR_OK, ERROR_FOLDERS, ERROR_FILE, ERROR_MEMORY, ERROR_LANG};
	/**
	 * Stays set until showError() reports it and resets it to ERROR_OK.
	 */
	public static ErrorCode lastError = ErrorCode.ERROR_OK;
	public static String errorMessage;
	

	/**
	 * Runs its setup once per process. pageBufferSize doubles as the done flag.
	 */
	@SuppressLint("NewApi")
	static boolean initialize(Activity activity)
	{
	    // Has initialization already been done?
	    if (pageBufferSize != -1)
	        return true;
	    
        new MarketConfig();
	    watermark = activity.getString(R.string.watermark);
	    
	    // Screen density
	    density = activity.getResources().getDisplayMetrics().density;
	    
        // Get the memory class of this device, which should be a reasonable indicator of how much memory we can allocate
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = am.getMemoryClass();
        try
        {
            // getLargeMemoryClass() is missing on older API levels and throws NoSuchMethodError
            // there.
            largeMemoryClass = am.getLargeMemoryClass();
        }
        catch (java.lang.NoSuchMethodError e) // To account for older API levels
        {
            // 0 marks that no large memory class could be read.
            largeMemoryClass = 0;
        }
        
        // How processors does this device have?
        processorCount = java.lang.Runtime.getRuntime().availableProcessors();

		// ----- Set up folders for scans and PDFs -----
        
        String externalScanDir = Prefs.getScanDir(activity);
        // An empty preference means first run. The default path is stored, so later runs reuse it
        // even if the storage root changes.
        if (externalScanDir.length() == 0)
        {
        	// Set up scan directory for the first time
        	externalScanDir = Environment.getExternalStorageDirectory().toString() + "/MDScan3";
        	Prefs.setScanDir(activity, externalScanDir);
        }
        
        // Create scan directory
		File fileT = new File(externalScanDir);
		// The exists() test comes first because mkdirs() returns false for a folder that already
		// exists, which would otherwise be reported as ERROR_FOLDERS.
		if (!fileT.exists() && !fileT.mkdirs())
		{
			lastError = ErrorCode.ERROR_FOLDERS;
			return false;
		}
		
		// Ensure that the project folder exists
		String projectDir = externalScanDir + "/.Projects";
		fileT = new File(projectDir);
		if (!fileT.exists() && !fileT.mkdirs())
		{
			lastError = ErrorCode.ERROR_FOLDERS;
			return false;
		}
		
		copyIcon(activity, projectDir, R.drawable.allfolder);
		
		// If needed, create default folders
		ScanApp.createDefaultFolders(activity);
		
        // Make sure the default PDF folder exists
        String pdfDir = Prefs.getPdfsDir(activity);
        if (pdfDir.length() == 0)
        {
        	// Create and set default PDF folder
        	pdfDir = Environment.getExternalStorageDirectory().toString() + "/" + activity.getString(R.string.app_name) + " PDFs";
        	Prefs.setPdfsDir(activity, pdfDir);
        }
        
        fileT = new File(pdfDir);
        if (!fileT.exists() && !fileT.mkdirs())
        {
        	lastError = ErrorCode.ERROR_FOLDERS;
        	return false;
        }
        
        // Make sure the default pages folder exists
        String pagesDir = Prefs.getPagesDir(activity);
        if (pagesDir.length() == 0)
        {
        	// Create and set default pages folder
        	pagesDir = Environment.getExternalStorageDirectory().toString() + "/" + activity.getString(R.string.app_name) + " pages";
        	Prefs.setPagesDir(activity, pagesDir);
        }
        
        fileT = new File(pagesDir);
        if (!fileT.exists() && !fileT.mkdirs())
        {
        	lastError = ErrorCode.ERROR_FOLDERS;
        	return false;
        }

        // Find screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        
        // Is this an extra-large screen?
	    int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    // SIZE_MASK keeps only the size bits of screenLayout; only extra-large screens count as
	    // large.
	    isLargeScreen = (screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        
        // First-time setting for the UI layout
        if (Prefs.getUiLayout(activity) == -1)
        {
        	// Set UI based on screen size
        	Prefs.setUiLayout(activity, isLargeScreen ? 1 : 0);
        }
        
        // Apply current theme
        ScanApp.applyTheme(activity);

        // Find the max image size the camera can handle
        ScanApp.saveMaxPictureSize(activity);

        // The OCR languages installed
        LanguagePacks.scanInstalled(activity);

        // Setting this marks initialization as done, only once every folder is there; a folder
        // failure above returns false and the next call tries again.
        pageBufferSize = 16*1024*1024;

        // Success!
	    return true;
	}


	/**
	 * The Common folder is checked on every call, before the isFoldersCreated flag, so it is
	 * rebuilt if deleted. The other folders are only handled until markFoldersCreated runs. A
	 * failed mkdirs returns false before that mark, so the next start retries.
	 */
	private static boolean createDefaultFolders(Activity activity)
	{
    	String newFolderPath = "";
    	File fileT;
    	
        // Create the Common folder
        newFolderPath = ScanApp.getProjectsFolder(activity) + "/Common";
    	fileT = new File(newFolderPath);
    	// The display name is stored only for a folder created just now, never for one found
    	// already on disk.
    	if (!fileT.exists())
    	{
            if (!fileT.mkdirs())
            {
            	lastError = ErrorCode.ERROR_FOLDERS;
            	return false;
            }
            FolderUtils.saveFolderName(activity, "Common", activity.getString(R.string.common));
    	}
    	
    	if (Prefs.isFoldersCreated(activity))
    		return true;
    	
        // Copy over the folder icon for the Common folder
    	copyIcon(activity, newFolderPath, R.drawable.commonfolder);

        // Create the Home folder
        newFolderPath = ScanApp.getProjectsFolder(activity) + "/Home";
    	fileT = new File(newFolderPath);
    	if (!fileT.exists())
    	{
            if (!fileT.mkdirs())
            {
            	// Error creating the Home project folder
            	lastError = ErrorCode.ERROR_FOLDERS;
            	return false;
            }
            FolderUtils.saveFolderName(activity, "Home", activity.getString(R.string.home));
    	}
        
        // Copy over the folder icon for the Home folder
        copyIcon(activity, newFolderPath, R.drawable.homefolder);
        
        // Create the Office folder
        newFolderPath = ScanApp.getProjectsFolder(activity) + "/Office";
    	fileT = new File(newFolderPath);
    	if (!fileT.exists())
    	{
            if (!fileT.mkdirs())
            {
            	// Error creating the Office project folder
            	lastError = ErrorCode.ERROR_FOLDERS;
            	return false;
            }
            FolderUtils.saveFolderName(activity, "Office", activity.getString(R.string.office));
    	}
        
        // Copy over the folder icon for the Office folder
        copyIcon(activity, newFolderPath, R.drawable.officefolder);
        
        // Create the Trip folder
        newFolderPath = ScanApp.getProjectsFolder(activity) + "/Trip";
    	fileT = new File(newFolderPath);
    	if (!fileT.exists())
    	{
            if (!fileT.mkdirs())
            {
            	// Error creating the Trip project folder
            	lastError = ErrorCode.ERROR_FOLDERS;
            	return false;
            }
            FolderUtils.saveFolderName(activity, "Trip", activity.getString(R.string.trip));
    	}
        
        // Copy over the folder icon for the Trip folder
        copyIcon(activity, newFolderPath, R.drawable.tripfolder);
    	
    	// Remember that all folders were successfully created
        Prefs.markFoldersCreated(activity);
        
        // The OCR languages installed
        LanguagePacks.scanInstalled(activity);

        // Success!
        return true;
	}

	
	/**
	 * Writes the resource to projectDir/icon.png, replacing any existing file, in 1 KB chunks
	 * until read() returns 0 or less. Any exception is swallowed, so a missing icon never fails
	 * startup.
	 */
	private static void copyIcon(Activity activity, String projectDir, int resource)
	{
        String iconFileName = projectDir + "/icon.png";
        File iconFile = new File(iconFileName);
        
        InputStream iconStream = activity.getResources().openRawResource(resource);
        OutputStream iconStreamOut = null;
        try
        {
        	iconStreamOut = new FileOutputStream(iconFile);
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = iconStream.read(buf)) > 0)
	        {
	        	iconStreamOut.write(buf, 0, len);
	        }
	        iconStream.close();
	        iconStreamOut.close();
        }
        catch (Exception e)
        {
        	// Can't copy icon file
        	// Just skip it
        }
        finally
        {
        	HelpNavigator.closeStreams(iconStream, iconStreamOut);
        }
	}
	
	
	/**
	 * This runs only while the stored image size is 0, so it probes the camera at most until one
	 * value has been saved.
	 */
	private static void saveMaxPictureSize(Context context)
	{
        // If image size isn't set...
        if (Prefs.getImageSize(context) == 0)
        {
        	// ...get the maximum picture size the camera can handle, and use this as the capture size
        	Camera camera = null;
        	try
        	{
        		// If Camera.open() throws, or returns null on a device without a back camera,
        		// camera stays null and the 4000 default is kept.
        		camera = Camera.open();
        	}
        	catch(Exception e)
        	{
        	}
    		
    		int maxPixels = 4000;		// If we can't open the camera, or there's some other problem, use this default value
        	if (camera != null)
        	{
	        	Camera.Parameters cameraParameters = camera.getParameters();
	        	List<Camera.Size> sizes = cameraParameters.getSupportedPictureSizes();
	        	int numSizes = (sizes == null ? 0 : sizes.size());
	    		if (numSizes > 0)
	    		{
	    			int largestSide = 0;
	    			for (int i = 0; i < numSizes; i++)
	    			{
    					// This keeps the largest single side over all sizes. For example,
    					// 4000x3000 and 1920x1080 give 4000.
    					largestSide = Math.max(largestSide, Math.max(sizes.get(i).width, sizes.get(i).height));
	    			}
	    			maxPixels = largestSide;
	    		}
	    		// The camera is released here so that later capture, or another app, can open it.
	    		camera.release();
        	}
        	
        	// Save as default picture size for camera
    		Prefs.setImageSize(context, maxPixels);
        }
	}
	
	
	static int getProcessorCount()
	{
		return processorCount;
	}


	/**
	 * 0 to 2: one step for more than one processor and one for a memory class of 64 MB or more.
	 */
	static int getEnvironmentLevel()
	{
		int level = 0;
		if (processorCount > 1)
			level++;
		if (Math.max(memoryClass, largeMemoryClass) >= 64)
			level++;
		return level;
	}
	
 
	// Folders
	static String getProjectsFolder(Context context)
	{
		// This must build the same path that initialize() creates under the scan folder.
		return Prefs.getScanDir(context) + "/.Projects";
	}
	
	
	static String getPdfFolder(Context context)
	{
		return Prefs.getPdfsDir(context);
	}
	
	
	static String getPagesFolder(Context context)
	{
		return Prefs.getPagesDir(context);
	}

	
	// Static variables
	public static int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	static void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}
	
	
	/**
	 * A theme value outside 0 to 4 leaves the current background color unchanged.
	 */
	static void applyTheme(Activity activity)
	{
        // Apply current theme
        switch (Prefs.getUiTheme(activity))
        {
	        	// Black
	        case 0:
	        	setBackgroundColor(0xFF444444);
	        	break;
        	
	        	// White
	        case 1:
	        	setBackgroundColor(0xFFCCCCCC);
	        	break;
	        	
	        case 2:
	        	setBackgroundColor(0xFF0D3A4F);
	        	break;
        	
	        	// Pitch black
	        case 3:
	        	setBackgroundColor(0xFF000000);
	        	break;
	        	
        	// Pure white
	        case 4:
	        	setBackgroundColor(0xFFFFFFFF);
	        	break;
        }
	}
	
	
	// Sessions
	public static ProgressDialog2 getPrimarySession()
	{
		return primarySession;
	}
	
	
	public static ProgressDialog2 getSecondarySession()
	{
		return secondarySession;
	}
	
	
	/**
	 * Replaces any earlier primary session object without closing it.
	 */
	public static void openPrimarySession(Context context, ProgressDialog2.SessionListener sessionListener, boolean canRotate, boolean showBackgroundColorsMenu)
	{
		primarySession = new ProgressDialog2();
		primarySession.open(context, sessionListener, canRotate, showBackgroundColorsMenu);
	}
	
	
	public static void openSecondarySession(Context context, boolean indeterminate, int maxSteps)
	{
		secondarySession = new ProgressDialog2();
		secondarySession.openProgress(context, indeterminate, maxSteps);
	}
	
	
	/**
	 * This only drops the references; it does not close anything.
	 */
	public static void closeSessions()
	{
		primarySession = null;
		secondarySession = null;
	}
	
	
	public static String getWatermark()
	{
		return watermark;
	}
	
	
	/**
	 * ERROR_OK shows nothing. Any other code shows one toast and is then cleared, so each error is
	 * reported once.
	 */
	public static void showError(Activity activity)
	{
		String errorString = "";
		switch (ScanApp.lastError)
		{
		case ERROR_OK:
			return;
		case ERROR_MEMORY:
			errorString = activity.getString(R.string.nomemory);
			break;
		case ERROR_FOLDERS:
		case ERROR_FILE:
			errorString = activity.getString(R.string.cantsdcard);
			break;
		case ERROR_LANG:
			errorString = "Error: " + ScanApp.errorMessage;
			break;
		}
		Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
		ScanApp.lastError = ErrorCode.ERROR_OK;
	}
	
	
	public static float getDensity()
	{
		return density;
	}
}
