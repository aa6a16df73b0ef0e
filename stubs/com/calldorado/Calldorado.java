/*
 * Stand-in for the caller-id SDK (a vendor's SDK, not served): enabling it only records, in its
 * own preferences, that the user accepted its conditions; no caller-id screen exists here.
 */
package com.calldorado;

import android.content.Context;

public class Calldorado {
    public static void a(Context context, boolean accepted) {
        // apply() saves asynchronously, so the flag may not be on disk yet when a() returns.
        context.getSharedPreferences("calldorado", Context.MODE_PRIVATE).edit()
                .putBoolean("conditions_accepted", accepted).apply();
    }
}
