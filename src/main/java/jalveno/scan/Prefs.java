/*
 * Keeps the app's user settings in the Context's default SharedPreferences through static getter
 * and setter pairs, each tied to one fixed key string. The class has no fields; every call fetches
 * the preferences again and every setter ends with a synchronous commit(). Several getters derive
 * values instead of returning them raw: stored directory paths are checked against the file
 * system, and numeric choices stored as strings are parsed and turned into qualities, names or
 * paper dimensions. Some defaults depend on other classes' checks, per-tool settings add a
 * caller-supplied suffix to the key, and the share-intent slot depends on the stored what_share
 * value.
 */
package jalveno.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A getter and its setter are linked only by the literal key they share, so a typo or rename on
 * one side makes the getter fall back to its default. Each key must also keep one value type:
 * SharedPreferences throws ClassCastException when a key written with putInt is read with
 * getString, or the other way round.
 */
public class Prefs {
    
    /**
     * Returns the stored scan directory, or "" if nothing is stored or the stored path no longer
     * exists, so callers can treat "" as "not set".
     */
    public static String getScanDir(final Context context) {
	final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
	final String path =  p.getString("mdscandir", "");
	// An empty path skips the existence check, because new File("") would not name a real
	// directory.
	if (path.length() != 0) {
	    final File dir = new File(path);
	    if (!dir.exists()) 
		return "";
	}
	return path;
    }
    /**
     * Stores the path without checking it, so a missing directory is caught only later, by
     * getScanDir, which then returns "".
     */
    public static void setScanDir(final Context context, final String dir) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("mdscandir", dir);
	editor.commit();
    }

    /**
     * Works like getScanDir under the "pdfsdir" key: a stored path that no longer exists reads
     * back as "".
     */
    public static String getPdfsDir(final Context context) {
	final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
	final String path =  p.getString("pdfsdir", "");
	if (path.length() != 0) {
	    final File dir = new File(path);
	    if (!dir.exists()) 
		return "";
	}
	return path;
    }
    public static void setPdfsDir(final Context context, final String dir) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("pdfsdir", dir);
	editor.commit();
    }

    /**
     * Works like getScanDir under the "pagesdir" key: a stored path that no longer exists reads
     * back as "".
     */
    public static String getPagesDir(final Context context) {
	final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
	final String path =  p.getString("pagesdir", "");
	if (path.length() != 0) {
	    final File dir = new File(path);
	    if (!dir.exists()) 
		return "";
	}
	return path;
    }
    public static void setPagesDir(final Context context, final String dir) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("pagesdir", dir);
	editor.commit();
    }

    /**
     * Defaults to true until a value is stored under "autoselect".
     */
    public static boolean isAutoSelect(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("autoselect", true);
    }

    /**
     * Defaults to true until a value is stored under "swipe_to_del".
     */
    public static boolean isSwipeToDelete(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("swipe_to_del", true);
    }
    
    
    /**
     * The theme is stored as a string and parsed here, so a non-numeric stored value makes
     * Integer.parseInt throw NumberFormatException. With nothing stored, the default "0" gives 0.
     */
    public static int getUiTheme(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  Integer.parseInt(settings.getString("ui_theme", "0"));
    }
    /**
     * Only theme numbers 1 and 3 count as night themes; 0, 2 and any other number return false.
     */
    static boolean isNightTheme(final Context context) {
	final int theme = getUiTheme(context);
	switch (theme) {
	case 1:
	case 3:
	    return true;
	default:
	    return false;
	}
    }
    

    
    
    /**
     * Stored as a string and parsed; with nothing stored the result is -1, which callers can check
     * for to tell that no layout has been chosen.
     */
    public static int getUiLayout(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  Integer.parseInt(settings.getString("ui_layout", "-1"));
    }
    /**
     * Writes the int as a string so that getUiLayout can read it back with getString and parseInt;
     * writing it with putInt would break that read.
     */
    public static void setUiLayout(final Context context, final int layout) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("ui_layout", Integer.toString(layout));
	editor.commit();
    }
    
    public static boolean isUseFolders(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("use_folders", true);
    }

    
    /**
     * A one-way flag: the only writer in this class is markOldProjectsChecked, and it only ever
     * sets true.
     */
    public static boolean isOldProjectsChecked(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("old_projects_checked", false);
    }
    public static void markOldProjectsChecked(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("old_projects_checked", true);
	editor.commit();
    }

    
    /**
     * Reads a size string of the form "WxH" and returns the number before the first 'x'; for
     * example, a stored "1600x1200" gives 1600. Nothing stored, or a stored "0", gives 0.
     */
    public static int getImageSize(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final String isize = settings.getString("imagesize", "0");
	int rv = 0; // Default size
	// "0" is checked first and returned as 0 without splitting.
	if (!isize.equals("0")) {
	    // If the string has no 'x', split returns the whole string as its only element, and that
	    // whole string is parsed.
	    final String[] spl = isize.split("x");
	    if (spl.length > 0) {
		rv = Integer.parseInt(spl[0]);
	    }
	}
	return rv;
    }
    /**
     * Snaps an arbitrary width to one entry of the imagesizes resource array and stores that
     * entry's full "WxH" string. The array is assumed to be ordered by decreasing leading number.
     */
    public static void setImageSize(final Context context, final int isize) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	final String[] imagesizes = context.getResources().getStringArray(R.array.imagesizes);
	// A width above the first, largest entry goes to the else branch and stores the first entry.
	// With entries 2000x1500, 1600x1200 and 800x600, an isize of 2500 stores "2000x1500".
	if (isize <= Integer.parseInt(imagesizes[0].split("x")[0])) {
	    final int n = imagesizes.length;
	    for (int m = 0; m < n - 1; m++) {
		final int ni = Integer.parseInt(imagesizes[m].split("x")[0]);
		final int nj = Integer.parseInt(imagesizes[m + 1].split("x")[0]);
		// Picks entry m when isize lies in the half-open range (next, current], which rounds up to
		// the nearest listed width. With the entries above, 1200 matches at m=1 and stores
		// "1600x1200", and an exact 1600 also stores "1600x1200". A width of 500 matches nothing
		// and falls through to the last entry.
		if (isize <= ni && isize > nj) {
		    editor.putString("imagesize", imagesizes[m]);
		    editor.commit();
		    return;
		}
	    }
	    // If we got here, isize smaller than last size
	    editor.putString("imagesize", imagesizes[n - 1]);
	    editor.commit();
	} else {
	    // isize bigger than first size
	    editor.putString("imagesize", imagesizes[0]);
	    editor.commit();
	}
    }


    /**
     * Returns "" until a flash mode has been stored; the value is passed through as an opaque
     * string.
     */
    public static String getFlashMode(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getString("flashmode", "");
    }
    public static void setFlashMode(final Context context, final String flashMode) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("flashmode", flashMode);
	editor.commit();
    }


    /**
     * Maps the stored quality choice to a JPEG quality number. Choice 1 gives 50, choice 2 gives
     * 30, and choice 0 or any other number gives 85. A non-numeric stored value throws
     * NumberFormatException.
     */
    public static int getJpegQuality(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final int quality = Integer.parseInt(settings.getString("quality", "0"));
	switch (quality) {
	case 1:
	    return 50;
	case 2:
	    return 30;
	// case 0 is placed together with default, so unrecognised choices get the same quality as
	// choice 0.
	case 0:
	default:
	    return 85;
	}
    }
    
    /**
     * Defaults to the folder name "Common" when nothing is stored. This key is separate from
     * "defaultfolder", which getDefaultFolder reads.
     */
    public static String getDefaultDocFolder(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("defaultdocfolder", "Common");
    }

    
    /**
     * With nothing stored, the default is true only when MarketConfig.marketType equals the one
     * enum constant compared here; any stored value overrides this.
     */
    public static boolean isSystemCamera(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	boolean defval = (MarketConfig.marketType == MarketConfig.MarketType.AMAZON);
	return settings.getBoolean("systemcamera", defval);
    }
    public static void setSystemCamera(final Context context, final boolean systemCamera) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("systemcamera", systemCamera);
	editor.commit();
    }
    
    
    /**
     * Defaults to 1 when nothing is stored.
     */
    public static int getPreset(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("preset", 1);
    }
    public static void setPreset(final Context context, final int preset) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("preset", preset);
	editor.commit();
    }
    
    
    /**
     * With nothing stored, the default is 1 when ScanApp.getEnvironmentLevel() is above 1 and 0
     * otherwise. For example, level 2 gives 1 and level 1 gives 0.
     */
    public static int getBatchPreset(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	int defPreset = 0;
	final int env = ScanApp.getEnvironmentLevel();
	if (env > 1) {
	    defPreset = 1;
	}
	return settings.getInt("batchpreset", defPreset);
    }
    public static void setBatchPreset(final Context context, final int preset) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("batchpreset", preset);
	editor.commit();
    }

    
    /**
     * Defaults to true, unlike isMlAutoCrop, which defaults to false.
     */
    public static boolean isBatchAutoCrop(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getBoolean("batchautocrop", true);
    }
    public static void setBatchAutoCrop(final Context context, final boolean autocrop) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("batchautocrop", autocrop);
	editor.commit();
    }


    /**
     * Defaults to false until setBatchSpyMode stores a value.
     */
    public static boolean isBatchSpyMode(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("batchspymode", false);
    }
    public static void setBatchSpyMode(final Context context, final boolean spymode) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("batchspymode", spymode);
	editor.commit();
    }

    
    /**
     * Uses the same environment-dependent default as getBatchPreset, but under its own key, so the
     * two presets can be set independently.
     */
    public static int getReeditPreset(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	int defPreset = 0;
	final int env = ScanApp.getEnvironmentLevel();
	if (env > 1) {
	    defPreset = 1;
	}
	return settings.getInt("reeditpreset", defPreset);
    }
    public static void setReeditPreset(final Context context, final int preset) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("reeditpreset", preset);
	editor.commit();
    }

    
    /**
     * Defaults to 1 when nothing is stored.
     */
    public static int getReeditCropVal(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("reeditcropval", 1);
    }
    public static void setReeditCropVal(final Context context, final int cv) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("reeditcropval", cv);
	editor.commit();
    }
    

    /**
     * Defaults to 0 when nothing is stored.
     */
    public static int getFolder(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("folder", 0);
    }
    public static void setFolder(final Context context, final int folder) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("folder", folder);
	editor.commit();
    }


    /**
     * A one-way flag: markFoldersCreated is the only writer in this class, and it only sets true.
     */
    public static boolean isFoldersCreated(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("folderscreated", false);
    }
    public static void markFoldersCreated(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("folderscreated", true);
	editor.commit();
    }

    
    /**
     * Defaults to 0, whereas getPreset defaults to 1.
     */
    public static int getMlPreset(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("mlpreset", 0);
    }
    public static void setMlPreset(final Context context, final int preset) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("mlpreset", preset);
	editor.commit();
    }


    /**
     * Defaults to false until setMlAutoCrop stores a value.
     */
    public static boolean isMlAutoCrop(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getBoolean("mlautocrop", false);
    }
    public static void setMlAutoCrop(final Context context, final boolean autocrop) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("mlautocrop", autocrop);
	editor.commit();
    }


    // Fills sz with the selected paper width and height in inches
    public static void fillPaperSize(final Context context, final float[] sz) {
	// sz must have at least two elements: index 0 receives the width and index 1 the height. A
	// shorter array throws ArrayIndexOutOfBoundsException.
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	// Names are matched with case-sensitive equals, so any stored name not listed below, including
	// a different case, falls through to the A4 values.
	final String p = settings.getString("papersize", "A4");
	if (p.equals("A4")) {
	    sz[0] = 8.27F;
	    sz[1] = 11.69F;
	} else if (p.equals("Folio")) {
	    sz[0] = 8.0F;
	    sz[1] = 13.0F;
	} else if (p.equals("Letter")) {
	    sz[0] = 8.5F;
	    sz[1] = 11.0F;
	} else if (p.equals("Legal")) {
	    sz[0] = 8.5F;
	    sz[1] = 14.0F;
	} else if (p.equals("Executive")) {
	    sz[0] = 7.25F;
	    sz[1] = 10.5F;
	} else if (p.equals("Tabloid")) {
	    sz[0] = 11.0F;
	    sz[1] = 17.0F;
	} else if (p.equals("A3")) {
	    sz[0] = 11.69F;
	    sz[1] = 16.54F;
	} else if (p.equals("B4")) {
	    sz[0] = 10.12F;
	    sz[1] = 14.33F;
	} else if (p.equals("B5")) {
	    sz[0] = 7.17F;
	    sz[1] = 10.12F;
	} else if (p.equals("Business card")) {
	    sz[0] = 2.125F;
	    sz[1] = 3.37F;
	} else if (p.equals("US Business card")) {
	    sz[0] = 2.0F;
	    sz[1] = 3.5F;
	} else if (p.equals("Envelope #10")) {
	    sz[0] = 4.125F;
	    sz[1] = 9.5F;
	} else if (p.equals("Envelope Monarch")) {
	    sz[0] = 3.875F;
	    sz[1] = 7.5F;
	} else {
	    // Default: A4
	    sz[0] = 8.27F;
	    sz[1] = 11.69F;
	}
    }
    
    
    /**
     * Only stores the value; this class does no path check on write.
     */
    public static void setPdfInitialDir(final Context context, final String pdir) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("pdfinitialdir", pdir);
	editor.commit();
    }


    /**
     * Defaults to false until a value is stored under "backasup".
     */
    public static boolean isBackAsUp(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("backasup", false);
    }


    /**
     * Defaults to "eng" when no language has been stored.
     */
    public static String getOcrLanguage(final Context context) {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return  settings.getString("ocrlanguage", "eng");
    }
    public static void setOcrLanguage(final Context context, final String lang) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("ocrlanguage", lang);
	editor.commit();
    }
    
    /**
     * Returns false whenever HelpNavigator.isLatinLanguage() is false, without reading the stored
     * flag. Otherwise it returns the stored flag, which defaults to false.
     */
    public static boolean isAddTextToPdf(final Context context) {
        if (!HelpNavigator.isLatinLanguage())
            return false;
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return (settings.getBoolean("add_text_to_pdf", false));
    }


    /**
     * The key is the prefix with sn appended, so each sn value keeps its own pen settings; for
     * example, sn "2" uses the key "spentype2". The same suffix scheme is used by all the pen,
     * eraser, text and brush methods below.
     */
    public static void setSpenType(final Context context, final String sn, final int typ) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("spentype"+sn, typ);
	editor.commit();
    }
    /**
     * Defaults to 2 for any sn with no stored type.
     */
    public static int getSpenType(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("spentype"+sn, 2);
    }

    public static void setSpenSize(final Context context, final String sn, final int typ) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("spensize"+sn, typ);
	editor.commit();
    }
    /**
     * Defaults to 10 for any sn with no stored size.
     */
    public static int getSpenSize(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("spensize"+sn, 10);
    }

    public static void setSpenColor(final Context context, final String sn, final int typ) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("spencolor"+sn, typ);
	editor.commit();
    }
    /**
     * Defaults to 0xff000000, which is opaque black in Android's ARGB colour int format.
     */
    public static int getSpenColor(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("spencolor"+sn, 0xff000000);
    }

    public static void setSpenName(final Context context, final String sn, final String name) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("spenname"+sn, name);
	editor.commit();
    }
    /**
     * Defaults to "" for any sn with no stored name.
     */
    public static String getSpenName(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("spenname"+sn, "");
    }


    public static void setEraserSize(final Context context, final String sn, final int size) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("erasersize"+sn, size);
	editor.commit();
    }
    /**
     * Defaults to 30, the same default as getTextSize, under its own suffixed key.
     */
    public static int getEraserSize(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("erasersize"+sn, 30);
    }

    
    public static void setTextSize(final Context context, final String sn, final int size) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("textsize"+sn, size);
	editor.commit();
    }
    public static int getTextSize(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("textsize"+sn, 30);
    }

    
    public static void setSignature(final Context context, final String curSignature) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("cursignature", curSignature);
	editor.commit();

    }
    /**
     * Defaults to null rather than "", so callers must check for null before using the result.
     */
    public static String getSignature(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("cursignature", null);
    }


    public static void setGenBrushType(final Context context, final String sn, final int val) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("genbrushtype"+sn, val);
	editor.commit();
    }
    /**
     * Defaults to 0 for any sn with no stored type.
     */
    public static int getGenBrushType(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("genbrushtype"+sn, 0);
    }

    

    
    public static void setGenBrushSize(final Context context, final String sn, final int size) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("genbrushsize"+sn, size);
	editor.commit();
    }
    /**
     * Brush and marker sizes use separate keys, with defaults of 10 and 15 respectively.
     */
    public static int getGenBrushSize(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("genbrushsize"+sn, 10);
    }

    
    public static void setGenMarkerSize(final Context context, final String sn, final int size) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("genmarkersize"+sn, size);
	editor.commit();
    }
    public static int getGenMarkerSize(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("genmarkersize"+sn, 15);
    }

    
    public static void setGenBrushColor(final Context context, final String sn, final int color) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("genbrushcolor"+sn, color);
	editor.commit();
    }
    /**
     * Defaults to Color.BLUE, while the marker colour defaults to Color.YELLOW.
     */
    public static int getGenBrushColor(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("genbrushcolor"+sn, Color.BLUE);
    }

    
    public static void setGenMarkerColor(final Context context, final String sn, final int color) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("genmarkercolor"+sn, color);
	editor.commit();
    }
    public static int getGenMarkerColor(final Context context, final String sn) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("genmarkercolor"+sn, Color.YELLOW);
    }


    public static void setTryUseSpen(final Context context, final boolean tryUseSpen) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("try_usespen", tryUseSpen);
	editor.commit();
    }
    /**
     * Defaults to true, so the pen is tried until setTryUseSpen(false) is stored.
     */
    public static boolean isTryUseSpen(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("try_usespen", true);
    }

    
    public static boolean isUseNewPdfConverter(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("use_new_pdf_converter", true);
    }

    
    public static boolean isNotUseDefaultFolder(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("not_use_default_folder", false);
    }


    /**
     * Defaults to -1 when no target has been chosen; callers can check for -1 to tell that nothing
     * is set.
     */
    public static int getTranslateTo(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("translate_to", -1);
    }
    public static void setTranslateTo(final Context context, final int val) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("translate_to", val);
	editor.commit();
    }

    
    /**
     * Defaults to true until setMagnifier stores a value.
     */
    public static boolean isMagnifier(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("magnifier", true);
    }
    public static void setMagnifier(final Context context, final boolean val) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("magnifier", val);
	editor.commit();
    }

    
    /**
     * Defaults to true until setMidCorners stores a value.
     */
    public static boolean isMidCorners(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("midcorners", true);
    }
    public static void setMidCorners(final Context context, final boolean val) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("midcorners", val);
	editor.commit();
    }

    public static boolean isUseOldCamera(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("useoldcamera", false);
    }

    
    public static boolean isUseExportFolders(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("use_export_folders", false);
    }


    /**
     * Returns "" when no address has been stored.
     */
    public static String getHomeMail(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("home_mail", "");
    }
    public static void setHomeMail(final Context context, final String hmail) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("home_mail", hmail);
	editor.commit();
    }

    /**
     * The default text is built on every call from two string resources joined by a space, so it
     * follows the current locale until a custom text is stored.
     */
    public static String getHomeMailText(final Context context) {
	final String htxt = context.getText(R.string.created_with) +" "+context.getText(R.string.app_name);
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("home_mail_text", htxt);
    }
    public static void setHomeMailText(final Context context, final String hmailtext) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("home_mail_text", hmailtext);
	editor.commit();
    }

    /**
     * Defaults to true until setHomeMailDate stores a value.
     */
    public static boolean isHomeMailDate(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("home_mail_date", true);
    }
    public static void setHomeMailDate(final Context context, final boolean val) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("home_mail_date", val);
	editor.commit();
    }
    

    /**
     * Builds a default document name from the stored naming choice. size is used only by choices
     * 0, 1 and 4. The dates come from the current clock, and Locale.US keeps the digits ASCII
     * whatever the device locale. A non-numeric stored choice throws NumberFormatException.
     */
    public static String formatDefaultName(final Context context, final int size) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final String defName = settings.getString("default_name", "0");
	final int m = Integer.parseInt(defName);
	switch (m) {
	// default is placed before case 0 so that unknown choices fall through to "Scan N"; for
	// example, size 7 gives "Scan 7".
	default:
	case 0:
	    return "Scan " + Integer.toString(size);	
	case 1: {
	    // For size 7 this gives "Scan 7(" followed by the two-digit year, month and day separated
	    // by dots, then ")".
	    final String iso1 = new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date());
	    return "Scan " + Integer.toString(size) + "(" + iso1 + ")";
	}
	case 2: {
	    // Returns only a 12-digit timestamp, from two-digit year to seconds, with no separators.
	    return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
	}
	case 3:
	    // Returns a timestamp containing spaces and colons, so a caller that uses it in a file
	    // name must accept those characters.
	    return new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US).format(new Date());
	case 4: {
	    // The same as choice 1 except that the date is ordered day, month, year.
	    final String iso1 = new SimpleDateFormat("dd.MM.yy", Locale.US).format(new Date());
	    return "Scan " + Integer.toString(size) + "(" + iso1 + ")";
	}
	case 5:
	    return new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US).format(new Date());
	}
    }


    /**
     * Returns 1 whenever DriveBackup.checkPlayServices(context) is false, without reading the
     * stored choice. Otherwise it parses the stored string, which defaults to "0".
     */
    public static int getSendLinkService(final Context context) {
        if (!DriveBackup.checkPlayServices(context))
            return 1;
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return Integer.parseInt(settings.getString("send_link_service", "0"));
    }


    /**
     * Defaults to 0 when nothing is stored.
     */
    public static int getMergePagesImgs(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("merge_pages_imgs", 0);
    }
    public static void setMergePagesImgs(final Context context, final int mpi) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("merge_pages_imgs", mpi);
	editor.commit();
    }


    /**
     * Defaults to 1 when nothing is stored.
     */
    public static int getMergePagesDpi(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("merge_pages_dpi", 1);
    }
    public static void setMergePagesDpi(final Context context, final int mpd) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("merge_pages_dpi", mpd);
	editor.commit();
    }

    
    /**
     * Selects which share-intent slot later setShareIntent and getShareIntent calls use, so it
     * must be called before them to address the intended slot.
     */
    public static void setWhatShare(final Context context, final int ws) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putInt("what_share", ws);
	editor.commit();
    }
    private static int getWhatShare(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getInt("what_share", 0);
    }

    /**
     * Maps the stored what_share value to a key: 0 gives pdf, 1 jpeg, 2 zip and 3 text. Any other
     * value falls to the pdf key, because default shares its branch with case 0.
     */
    private static String getShareKey(final Context context) {
	final int ws = getWhatShare(context);
	String skey = "pdf_share_intent";
	switch (ws) {
	default:
	case 0:
	    skey = "pdf_share_intent";
	    break;
	case 1:
	    skey = "jpeg_share_intent";
	    break;
	case 2:
	    skey = "zip_share_intent";
	    break;
	case 3:
	    skey = "text_share_intent";
	    break;
	}
	return skey;
    }
    /**
     * Writes into the slot chosen by the current what_share value. For example, after
     * setWhatShare(context, 2) the intent is stored under "zip_share_intent".
     */
    public static void setShareIntent(final Context context, final String shareIntent) {
	final String skey = getShareKey(context);
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString(skey, shareIntent);
	editor.commit();
    }
    /**
     * Reads from the slot chosen by the current what_share value and returns "" if that slot has
     * never been set.
     */
    public static String getShareIntent(final Context context) {
	final String skey = getShareKey(context);
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString(skey, "");
    }

    
    /**
     * Defaults to true until a value is stored under "use24bit".
     */
    public static boolean isUse24Bit(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("use24bit", true);
    }

    /**
     * Defaults to true until setViewPdfPassword stores a value.
     */
    public static boolean isViewPdfPassword(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("viewpdfpassword", true);
    }
    public static void setViewPdfPassword(final Context context, final boolean viewPdfPassword) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("viewpdfpassword", viewPdfPassword);
	editor.commit();
    }
    /**
     * Defaults to true until setSavePdfPassword stores a value.
     */
    public static boolean isSavePdfPassword(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("savepdfpassword", true);
    }
    public static void setSavePdfPassword(final Context context, final boolean savePdfPassword) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("savepdfpassword", savePdfPassword);
	editor.commit();
    }
    /**
     * Defaults to false, unlike the two password flags above.
     */
    public static boolean isPdfEncryption(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("pdfencryption", false);
    }

    
    /**
     * Returns false below API level 21 (LOLLIPOP) whatever is stored; from LOLLIPOP on, the stored
     * flag defaults to true.
     */
    public static boolean isUseSystemPdfReader(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("usesystempdfreader", true);
    }

    
    /**
     * Returns "" when nothing is stored. Unlike the directory getters at the top, this path is not
     * checked for existence.
     */
    public static String getDefaultFolder(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return settings.getString("defaultfolder", "");
    }
    public static void setDefaultFolder(final Context context, final String defFolder) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putString("defaultfolder", defFolder);
	editor.commit();
    }

    
    /**
     * A one-way flag: markCam2WarningShown is the only writer in this class, and it only sets
     * true.
     */
    public static boolean isCam2WarningShown(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	return  settings.getBoolean("cam2warningshown", false);
    }
    public static void markCam2WarningShown(final Context context) {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	final SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("cam2warningshown", true);
	editor.commit();
    }

}
