package com.lantalia;

import android.app.Application;

import com.lantalia.download.support.AppUtils;

public class LinternaGamesApp extends Application {

    /**
     * Written by the splash screen from the consent answer; read when ad requests are built.
     */
    public static boolean personalizedAds = false;

    /**
     * Read by the browser tab before it shows the banner.
     */
    public static boolean inMobiInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the download engine's default configuration before any screen or the
        // service asks for the instance.
        AppUtils.initFetch(this);
        inMobiInitialized = true;
    }
}
