/*
 * Shows the app's downloads as a RecyclerView list, newest first, and turns taps on each row into
 * download-engine actions through a DownloadCallback. The owner feeds engine events into
 * addOrUpdateDownload, onDownloadUpdated and replaceDownload, which keep the items list and the
 * notify calls in step; onBindViewHolder then draws each row from its stored status, progress and
 * speed. Completed rows open an options dialog (play, share, rename, delete), or, after
 * enablePickMode, hand the file back to the calling activity once. The delete, options and rename
 * dialogs are kept in fields, so opening a new one closes the old one and dismissDialogs can
 * cancel all of them. Closing some dialogs shows an interstitial ad when the rating prompt's
 * canRate returns false.
 */
package com.lantalia.d.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.browser.DownloadedVideosFragment;
import com.lantalia.callbacks.DownloadCallback;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;
import com.lantalia.download.support.SpeedFormatter;
import com.lantalia.fbvideodownloader.activities.MainActivity;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;
import com.lantalia.fbvideodownloader.views.ClearableEditText;

import fb.videocgggft.downloader.video.R;

import downloader.engine.api.DownloadManager2;
import downloader.engine.api.DownloadStatus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class DownloadsAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

    /**
     * Backing list for the rows. Every insert, remove or change here is followed by the matching
     * notify call at the same index, so list positions and adapter positions always agree.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Receives pause, resume, retry, delete and rename requests by download id. It is built with
     * this adapter, so results can come back through the public update methods.
     */
    private final DownloadCallback actions = new DownloadActionListener(this);
    /**
     * Each dialog field holds the last dialog of its kind. It is dismissed before a replacement is
     * built, so at most one of each kind is open at a time.
     */
    private AlertDialog deleteDialog;
    private AlertDialog optionsDialog;
    private AlertDialog renameDialog;
    // When set, tapping a completed download returns its file to the caller instead of showing options
    private boolean pickMode = false;

    /**
     * Reads the rating prompt from the application context and the engine's shared
     * DownloadManager2 instance into the fields declared near the end of the class.
     */
    public DownloadsAdapter(MainActivity activity, DownloadedVideosFragment fragment) {
        this.activity = activity;
        permissionChecker = RatingPromptHolder.getRatingPrompt(activity.getApplicationContext());
        downloadManager = DownloadManager2.Companion.getInstance();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates with the parent but attachToRoot false: the parent's layout params apply, and
        // RecyclerView does the attaching itself.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.download_item, viewGroup, false);
        return new DownloadViewHolder(view);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onBindViewHolder(final DownloadViewHolder holder, int position) {
        // Holders are recycled, so the previous row's click handler and enabled state are cleared
        // before the status switch sets new ones.
        holder.actionButton.setOnClickListener(null);
        holder.actionButton.setEnabled(true);
        DownloadItem item = items.get(position);
        DownloadStatus status = item.download.getStatus();
        Context context = holder.itemView.getContext();
        holder.titleView.setText(new File(item.download.getFilePath()).getName());
        int progress = item.download.getProgress();
        // The engine reports -1 when progress is unknown; it is shown as 0% instead.
        if (progress == -1) {
            progress = 0;
        }
        holder.progressBar.setProgress(progress);
        holder.progressText.setText(context.getString(R.string.percent_progress, progress));

        long bytesPerSecond = item.bytesPerSecond;
        // A speed of 0 (nothing measured yet, or not running) leaves the speed label blank rather
        // than showing "0 B/s".
        if (bytesPerSecond == 0) {
            holder.speedText.setText("");
        } else {
            holder.speedText.setText(SpeedFormatter.formatSpeed(context, bytesPerSecond));
        }

        try {
        // holder.status still holds the status from this holder's previous bind, because it is
        // updated only after this block. A non-completed row loads the placeholder only when its
        // status changes, so frequent progress updates don't reload the image each time.
        if (status != holder.status && status != DownloadStatus.COMPLETED){
            Glide.with(context)
                    .load(R.drawable.unknown_video_thumbnail)
                    .thumbnail(0.1f)
                    .into(holder.thumbnailView);
        } else if (status == DownloadStatus.COMPLETED) {
            File downloadedFile = new File(item.download.getFilePath());
            // Completed rows show a frame of the file itself. Keying the cache on lastModified
            // makes Glide reload the thumbnail when the file at the same path is rewritten.
            Glide.with(context)
                    .load(Uri.fromFile(downloadedFile))
                    .thumbnail(0.1f)
                    .signature(new ObjectKey(downloadedFile.lastModified()))
                    .into(holder.thumbnailView);
        }
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
        holder.removeButton.setOnClickListener(v -> onDeleteClick(item, v));
        // Cleared for every status, so only the COMPLETED branch below makes the whole row
        // clickable.
        holder.itemView.setOnClickListener(null);
        holder.status = status;
        switch (status) {
            case COMPLETED:
                // A finished download has no action, remove button or bar. Its progress label
                // shows the file size instead, for example 1536 bytes as "1.5 KB".
                holder.actionButton.setVisibility(View.INVISIBLE);
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                File file = new File(item.download.getFilePath());
                holder.progressText.setText(formatSize(file.length()));
                holder.itemView.setOnClickListener(v -> onCompletedClick(item, v));
                break;
            case CANCELLED:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                // A cancelled row offers retry. Added and paused rows offer resume, queued and
                // downloading rows offer pause, and failed rows offer retry again through
                // onRestartClick.
                holder.actionButton.setImageResource(R.drawable.ic_file_download_black_24dp);
                holder.actionButton.setOnClickListener(v -> onRetryClick(item, v));
                break;
            case ADDED:
            case PAUSED:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.ic_file_download_black_24dp);
                holder.actionButton.setOnClickListener(v -> onResumeClick(item, v));
                break;
            case QUEUED:
            case DOWNLOADING:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.actionButton.setOnClickListener(v -> onPauseClick(item, v));
                break;
            case FAILED:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.actionButton.setImageResource(R.drawable.ic_file_download_black_24dp);
                holder.actionButton.setOnClickListener(v -> onRestartClick(item, v));
                break;
            default:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
                break;
        }
        // Long-press deletion is wired for every status, including completed rows that hide their
        // remove button.
        holder.itemView.setOnLongClickListener(v -> showDeleteDialog(context, item, v));
    }

    /**
     * Returns true in every case so the long click counts as consumed and no normal click follows
     * it. The dialog is only built while the activity is still alive.
     */
    private boolean showDeleteDialog(Context context, DownloadItem item, View v){
        if (deleteDialog != null){
            deleteDialog.dismiss();
        }
        if (activity != null && !activity.isFinishing()) {
            deleteDialog = new MaterialAlertDialogBuilder(activity)
                    .setMessage(context.getString(R.string.delete_title, new File(item.download.getFilePath()).getName()))
                    .setPositiveButton(R.string.delete, (dialog, which) -> onLongDeleteConfirmed(item, dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(this::onDeleteDialogDismissed)
                    .show();
        }
        return true;
    }

    private void onDeleteDialogDismissed(DialogInterface dialog){
        // Runs on every dismissal of the long-press dialog, whether the user deleted or cancelled.
        if(!permissionChecker.canRate(activity)){
            InterstitialAds.showInterstitial(activity);
        }
    }

    private void onLongDeleteConfirmed(DownloadItem item, DialogInterface dialog, int which) {
        actions.onDelete(item.download.getId());
    }

    private void onPauseClick(DownloadItem item, View v) {
        actions.onPause(item.download.getId());
    }

    private void onResumeClick(DownloadItem item, View v) {
        actions.onResume(item.download.getId());
    }

    private void onRestartClick(DownloadItem item, View v) {
        actions.onRetry(item.download.getId());
    }

    private void onCompletedClick(DownloadItem item, View v) {
        // Rebuilds the File from the engine's current path, so a rename the engine has already
        // reported is used.
        File file = new File(item.download.getFilePath());
        showFileOptions(file, item.download.getId());
    }

    private void onRetryClick(DownloadItem item, View v) {
        actions.onRetry(item.download.getId());
    }

    private void onDeleteConfirmed(DownloadItem item, DialogInterface dialog, int which) {
        actions.onDelete(item.download.getId());
    }

    /**
     * Same confirmation as the long-press dialog, but without the dismiss-time ad check. Its
     * cancel button uses NetworkDialogListener.
     */
    private void onDeleteClick(DownloadItem item, View v) {
        if (deleteDialog != null){
            deleteDialog.dismiss();
        }
        if (activity != null && !activity.isFinishing()) {
            deleteDialog = new MaterialAlertDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.delete_title, new File(item.download.getFilePath()).getName()))
                    .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(item, dialog, which))
                    .setNegativeButton(R.string.cancel, new NetworkDialogListener(this))
                    .show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onDownloadUpdated(downloader.engine.api.DownloadItem download, long etaMillis, long bytesPerSecond) {
        // Updates can arrive while the screen is closing. Nothing in the list is touched once the
        // activity is null or finishing.
        if (activity == null ){
            return;
        } else if (activity.isFinishing()){
            return;
        }

        // Linear search by id. Only the first matching row is handled, then the loop breaks, so
        // removing at i never skips or reindexes a later row.
        for (int i = 0; i < items.size(); i++) {
            DownloadItem item = items.get(i);
            if (item.downloadId == download.getId()) {
                switch (download.getStatus()) {
                    // Removed, deleted and cancelled downloads leave the list. Any other status
                    // stores the new snapshot, ETA and speed and rebinds the row.
                    case REMOVED:
                    case DELETED:
                    case CANCELLED:
                        items.remove(i);
                        notifyItemRemoved(i);
                        break;
                    default: {
                        item.download = download;
                        item.etaMillis = etaMillis;
                        item.bytesPerSecond = bytesPerSecond;
                        notifyItemChanged(i);
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Re-keys an existing row when the engine hands back a new id for the same entry, for example
     * on retry. Later onDownloadUpdated calls then match the new id. If the old id is not in the
     * list, nothing happens.
     */
    public void replaceDownload(int oldDownloadId, downloader.engine.api.DownloadItem download) {
        DownloadItem item = null;
        int i = -1;
        boolean found = false;
        for (i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.downloadId == oldDownloadId) {
                found = true;
                break;
            }
        }
        if (found) {
            item.downloadId = download.getId();
            item.download = download;
            notifyItemChanged(i);
        }
    }

    public void addOrUpdateDownload(downloader.engine.api.DownloadItem download) {
        DownloadItem item = null;
        int i = -1;
        boolean found = false;
        // Looks for the id first. When it is missing, the loop ends with i equal to size and item
        // pointing at the last element, so found decides the branch and neither of those values is
        // used.
        for (i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.downloadId == download.getId()) {
                found = true;
                break;
            }
        }
        if (!found) {
            item = new DownloadItem();
            item.downloadId = download.getId();
            item.download = download;
            // New downloads go to the top of the list. A known id is updated in place, and its
            // etaMillis and bytesPerSecond keep their old values.
            items.add(0, item);
            notifyItemInserted(0);
        } else {
            item.download = download;
            notifyItemChanged(i);
        }
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm. For example, 5,000,000 gives log1024
     * ≈ 2.21, so 2 → 5,000,000 / 1,048,576 ≈ 4.77 → "4.8 MB". Sizes below 1024 get "B", and zero
     * or negative sizes return "0".
     */
    private static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public void showFileOptions(final File file, final int downloadId) {
        // Counts toward the interstitial schedule every time a completed file is tapped, in either
        // mode.
        InterstitialAds.tick();
        // Pick mode is one-shot: the flag is cleared, the file URI is returned as RESULT_OK, and
        // the activity finishes.
        if (pickMode) {
            pickMode = false;
            Uri uri = Uri.fromFile(file);
            Intent data = new Intent();
            data.setData(uri);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // The order of these labels is the contract with onOptionSelected: 0 play, 1 share, 2
            // rename, 3 delete, 4 cancel.
            CharSequence[] items = new CharSequence[]{
                    activity.getResources().getString(R.string.Play),
                    activity.getResources().getString(R.string.Share),
                    activity.getResources().getString(R.string.rename),
                    activity.getResources().getString(R.string.Delete),
                    activity.getResources().getString(R.string.Cancel)
            };
            if (optionsDialog != null) {
                optionsDialog.dismiss();
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setItems(items, (dialog, which) -> {
                onOptionSelected(file, downloadId, dialog, which);
            });
            // The builder is always prepared, but the dialog is shown and stored only while the
            // activity can still display windows.
            if (activity != null && !activity.isFinishing()) {
                optionsDialog = builder.show();
            }
        }
    }

    /**
     * Any exception from an action is recorded to Crashlytics rather than thrown out of the dialog
     * click.
     */
    private void onOptionSelected(File file, int downloadId, DialogInterface dialog, int which) {
        try {
            // Play works only for paths ending in ".mp4", in any letter case. For other files,
            // choosing it does nothing. The player gets the absolute path under the "sd_url"
            // extra.
            if (which == 0 && file.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("sd_url", file.getAbsolutePath());
                activity.startActivity(intent);
            }
            if (which == 1) {
                AppUtils.shareVideoFile(activity, file);
            }
            if (which == 2) {
                showRenameDialog(file, downloadId);
            }
            // Delete from the options menu asks again. Confirming goes through deleteDownload,
            // which adds the ad check after the delete request.
            if (which == 3) {
                if (deleteDialog != null){
                    deleteDialog.dismiss();
                }
                if (activity != null && !activity.isFinishing()) {
                    deleteDialog = new MaterialAlertDialogBuilder(activity)
                            .setMessage(activity.getString(R.string.delete_title, file.getName()))
                            .setPositiveButton(R.string.delete, (dialog2, which2) -> {
                                deleteDownload(downloadId, dialog2, which2);
                            })
                            .setNegativeButton(R.string.cancel, new NetworkRetryDialogListener(this))
                            .show();
                }
            }
            // The list dialog closes itself when an item is picked. The explicit dismiss only
            // matters for the cancel entry.
            if (which == 4) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Requests the delete first, then shows an interstitial when the rating prompt's canRate
     * returns false.
     */
    private void deleteDownload(int downloadId, DialogInterface dialog, int which) {
            actions.onDelete(downloadId);
            if (!permissionChecker.canRate(activity)) {
                InterstitialAds.showInterstitial(activity);
            }

    }

    /**
     * Set once in the constructor. activity is needed for every dialog, toast and result;
     * permissionChecker gates the interstitials.
     */
    DownloadManager2 downloadManager;
    MainActivity activity;
    RatingPrompt permissionChecker;

    void showRenameDialog(File file, int downloadId){
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the dialog gives the view its window.
        View dialogLayout = inflater.inflate(R.layout.rename_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(dialogLayout);

        final ClearableEditText renameEditText = dialogLayout.findViewById(R.id.rename_edittext);
        String originalFileName = file.getAbsolutePath();
        int lastSep = originalFileName.lastIndexOf("/");
        // Shows the bare name without folder or extension, e.g. "/sdcard/Movies/clip.MP4" becomes
        // "clip".
        originalFileName = originalFileName.substring(lastSep+1, originalFileName.lastIndexOf("."));
        renameEditText.setText(originalFileName);

        builder.setCancelable(true);
        // The field is checked and the rename sent only on OK. AlertDialog still closes after the
        // click, even when the name is rejected.
        builder.setPositiveButton(R.string.rename_dialog_ok, (btndialog, id) -> validateAndRename(renameEditText, file, downloadId, btndialog, id))
                .setNegativeButton(R.string.rename_dialog_cancel, (dialog, which) -> {
                    // cancel() fires the cancel listener and then the dismiss listener, so this
                    // path runs both cleanup methods. OK and outside taps that only dismiss run
                    // just the dismiss one.
                    dialog.cancel();
                })
                .setOnCancelListener(dialog -> onRenameDialogCancelled(dialog))
                .setOnDismissListener(dialog -> onRenameDialogDismissed(dialog));

        // A rename dialog that is still open is closed before the field is replaced, so the old
        // one isn't left on screen untracked.
        if (renameDialog != null && renameDialog.isShowing()) renameDialog.dismiss();
        renameDialog = builder.create();

        // When the name field gains focus, the dialog window is asked to keep the soft keyboard
        // up, so the user can type right away.
        renameEditText.setOnFocusChangeListener((view, hasFocus) -> onRenameFocusChanged(view, hasFocus));
        if (activity != null && !activity.isFinishing()) {
            renameDialog.show();
        }
        try {
            // Focus is requested even if the dialog was not shown. Failures here are only
            // recorded.
            renameEditText.requestFocus();
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void onRenameFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            try {
                renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Hides the keyboard once the dialog goes away; otherwise it could stay up over the list. When
     * nothing has focus, a new View stands in to supply a window token.
     */
    private void onRenameDialogCancelled(DialogInterface dialog) {
        if(!permissionChecker.canRate(activity)){
            InterstitialAds.showInterstitial(activity);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Falls back to the raw system service if the compat lookup returns null.
            InputMethodManager inputMethodManager = ContextCompat.getSystemService(activity, InputMethodManager.class);
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            }
            View focus = activity.getCurrentFocus();
            if (focus == null) {
                focus = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Same ad check and keyboard cleanup as the cancel path. It runs on every close of the rename
     * dialog.
     */
    private void onRenameDialogDismissed(DialogInterface dialog) {
        if(!permissionChecker.canRate(activity)){
            InterstitialAds.showInterstitial(activity);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputMethodManager = ContextCompat.getSystemService(activity, InputMethodManager.class);
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            }
            View focus = activity.getCurrentFocus();
            if (focus == null) {
                focus = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void validateAndRename(ClearableEditText renameEditText, File file, int downloadId, DialogInterface btndialog, int id) {
        // Both a null text and a name that is blank after trimming give the same toast, and the
        // file keeps its name.
        if (renameEditText.getText() == null){
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, "File name cannot be empty", Toast.LENGTH_LONG).show();
            }
            return;
        }
        String newFileName = renameEditText.getText().toString().trim();
        if (newFileName.isEmpty()){
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, "File name cannot be empty", Toast.LENGTH_LONG).show();
            }
            return;
        }
        renameFile(file, newFileName, downloadId);
    }

    /**
     * Keeps the folder and the original extension and swaps only the base name. For example,
     * "/sdcard/Movies/clip.MP4" renamed to "trip" becomes "/sdcard/Movies/trip.MP4".
     */
    private void renameFile(File file, String newFileName, int downloadId) {
        String originalFileName = file.getAbsolutePath();
        String extension = originalFileName.substring(originalFileName.lastIndexOf("."));
        originalFileName = originalFileName.substring(0, originalFileName.lastIndexOf("/"));
        newFileName = originalFileName+"/"+newFileName+extension;
        File newFile = new File(newFileName);
        // A name already used in that folder is refused with a toast, so no existing file is
        // overwritten.
        if (newFile.exists()){
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity.getApplicationContext(), R.string.file_name_exists, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The adapter does not touch the disk itself. The listener receives the id, the new path
        // and the old path, and does the actual rename.
        actions.onRename(downloadId, newFileName, file.getAbsolutePath());
    }

    /**
     * Makes the next showFileOptions return that file to the caller instead of opening the menu.
     */
    public void enablePickMode() {
        pickMode = true;
    }

    /**
     * Cancels every dialog that was ever created. It returns true if any of the three fields is
     * non-null, whether or not that dialog is still on screen.
     */
    public boolean dismissDialogs() {
        boolean anyWereShowing = false;
        if (deleteDialog != null){
            deleteDialog.cancel();
            anyWereShowing = true;
        }
        if (optionsDialog != null) {
            optionsDialog.cancel();
            anyWereShowing = true;
        }
        if (renameDialog != null) {
            renameDialog.cancel();
            anyWereShowing = true;
        }
        return anyWereShowing;
    }

}
