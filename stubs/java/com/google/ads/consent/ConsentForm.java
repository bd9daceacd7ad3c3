// Stand-in for the consent SDK's consent form: a plain dialog with the personalised and non-personalised choices; the choice is kept and reported to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

/**
 * Unlike the Consent SDK's web form, this stub shows a plain AlertDialog, reports the form loaded
 * within load() and never calls onConsentFormError.
 */
public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** The form is built locally, so it is loaded at once. */
    public void load() {
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("This app is kept free by ads. May they be personalised to you?"
                        + (privacyUrl == null ? "" : "\nPrivacy policy: " + privacyUrl))
                .setCancelable(false);
        if (personalizedOption) {
            dialog.setPositiveButton("Personalised ads", (d, which) -> choose(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalised ads", (d, which) -> choose(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
    }

    private void choose(ConsentStatus consentStatus) {
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
        if (listener != null) {
            // The Consent SDK passes whether the user prefers the ad-free option as this argument,
            // while this stub passes true for the personalised choice.
            listener.onConsentFormClosed(consentStatus, consentStatus == ConsentStatus.PERSONALIZED);
        }
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers the personalised choice. */
        public Builder j() {
            personalizedOption = true;
            return this;
        }

        /** Offers the non-personalised choice. */
        public Builder i() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
