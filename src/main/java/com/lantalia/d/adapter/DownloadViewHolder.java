/*
 * Holds one download row's views, looked up by id once when the holder is built so later binds can
 * reuse them. It also keeps the last DownloadStatus recorded for that row.
 */
package com.lantalia.d.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadStatus;

class DownloadViewHolder extends RecyclerView.ViewHolder {
    final TextView titleView, speedText, progressText;
    final ProgressBar progressBar;
    final ImageButton actionButton;
    final ImageButton removeButton;
    final ImageView thumbnailView;
    /**
     * Null means no status has been recorded for this holder yet.
     */
    DownloadStatus status = null;

    DownloadViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.titleTextView);
        progressBar = itemView.findViewById(R.id.download_progressBar);
        actionButton = itemView.findViewById(R.id.actionButton);
        removeButton = itemView.findViewById(R.id.removeDownloadActionButton);
        progressText =
                itemView.findViewById(R.id.progress_TextView);
        speedText = itemView.findViewById(R.id.downloadSpeedTextView);
        thumbnailView = itemView.findViewById(R.id.videoImageView);
    }
}
