/*
 * Stand-in for Google sign-in tokens of Google Play services (not served; sign-in is not rebuilt):
 * an account on the device gets a token named after it, any other is refused.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Ignores scope, skips the library's main-thread check, and never throws
     * UserRecoverableAuthException.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName))
                return "token-" + accountName;
        throw new GoogleAuthException("no account " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
