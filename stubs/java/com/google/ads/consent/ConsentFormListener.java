// Stand-in for the consent SDK's consent form listener.
package com.google.ads.consent;

public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean personalize);

    void onConsentFormError(String reason);
}
