// Stand-in for the IronSource SDK entry point (init, pause, resume, consent): keeps what it is given.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL
    }

    public static String appKey;
    public static AD_UNIT[] adUnits;
    public static boolean paused;
    public static boolean consent;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
        IronSource.adUnits = adUnits;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }
}
