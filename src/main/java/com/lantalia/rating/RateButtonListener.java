/*
 * Handles the rating dialog's rate button. It asks the RatingPrompter to open the store page,
 * which also marks rating as done through the shared editor, and then dismisses the dialog.
 */
package com.lantalia.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * this is the listener for rate button
 */
class RateButtonListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final RatingPrompter ratingPrompter;
    final Activity activity;
    final Dialog dialog;

    RateButtonListener(RatingPrompter ratingPrompter, Activity activity, SharedPreferences.Editor editor, Dialog dialog) {
        this.ratingPrompter = ratingPrompter;
        this.activity = activity;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ratingPrompter.openPlayStore(activity, editor);
        dialog.dismiss();
    }
}
