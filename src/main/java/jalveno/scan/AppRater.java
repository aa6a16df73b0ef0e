/*
 * Asks the user to rate the app once enough launches and enough time since the first launch have
 * passed, keeping its counters in the "apprater" preferences. rateAppIfDue is meant to run once
 * per launch. It hands its editor to showRateDialog, so a button choice writes to the same
 * preferences and sets the flag that stops later prompts. Nothing happens at all while
 * MarketConfig.detailUrlPackage is null, since the rate button would have no address to open.
 */
package jalveno.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {


  public static void rateAppIfDue(final Context context) {
    if (MarketConfig.detailUrlPackage == null) return;
    final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
    if (prefs.getBoolean("dontshowagain", false)) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    // Increment launch counter
    long launch_count = prefs.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launch_count);

    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // A stored 0 means no launch was recorded yet, so the current time becomes the start of the
    // waiting period.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    // Wait 3 days and 7 launches before prompting
    long threshold = 3 * 24 * 60 * 60 * 1000;
    // Both conditions must hold. A 7th launch on the first day doesn't prompt, and neither does a
    // 5th launch on the fourth day.
    if (launch_count >= 7 && (System.currentTimeMillis() >= date_firstLaunch + threshold)) {
      AppRater.showRateDialog(context, editor);
    }
    // builder.show() returns at once, so this commit stores the counters before the user answers;
    // the buttons commit their own change later.
    editor.commit();
  }

  public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(context.getString(R.string.ratedlgtitle));

    builder.setMessage(context.getString(R.string.ratemsg));
    builder.setPositiveButton(context.getString(R.string.ratedlgtitle), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketConfig.detailUrlPackage)));
          if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
          }
        } catch (Exception e) {
        }
      }
    });
    builder.setNeutralButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Later only closes the dialog. The counters keep growing, so the prompt returns on the
        // next launch that still meets both thresholds.
        return;
      }
    });
    builder.setNegativeButton(context.getString(R.string.norate), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
          }
        } catch (Exception e) {
        }
      }
    });
    builder.show();
  }
}
