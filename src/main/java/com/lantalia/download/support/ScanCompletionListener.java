/*
 * Completion callback for the fallback static scan that MediaScanner starts when its first scan
 * returns no URI. When a URI is returned it notifies observers of it. It then runs the scanner's
 * onComplete whether the scan succeeded or the notification failed.
 */
package com.lantalia.download.support;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    final MediaScanner scanner;

    ScanCompletionListener(MediaScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null) {
            try {
                scanner.context.getApplicationContext().getContentResolver().notifyChange(uri, null);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (scanner.onComplete != null) scanner.onComplete.run();
    }
}
