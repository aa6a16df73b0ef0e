/*
 * Decides on each call whether to prompt the user to open the developer's page, using the
 * "moresoft" SharedPreferences for a launch count, first-launch time and a never-again flag. When
 * no prompt is shown, the call continues at once with openMain or exitApp, depending on
 * openMainScreen. When the prompt is shown, its Later and No buttons continue that way, while Yes
 * opens the URL and sets the flag.
 */
package jalveno.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialog {
    public static void showMoreAppsPrompt(final MainActivity activity, final boolean openMainScreen) {

        boolean showed = false;
        // Without a developer URL there is nothing to offer, so the prompt is skipped.
        if (MarketConfig.developerUrl == null) {
            if (openMainScreen)
                activity.openMain();
            else
                activity.exitApp();
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("moresoft", 0);
        // Once the flag is set, later calls never prompt again.
        if (prefs.getBoolean("ms_dontshowagain", false)) {
            if (openMainScreen)
                activity.openMain();
            else
                activity.exitApp();
            return;
        }
        // Increment launch counter
        final SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("ms_launch_count", 0) + 1;
        editor.putLong("ms_launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("ms_date_firstlaunch", 0);
        // The prompt needs at least the third counted call and 3600 × 24000 = 86,400,000 ms, or 24
        // hours, since the first launch. For example, a third call two hours after the first does
        // nothing, while one 25 hours later prompts.
        if (launch_count >= 3) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (3600L * 24000L)) {
                showMoreAppsDialog(activity, editor, openMainScreen);
                showed = true;
            }
        }
        // The first-launch time is written only while still unset, so later calls measure from the
        // first call.
        if (date_firstLaunch == 0) {
            editor.putLong("ms_date_firstlaunch", System.currentTimeMillis());
        }
        // The count and date are committed even when the dialog opens; the same editor is passed
        // on to the buttons, which commit again.
        editor.commit();

        // When the dialog opens, continuing is left to its buttons.
        if (!showed) {
            if (openMainScreen)
                activity.openMain();
            else
                activity.exitApp();
        }
    }

    public static void showMoreAppsDialog(final MainActivity activity, final SharedPreferences.Editor editor, final boolean openMainScreen) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.moresoft_label));

        builder.setMessage(activity.getString(R.string.askmoresoft));

        builder.setPositiveButton(activity.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(MarketConfig.developerUrl)));
                            // The flag is set only after startActivity returns, so a URL that no
                            // activity can open leaves the prompt able to return.
                            if (editor != null) {
                                editor.putBoolean("ms_dontshowagain", true);
                                editor.commit();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
        builder.setNeutralButton(activity.getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later leaves the flag unset, so the prompt can appear on a later call.
                        if (openMainScreen)
                            activity.openMain();
                        else
                            activity.exitApp();
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.norate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (editor != null) {
                                // Choosing No sets the flag before continuing, so this prompt is
                                // not shown again.
                                editor.putBoolean("ms_dontshowagain", true);
                                editor.commit();
                            }
                            dialog.dismiss();
                            if (openMainScreen)
                                activity.openMain();
                            else
                                activity.exitApp();
                        } catch (Exception e) {
                        }
                    }
                });

        builder.show();
    }
}
