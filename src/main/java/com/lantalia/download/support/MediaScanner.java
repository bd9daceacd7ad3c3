package com.lantalia.download.support;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * One instance scans one file path; onComplete may be null and is then skipped.
 */
final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    final Context context;
    final Runnable onComplete;
    private final String filePath;
    private final MediaScannerConnection connection;

    public MediaScanner(String filePath, Context c, Runnable onComplete) {
        //Initializes the connection object
        this.filePath = filePath;
        context = c;
        connection = new MediaScannerConnection(c, this);
        this.onComplete = onComplete;
    }

    // Connects to the MediaScanner service; the scan starts once connected
    public void connect() {
        connection.connect();
    }

    //Called after connecting to the MediaScanner service
    @Override
    public void onMediaScannerConnected() {
        //Scans the path of the new file
        connection.scanFile(filePath, null);
    }

    // Called after MediaScanner completes the scan
    @Override
    public void onScanCompleted(String s, Uri uri) {
        // On success onComplete runs here. On a null uri it is left to ScanCompletionListener,
        // after the static retry scan finishes.
        try {
            if (uri != null) {
                // scan is completed and item has been successfully added to the media store

                context.getContentResolver().notifyChange(uri, null);
                if (onComplete != null) onComplete.run();
            } else {
                // retry through the static scanner
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{filePath}, null, new ScanCompletionListener(this));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (onComplete != null) onComplete.run();
        }

        // Reached on every path, including the retry, because the retry uses the static scanner
        // and not this connection.
        connection.disconnect();
    }
}
