/*
 * Reads and writes three boolean flags in one private preferences file: whether the intro is still
 * new, whether storage permission was denied before, and whether ads are removed. Each getter
 * opens the file afresh and returns its default when the key is absent. Each setter stores through
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.lantalia.download.support;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AppPrefs {

    /**
     * Defaults to true, so a fresh install counts as new until setFirstNew(false) is stored.
     */
    public static boolean isFirstNew(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        return sharedPreferences.getBoolean("is_first_new", true);
    }

    public static boolean wasPermissionDenied(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        return sharedPreferences.getBoolean("permissions_denied_before", false);
    }

    /**
     * Defaults to false, so ads are suppressed only after a true value has been stored.
     */
    public static boolean isAdsRemoved(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        return sharedPreferences.getBoolean("remove_ads", false);
    }

    public static void setFirstNew(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("is_first_new", value);
        edit.apply();
    }

    public static void setPermissionsDeniedBefore(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("permissions_denied_before", value);
        edit.apply();
    }

    public static void setAdsRemoved(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appLock_pref", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("remove_ads", value);
        edit.apply();
    }


}
