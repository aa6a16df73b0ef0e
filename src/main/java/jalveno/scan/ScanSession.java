/*
 * Runs one camera batch. init starts the camera and resets the count, and each onScanSaved adds
 * the shot as a page, with the first shot creating the document. When processing is needed, the
 * first shot also opens a secondary session, which flushPending finishes. All state is static, so
 * only one batch can run at a time.
 */
package jalveno.scan;

import android.app.Activity;

public class ScanSession {
  static String storagePath;
  static int sessionCount;
  static boolean requiresProcessing;
  static boolean reviewFlag;

  public static void init(Activity activity, boolean review, String storagePath) {
    ScanSession.storagePath = storagePath;
    sessionCount = 0;
    CameraLauncher.launch(activity, Prefs.isSystemCamera(activity), true);
    ScanSession.reviewFlag = review;
    // Processing is needed whenever the batch preset is not 0 or auto-crop is on.
    requiresProcessing = Prefs.getBatchPreset(activity) != 0 || Prefs.isBatchAutoCrop(activity);
  }

  public static void onScanSaved(Activity activity, String scanPath) {
    if (sessionCount == 0) {
      Document.createDocument(activity, scanPath, true, ScanSession.storagePath);
    } else {
      Document.getInstance().addPage(scanPath, true);
    }
    if (requiresProcessing) {
      Page page = Document.getInstance().getPage(Document.getInstance().pageCount() - 1);
      page.queue(Prefs.getBatchPreset(activity), (Prefs.isBatchAutoCrop(activity) ? 1 : 0));
      page.savePageData();
      // The secondary session opens only once per batch, on the first shot, and never in spy mode.
      if (sessionCount == 0 && !Prefs.isBatchSpyMode(activity)) {
        ScanApp.openSecondarySession(activity, reviewFlag, -1);
      }
    }

    sessionCount++;
  }

  public static int getSessionCount() {
    return sessionCount;
  }

  /**
   * The batch is over: the processing session ends once the queued shots are done.
   */
  public static void flushPending() {
    if (sessionCount > 0) {
      if (ScanApp.getSecondarySession() != null)
        ScanApp.getSecondarySession().flush();
    }
  }

}
