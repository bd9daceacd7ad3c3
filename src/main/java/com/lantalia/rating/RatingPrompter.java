/*
 * Decides when to ask the user for a store rating and shows the prompt dialog. onAppLaunched and
 * onEventLogged each bump a counter kept in a per-package preferences file, then compare it with
 * integer resources, together with first-launch and reminder timestamps. When the checks pass,
 * showRateDialog builds the dialog and hands the same preferences editor to its three button
 * listeners. Those listeners write the flags that end or delay later prompts: rateclicked through
 * openPlayStore, and date_reminder_pressed through the remind-later button. Test mode, set in
 * resources, bypasses every counter and shows the dialog on each launch, subject only to the
 * activity and network checks.
 */
package com.lantalia.rating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fb.videocgggft.downloader.video.R;

/**
 * this is the dialog user sees to leave a review on play store
 */
public class RatingPrompter {

    /**
     * tells if network service is available
     *
     * @return true if device has network access
     */
    private boolean isNetworkAvailable(Activity activity) {
        // Any failure while asking the connectivity service, such as a null manager, is reported
        // and treated as online, so a lookup error never blocks the prompt.
        try {
            ConnectivityManager connectivityManager
                = ContextCompat.getSystemService(activity, ConnectivityManager.class);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }


    /**
     * opens paly store for rating
     *
     * @param context active activity
     * @param editor edit operation to start
     */
    final void openPlayStore(Activity context, SharedPreferences.Editor editor) {
        // Does nothing when the activity is null or finishing. It first launches the market URI
        // built from the appirator_market_url format and the package name; if that launch throws,
        // for example because no app handles it, it falls back to the web store page for the same
        // package.
        if (context != null && !context.isFinishing()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(String.format(context.getString(R.string.appirator_market_url), context.getPackageName())));
                context.startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                context.startActivity(intent);
            }
            // Outside test mode, rateclicked makes both onAppLaunched and onEventLogged return
            // early, so a tap here stops further prompts.
            if (editor != null) {
                editor.putBoolean("rateclicked", true);
                editor.apply();
            }
        }
    }

    /**
     * shows review dialog
     *
     * @param context current activity
     * @param editor  edit operation to start
     */
    @SuppressLint("NewApi")
    private void showRateDialog(Activity context, SharedPreferences.Editor editor) {
        if (context.isFinishing()) {
            return;
        }
        // An offline device gets no dialog, and this method writes nothing to the preferences, so
        // the next qualifying launch or event tries again.
        if (!isNetworkAvailable(context)) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        String VERSION = Build.VERSION.RELEASE;
        // Release strings starting with 1., 2.0 or 2.1 get no title bar. Otherwise the title is
        // dropped only on low- or default-density screens at rotation 90 or 270. Every other case
        // sets the formatted title.
        if (VERSION.startsWith("1.") || VERSION.startsWith("2.0") || VERSION.startsWith("2.1")) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW || context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
                int rotation = ContextCompat.getSystemService(context, WindowManager.class).getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                } else {
                    dialog.setTitle(String.format(context.getString(R.string.rate_title), "FastVid"));
                }
            } else {
                dialog.setTitle(String.format(context.getString(R.string.rate_title), "FastVid"));
            }
        }
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.appirater, null);
        TextView message = layout.findViewById(com.github.paolorotolo.appintro.R.id.message);
        message.setText(String.format(context.getString(R.string.rate_message), "FastVid"));
        Button rateButton = layout.findViewById(R.id.rate);
        rateButton.setText(String.format(context.getString(R.string.rate), "FastVid"));
        // All three listeners share this dialog and the caller's editor, so each button's
        // preference writes go through the same editor the caller created.
        rateButton.setOnClickListener(new RateButtonListener(this, context, editor, dialog));
        Button dislikedButton = layout.findViewById(R.id.dislikedIt_button);
        dislikedButton.setText(context.getString(R.string.dislikedit_string));
        dislikedButton.setOnClickListener(new DislikeButtonListener(this, editor, context, dialog));
        Button cancel = layout.findViewById(R.id.cancel);
        cancel.setText(context.getString(R.string.rate_cancel));
        cancel.setOnClickListener(new RemindLaterListener(this, editor, dialog, context));
        // The dialog is not cancelable, so back or outside taps cannot close it; one of the three
        // buttons must.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        // Checked again after the layout is built, so no window is added for an activity that
        // began closing in the meantime.
        if (context.isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * this gets fired when you launch the application
     *
     * @param context current activity
     * @return true if need to show rating dialog
     */
    public boolean onAppLaunched(Activity context) {
        if (context == null || context.isFinishing()) {
            return false;
        }

        // In test mode the rateclicked and dontshow flags are ignored, and the dialog is shown
        // straight away without reading or writing any counter.
        boolean testMode = context.getResources().getBoolean(R.bool.appirator_test_mode);
        String PREF_NAME = context.getPackageName() + ".appirater";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        boolean hideDialog = prefs.getBoolean("dontshow", false);
        boolean clickedDialog = prefs.getBoolean("rateclicked", false);
        if (!testMode && (hideDialog || clickedDialog))
            return false;
        SharedPreferences.Editor editor = prefs.edit();
        if (testMode) {
            showRateDialog(context, editor);
            return false;
        }
        // Missing keys read as 0. A zero date_firstlaunch means the first launch has not been
        // recorded yet, and a zero date_reminder_pressed means remind-later was never pressed.
        long launch_count = prefs.getLong("launch_count", 0);
        long event_count = prefs.getLong("event_count", 0);
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);
        try {
            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            prefs.getInt("versioncode", 0);
            editor.putInt("versioncode", currentVersionCode);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Each launch is counted before the threshold check. With appirator_launches_until_prompt
        // set to 3, the third launch is the first that can prompt.
        launch_count++;
        editor.putLong("launch_count", launch_count);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        boolean showDialog = false;
        // Past the launch threshold, the prompt also needs either enough days since the first
        // launch or enough logged events. For example, with 5 days until prompt and a first launch
        // on day 0, the time test passes from day 5 on.
        if (launch_count >= context.getResources().getInteger(R.integer.appirator_launches_until_prompt)) {
            long DAY_MILLIS = 24 * 60 * 60 * 1000L;
            // Multiplying the int day count by the long DAY_MILLIS makes the product long, so
            // large day counts do not overflow int.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (context.getResources().getInteger(R.integer.appirator_days_until_prompt) * DAY_MILLIS)
                    || event_count >= context.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                // With no reminder recorded, the dialog is requested at once. Otherwise it waits
                // appirator_days_before_reminding days past that press: with 2 days and a press at
                // time T, it shows from T plus 172800000 ms.
                if (date_reminder_pressed == 0) {
                    showDialog = true;
                    showRateDialog(context, editor);
                } else {
                    if (System.currentTimeMillis() >= date_reminder_pressed + (context.getResources().getInteger(R.integer.appirator_days_before_reminding)
                            * DAY_MILLIS)) {
                        showDialog = true;
                        showRateDialog(context, editor);
                    }
                }
            }
        }
        // Applied in every non-test path, so the launch count, first-launch date and version code
        // are saved whether or not a dialog was requested. The return value only says a dialog was
        // requested; showRateDialog may still bail out when offline or finishing.
        editor.apply();
        return showDialog;
    }

    /**
     * this function gets fired when you log any events
     * as the user progresses through the application, you are able to measure
     * its interest towards your app
     *
     * @param context current activity
     * @return true if need to show rating dialog
     */
    public boolean onEventLogged(Activity context) {
        if (context == null || context.isFinishing()) {
            return false;
        }

        boolean testMode = context.getResources().getBoolean(R.bool.appirator_test_mode);
        String PREF_NAME = context.getPackageName() + ".appirater";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        boolean hideDialog = prefs.getBoolean("dontshow", false);
        boolean clickedDialog = prefs.getBoolean("rateclicked", false);
        if (!testMode && (hideDialog || clickedDialog))
            return false;
        // The incremented count is applied at once, before the threshold check, so it is kept even
        // when no dialog follows.
        long event_count = prefs.getLong("event_count", 0);
        event_count++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("event_count", event_count).apply();
        // Unlike onAppLaunched, the event count alone is enough here; the launch count and days
        // since first launch are not checked.
        if (event_count >= context.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
            long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);
            if (date_reminder_pressed == 0) {
                showRateDialog(context, editor);
                return true;
            } else {
                long DAY_MILLIS = 24 * 60 * 60 * 1000L;
                if (System.currentTimeMillis() >= date_reminder_pressed
                        + (context.getResources().getInteger(R.integer.appirator_days_before_reminding) * DAY_MILLIS)) {
                    showRateDialog(context, editor);
                    return true;
                }
            }
        }
        return false;
    }

}
