// Stands in for FinestWebView's builder: d(url) opens the url in FinestWebViewActivity.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class g_2 {

    private final Activity activity;

    public g_2(Activity activity) {
        this.activity = activity;
    }

    public void d(String url) {
        activity.startActivity(new Intent(activity, FinestWebViewActivity.class)
                .putExtra(FinestWebViewActivity.EXTRA_URL, url));
    }
}
