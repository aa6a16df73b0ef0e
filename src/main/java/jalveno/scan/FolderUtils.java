/*
 * Helpers for the projects folder on disk. Each directory under it is a folder and each
 * subdirectory of a folder is a scan. A folder may hold folder.dat with its display name, sort.dat
 * with the saved order of its scans, and icon.png. The listing methods return empty lists when a
 * directory can't be read. sortScans keeps saved positions and puts scans missing from the saved
 * order first, newest first, then writes the order back so the next sort starts from it.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderUtils {


    /**
     * Writes the display name into folder.dat inside the named folder's directory.
     */
    static void saveFolderName(Context context, String folderName, String name) {
        HelpNavigator.writeTextFile(name,  ScanApp.getProjectsFolder(context) + "/" + folderName + "/folder.dat");
    }

    /**
     * Falls back to the directory name when folder.dat yields empty text.
     */
    static String loadFolderName(Context context, String folderName) {
        String name = HelpNavigator.readTextFile(ScanApp.getProjectsFolder(context) + "/" + folderName + "/folder.dat");
        if(name.length()!=0)
            return name;
        else
            return folderName;
    }

    /**
     * File.list returns null for a missing or unreadable projects folder, which gives an empty
     * list here. Names come in whatever order the file system returns them.
     */
    static ArrayList<String> listFolders(final Context context) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                File f = new File( ScanApp.getProjectsFolder(context) + "/" + name);
                if (f.isDirectory()) return true;
                else return false;
            }

        };

        File sdcard = new File( ScanApp.getProjectsFolder(context) );

        ArrayList<String> ret = new ArrayList<String>();

        String[] files = sdcard.list(filter);

        if (files != null) {
            for (String file : files) {

                ret.add(file);
            }


        }
        return ret;
    }

    /**
     * The same filter one level lower: the subdirectories of folderName are the scans it holds,
     * and plain files such as folder.dat are skipped.
     */
    static ArrayList<String> listSubfolders(final Context context, final String folderName) {

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                File f = new File( ScanApp.getProjectsFolder(context) + "/" + folderName +"/" + name );
                if (f.isDirectory()) return true;
                else return false;
            }

        };

        File sdcard = new File( ScanApp.getProjectsFolder(context) + "/" + folderName );

        String[] sa = sdcard.list(filter);
        ArrayList<String> ret = new ArrayList<String>();

        if( sa != null) {
            for (String str : sa) {
                ret.add(str);
            }
        }

        return ret;
    }

    /**
     * Paths come back as folder/scan across every folder, for example Work/scan1.
     */
    static ArrayList<String> listAllScans(Context context) {

        ArrayList<String> folders = listFolders(context);
        int folderCount = folders.size();

        ArrayList<String> ret = new ArrayList<String>();
        for(int i=0; i<folderCount; i++) {
            ArrayList<String> subfolders = listSubfolders(context, folders.get(i));
            for(int j=0; j<subfolders.size(); j++)
                ret.add(folders.get(i) + "/" + subfolders.get(j));
        }

        return ret;
    }

    /**
     * Returns null when sort.dat is absent or can't be read as a list. A null or empty folder
     * means the sort file in the projects folder itself.
     */
    private static ArrayList<String> loadSortOrder(Context context, String currentFolder)
    {
        ArrayList<String> ret = null;

        String basePath;
        if(currentFolder==null || currentFolder.length()==0)
            basePath = ScanApp.getProjectsFolder(context) + "/";
        else
            basePath = ScanApp.getProjectsFolder(context) + "/" + currentFolder + "/";

        File f = new File(basePath + "sort.dat");
        if( f.exists()) {
            try {
                ObjectInputStream is;
                is = new ObjectInputStream(new FileInputStream(f));
                ret = (ArrayList<String>) is.readObject();
                is.close();
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Writes sort.dat in the same place loadSortOrder reads it from. Failures are ignored.
     */
    public static void saveSortOrder(Context context, String currentFolder, ArrayList<String> scans) {
        String basePath;
        if(currentFolder==null || currentFolder.length()==0)
            basePath = ScanApp.getProjectsFolder(context) + "/";
        else
            basePath = ScanApp.getProjectsFolder(context) + "/" + currentFolder + "/";

        File f = new File(basePath + "sort.dat");
        try {
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));
            os.writeObject(scans);
            os.close();
        }
        catch( Exception ex )
        {
        }
    }



    //================================================
    public static void sortScans(final Activity activity, final String folderName, ArrayList<String> scans) {
        // Null when nothing is saved, and then every comparison falls through to modification
        // dates.
        final ArrayList<String> sortOrder = loadSortOrder(activity, folderName);

        Collections.sort(scans, new Comparator() {
            int compareNames(String o1, String o2) {
                int index1 = -1;
                int index2 = -1;
                if(sortOrder != null) {
                    index1 = sortOrder.indexOf(o1);
                    index2 = sortOrder.indexOf(o2);
                }

                // When both scans are saved, the saved order decides; for example, saved [B, A]
                // puts B before A.
                if(index1 != -1 && index2 != -1) {
                    if (index1 <  index2)
                        return -1;
                    else
                        return 1;
                }

                // A scan missing from the saved order goes ahead of a saved one. So with saved [B,
                // A] and a new scan C, the result is C, B, A.
                if(index1 == -1 && index2 != -1)
                    return -1;

                if(index1 != -1 && index2 == -1)
                    return 1;


                // newest first
                Date date1 = Document.getLastModified(activity, folderName, o1);
                Date date2 = Document.getLastModified(activity, folderName, o2);
                if (date1.getTime() < date2.getTime())
                    return 1;
                else if (date1.getTime() > date2.getTime())
                    return -1;
                else
                    return 0;

            }

            @Override
            public int compare(Object a, Object b) {
                String o1 = (String) a;
                String o2 = (String) b;
                return compareNames(o1, o2);
            }
        });

        // The sorted list is saved, so later sorts keep this order and only new scans move to the
        // front.
        saveSortOrder(activity, folderName, scans);

    }

    //================================================================
    // Retrieve icon for folder
    //================================================================
    static Bitmap loadIconFromPath(Context context, String folderPath)
    {
        // folderPath is a full path here, not a name relative to the projects folder.
        String iconPath = folderPath + "/" +"icon.png";
        File fileIcon = new File(iconPath);
        // if the icon does not exists, return null
        if(!fileIcon.exists())
            return null;

        // load the icon by decoding the file
        Bitmap ret = BitmapFactory.decodeFile(iconPath);
        return ret;
    }

    static Bitmap loadFolderIcon(Context context)
    {
        // The projects folder's own icon.png, shown for the all entry.
        return loadIconFromPath(context, ScanApp.getProjectsFolder(context) );
    }

    //================================================================
    // Folders
    //================================================================
    public static String folderNameAt(Context context, int index)
    {
        // The index counts directories in the order File.list gives them. Returns null when the
        // projects folder can't be listed.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                File f = new File( ScanApp.getProjectsFolder(context) + "/" + name );
                if (f.isDirectory()) return true;
                else return false;
            }

        };

        File sdcard = new File( ScanApp.getProjectsFolder(context) );

        String[] files = sdcard.list(filter);
        if(files==null)
            return null;

        return files[index];
    }

    //================================================================
    // Create a folder name for creating a new folder
    //================================================================
    public static String createFolderName(Context context)
    {
        // These lines ensure the new name does not exists
        int num = 1;
        String name;
        // Tries Custom folder 1, 2 and so on, and returns the first name with no existing file or
        // directory; for example, with 1 and 2 taken it returns Custom folder 3.
        while(true) {
            name = "Custom folder " + Integer.toString(num);
            File f = new File(ScanApp.getProjectsFolder(context) + "/" + name);
            if (f.exists() == false)
                break;
            num++;
        }
        return name;
    }

    //================================================================
    // Create a new folder
    //================================================================
    public static void createFolder(Context context, String path, String name)
    {
        File f = new File(ScanApp.getProjectsFolder(context) + "/" + path);
        // mkdirs returns false when the directory already exists or can't be made, and then no
        // display name is written.
        if(f.mkdirs()) {
            saveFolderName(context, path, name);
        }
    }

    //================================================================
    // Check if the folder is empty
    //================================================================
    public static boolean isFolderEmpty(Context context, String name)
    {
        final String folderPath = ScanApp.getProjectsFolder(context)  + "/" + name;
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                File f = new File(folderPath + "/" + name);
                // Only subdirectories count, so a folder holding just folder.dat or icon.png is
                // empty. A missing folder is empty too.
                return f.isDirectory();
            }
        };

        File sdcard = new File( ScanApp.getProjectsFolder(context) + "/" + name);
        String[] files = sdcard.list(filter);
        int num=0;
        if(files != null)
            num = files.length;
        return num==0;
    }

    //================================================================
    // Delete a folder
    //================================================================
    public static void deleteFolder(Context context, String folderName)
    {
        HelpNavigator.deletePath(ScanApp.getProjectsFolder(context) + "/" + folderName);
    }

    public static boolean isSameFolder(String path1, String path2) {
        File f1 = new File(path1);
        File f2 = new File(path2);
        // Both paths must exist. Then the folders match when their folder.dat texts are equal, so
        // two directories with the same display name count as the same folder.
        if(!f1.exists() || !f2.exists())
            return false;

        String name1 = HelpNavigator.readTextFile(path1 + "/folder.dat");
        String name2 = HelpNavigator.readTextFile(path2 + "/folder.dat");
        return name1.compareTo(name2)==0;
    }
}
