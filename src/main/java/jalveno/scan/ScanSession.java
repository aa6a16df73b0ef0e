package jalveno.scan;

import android.app.Activity;

public class ScanSession {
  static String storagePath;
  static int sessionCount;
  static boolean rateEligible;
  static boolean reviewFlag;

  public static void init(Activity activity, boolean review, String storagePath) {
    ScanSession.storagePath = storagePath;
    sessionCount = 0;
    CameraLauncher.launch(activity, ScanSettings.isSystemCamera(activity), true);
    ScanSession.reviewFlag = review;
    if (ScanSettings.getBatchPreset(activity) != 0 || ScanSettings.isBatchAutoCrop(activity)) {
      rateEligible = true;
    }
  }

  public static void onScanSaved(Activity activity, String scanPath) {
    if (sessionCount == 0) {
      ScanDocument.createDocument(activity, scanPath, true, ScanSession.storagePath);
    } else {
      ScanDocument.getInstance().addPage(scanPath, true);
    }
    if (rateEligible) {
      ScanPage page = ScanDocument.getInstance().getPage(ScanDocument.getInstance().pageCount() - 1);
      page.setSize(ScanSettings.getBatchPreset(activity), (ScanSettings.isBatchAutoCrop(activity) ? 1 : 0));
      page.savePageData();
      if (sessionCount == 0 && !ScanSettings.isBatchSpyMode(activity)) {
        ScanApp.openSecondarySession(activity, reviewFlag, -1);
      }
    }

    sessionCount++;
  }

  public static int getSessionCount() {
    return sessionCount;
  }

  public static void flushPending() {
    if (sessionCount > 0) {
    }
  }

}
