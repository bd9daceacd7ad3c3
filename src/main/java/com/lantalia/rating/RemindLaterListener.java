/*
 * Handles the rating dialog's remind-later button. It stores the current time as
 * date_reminder_pressed, which RatingPrompter compares against appirator_days_before_reminding
 * before prompting again, then dismisses the dialog and shows an interstitial ad.
 */
package com.lantalia.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.lantalia.download.support.InterstitialAds;

class RemindLaterListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;
    final Activity activity;

    RemindLaterListener(RatingPrompter ratingPrompter, SharedPreferences.Editor editor, Dialog dialog, Activity activity) {
        this.editor = editor;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (editor != null) {
            editor.putLong("date_reminder_pressed", System.currentTimeMillis());
            editor.apply();
        }
        dialog.dismiss();
        InterstitialAds.showInterstitial(activity);
    }
}
