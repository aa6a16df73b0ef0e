/*
 * Static helpers for an image and document app. They cover copying, reading, writing and deleting
 * files; decoding, rotating, downscaling and graying bitmaps; locking screen orientation; and
 * building paths under a "docs" cache folder. They also show help, about, support-mail, share and
 * purchase screens through dialogs and intents. The file and image helpers catch their exceptions,
 * so a caller learns of a failure only from a false, empty, null or unchanged result. The four
 * docs-path getters resolve through cacheDirFor, and fileUri switches at the same API level, so a
 * docs path and the URI made for it both follow the same internal-or-external cache choice.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class HelpNavigator {
  
  /**
   * Copies in 1 KB chunks and returns true only when the whole loop and both closes finish; any
   * exception leaves rc false, and a failure midway can leave a partly written destination file
   * behind.
   */
  static boolean copyFile(String src_path, String dest_path) {
      boolean rc = false;
      InputStream in = null;
      OutputStream out = null;
      
      try {
          in = new FileInputStream(new File(src_path));
          out = new FileOutputStream(new File(dest_path));

          byte[] buffer = new byte[1024];
          int read;
          while ((read = in.read(buffer)) > 0) {
              out.write(buffer, 0, read);
          }
          in.close();
          out.close();
          rc = true;
      } catch (Exception e) {
      } finally {
          // Runs on both success and failure, so streams left open by an exception are still
          // closed; on success it repeats closes already made.
          closeStreams(in, out);
      }
      
      return rc;
  }
  
  /**
   * Same chunked copy as copyFile, but the destination is a caller-supplied stream, so the caller
   * must not write to it afterwards.
   */
  public static boolean copyFileToStream(String src_path, OutputStream out) {
      boolean rc = false;
      InputStream in = null;
      
      try {
          in = new FileInputStream(new File(src_path));

          byte[] buffer = new byte[1024];
          int read;
          while ((read = in.read(buffer)) > 0) {
              out.write(buffer, 0, read);
          }
          in.close();
          // The caller's stream is closed here, also when an error occurs.
          out.close();
          rc = true;
      } catch (Exception e) {
      } finally {
          closeStreams(in, out);
      }
      
      return rc;
  }  
  
  /** Closes each stream that was opened; a second close does nothing. */
  static void closeStreams(java.io.Closeable... streams) {
      // The varargs form lets callers pass streams that were never opened; null entries are
      // skipped and any close error is swallowed so the rest still close.
      for (java.io.Closeable stream : streams) {
          if (stream != null) {
              try {
                  stream.close();
              } catch (Exception e) {
              }
          }
      }
  }
  
  /**
   * Rewrites the JPEG at path in place, with the pixels turned by the EXIF rotation, at quality
   * 85. Both exceptions and OutOfMemoryError are swallowed, so on any failure the file may be
   * unchanged.
   */
  static void fixOrientation(String path) {
      try {
          ExifInterface info = new ExifInterface(path);
          float rotate = 0f;
          // Only the three rotations are handled. Mirrored and other values leave the file
          // untouched.
          switch (info.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
              case ExifInterface.ORIENTATION_ROTATE_180:
                  rotate = 180f;
                  break;
              case ExifInterface.ORIENTATION_ROTATE_90:
                  rotate = 90f;
                  break;
              case ExifInterface.ORIENTATION_ROTATE_270:
                  rotate = 270f;
                  break;
          }

          // Decoding and re-encoding happen only when a rotation was found, so ordinary images are
          // never recompressed.
          if (rotate != 0f) {
              Matrix matrix = new Matrix();
              // Rotating about the origin is enough because createBitmap with a matrix shifts the
              // result back into positive coordinates.
              matrix.postRotate(rotate, 0, 0);
              Bitmap bmp = BitmapFactory.decodeFile(path);
              Bitmap bmpnew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
              // The source is recycled right after the rotated copy exists, to keep at most two
              // full-size bitmaps alive at once.
              bmp.recycle();
              
              File file = new File(path);
              OutputStream out = new FileOutputStream(file);
              bmpnew.compress(Bitmap.CompressFormat.JPEG, 85, out);
              out.flush();
              out.close();
          }          
      } catch (Exception e) {
      } catch (OutOfMemoryError e) {          
      }
  }
  
  /**
   * Replaces each character found in the bad set with an underscore and keeps the length
   * unchanged, so "a.b/c" becomes "a_b_c"; an empty name stays empty.
   */
  static String sanitizeFileName(String filename) {
      String bad = ".|\\?*<\":>+[]/'()";
      String result = "";
      int len = filename.length();
      for (int i = 0; i < len; i++) {
          if (bad.indexOf(filename.charAt(i)) == -1) {
              result += filename.charAt(i);
          }
          else result += "_";
      }
      return result;
  }
  
  /**
   * Writes the whole string with the platform default charset, replacing any existing file;
   * returns false if opening or writing throws.
   */
  static boolean writeTextFile(String array, String fname) {
      boolean rc = false;
      OutputStreamWriter out = null;
      try {
          out = new OutputStreamWriter(new FileOutputStream(new File(fname)));
          out.write(array);
          out.close();
          rc = true;
      } catch (Exception e) {
      } finally {
          closeStreams(out);
      }
      return rc;
  }
  
  /**
   * Joins the file's lines with CRLF whatever their original line ending, then strips the final
   * CRLF, so a file holding "a\nb\n" yields "a\r\nb". A missing or unreadable file yields "".
   */
  static String readTextFile(String fname) {
      String ret = "";
      InputStream inputStream = null;
      
      try {
          inputStream = new FileInputStream(new File(fname));
        
          if ( inputStream != null ) {
              InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
              BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
              String         receiveString      = "";
              StringBuilder  stringBuilder      = new StringBuilder();
        
              while ( (receiveString = bufferedReader.readLine()) != null ) {
                  stringBuilder.append(receiveString + "\r\n");
              }
              inputStream.close();
              ret = stringBuilder.toString();
          }
      }
      catch (Exception e) {
      } finally {
          closeStreams(inputStream);
      }
      
      // Remove trailing new line
      int ind = ret.lastIndexOf("\r\n");
      // Only the last CRLF is removed; a file ending in a blank line keeps one CRLF, so "a\n\n"
      // gives "a\r\n".
      if (ind != -1) ret = ret.substring(0,ind);
      
      return ret;
  }
  
  /*
   * Compute the sampling factor for decoding an image against the allowed size.
   */
  
  private static int computeSampleSize(BitmapFactory.Options options,
                                       int allowed_width,
                                       int allowed_height) {
      // Stays 1 when the image already fits. Otherwise it takes the smaller of the two rounded
      // ratios, for example 6000x4000 against 2048x2048 gives round(1.95)=2 and round(2.93)=3, so
      // 2.
      int scale = 1;
      int w = options.outWidth;
      int h = options.outHeight;
      if (h > allowed_height || w > allowed_width) {
          scale = Math.round((float)h / allowed_height);
          final int widthratio = Math.round((float)w / allowed_width);
          if (scale > widthratio) scale = widthratio;
      }
      return scale;
  }
  
  /**
   * Opens the default EGL display just long enough to read the largest pbuffer width over all
   * configs, then terminates it, so no EGL state outlives the call.
   */
  private static int queryMaxTextureSize() {
      EGL10 egl = (EGL10)EGLContext.getEGL();
      EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

      int[] vers = new int[2];
      egl.eglInitialize(dpy, vers);

      int[] maxSizeArray = new int[1];
      // The first call passes no array and only fills in the number of configs; the second call
      // fills an array of that size.
      egl.eglGetConfigs(dpy, null, 0, maxSizeArray);
      EGLConfig[] configs = new EGLConfig[maxSizeArray[0]];
      egl.eglGetConfigs(dpy, configs, maxSizeArray[0], maxSizeArray);
      int size = 0;
      int[] value = new int[1];
      for (int i = 0; i < maxSizeArray[0]; ++i) {
          egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
          if (size < value[0]) {
              size = value[0];
          }
      }
      egl.eglTerminate(dpy);
      // At least 2048
      return Math.max(size, 2048);
  }

  /**
   * Decodes the file into a mutable bitmap in the configuration chosen by the 24-bit preference,
   * using the max texture size as the bound. It returns null when decoding fails.
   */
  private static Bitmap decodeBitmapSafely(Context context,String path) {
      // Try to decode the bitmap

      System.gc();
      System.runFinalization();
      System.gc();
      
      final int t_size = HelpNavigator.queryMaxTextureSize();
      
      BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
      sampleOptions.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
      // allocated.
      BitmapFactory.decodeFile(path,sampleOptions);
      int sample_size = HelpNavigator.computeSampleSize(sampleOptions,t_size,t_size);
      
      
      Bitmap bmp2,bmp;
      Bitmap.Config bmpConfig;
      if (Prefs.isUse24Bit(context))
          bmpConfig = Bitmap.Config.ARGB_8888;
      else
          bmpConfig = Bitmap.Config.RGB_565;
      
      // Try to get best available image      
      sampleOptions.inJustDecodeBounds = false;
      // A full-size decode is tried only when no sampling is needed. The preset sample_size of 2
      // is what the sampled block below uses if that attempt hits OutOfMemoryError, which is
      // caught and then falls through.
      if (sample_size == 1) {
          // Try the full-size image first, fall back to sampling on out of memory
          sample_size = 2;
          try {
              Log.d("Try to decode","1");

              bmp2 = BitmapFactory.decodeFile(path);
              // A copy is made when the decoded bitmap is immutable or has a different config than
              // the preference asks for, and then the original is recycled. The result is
              // therefore mutable and in bmpConfig unless the decode returned null.
              if (bmp2 != null && 
                  (!bmp2.isMutable() || bmp2.getConfig() != bmpConfig)) {

                  bmp = bmp2.copy(bmpConfig, true);
                  bmp2.recycle();
                  return bmp;
              } else
                  return bmp2;
          } catch (java.lang.OutOfMemoryError e) {
          } catch (Exception e) {
              Log.d("Cannot read",e.getLocalizedMessage());

            // Errors other than running out of memory end the attempt at once, with no sampled
            // retry.
            return null;
          }
      }
      {
          try {
              // sample_size > 1
              sampleOptions.inSampleSize = sample_size;
              Log.d("Try to decode","3");
              // sampleOptions still holds the bounds from the first probe, but inJustDecodeBounds
              // is now false, so this call allocates pixels at 1/sample_size scale.
              bmp2 = BitmapFactory.decodeFile(path,sampleOptions);
              if (bmp2 != null && 
                  (!bmp2.isMutable() || bmp2.getConfig() != bmpConfig)) {

                  bmp = bmp2.copy(bmpConfig, true);
                  bmp2.recycle();
                  return bmp;
              } else
                  return bmp2;

          } catch (java.lang.OutOfMemoryError e) {
              Log.d("Out of memory",e.getLocalizedMessage());
            return null;
          } catch (Exception e) {
              Log.d("Cannot read",e.getLocalizedMessage());
            return null;
          }
      }
  }
  
  /**
   * Decodes the image, and if the first try gives null it tries once more after the same garbage
   * collection steps.
   */
  static Bitmap loadBitmap(Context context, String path,boolean doFixOrientation) {
      Bitmap bm = decodeBitmapSafely(context,path);
      if (bm == null) bm = decodeBitmapSafely(context,path);
      
      return bm;
  }

  /**
   * Deletes depth-first, children before their parent, because File.delete does not remove a
   * directory that still has entries; failed deletes are ignored.
   */
  static void deleteRecursively(File dir) {
      if (dir == null) return;

      if (dir.isDirectory()) {
          File[] files = dir.listFiles();
          for (File f : files) deleteRecursively(f);
      }
      dir.delete();
  }

  /**
   * The exists check lets callers pass a path that may already be gone.
   */
  public static void deletePath(String path) {
      
      File f = new File(path);
      if (f.exists()) {
          deleteRecursively(f);
      }      
  }

  
  
  @SuppressWarnings("deprecation")
  public static int lockCurrentOrientation(Activity act) {
      int orientation;

      Configuration config = act.getResources().getConfiguration();
      Display display = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      switch (display.getRotation()) {
          case Surface.ROTATION_90:
              if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
              else
                  orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
              break;
          case Surface.ROTATION_180:
              if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
              else
                  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
              break;
          case Surface.ROTATION_270:
              if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                  orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
              else
                  orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
              break;
          default:
              if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                  orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
              else
                  orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
              break;
      }
      act.setRequestedOrientation(orientation);

      return orientation;
  }
  
  /**
   * Undoes lockCurrentOrientation and lets the system or sensor choose the orientation again.
   */
  public static void unlockOrientation(Activity act) {
      act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }
  
  @SuppressWarnings("deprecation")
  public static boolean isPortrait(Activity act) {
      boolean rc = true;
      
      Configuration config = act.getResources().getConfiguration();
      Display display = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      switch (display.getRotation()) {
          case Surface.ROTATION_90:
              rc = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
              break;
          case Surface.ROTATION_180:
              rc = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
              break;
          case Surface.ROTATION_270:
              rc = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
              break;
          default:
              rc = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
              break;
      }

      return rc;
  }  
  
  /**
   * Makes sure the docs folder exists and returns a path inside it, for example "scan1" gives
   * cacheDir/docs/scan1.jpg. fullname is used as given, so a name with separators would point into
   * subfolders.
   */
  public static String getJpgPath(Activity act,String fullname) {
      File cacheDir = new File(HelpNavigator.cacheDirFor(act),"docs");
      cacheDir.mkdirs(); 
      return  cacheDir.getPath()+"/"+fullname+".jpg";
  }
  
  public static String getZipPath(Activity act,String fullname) {
      File cacheDir = new File(HelpNavigator.cacheDirFor(act),"docs");
      cacheDir.mkdirs(); 
      return  cacheDir.getPath()+"/"+fullname+".zip";
  }
  
  public static String getPdfPath(Activity act,String fullname) {
      File cacheDir = new File(HelpNavigator.cacheDirFor(act),"docs");
      cacheDir.mkdirs(); 
      return  cacheDir.getPath()+"/"+fullname+".pdf";
  }
  
  /**
   * Returns the first free base name, without its extension, by adding a counter: with Doc.pdf and
   * "Doc (1).pdf" present, "Doc" plus ".pdf" gives "Doc (2)". The check happens before any file is
   * created, so two callers racing can get the same name.
   */
  public static String uniqueFileName(String path,String base_filename,String extension) {
      int suffix = 1;
      String filename = base_filename;
      while (true) {
          File f = new File(path+"/"+filename+extension);
          if (!f.exists()) break;
          filename = base_filename+" ("+Integer.toString(suffix++)+")";          
      }
      return filename;
  }
  
  /**
   * Opens a mail chooser addressed to the support address, with the app name, version name and a
   * short market tag in the subject, such as "App v.2.1(GP)". If the package lookup fails, "???"
   * stands in for the version.
   */
  public static void sendSupportEmail(Activity act) {
      Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
              "mailto",MarketConfig.supportEmail, null));
      String vText = "???";
      try {
          PackageInfo p = act.getPackageManager().getPackageInfo(act.getPackageName(),
                  PackageManager.GET_META_DATA);
          vText = p.versionName;
          switch (MarketConfig.marketType) {
          case GOOGLE_PLAY:
              vText += "(GP)";
              break;
          case SAMSUNG_APPS:
              vText += "(SA)";
              break;
          case SLIDE_ME:
              vText += "(SM)";
              break;
          case AMAZON:
              vText += "(AM)";
              break;
          case NO_MARKET:
              vText += "(NM)";
              break;
          }
      } catch (PackageManager.NameNotFoundException e) {
      }        
      
        email.putExtra(Intent.EXTRA_SUBJECT,
                act.getText(R.string.app_name)+" v."+vText);
        act.startActivity(Intent.createChooser(email,act.getText(R.string.support)));        
  }

  /**
   * Shows a title-less about dialog with the version, the support address and, only when the Play
   * services check passes, the services license text. Tapping the address runs sendSupportEmail.
   */
  public static void showAboutDialog(final Activity act) {
      Dialog dlg = new Dialog(act);
      dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dlg.setContentView(R.layout.about);
      TextView version = (TextView)dlg.findViewById(R.id.version);
      TextView licenses = (TextView)dlg.findViewById(R.id.free_license);
      
      if (DriveBackup.checkPlayServices(act)) {
          // The license text can be long, so scrolling is enabled inside the TextView itself.
          licenses.setMovementMethod(new
                  ScrollingMovementMethod());
          licenses.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(act));
      } else {
          licenses.setVisibility(View.GONE);
      }
      
      String vText = "???";
      try {
          PackageInfo p = act.getPackageManager().getPackageInfo(act.getPackageName(),
                  PackageManager.GET_META_DATA);
          vText = p.versionName;
          switch (MarketConfig.marketType) {
          case GOOGLE_PLAY:
              vText += "(GP)";
              break;
          case SAMSUNG_APPS:
              vText += "(SA)";
              break;
          case SLIDE_ME:
              vText += "(SM)";
              break;
          case AMAZON:
              vText += "(AM)";
              break;
          case NO_MARKET:
              vText += "(NM)";
              break;
          }
      } catch (PackageManager.NameNotFoundException e) {
      }
      version.setText("v."+vText);
      
      TextView email = (TextView)dlg.findViewById(R.id.email);
      email.setText(MarketConfig.supportEmail);
      email.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              HelpNavigator.sendSupportEmail(act);              
          }
      });
      dlg.show();
  }

  /** Extra naming the page that HelpActivity shows. */
  static final String HELP_PAGE = "com.stoik.MDScan.helppage";

  /**
   * HelpActivity reads the page name back from the HELP_PAGE extra.
   */
  public static void showHelpPage(Activity act,String pagename) {
      Intent intent = new Intent(act,HelpActivity.class);
      intent.putExtra(HELP_PAGE,pagename);
      act.startActivity(intent);
  }

  /**
   * Wraps an action that may need a yes/no confirmation. Subclasses supply run, and building an
   * instance either runs it at once or shows the dialog that runs it on yes.
   */
  abstract static class ConfirmAction {
      public ConfirmAction(final Activity act, boolean show_doubtful) {
          // run is called from this superclass constructor. When no confirmation is shown, it
          // executes before the subclass's own field initializers, so run should rely only on its
          // argument and captured values.
          if (!show_doubtful) {
              run(act);
          } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(act);
              final String msg = act.getString(R.string.appownedalert);
              final String yes = act.getString(R.string.yes);
              final String no = act.getString(R.string.no);
              // The dialog cannot be dismissed by back or outside taps, so the user must choose
              // yes or no.
              builder.setMessage(msg)
              .setCancelable(false)
              .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      ConfirmAction.this.run(act);
                      dialog.cancel();
                  }
              })
              .setNegativeButton(no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                  }
              });
              AlertDialog alert = builder.create();
              alert.show();              
          }
      }
      
      abstract void run(Activity act);
  }
  
  /**
   * Same docs-folder path scheme as getJpgPath, with a .txt extension.
   */
  public static String getTxtPath(Activity act,String fullname) {
      File cacheDir = new File(HelpNavigator.cacheDirFor(act),"docs");
      cacheDir.mkdirs(); 
      return  cacheDir.getPath()+"/"+fullname+".txt";
  }
  
  /**
   * Reads only the header, so no pixel memory is allocated.
   */
  public static Point getImageSize(String path) {
      BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
      sampleOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path,sampleOptions);
      return new Point(sampleOptions.outWidth,sampleOptions.outHeight);
  }
  
  /**
   * The stream is read for its header but not closed or reset, so the caller owns it and must
   * reopen it before decoding the pixels.
   */
  public static Point getImageSizeFromStream(FileInputStream fs) {
      BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
      sampleOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(fs,null,sampleOptions);
      return new Point(sampleOptions.outWidth,sampleOptions.outHeight);
  }
  
  /**
   * Returns path unchanged when neither side exceeds 4096. Otherwise it writes a copy whose longer
   * side is 4096 to docs/tmp.jpg, which each call overwrites, and returns that path; it returns ""
   * if writing fails and the original path if decoding fails.
   */
  public static String downscaleIfLarge(Activity act,String path) {
      Point rect = getImageSize(path);
      if (rect.x > 4096 || rect.y > 4096) {
          // Decoded at the largest power-of-two step that still leaves 4096 or more on the longer
          // side: 10000x7500 decodes at 5000x3750, a quarter of the memory.
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          while (Math.max(rect.x, rect.y) / (options.inSampleSize * 2) >= 4096)
              options.inSampleSize *= 2;
          Bitmap bmp = BitmapFactory.decodeFile(path, options);
          if (bmp == null)
              return path;
          // Continuing the 5000x3750 example, scale is min(0.8192, 1.092)=0.8192, which gives
          // 4096x3072.
          float scale = Math.min(4096f/bmp.getWidth(),4096f/bmp.getHeight());
          Matrix matrix = new Matrix();
          matrix.reset();
          matrix.postScale(scale, scale);   
          Bitmap bmpnew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
          String newPath = HelpNavigator.getJpgPath(act,"tmp");
          File file = new File(newPath);
          try {
              OutputStream out = new FileOutputStream(file);
              bmpnew.compress(Bitmap.CompressFormat.JPEG, 85, out);
              out.flush();
              out.close();
          } catch (Exception e) {
              newPath = "";
          }
          return newPath;
      }
      return path;
  }
  
  /**
   * Turns only the coloured pixels into opaque gray taken from their green channel, so 0xFF336699
   * becomes 0xFF666666. Pixels that are already gray keep their value and alpha. It returns a new
   * ARGB_8888 bitmap only when at least one pixel changed, and returns original unchanged when
   * none did or when memory or another error stops it.
   */
  public static Bitmap makeGrayscale(final Bitmap original) {
      try {
          int width, height;
          height = original.getHeight();
          width = original.getWidth();
          int bmpSize = width*height;

          // One int per pixel means width*height*4 bytes on the heap, which is why
          // OutOfMemoryError is caught below.
          int[] pixels = new int[bmpSize];
          original.getPixels(pixels,0,width,0,0,width,height);

          // Find out if there is an anti-grayscale in the image
          boolean color = false;
          for (int i = 0; i < bmpSize; i++) {
              int pix = pixels[i];
              int R = (pix >> 16) & 0xff;
              int G = (pix >> 8) & 0xff;
              int B = (pix) & 0xff;
              if (!(R == G && R == B && G == B)) {
                  pixels[i] = 0xff000000|(G<<16)|(G<<8)|G;
                  color = true;
              }
          }

          if (color) {
              Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
              gray.setPixels(pixels, 0, width, 0, 0, width, height);
              return gray;
          } else {
              return original;
          }
      } catch (java.lang.OutOfMemoryError e) {
          return original;          
      } catch (Exception e) {       
          return original;          
      }
  }  
  
  /**
   * Returns false at the first pixel whose red, green and blue values differ, and ignores alpha.
   * Unlike makeGrayscale it catches nothing, so running out of memory for the pixel array reaches
   * the caller.
   */
  public static boolean isGrayscale(Bitmap original) {
      int width, height;
      height = original.getHeight();
      width = original.getWidth();
      int bmpSize = width*height;

      int[] pixels = new int[bmpSize];
      original.getPixels(pixels,0,width,0,0,width,height);

      // Find out if there is an anti-grayscale in the image
      for (int i = 0; i < bmpSize; i++) {
          int pix = pixels[i];
          int R = (pix >> 16) & 0xff;
          int G = (pix >> 8) & 0xff;
          int B = (pix) & 0xff;
          if (!((R == G) && (R == B) && (G == B)))
              return false;
      }
      
      return true;      
  }
  
  /**
   * Deletes top-level files in the external cache whose lowercased name contains ".jpg" or ".pdf"
   * anywhere, so "a.JPG.bak" matches too. It returns the summed byte lengths, counting each file
   * before its delete whether or not the delete succeeds. It returns 0 when there is no external
   * cache.
   */
  public static long clearScanCache(Activity act) {
      long size = 0l;
      File cacheDir = act.getExternalCacheDir();
      if (cacheDir != null) {
          File[] cf = cacheDir.listFiles(new FileFilter() {                
              public boolean accept(File file) {  
                  boolean isJpg = file.getName().toLowerCase().contains(".jpg");
                  boolean isPdf = file.getName().toLowerCase().contains(".pdf");
                  return isJpg || isPdf;
              }  
          });
          if (cf != null) {
              for (File f : cf) {
                  size += f.length();
                  f.delete();
              }
          }
      }
      
      return size;
  }
  
  /**
   * Returns false only for the ten language codes listed, compared without regard to case, and
   * true for every other default locale.
   */
  public static boolean isLatinLanguage() {
      Locale current = java.util.Locale.getDefault();
      String curLang = current.getLanguage();
      return !curLang.equalsIgnoreCase("ja") && 
             !curLang.equalsIgnoreCase("ko") &&
             !curLang.equalsIgnoreCase("zh") &&
         !curLang.equalsIgnoreCase("az") &&
         !curLang.equalsIgnoreCase("hy") &&
         !curLang.equalsIgnoreCase("bn") &&
         !curLang.equalsIgnoreCase("el") &&
         !curLang.equalsIgnoreCase("ka") &&
         !curLang.equalsIgnoreCase("he") &&
         !curLang.equalsIgnoreCase("vi");   
  }
  
  @SuppressWarnings("deprecation")
  public static void requirePurchase(final Activity act,final int featureId) {
      if (MarketConfig.paymentType == MarketConfig.PaymentType.GOOGLE_INAPP ||
          MarketConfig.paymentType == MarketConfig.PaymentType.SAMSUNG_INAPP) {
          if (featureId != 0 && 
              featureId != R.id.purchase_full && 
              act instanceof ValueHolder) {
              try {
                  final BillingManager b;
                  // The holder's value is cast to the type that fits the payment type. A mismatch
                  // throws ClassCastException, which the Throwable catch turns into the fallback
                  // dialog.
                  if (MarketConfig.paymentType == MarketConfig.PaymentType.GOOGLE_INAPP)
                      b = (BillingManager)((ValueHolder)act).getValue();
                  else b = null;
                  final MarketConfig d;
                  if (MarketConfig.paymentType == MarketConfig.PaymentType.SAMSUNG_INAPP)
                      d = (MarketConfig)((ValueHolder)act).getValue();
                  else d = null;
                  // The per-feature offer appears only when the billing object reports
                  // isSubscribed or the market object reports canPurchase; otherwise the code
                  // falls through to the generic dialogs.
                  if ((b != null && b.isSubscribed(act)) ||
                      (d != null && d.canPurchase(act))) {

                      AlertDialog.Builder builder = new AlertDialog.Builder(act);
                      final String msg = act.getString(R.string.purchase_feature);
                      final String yes = act.getString(R.string.yes);
                      final String no = act.getString(R.string.no);
                      builder.setMessage(msg)
                      .setCancelable(false)
                      .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              // Feature ids other than these three only dismiss the dialog, so a
                              // new purchasable feature needs a case here.
                              switch (featureId) {
                                  case R.id.read_pdf_feature: {
                                      if (b != null) b.purchasePdfFeature(act);
                                      if (d != null) d.buyReadPdf(act);
                                      break;
                                  }
                                  case R.id.ocr_feature: {
                                      if (b != null) b.purchaseOcrFeature(act);
                                      if (d != null) d.buyOcr(act);
                                      break;
                                  }
                                  case R.id.opt_out_ads_watermarks: {
                                      if (b != null) b.purchaseOptOutAds(act);
                                      if (d != null) d.buyAdsWatermarkOptOut(act);
                                      break;
                                  }
                              }
                              dialog.dismiss();
                          }
                      })
                      .setNegativeButton(no, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.dismiss();
                          }
                      });
                      AlertDialog alert = builder.create();
                      alert.show();
                      // Returning here skips the generic dialogs below, so only one dialog is
                      // shown.
                      return;                  
                  }
              } catch (Throwable t) {
              }
          }
      }
      
      // An empty detailUrl means there is no page to open, so only an OK dialog is shown.
      if (MarketConfig.detailUrl.length() == 0) {
          AlertDialog.Builder builder = new AlertDialog.Builder(act);
          final String msg = act.getString(R.string.notinfree_ns);
          builder.setMessage(msg)
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
              }
          });
          AlertDialog alert = builder.create();
          alert.show();            
      } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(act);
          final String msg = act.getString(R.string.notinfree);
          final String yes = act.getString(R.string.yes);
          final String no = act.getString(R.string.no);
          builder.setMessage(msg)
          .setCancelable(false)
          .setPositiveButton(yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setData(Uri.parse(MarketConfig.detailUrl));
                  act.startActivity(i);
                  dialog.dismiss();
              }
          })
          .setNegativeButton(no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
              }
          });
          AlertDialog alert = builder.create();
          alert.show();
      }
  }
  
  /**
   * Creates dstDir if needed and recreates the tree beneath it. It does nothing when the
   * destination cannot be created or the source cannot be listed, and a file that fails to copy is
   * skipped silently.
   */
  public static void copyDirectory(String srcDir, String dstDir) {
      File dstDirFile = new File(dstDir);
      if (dstDirFile.exists() || dstDirFile.mkdirs()) {
          File[] files = new File(srcDir).listFiles();
          if (files != null) {
              for (File f : files) {
                  if (f.isDirectory())
                      copyDirectory(f.getAbsolutePath(), dstDir+"/"+f.getName());
                  else
                      copyFile(f.getAbsolutePath(), dstDir+"/"+f.getName());                
              }
          }
      }
  }

  /**
   * Sends both an HTML body and a plain "title newline url" body, so receivers that ignore HTML
   * still get usable text; the title is placed into the markup without escaping.
   */
  static void shareLink(Activity act,String title,String urlString) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml("<p><b>"+title+"</b></p><a>"+urlString+"</a>"));
      shareIntent.putExtra(Intent.EXTRA_TEXT,title+"\n"+urlString);
      act.startActivity(Intent.createChooser(shareIntent, act.getString(R.string.sendlink)));    
  }
  
  static void openPlatLogo(Activity act) {
      try {
          Intent intent = new Intent(Intent.ACTION_MAIN);
          // NEW_TASK and CLEAR_TASK start the target in a fresh task, and EXCLUDE_FROM_RECENTS
          // keeps it out of the recents list.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                  | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          intent.addCategory("com.android.internal.category.PLATLOGO");
          act.startActivity(intent);
      } catch (ActivityNotFoundException e) {
          Toast.makeText(act, "Game not found!", Toast.LENGTH_LONG).show();
      }
  }

  /**
   * From API 23 on it returns the app-private internal cache, and below that the external cache,
   * which can be null when storage is unavailable.
   */
  private static File cacheDirFor(Activity act) {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? act.getCacheDir() : act.getExternalCacheDir();
  }

  /**
   * Mirrors cacheDirFor's API split. From API 23 on it gives a content URI from the FileProvider
   * registered under the package name plus ".tmpfileprovider"; below that a plain file URI is
   * enough, since those files sit in external storage.
   */
  public static Uri fileUri(Activity act, File file) {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
              FileProvider.getUriForFile(act, act.getPackageName() + ".tmpfileprovider", file) : Uri.fromFile(file);
  }

}
