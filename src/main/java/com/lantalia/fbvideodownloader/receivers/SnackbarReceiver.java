/*
 * Shows a snackbar when a download finishes, on the activity given to the constructor. A
 * "download_successful" broadcast with a "video_path" extra names the finished file, and the
 * snackbar's Play action opens VideoPlayerActivity with that path as "sd_url". A missing or empty
 * file is deleted instead of announced, and failures are recorded to Crashlytics rather than
 * thrown.
 */
package com.lantalia.fbvideodownloader.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;

import fb.videocgggft.downloader.video.R;

import java.io.File;

public class SnackbarReceiver extends BroadcastReceiver {
    Activity activity = null;

    public SnackbarReceiver(Activity activity) {
        this.activity = activity;
    }

    private void showDownloadSnackbar(final Activity activity, final String video_url) {
        File f = new File(video_url);

        // Only an existing, non-empty file is announced; a zero-length leftover is deleted in the
        // else branch.
        if (f.exists() && f.length() != 0) {
            try {
                // The name is the text after the last separator, so "/x/123.mp4" gives "123.mp4";
                // with no separator lastIndexOf returns -1, and the +1 keeps the whole string.
                String file_name = video_url.substring(video_url.lastIndexOf(File.separator) + 1);

                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                        file_name + " " + activity.getString(R.string.finished_downloading), Snackbar.LENGTH_LONG)
                        .setAction(R.string.Play, v -> {
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.putExtra("sd_url", video_url);

                            activity.startActivity(intent);
                        });

                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);

                // The snackbar is built but not shown once the activity is finishing, because its
                // content view is going away.
                if (!activity.isFinishing()) {
                    snackbar.show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            f.delete();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The getExtras check also guards the getString call further down.
            if (intent == null || context == null || intent.getExtras() == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SnackbarReceiver is missing some data"));
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }


            if (action.equals("download_successful")) {

                String video_path = intent.getExtras().getString("video_path");
                // A missing "video_path" extra gives null, and new File(null) throws a
                // NullPointerException that the outer catch records.
                showDownloadSnackbar(activity, video_path);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
