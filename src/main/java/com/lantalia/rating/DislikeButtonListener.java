/*
 * Stores a "dontshow" flag through the given editor and closes the dialog when the button is
 * tapped.
 */
package com.lantalia.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * this is the listener for the "dislike" button: the prompt is never shown again
 */
class DislikeButtonListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;
    final Activity activity;

    DislikeButtonListener(RatingPrompter ratingPrompter, SharedPreferences.Editor editor, Activity activity, Dialog dialog) {
        this.editor = editor;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A null editor skips the write, but the dialog still closes; apply saves without
        // blocking.
        if (editor != null) {
            editor.putBoolean("dontshow", true);
            editor.apply();
        }
        dialog.dismiss();
    }
}
