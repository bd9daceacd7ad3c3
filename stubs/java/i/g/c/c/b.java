// Stands in for FinestWebView's window helper: c() returns the WindowManager of the context kept by i.g.a.d.
package i.g.c.c;

import android.content.Context;
import android.view.WindowManager;

public class b {

    public static WindowManager c() {
        return (WindowManager) i.g.a.getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
