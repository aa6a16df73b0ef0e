/*
 * Decides whether the caller-ID feature may be turned on, which requires a lite build and a device
 * that reports telephony, and enables it only then.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.calldorado.Calldorado;

import java.lang.reflect.Method;

public class CallerIdHelper {
    /**
     * Asks PackageManager.hasSystemFeature(FEATURE_TELEPHONY) through reflection. A missing
     * TelephonyManager or PackageManager, any thrown exception, or a non-Boolean result all give
     * false.
     */
    public static boolean hasTelephony(Activity a) {
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return false;
        PackageManager pm = a.getPackageManager();
        if (pm == null)
            return false;
        try {
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method hasSystemFeatureMethod = pm.getClass().getMethod("hasSystemFeature", paramTypes);
            Object hasFeature = hasSystemFeatureMethod.invoke(pm, PackageManager.FEATURE_TELEPHONY);
            if (hasFeature instanceof Boolean)
                return (Boolean) hasFeature;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean canShowCallerId(Activity activity) {
        return MarketConfig.isLiteVersion && hasTelephony(activity);
    }

    public void enableCallerId(Activity activity, View view) {
        // The library call runs only when canShowCallerId allows it.
        if (canShowCallerId(activity))
            Calldorado.a(activity, true);
	}


}
