/*
 * Decides whether the paid features are unlocked. It looks for a file on external storage named
 * after the device's ANDROID_ID whose content is exactly "ok". unlockIfEligible writes that file
 * when a promotion app is installed during the promotion window, so later isUnlocked calls report
 * true. Both paths hide the buy button when unlocked.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

public class TrialLicense {
  /**
   * The promotion window. Both ends are inclusive, since isPromoAppInstalled tests compareTo >= 0
   * against the start and <= 0 against the end.
   */
  private static Date promoStart = new Date(115, 8, 10);
  private static Date promoEnd = new Date(115, 8, 25);

  public static boolean isUnlocked(Activity activity) {
    boolean unlocked = false;
    File root = Environment.getExternalStorageDirectory();
    String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

    // unlockIfEligible builds the same path; both must stay identical for a written unlock to be
    // seen here.
    File f = new File(root, "._" + id + ".dat");
    if (f.exists()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(f);
      } catch (FileNotFoundException e) {
        return unlocked;
      }

      InputStreamReader isr = new InputStreamReader(fis);
      BufferedReader bufferedReader = new BufferedReader(isr);
      StringBuilder sb = new StringBuilder();
      String line;
      try {
        // Lines are joined without separators, so a file holding "ok" followed by a newline still
        // reads as "ok".
        while ((line = bufferedReader.readLine()) != null) {
          sb.append(line);
        }
      } catch (IOException e) {
        return unlocked;
      }
      try {
        fis.close();
      } catch (IOException e) {
        // no op
      }

      // Any other content, including an empty file, leaves the app locked.
      if (sb.toString().equals("ok")) {
        if (activity.findViewById(R.id.buy_button) != null) {
          activity.findViewById(R.id.buy_button).setVisibility(View.GONE);
        }
        return true;
      }
    }
    return unlocked;
  }

  public static boolean unlockIfEligible(Activity activity) {
    if (isUnlocked(activity)) return true;
    if (isPromoAppInstalled(activity)) {
      File root = Environment.getExternalStorageDirectory();
      String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

      File f = new File(root, "._" + id + ".dat");
      FileOutputStream fos;
      try {
        fos = new FileOutputStream(f);
        fos.write("ok".getBytes());
        fos.close();
      } catch (Exception e) {
        // A failed write means no unlock and no toast.
        return false;
      }
      if (activity.findViewById(R.id.buy_button) != null) {
        activity.findViewById(R.id.buy_button).setVisibility(View.GONE);
      }
      Toast.makeText(activity, R.string.appoftheday, Toast.LENGTH_LONG).show();
      return true;
    }
    return false;
  }

  private static boolean isPromoAppInstalled(Context context) {
    Date now = new Date();
    if ((now.compareTo(promoStart) >= 0 && now.compareTo(promoEnd) <= 0)) {
      // The package list is read only inside the window; outside it the method returns false
      // without querying it. Names are compared ignoring case.
      List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
      for (PackageInfo pi : packs) {
        if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015") ||
            pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")) {
          return true;
        }
      }
    }
    return false;
  }
}
