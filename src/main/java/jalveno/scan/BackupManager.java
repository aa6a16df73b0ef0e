/*
 * Packs the scan folder into one zip archive and restores such archives, merging them into the
 * projects already on the device. startBackup and restoreFromStream each do their work on a new
 * thread and report to a Handler made on the calling thread. Message 1 updates the progress, 0
 * ends the run, and on restore 2 ends it with an error toast. The cancelled flag, set by the
 * dialog's cancel button, is read by the worker loops, which stop at their next check. Each zipped
 * file is followed by a sibling "_dt" entry holding its modification time, which restoreScan
 * compares later.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.galdatec.filedialog.FileDialog;
import com.galdatec.filedialog.FileDialogMode;
import com.galdatec.filedialog.FileSelectListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager {
  private ProgressDialog progressDialog;
  private int totalCount;
  private int doneCount;
  private String resultPath;
  private Handler progressHandler;
  /**
   * Volatile because the cancel button sets it on the UI thread while the worker thread reads it
   * inside its loops.
   */
  private volatile boolean cancelled = false;
  final String archiveName = "MDScan3Backup";
  final int storeKind = 0;
  final int sendKind = 1;
  final int cloudKind = 2;

  enum BackupTarget {
    BACKUP_STORE,
    BACKUP_STORE_SEND,
    BACKUP_DROPBOX,
    BACKUP_GOOGLE_DRIVE
  }

  /**
   * Marker files hold the 8-byte timestamps written by zipRecursive. They are left out of the
   * progress total and removed from restored folders.
   */
  private boolean isBackupMarker(File file) {
    return file.getName().endsWith("_dt");
  }

  public void startBackup(final Activity activity, final BackupTarget target) {
    // Reset so that a cancel from an earlier run doesn't stop this one at once.
    cancelled = false;
    progressDialog = new ProgressDialog(activity);

    progressDialog.setMax(100);
    progressDialog.setMessage(activity.getString(R.string.processing));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgress(0);
    progressDialog.setCancelable(false);
    String cancelText = activity.getString(android.R.string.cancel);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        cancelled = true;
      }
    });
    progressDialog.show();
    // These fields are shared by the worker thread and the handler, so they are reset before the
    // thread starts.
    resultPath = "";
    totalCount = 0;
    doneCount = 0;

    // A Handler made without a Looper binds to the current thread. Its messages therefore run on
    // the calling thread, where the dialog and toasts live.
    progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          try {
            progressDialog.dismiss();
          } catch (Exception e) {
          }
          progressDialog = null;
          // A cancelled run counts as having no result, so it shows neither the success action nor
          // the error toast.
          if (cancelled) {
            resultPath = "";
          }
          if (resultPath.length() != 0) {
            switch (target) {
              case BACKUP_STORE:
                Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_store_as) + " " + resultPath, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
              case BACKUP_STORE_SEND:
                ShareHelper helper = new ShareHelper();
                helper.shareFile(activity, resultPath, "application/zip", activity.getString(R.string.send_backup_title), archiveName + ".zip");
                break;
              case BACKUP_DROPBOX:
                DropboxBackupManager.startUpload(activity, resultPath);
                break;
              case BACKUP_GOOGLE_DRIVE:
                DriveBackup.backupFile(activity, resultPath);
                break;
            }
          } else {
            if (!cancelled) {
              Toast t = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
              t.setGravity(Gravity.CENTER, 0, 0);
              t.show();
            }
          }
        }
        if (msg.what == 1) {
          try {
            // Rounds to the nearest percent. For example, 3 of 8 files gives 100 * 0.375 + 0.5 =
            // 38.
            int progress = (int) (100.0 * ((double) doneCount / totalCount) + 0.5);
            progressDialog.setProgress(progress);
          } catch (Exception e) {
          }
        }
      }
    };
    Thread th = new Thread() {
      @Override
      public void run() {
        setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
          public void uncaughtException(Thread th, Throwable ex) {
            resultPath = "";
            progressHandler.sendEmptyMessage(2);
          }
        });

        // Only BACKUP_STORE writes to the external storage root, where restoreFromStorage looks
        // for it. The other targets get a path from HelpNavigator.getZipPath and hand it on
        // afterwards.
        if (target == BackupTarget.BACKUP_STORE) {
          resultPath = Environment.getExternalStorageDirectory().getPath();
          resultPath += "/" + archiveName + ".zip";
        } else {
          resultPath = HelpNavigator.getZipPath(activity, HelpNavigator.sanitizeFileName(archiveName));
        }

        try {
          File f = new File(resultPath);
          if (f.exists()) {
            f.delete();
          }

          zipProjects(new File(Prefs.getScanDir(activity)), new File(resultPath), progressHandler);
          if (cancelled) {
            progressHandler.sendEmptyMessage(2);
            return;
          }
        } catch (Exception e) {
          resultPath = "";
          progressHandler.sendEmptyMessage(2);
        }

        // Also reached after the catch, which has emptied resultPath. The handler then takes the
        // empty-path branch and shows the error toast.
        progressHandler.sendEmptyMessage(0);
      }
    };
    th.start();

  }

  /**
   * The count runs only when a progress dialog exists, since totalCount only feeds the percentage.
   * The count also deletes stray "_dt" files in the source tree, so they are not zipped as data.
   */
  public void zipProjects(File srcDir, File destFile, Handler handler) throws IOException {
    if (progressDialog != null) {
      countBackupFiles(srcDir);
    }
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));
    try {
      zipRecursive(srcDir, srcDir, zos, handler);
    } catch (IOException e) {
      // no partial archive stays behind
      HelpNavigator.closeStreams(zos);
      destFile.delete();
      throw e;
    }
    zos.close();
  }

  /**
   * Counts regular files recursively, deleting markers instead of counting them. A directory that
   * can't be listed (listFiles returns null) counts as empty.
   */
  private void countBackupFiles(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (int i = 0, n = files.length; i < n; i++) {
      if (cancelled) return;
      if (files[i].isDirectory()) {
        countBackupFiles(files[i]);
      } else {
        if (isBackupMarker(files[i])) {
          files[i].delete();
        } else {
          totalCount++;
        }
      }
    }
  }

  private void deleteBackupMarkers(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (int i = 0, n = files.length; i < n; i++) {
      if (files[i].isDirectory()) {
        deleteBackupMarkers(files[i]);
      } else {
        if (isBackupMarker(files[i])) {
          files[i].delete();
        }
      }
    }
  }

  /**
   * relativeDir stays the backup root through the whole recursion, so entry names are paths
   * relative to it. For root "/r" and file "/r/p/a.jpg", the substring after length + 1 (which
   * drops the separator) gives "p/a.jpg".
   */
  private void zipRecursive(File srcDir, File relativeDir, ZipOutputStream zos, Handler handler) throws IOException {
    if (cancelled) return;
    File[] files = srcDir.listFiles();
    if (files == null) return;

    byte[] buf = new byte[8192];
    int len;
    for (int i = 0, n = files.length; i < n; i++) {
      if (cancelled) return;
      if (!files[i].isDirectory()) {
        FileInputStream in = new FileInputStream(files[i]);
        try {
          ZipEntry entry = new ZipEntry(files[i].getPath().substring(relativeDir.getPath().length() + 1));
          zos.putNextEntry(entry);
          while (-1 != (len = in.read(buf))) {
            zos.write(buf, 0, len);
          }

          // The marker entry holds lastModified as 8 big-endian bytes, ByteBuffer's default order.
          // restoreScan reads it back in the same order.
          entry = new ZipEntry(files[i].getPath().substring(relativeDir.getPath().length() + 1) + "_dt");
          zos.putNextEntry(entry);
          long ts = files[i].lastModified();
          ByteBuffer bb = ByteBuffer.allocate(8);
          bb.putLong(ts);
          zos.write(bb.array(), 0, 8);
        } finally {
          in.close();
        }
        // Counts only real files, matching totalCount, so the marker entries don't distort the
        // percentage.
        doneCount++;
        if (progressDialog != null && handler != null) {
          handler.sendEmptyMessage(1);
        }
      } else {
        zipRecursive(files[i], relativeDir, zos, handler);
      }
    }
  }

  /**
   * A missing file ends the restore silently: no dialog opens and no error is shown.
   */
  public void restoreFromPath(Activity activity, String path, BackupTarget target) {
    try {
      restoreFromStream(activity, new FileInputStream(new File(path)), target);
    } catch (FileNotFoundException e) {
    }
  }

  public void restoreFromStream(final Activity activity, final InputStream stream, final BackupTarget target) {
    cancelled = false;
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(activity.getString(R.string.processing));
    progressDialog.setCancelable(false);
    String cancelText = activity.getString(android.R.string.cancel);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        cancelled = true;
      }
    });
    progressDialog.show();

    // Unlike the backup handler, every message other than 1 ends the run here. Only 2 shows the
    // error toast. The stream is closed on this thread after the worker is done with it.
    progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 1) {
          try {
            int progress = (int) (100.0 * doneCount / totalCount + 0.5);
            progressDialog.setProgress(progress);
          } catch (Exception e) {
          }
        } else {
          try {
            progressDialog.dismiss();
          } catch (Exception e) {
          }
          if (msg.what == 2 && !cancelled) {
            Toast t = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
          }
          try {
            stream.close();
          } catch (IOException e) {
          }
        }
      }
    };
    Thread th = new Thread() {
      @Override
      public void run() {
        setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
          public void uncaughtException(Thread th, Throwable ex) {
            progressHandler.sendEmptyMessage(0);
          }
        });
        // The archive is unpacked into a folder in the external cache dir. Projects are then
        // merged from there into the live projects folder.
        String path = activity.getExternalCacheDir().getPath();
        final File scanDir = new File(path, "MDScan");
        try {
          // what an earlier restore left there doesn't come back with this one
          HelpNavigator.deleteRecursively(scanDir);
          scanDir.mkdirs();
          unzipTo(stream, scanDir);
        } catch (Exception e) {
          progressHandler.sendEmptyMessage(2);
          if (target == BackupTarget.BACKUP_GOOGLE_DRIVE) DriveBackup.disconnect();
          return;
        }
        if (cancelled) {
          progressHandler.sendEmptyMessage(0);
          if (target == BackupTarget.BACKUP_GOOGLE_DRIVE) DriveBackup.disconnect();
          return;
        }
        // Only direct subfolders of .Projects count as projects; loose files at that level are
        // ignored.
        File projects = new File(scanDir, ".Projects");
        String[] fileNames = projects.list(new FilenameFilter() {
          @Override
          public boolean accept(File file, String filename) {
            File f = new File(file, filename);
            return f.isDirectory();
          }
        });
        // an archive without the projects folder is no backup of this app
        if (fileNames == null) {
          progressHandler.sendEmptyMessage(2);
          if (target == BackupTarget.BACKUP_GOOGLE_DRIVE) DriveBackup.disconnect();
          return;
        }

        for (int i = 0, n = fileNames.length; i < n; i++) {
          final String projName = fileNames[i];
          restoreProject(activity, projects.getPath(), projName);
        }
        progressHandler.sendEmptyMessage(0);
        // For Drive restores the connection is closed on every exit path, including the error and
        // cancel returns above.
        if (target == BackupTarget.BACKUP_GOOGLE_DRIVE) DriveBackup.disconnect();
      }
    };
    th.start();

  }

  /**
   * When FolderUtils.isSameFolder reports that the backed-up project and the live one differ, the
   * whole project is copied as a new folder. Otherwise each scan subfolder is merged on its own.
   */
  protected void restoreProject(Activity activity, String srcProjectsFolder, String name) {
    if (!FolderUtils.isSameFolder(srcProjectsFolder + "/" + name, ScanApp.getProjectsFolder(activity) + "/" + name)) {
      copyProjectFolder(activity, srcProjectsFolder, name);
      return;
    }
    String[] fileNames = new File(srcProjectsFolder + "/" + name).list(new FilenameFilter() {
      @Override
      public boolean accept(File file, String filename) {
        File f = new File(file, filename);
        return f.isDirectory();
      }
    });
    for (String scanName : fileNames) {
      restoreScan(activity, srcProjectsFolder, name, scanName);
    }
  }

  /**
   * Picks the first free destination: the original name, or else "Folder 1", "Folder 2" and so on.
   * With the name and "Folder 1" both taken, it uses "Folder 2". It then copies the project and
   * strips the marker files.
   */
  private void copyProjectFolder(Activity activity, String srcProjectsFolder, String name) {
    String baseFolder = name;
    File destFolder = new File(ScanApp.getProjectsFolder(activity) + "/" + baseFolder);
    if (destFolder.exists()) {
      int i = 1;
      do {
        baseFolder = "Folder " + Integer.toString(i);
        destFolder = new File(ScanApp.getProjectsFolder(activity) + "/" + baseFolder);
        i++;
      } while (destFolder.exists());
    }
    // Copying happens only when mkdirs reports that it created the folder.
    boolean created = destFolder.mkdirs();
    if (created) {
      String moveFrom = srcProjectsFolder + "/" + name;
      HelpNavigator.copyDirectory(moveFrom, destFolder.toString());
      deleteBackupMarkers(destFolder);
    }
  }

  /**
   * If Document.canMerge refuses, the scan is copied as a new folder. Otherwise the backed-up scan
   * replaces the existing one only when its stored timestamp is newer than the existing document
   * file.
   */
  protected void restoreScan(Activity activity, String srcProjectsFolder, String project, String name) {
    if (!Document.canMerge(srcProjectsFolder + "/" + project + "/" + name, ScanApp.getProjectsFolder(activity) + "/" + project + "/" + name)) {
      copyScanFolder(activity, srcProjectsFolder, project, name);
      return;
    }

    // load timestamp
    String path = srcProjectsFolder + "/" + project + "/" + name + Document.documentSuffix;
    // If the marker can't be read, ts stays 0. No lastModified value is below 0, so the existing
    // scan is then kept.
    File f = new File(path + "_dt");
    long ts = 0;
    try {
      InputStream in = new FileInputStream(f);
      ByteBuffer bb = ByteBuffer.allocate(8);
      in.read(bb.array(), 0, 8);
      ts = bb.getLong();
      in.close();
    } catch (Exception e) {
    }

    String dstPath = ScanApp.getProjectsFolder(activity) + "/" + project + "/" + name + Document.documentSuffix;
    File dstFile = new File(dstPath);
    // For example, a stored stamp of 2000 against an existing 1500 replaces the scan. Equal stamps
    // keep the existing one.
    if (dstFile.lastModified() < ts) {
      Document.deleteDocument(activity, project, name);
      copyScanFolder(activity, srcProjectsFolder, project, name);
    }

  }

  /**
   * Uses the same free-name search as copyProjectFolder, but tries "Scan 0" first.
   */
  private void copyScanFolder(Activity activity, String srcProjectsFolder, String project, String name) {
    String baseFolder = name;
    File destFolder = new File(ScanApp.getProjectsFolder(activity) + "/" + project + "/" + baseFolder);
    if (destFolder.exists()) {
      int i = 0;
      do {
        baseFolder = "Scan " + Integer.toString(i);
        destFolder = new File(ScanApp.getProjectsFolder(activity) + "/" + project + "/" + baseFolder);
        i++;
      } while (destFolder.exists());

    }
    HelpNavigator.copyDirectory(srcProjectsFolder + "/" + project + "/" + name, destFolder.toString());

    deleteBackupMarkers(destFolder);
  }

  /**
   * Extracts every entry under destinationDir, creating parent folders as needed. The caller's
   * stream is wrapped and gets closed with the ZipInputStream in the finally block.
   */
  public static final void unzipTo(InputStream inputStream, File destinationDir) throws IOException {
    BufferedOutputStream dest = null;
    ZipInputStream in = new ZipInputStream(new BufferedInputStream(inputStream));
    ZipEntry entry = null;
    // The trailing separator makes the prefix check exact, so a sibling folder such as "dest2"
    // doesn't pass as being inside "dest".
    String destinationRoot = destinationDir.getCanonicalPath() + File.separator;

    try {
      while ((entry = in.getNextEntry()) != null) {
        File destinationFile = new File(destinationDir, entry.getName());

        // skip entries that would end up outside the destination folder
        if (!destinationFile.getCanonicalPath().startsWith(destinationRoot)) {
          continue;
        }

        if (entry.isDirectory()) {
          destinationFile.mkdirs();
          continue;
        } else if (!destinationFile.getParentFile().exists()) {
          destinationFile.getParentFile().mkdirs();
        }

        int currentByte;
        byte data[] = new byte[8192];

        FileOutputStream fos = new FileOutputStream(destinationFile);
        dest = new BufferedOutputStream(fos);

        while (-1 != (currentByte = in.read(data))) {
          dest.write(data, 0, currentByte);
        }

        // Each file is closed before the next entry. dest stays assigned so the finally block can
        // close the last one if a write throws.
        dest.close();
      }
    } finally {
      HelpNavigator.closeStreams(dest, in);
    }
  }

  /**
   * Restores the fixed archive from the storage root when it exists. Otherwise it explains what to
   * pick and opens a file dialog that restores from the chosen path.
   */
  public void restoreFromStorage(final Activity activity) {
    String path = Environment.getExternalStorageDirectory().getPath();
    path += "/" + archiveName + ".zip";

    if (!(new File(path).exists())) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.select_backup) + archiveName + ".zip");
      builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          FileSelectListener objFR = new FileSelectListener() {
            @Override
            public void onFileSelected(String sSelectedItem, boolean isBack) {
              restoreFromPath(activity, sSelectedItem, BackupTarget.BACKUP_STORE);
            }
          };
          String[] fileNames = {archiveName + ".zip"};
          FileDialog fdlg = new FileDialog(activity, FileDialogMode.LOAD, objFR, fileNames);
          fdlg.show();
        }
      });
      builder.show();
      return;
    }

    restoreFromPath(activity, path, BackupTarget.BACKUP_STORE);
  }

  /**
   * The downloaded stream goes to restoreFromStream through StreamConsumer; restoreFromDrive below
   * works the same way with its own target.
   */
  public void restoreFromDropbox(final Activity activity) {
    DropboxBackupManager.startDownload(activity, archiveName + ".zip", new StreamConsumer() {
      @Override
      public void consume(InputStream stream) {
        restoreFromStream(activity, stream, BackupTarget.BACKUP_DROPBOX);
      }
    });
  }

  public void restoreFromDrive(final Activity activity) {

    DriveBackup.restoreBackup(activity, archiveName + ".zip", new StreamConsumer() {
      @Override
      public void consume(InputStream stream) {
        restoreFromStream(activity, stream, BackupTarget.BACKUP_GOOGLE_DRIVE);
      }
    });
  }

}
