/*
 * Turns row actions from the downloads list into work. Delete and pause go straight to the owner's
 * download manager. Resume and retry start DownloadService in the foreground with an action_type
 * code and the single download id. Rename asks the manager to rename the finished file; on success
 * it updates the matching media-store row and swaps the adapter's entry. Every callback reaches
 * the activity and manager through the owner adapter's fields, so those must be set before any
 * action fires.
 */
package com.lantalia.d.adapter;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.callbacks.DownloadCallback;
import com.lantalia.fbvideodownloader.services.DownloadService;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.ErrorCode;

/**
 * Passes download row actions from the owning adapter on to its download manager and to
 * DownloadService.
 */
class DownloadActionListener implements DownloadCallback {
    final DownloadsAdapter owner;

    DownloadActionListener(DownloadsAdapter owner) {
        this.owner = owner;
    }

    /**
     * Points the media-store video row whose DATA path equals oldPath at the renamed file's new
     * path, then replaces entry finalId in the adapter. A failed update is only reported to
     * Crashlytics, so the adapter entry is replaced either way.
     */
    private void renameFile(String oldPath, int finalId, downloader.engine.api.DownloadItem finalDownload) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Video.VideoColumns.DATA, finalDownload.getFilePath());
        try {
            owner.activity.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{String.valueOf(oldPath)});
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        owner.replaceDownload(finalId, finalDownload);
    }

    /**
     * The toast is skipped while the activity is missing or finishing, but the error's throwable
     * is reported in every case.
     */
    private void onRenameError(ErrorCode errorCode) {
        if (owner.activity != null && !owner.activity.isFinishing()) {
            Toast.makeText(owner.activity, R.string.couldnt_rename_file, Toast.LENGTH_LONG).show();
        }
        FirebaseCrashlytics.getInstance().recordException(errorCode.getThrowable());
    }

    @Override
    public void onDelete(int id) {
        owner.downloadManager.delete(id);
    }

    @Override
    public void onPause(int id) {
        owner.downloadManager.pause(id);
    }

    @Override
    public void onResume(int id) {
        Intent i = new Intent(owner.activity.getApplicationContext(), DownloadService.class);
        // The service gets action_type 1 with this id. onRetry sends 3 for the same id.
        i.putExtra("action_type", 1);
        i.putExtra("single_download_id", id);
        ContextCompat.startForegroundService(owner.activity, i);
    }

    @Override
    public void onRename(int id, String newPath, String oldPath) {
        owner.downloadManager.renameCompletedDownloadFile(id, newPath, finalDownload -> renameFile(oldPath, id, finalDownload),
                errorCode -> onRenameError(errorCode));
    }

    @Override
    public void onRetry(int id) {
        Intent i = new Intent(owner.activity.getApplicationContext(), DownloadService.class);
        i.putExtra("action_type", 3);
        i.putExtra("single_download_id", id);
        ContextCompat.startForegroundService(owner.activity, i);
    }
}
