// Stands in for FinestWebView's init helper: initialize(context) keeps the application context for ServiceUtil.
package com.thefinestartist;

import android.content.Context;

public class Base {

    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
