/*
 * Base class for fragments hosted by MainActivity. It keeps a reference to the host from attach
 * until destroy or detach, and copies the host's billing client once the activity is created.
 * While the fragment is resumed it listens for the local "subscription_updated" broadcast. On each
 * broadcast, and each time the options menu is prepared, it rereads the ads-removed preference and
 * passes it to onAdStateChanged. It clears the options menu, so a subclass inflates its own items
 * after calling super.
 */
package com.lantalia.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.fbvideodownloader.activities.MainActivity;

public abstract class BaseFragment extends Fragment {
    public BillingClient receiver;
    /**
     * Set in onAttach and cleared in onDestroy and onDetach. It is volatile because subclasses
     * read it from worker threads, which is why callers check it for null or finishing first.
     */
    public volatile MainActivity activity = null;

    /**
     * Registered in onResume and unregistered in onPause, so only a resumed fragment reacts. It
     * reads the stored preference instead of the intent's extras.
     */
    private final BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAdStateChanged(AppPrefs.isAdsRemoved(context));
        }
    };

    public void hideKeyboard() {
        try {
            if(activity==null||activity.isFinishing()){
                return;
            }
            // The soft input mode keeps the keyboard hidden the next time the window takes focus.
            // The explicit hide below closes a keyboard that is already showing.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = ContextCompat.getSystemService(activity, InputMethodManager.class);
            if (imm == null) {
                imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            View view = activity.getCurrentFocus();
            // With no focused view, a new unattached View supplies the window token argument.
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            // Any failure is recorded to Crashlytics instead of being thrown, so hiding the
            // keyboard never crashes the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on activity already being set by onAttach, which the fragment lifecycle runs
        // before this callback.
        receiver = activity.billingClient;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items left by the host or a previous fragment, so subclasses must inflate their
        // own menu after this call.
        menu.clear();
    }

    /**
     * Runs after the subclass's own onDestroy work. dismissDialogs is called only while the activity is
     * alive and before the field is cleared.
     */
    @Override
    public void onDestroy() {
        if(activity!=null&&!activity.isFinishing()){
            dismissDialogs();
        }
        // Cleared only after dismissDialogs, so later teardown code sees no host.
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(subscriptionReceiver);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reapplied on every menu preparation, so items created after the last broadcast still
        // match the current preference.
        onAdStateChanged(AppPrefs.isAdsRemoved(activity));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(activity).registerReceiver(subscriptionReceiver, new IntentFilter("subscription_updated"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity context is recorded here. onAttach(Activity) casts its argument
        // without a check.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    public abstract boolean dismissDialogs();

    public abstract void handleIntent(Intent intent);

    public abstract void goBack();

    public abstract void onAdStateChanged(boolean adsRemoved);

}
