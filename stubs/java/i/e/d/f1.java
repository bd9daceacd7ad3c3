// Stand-in for the IronSource SDK entry point (init, pause, resume, consent): keeps what it is given.
package i.e.d;

import android.app.Activity;

public class f1 {

    public enum a {
        INTERSTITIAL
    }

    public static String appKey;
    public static a[] adUnits;
    public static boolean paused;
    public static boolean consent;

    public static void a(Activity activity, String appKey, a... adUnits) {
        f1.appKey = appKey;
        f1.adUnits = adUnits;
    }

    public static void e(Activity activity) {
        paused = true;
    }

    public static void f(Activity activity) {
        paused = false;
    }

    public static void g(boolean consent) {
        f1.consent = consent;
    }
}
