/*
 * Reacts to an SsdkUnsupportedException from the pen SDK. checkSpenSdkAndPrompt maps the exception
 * type to a return value and, for the install and update types, calls showUpgradeDialog, which
 * offers to open the store page of the SDK package. Every call here passes returnResult as true,
 * so each way out of the dialog ends by finishing the activity, either at once or when an error
 * dialog closes.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SpenUpgradeHelper {

    /**
     * Spen Sdk não conseguiu inicialiar neste dispositivo, oferecer bump de atualização
     * @param activity Activity
     * @param ex Exceção
     * @param useSamsungApps Abrir a Samsung Apps em vez da Play Store
     * @return True se foi um problema de atualização da Spen Sdk
     */
    public static boolean checkSpenSdkAndPrompt(Activity activity,
            SsdkUnsupportedException ex, boolean useSamsungApps) {
        // The stack trace is printed on every call, including for the types that return false
        // without a dialog.
        ex.printStackTrace();
        // Checar o tipo de exceção
        int errorType = ex.getType();
        // Vendor or device not supported: no dialog, and the method returns false.
        if (errorType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errorType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED)
            return false;

        if (errorType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            String message = "You need to install additional Spen software to " +
                    "use this application." +
                            "You will be taken to the installation screen." +
                            "Restart this application " +
                            "after the software has been installed.";

            showUpgradeDialog(activity, message, true, useSamsungApps);
            return true;

            // SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED Caso precise atualizar a Spen Sdk
        }
        else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            String message = "You need to update your Spen software"
                    + " to use this application. "
                            + "You will be taken to the installation screen. Restart this "
                            + "application after the software has been updated.";
            showUpgradeDialog(activity, message, true, useSamsungApps);
            return true;

        } else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            String message = "We recommend that you update your Spen software before "
                    +"using this application. "
                            +"You will be taken to the installation screen. Restart this "
                            + "application after the software has been updated.";
            showUpgradeDialog(activity, message, true, useSamsungApps);
            // A recommended update shows the same dialog as a required one but returns false,
            // unlike the two cases above.
            return false;
        }
        // Any other exception type shows no dialog and returns true.
        return true;
    }

    /**
     * returnResult decides whether No or cancel finishes the activity. No also sets the
     * try-use-pen preference to false, whatever returnResult is.
     */
    private static void showUpgradeDialog(final Activity activity, String message,
            final boolean returnResult, final boolean useSamsungApps) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        dialog.setTitle("Upgrade Notification").setMessage(message);
        dialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String spenSdkPackageName = null;
                            // An os.arch starting with "aar" selects the package name ending in
                            // _64, and anything else selects the one without it. A null os.arch,
                            // or one shorter than three characters, throws here and ends in the
                            // catch below.
                            if (System.getProperty("os.arch").substring(0, 3).
                                    toLowerCase().equals("aar")) {
                                spenSdkPackageName = "com.samsung.android.sdk.spen30_64";
                            }
                            else {
                                spenSdkPackageName = "com.samsung.android.sdk.spen30";
                            }
                            // useSamsungApps picks the samsungapps: link over the market: link for
                            // the same package.
                            Uri main_market = useSamsungApps ?
                                    Uri.parse("samsungapps://ProductDetail/" + spenSdkPackageName)
                                    : Uri.parse("market://details?id="+spenSdkPackageName);
                            Intent goMarket = new Intent(Intent.ACTION_VIEW, main_market);
                            // NEW_TASK with CLEAR_TASK opens the store in a task cleared of any
                            // earlier activities it held.
                            goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(goMarket);
                        } catch (Exception e) {
                            AlertDialog.Builder innerDialog =
                                    new AlertDialog.Builder(activity);
                            innerDialog.setIcon(activity.
                                    getResources().
                                            getDrawable(android.R.drawable.ic_dialog_alert));
                            innerDialog.setTitle("Cannot install Spen SDK!").
                                    setMessage(e.getLocalizedMessage());
                            // The activity finishes once the message has been read.
                            innerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface inner) {
                                    activity.finish();
                                }
                            });
                            innerDialog.show();
                            dialog.dismiss();
                            return;
                        }
                        // Yes finishes the activity once the store has opened.
                        dialog.dismiss();
                        activity.finish();
                    }
                }
        );

        dialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (returnResult)
                            activity.finish();
                        Prefs.setTryUseSpen(activity, false);
                        dialog.dismiss();
                    }
                }
        );
        // Cancelling finishes the activity like No when returnResult is set, but leaves the
        // preference unchanged.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (returnResult)
                    activity.finish();
            }
        });
        dialog.show();
    }

}
