// Stands in for FinestWebView's window helper: getWindowManager() returns the WindowManager of the context kept by Base.initialize.
package com.thefinestartist.utils.service;

import android.content.Context;
import android.view.WindowManager;

import com.thefinestartist.Base;

public class ServiceUtil {

    public static WindowManager getWindowManager() {
        return (WindowManager) Base.getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
