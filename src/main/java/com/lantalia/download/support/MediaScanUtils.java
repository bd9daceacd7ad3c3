/*
 * Starts a media scan of one file path through MediaScanner and can optionally run a callback once
 * the scan or its fallback finishes. The given context is held until then.
 */
package com.lantalia.download.support;

import android.content.Context;

public abstract class MediaScanUtils {

    public static void scanMedia(Context context, String filepath) {
        new MediaScanner(filepath, context,null).connect();
    }

    public static void scanMediaWithCallback(Context context, String filepath, Runnable runnable) {
        new MediaScanner(filepath, context, runnable).connect();
    }
}
