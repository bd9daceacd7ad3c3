/*
 * Shows the splash layout while ad consent is gathered and an interstitial loads, then forwards
 * the launch intent to the next screen. onResume either asks for consent information, which may
 * lead to the consent form, or posts launchTask directly, and each consent outcome ends by posting
 * launchTask to the same handler. launchTask waits for the ad in one-second steps, then opens
 * HelpActivity on first run or without storage permission, and MainActivity otherwise. Pausing,
 * stopping, pressing back or destroying sets launchCancelled and removes the queued task, so any
 * later run only finishes the activity.
 */
package com.lantalia.fbvideodownloader.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ironsource.mediationsdk.IronSource;
import com.lantalia.LinternaGamesApp;
import com.lantalia.download.support.AppPrefs;
import com.lantalia.download.support.InterstitialAds;

import fb.videocgggft.downloader.video.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashScreenActivity extends Activity {


    private Handler handler;
    /**
     * Read at the top of launchTask; every lifecycle exit sets it and onResume clears it.
     */
    private volatile boolean launchCancelled = false;
    private Runnable launchTask = null;
    /**
     * Counts one-second waits for the ad. It is reset only in onCreate, so waits used before a
     * pause still count against the limit after resume.
     */
    private int retryCount = 0;


    /**
     * Kept in a field so onConsentFormLoaded can show the form once its load completes.
     */
    private ConsentForm consentForm;


    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Inside the EEA or when the location is unknown, a stored choice is applied to
                // the ad networks and an unknown status opens the form. Outside it, ads are
                // personalized and applyConsentChoice is not called.
                boolean EEA = ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown();
                if (EEA) {
                    switch (consentStatus) {
                        case UNKNOWN:


                            showConsentForm();
                            break;
                        case NON_PERSONALIZED:


                            LinternaGamesApp.personalizedAds = false;
                            applyConsentChoice();
                            handler.post(launchTask);

                            break;
                        case PERSONALIZED:

                            LinternaGamesApp.personalizedAds = true;
                            applyConsentChoice();
                            handler.post(launchTask);
                            break;

                    }

                } else {

                    LinternaGamesApp.personalizedAds = true;
                    handler.post(launchTask);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                // When the lookup fails, the form is shown only if the location is EEA or unknown;
                // otherwise the launch goes ahead with personalizedAds left as it was.
                if (ConsentInformation.getInstance(SplashScreenActivity.this).isRequestLocationInEeaOrUnknown()) {
                    showConsentForm();
                } else {
                    handler.post(launchTask);
                }
            }
        });
    }


    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://mediasaver.example/privacy");
        } catch (MalformedURLException e) {
            // The URL is a constant and never malformed.
        }
        ConsentForm.Builder formBuilder = new ConsentForm.Builder(this, privacyUrl);

        formBuilder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean personalize) {
                // Only an explicit PERSONALIZED choice turns personalized ads on; any other
                // closing status turns them off.
                LinternaGamesApp.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
                applyConsentChoice();
                handler.post(launchTask);

            }

            @Override
            public void onConsentFormError(String s) {

                // If the form fails, ads stay non-personalized in the EEA or an unknown region and
                // become personalized elsewhere, and the launch proceeds either way.
                LinternaGamesApp.personalizedAds = !ConsentInformation.getInstance(SplashScreenActivity.this).isRequestLocationInEeaOrUnknown();
                applyConsentChoice();
                handler.post(launchTask);

            }

            @Override
            public void onConsentFormLoaded() {
                // The form is shown only while the activity is alive; isDestroyed exists from
                // Android 4.2, so older versions check isFinishing alone.
                if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {

                    consentForm.show();
                }
            }

        });

        formBuilder.j();
        formBuilder.i();


        consentForm = formBuilder.build();
        consentForm.load();
    }

    /**
     * Pushes personalizedAds to the AppLovin, IronSource and InMobi settings. In the InMobi object
     * both fields follow the flag, with true giving gdpr "1" and false giving "0".
     */
    private void applyConsentChoice() {

        AppLovinPrivacySettings.setHasUserConsent(LinternaGamesApp.personalizedAds, this);
        IronSource.setConsent(LinternaGamesApp.personalizedAds);
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", LinternaGamesApp.personalizedAds);
            consentObject.put("gdpr", LinternaGamesApp.personalizedAds ? "1" : "0");
            InMobiConsent.updateGDPRConsent(consentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Both steps are needed. removeCallbacks drops a queued run, and the flag stops a run
        // posted later by a consent callback from opening the next screen.
        launchCancelled = true;
        handler.removeCallbacks(launchTask);
        finish();
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialAds.loadInterstitial(this);
        setContentView(R.layout.activity_splash_screen);
        retryCount = 0;
        IronSource.init(this, "YOUR_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        InterstitialAds.tick();
        // Posted from onResume or a consent callback, and reposts itself while it waits for the
        // ad.
        launchTask = new Runnable() {
            @Override
            public void run() {
                if (launchCancelled) {
                    finish();
                    return;
                }

                // Wait up to four seconds for the ad before moving on
                if (!InterstitialAds.isAdLoaded() && retryCount < 4) {
                    // Example with no ad loaded: the runs at retry counts 0, 1, 2 and 3 each
                    // repost after one second. The fifth run sees 4 and moves on, about four
                    // seconds after the first.
                    handler.postDelayed(this, 1000);
                    retryCount++;
                    return;
                }
                Intent i = getIntent();
                // A launcher intent is replaced with a blank one that keeps only its extras. Other
                // intents, such as shares, reach the next screen intact.
                if (Intent.ACTION_MAIN.equals(i.getAction()))
                    i = new Intent().putExtras(i);

                // A first run goes to HelpActivity before any permission check.
                if (AppPrefs.isFirstNew(SplashScreenActivity.this)) {
                    i.setClass(SplashScreenActivity.this, HelpActivity.class);
                    i.putExtra("shouldStartActivity", true);
                    startActivity(i);
                    finish();

                } else {

                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    // Missing storage permission also sends the intent to HelpActivity, the same
                    // redirect MainActivity's onCreate makes.
                    if (!EasyPermissions.hasPermissions(SplashScreenActivity.this,
                            permissions)) {
                        i.setClass(SplashScreenActivity.this, HelpActivity.class);
                        i.putExtra("shouldStartActivity", true);
                        startActivity(i);
                        finish();
                        return;
                    }

                    if(InterstitialAds.isAdLoaded()){
                        i.setClass(SplashScreenActivity.this, MainActivity.class);

                    }else{
                        i.setClass(SplashScreenActivity.this, MainActivity.class);
                    }
                    i.putExtra("shouldStartActivity", true);
                    startActivity(i);
                    finish();

                }

            }
        };
        // Created on the main thread in onCreate, so launchTask and its reposts always run there.
        handler = new Handler();
    }


    @Override
    protected void onDestroy() {
        launchCancelled = true;
        handler.removeCallbacks(launchTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Pausing already cancels the launch; onResume clears the flag and posts a fresh attempt.
        launchCancelled = true;
        handler.removeCallbacks(launchTask);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        launchCancelled = false;
        handler.removeCallbacks(launchTask);
        // The consent lookup runs only when no choice is stored and the user may be in the EEA;
        // otherwise the launch starts at once.
        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            requestConsentInfo();
        } else handler.post(launchTask);
    }

    @Override
    protected void onStop() {
        launchCancelled = true;
        handler.removeCallbacks(launchTask);
        super.onStop();
    }
}
