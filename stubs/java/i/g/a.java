// Stands in for FinestWebView's init helper: d(context) keeps the application context for i.g.c.c.b.
package i.g;

import android.content.Context;

public class a {

    private static Context context;

    public static void d(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
