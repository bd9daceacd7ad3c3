/*
 * Static helpers shared across the app: query-parameter rewriting and URL normalization, setup of
 * and access to the Fetch download engine, banner ad loading, launching the purchase flow, and
 * intents that open pages, share files or queue a download. The two normalizers are built on
 * replaceQueryParameter and removeQueryParameter. createFetch supplies the configuration that
 * initFetch and DownloadNotificationProvider register with DownloadManager2 before calling
 * getInstance(), and getFetchDatabase reads that same instance. Most failures are recorded to
 * Crashlytics rather than thrown, and page openers fall back to an in-app FinestWebView when an
 * intent cannot start.
 */
package com.lantalia.download.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.t;
import com.android.billingclient.api.u;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lantalia.LinternaGamesApp;
import com.lantalia.browser.BaseFragment;
import com.lantalia.fbvideodownloader.activities.BillingActivity;
import com.lantalia.fbvideodownloader.services.DownloadService;
import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.utils.service.ServiceUtil;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.database.FetchDatabaseManager;
import com.tonyodev.fetch2.fetch.FetchImpl;
import com.tonyodev.fetch2core.Downloader;

import fb.videocgggft.downloader.video.R;


import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FilenameUtils;

public abstract class AppUtils {

    /**
     * @param originalValue  the initial URL
     * @param parameter      name of the query parameter to set
     * @param parameterValue value to give the parameter
     * @return uri with the parameter set to the given value
     */
    public static Uri replaceQueryParameter(String originalValue, String parameter, String parameterValue) {
        // Rebuilds the whole query rather than editing it. getQueryParameterNames gives each name
        // once and getQueryParameter returns only the first value, so repeated keys collapse
        // (?a=1&a=2 keeps only a=1), and values are decoded and then re-encoded.
        final Uri uri = Uri.parse(originalValue);

        // getQueryParameterNames throws on an opaque URI such as mailto:x, so this check has to
        // come first.
        if (uri.isOpaque()) {
            return uri; // Opaque URIs have no query to rewrite
        }

        final Set<String> keys = uri.getQueryParameterNames();

        // For an existing parameter, the old value is skipped and the new pair is appended last,
        // so the parameter moves to the end: ?b=1&c=2 with b=9 gives ?c=2&b=9.
        if (keys.contains(parameter)) {
            final Uri.Builder builder = uri.buildUpon().clearQuery();

            for (final String key : keys) {
                if (key.equals(parameter)) {
                    continue;
                }
                builder.appendQueryParameter(key, uri.getQueryParameter(key));

            }
            builder.appendQueryParameter(parameter, parameterValue);

            return builder.build();
        } else {
            // For an absent parameter, the other pairs are copied and the new one is appended:
            // ?b=1 with c=9 gives ?b=1&c=9, and an empty value gives c= with nothing after it.
            final Uri.Builder builder = uri.buildUpon().clearQuery();

            for (final String key : keys) {
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
            builder.appendQueryParameter(parameter, parameterValue);
            return builder.build();
        }
    }

    /**
     * When billingClient.a() returns true, parameters built from u.p() with the product id and
     * type "subs" are passed, together with the activity, to billingClient.b(). Otherwise only a
     * long toast is shown.
     */
    public static void purchaseRemoveAds(BillingActivity host) {
        if (host.billingClient.a()) {
            t paramsBuilder = u.p();
            paramsBuilder.b("fb.video.downloader.removeads");
            paramsBuilder.c("subs");
            u flowParams = paramsBuilder.a();
            host.billingClient.b(host, flowParams);
        } else {
            Toast.makeText(host, host.getString(R.string.connection_not_established), Toast.LENGTH_LONG).show();
        }
    }

    public static void purchaseRemoveAdsFromHost(BaseFragment host) {
        // Without a live activity there is nothing to launch against or show a toast on, so it
        // returns without any feedback.
        if (host.activity == null || host.activity.isFinishing()) return;
        if (host.receiver.a()) {
            t paramsBuilder = u.p();
            paramsBuilder.b("fb.video.downloader.removeads");
            paramsBuilder.c("subs");
            u flowParams = paramsBuilder.a();
            host.receiver.b(host.activity, flowParams);
        } else if (host.activity != null && !host.activity.isFinishing()) {
            Toast.makeText(host.activity, host.getString(R.string.connection_not_established), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Case-insensitive substring test on the whole string, so a fragment in the path or query
     * matches too. Null gives false.
     */
    public static boolean isFacebookUrl(String url) {
        if (url != null) {
            url = url.toLowerCase();
            if (url.contains("facebook.") || url.contains("fb.com") || url
                    .contains("fbcdn.") || url.contains("fbsbx.") || url.contains("fb.watch") ||
                    url.contains("fbsbx.") || url.contains("akamaihd.")) {
                return true;
            }
        }
        return false;
    }

    private static AdSize createAdaptiveBannerSize(Context context) {

        // The display width comes from the window manager that ServiceUtil provides; context is
        // used only for the ad size lookup.
        Display display = ServiceUtil.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, truncated by the cast: 1080 px at density 2.625
        // gives 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Full screen width in dp is used as the ad width.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, adWidth);
    }


    public static FetchDatabaseManager getFetchDatabase() {

        // The cast assumes DownloadManager2's instance is a FetchImpl. The result is its database
        // manager, or null after the error is recorded, so callers must handle null.
        FetchImpl fetch = (FetchImpl) downloader.engine.api.DownloadManager2.Companion.getInstance();
        try {

            // Read FetchImpl's private database field by reflection
            Field f = FetchImpl.class.getDeclaredField("m");
            // Needed to read a private field; without it f.get throws IllegalAccessException.
            f.setAccessible(true);
            return (FetchDatabaseManager) f.get(fetch);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    public static FetchConfiguration createFetch(Context context) {
        // If WebCookieStore cannot be built, CookieJar.NO_COOKIES is used instead.
        CookieJar cookieStore = null;
        try {
            cookieStore = new WebCookieStore();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            cookieStore = CookieJar.NO_COOKIES;
        }
        // Each call builds a new configuration and OkHttp client, which initFetch or
        // DownloadNotificationProvider then register as DownloadManager2's default. HTTP work goes
        // to ParallelFetchConfig, which chooses parallel downloads in 20 slices whatever type is
        // passed here.
        return new FetchConfiguration.Builder(context)
                .enableLogging(true)
                .setAutoRetryMaxAttempts(5)
                .enableRetryOnNetworkGain(true)
                .setDownloadConcurrentLimit(10)
                .setProgressReportingInterval(500)
                .setGlobalNetworkType(NetworkType.ALL)
                .setNotificationManager(new DownloadNotificationProvider(context.getApplicationContext()))
                .setNamespace("fb")
                .setHttpDownloader(new ParallelFetchConfig(new OkHttpClient().newBuilder()
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(true)
                        .cookieJar(cookieStore).build(), Downloader.FileDownloaderType.PARALLEL
                ))
                .build();
    }

    public static void initFetch(Context context) {
        try {
            // createFetch is registered only without a default configuration. If anything throws, a fresh
            // one is registered unconditionally and getInstance() is called outside the try, so a
            // second failure propagates.
            if (downloader.engine.api.DownloadManager2.Companion.getDefaultFetchConfiguration() != null)

                downloader.engine.api.DownloadManager2.Companion.getInstance();
            else {
                downloader.engine.api.DownloadManager2.Companion.setDefaultInstanceConfiguration(createFetch(context.getApplicationContext()));
                downloader.engine.api.DownloadManager2.Companion.getInstance();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            downloader.engine.api.DownloadManager2.Companion.setDefaultInstanceConfiguration(AppUtils.createFetch(context.getApplicationContext()));
            downloader.engine.api.DownloadManager2.Companion.getInstance();
        }
    }

    /**
     * Only the URL path is checked, lowercased, so clip.MP4 matches while a query such as ?f=mp4
     * does not. A path with no extension gives an empty string and false, and a malformed URL is
     * recorded and gives false.
     */
    public static boolean isMp4Url(String url) {
        URL link;
        try {
            link = new URL(url);
        } catch (MalformedURLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        String extension = FilenameUtils.getExtension(link.getPath()).toLowerCase();

        return extension.contains("mp4");
    }

    /**
     * When LinternaGamesApp.personalizedAds is false, npa=1 in the AdMob network extras asks for
     * non-personalized ads. The adaptive size is set on the view before loading.
     */
    public static void loadBannerAd(AdView banner) {
        AdRequest adRequest;
        if (LinternaGamesApp.personalizedAds) {
            adRequest = new AdRequest.Builder().build();

        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        AdSize adSize = createAdaptiveBannerSize(banner.getContext());
        banner.setAdSize(adSize);
        banner.loadAd(adRequest);
    }

    /**
     * Builds the request the same way as loadBannerAd but sets no size, so the AdView must already
     * have one, for example from its layout. A null view is recorded and skipped, and nothing
     * loads once AppPrefs reports that ads are removed.
     */
    public static void loadBannerAdIfAllowed(AdView banner) {
        if (banner == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("AdView is null"));
            return;
        } else if (AppPrefs.isAdsRemoved(banner.getContext())) {
            return;
        }
        AdRequest adRequest;
        if (LinternaGamesApp.personalizedAds) {
            adRequest = new AdRequest.Builder().build();

        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        banner.loadAd(adRequest);
    }

    /**
     * If starting the ACTION_VIEW intent throws, for example because no app can handle it,
     * FinestWebView is initialized and shows the same page in-app.
     */
    public static void openDeveloperPage(BillingActivity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
            activity.startActivity(i);
        } catch (final Exception e) {
            Base.initialize(activity.getApplicationContext());
            new FinestWebView.Builder(activity)
                    .show("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
        }
    }

    /**
     * Tries these in turn, each only when the previous one throws: the page URI in package
     * com.facebook.katana, the com.facebook.lite launch intent pointed at the mobile page, an
     * in-app FinestWebView, and finally a plain ACTION_VIEW intent.
     */
    public static void openFacebookPage(BillingActivity activity) {
        String pagePublicId = "YOUR_PAGE_ID";
        try {
            final String facebookScheme = "fb://page/";
            final String facebookPagePrefix = facebookScheme + pagePublicId;
            Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPagePrefix));
            fb.setPackage("com.facebook.katana");
            activity.startActivity(fb);
        } catch (Exception e) {
            try {
                // getLaunchIntentForPackage returns null when the package is not installed; the
                // exception from fb.setAction then moves on to the web view.
                Intent fb = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.lite");
                fb.setAction(Intent.ACTION_VIEW);
                fb.setData(Uri.parse("https://m.facebook.com/" + pagePublicId));
                activity.startActivity(fb);
            } catch (Exception e2) {
                try {
                    new FinestWebView.Builder(activity)
                            .show("https://m.facebook.com/" + pagePublicId);
                } catch (Exception e3) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/" + pagePublicId)));
                }
            }
        }
    }

    public static void openWebsite(BillingActivity activity) {

        if (activity.isFinishing()) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloader-app.example"));
            activity.startActivity(i);
        } catch (final Exception e) {
            Base.initialize(activity.getApplicationContext());
            new FinestWebView.Builder(activity)
                    .show("https://downloader-app.example");
        }

    }

    public static void openPrivacyPolicy(BillingActivity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://downloader-app.example/privacy"));
        try {
            activity.startActivity(intent);
        } catch (final Exception e) {
            Base.initialize(activity.getApplicationContext());
            new FinestWebView.Builder(activity)
                    .show("https://downloader-app.example/privacy");
        }
    }


    /**
     * @param originalValue the initial URL
     * @param paramName     string to remove
     * @return uri excluding parameter
     */
    public static Uri removeQueryParameter(String originalValue, String paramName) {
        // Copies every other key in order. As in replaceQueryParameter, only the first value of a
        // repeated key is kept: ?a=1&a=2&b=3 without b gives ?a=1. An absent name still yields the
        // rebuilt query.
        final Uri uri = Uri.parse(originalValue);

        if (uri.isOpaque()) {
            return uri; // Opaque URIs have no query to rewrite
        }

        final Set<String> keys = uri.getQueryParameterNames();

        final Uri.Builder builder = uri.buildUpon().clearQuery();

        for (final String key : keys) {
            if (key.equals(paramName)) {
                continue;
            }

            builder.appendQueryParameter(key, uri.getQueryParameter(key));
        }

        return builder.build();
    }

    public static void shareApp(BillingActivity context) {
        // The store link for this package is shared as plain text, and the chooser title is the
        // link itself.
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, link);
        try {
            Intent shareIntent = Intent.createChooser(share, link);
            context.startActivity(shareIntent);
        } catch (Exception e) {
        }

    }

    public static void shareVideoFile(Activity activity, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            share.setDataAndType(Uri.fromFile(file), "video/mp4");
            activity.startActivity(Intent.createChooser(share, "Send video via:"));
        } else {
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority, which leads to the file URI fallback below.
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), "fb.video.downloader.fileprovider",
                        file);
                ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(activity);
                b.setStream(uri);
                b.setType("video/mp4");
                Intent shareIntent = b.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, "Share Video"));
            } catch (IllegalArgumentException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // Fall back to a plain file URI, which needs the file URI exposure check disabled
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                try {
                    // Called by reflection; if the lookup or the call fails, the error is recorded
                    // and the file URI share below still runs.
                    StrictMode.class.getMethod(
                            "disableDeathOnFileUriExposure")
                            .invoke(null);
                } catch (Exception e) {

                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                Uri uri = Uri.fromFile(file);
                ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(activity);
                b.setStream(uri);
                b.setType("video/mp4");
                Intent shareIntent = b.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, "Share Video"));
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Null or empty input gives null. Otherwise the URL is trimmed, one trailing slash is dropped,
     * spaces become +, an empty m2w is added if missing, _rdr is set empty, _rdc is set to 11 and
     * https is forced. An input path /watch/ thus becomes /watch?m2w=&_rdr=&_rdc=11.
     */
    public static String normalizeMobileUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String normalizedUr = url.trim();
        if (normalizedUr.endsWith("/")) {
            normalizedUr = normalizedUr.substring(0, normalizedUr.length() - 1);
        }
        normalizedUr = normalizedUr.replace(" ", "+");

        Uri uri = Uri.parse(normalizedUr);
        final Set<String> keys = uri.getQueryParameterNames();
        if (!keys.contains("m2w")) {
            normalizedUr = AppUtils.replaceQueryParameter(normalizedUr, "m2w", "").toString();
        }

        normalizedUr = AppUtils.replaceQueryParameter(normalizedUr, "_rdr", "").toString();
        normalizedUr = AppUtils.replaceQueryParameter(normalizedUr, "_rdc", "11").toString();
        if(normalizedUr.startsWith("http://")){
            normalizedUr = normalizedUr.replace("http://","https://");
        }else if (!normalizedUr.startsWith("http")){
            normalizedUr = "https://"+normalizedUr;

        }
        // No // prefix here, so fb.com/ is replaced anywhere in the string, not only in the host.
        normalizedUr = normalizedUr.replace("fb.com/", "facebook.com/");

        normalizedUr = normalizedUr.replace("//facebook.com/", "//m.facebook.com/");
        normalizedUr = normalizedUr.replace("//www.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//web.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//mobile.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//mbasic.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//m.fa", "//web.fa");
        return normalizedUr;
    }

    /**
     * Unlike normalizeMobileUrl, this removes _rdr instead of emptying it, adds no m2w and ends on
     * the mobile. host. For example, host fb.com with path /page ends as host mobile.facebook.com
     * with /page?_rdc=11.
     */
    public static String normalizeFacebookUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String normalizedUr = url.trim();
        if (normalizedUr.endsWith("/")) {
            normalizedUr = normalizedUr.substring(0, normalizedUr.length() - 1);
        }
        normalizedUr = normalizedUr.replace(" ", "+");

        normalizedUr = AppUtils.removeQueryParameter(normalizedUr, "_rdr").toString();
        normalizedUr = AppUtils.replaceQueryParameter(normalizedUr, "_rdc", "11").toString();
        if(normalizedUr.startsWith("http://")){
            normalizedUr = normalizedUr.replace("http://","https://");
        }else if (!normalizedUr.startsWith("http")){
            normalizedUr = "https://"+normalizedUr;

        }
       // The check is case-insensitive, so a URL already on this host skips the host rewrites and
       // keeps its original letter case.
       if(normalizedUr.toLowerCase().startsWith("https://mobile.facebook.com/")){
           return  normalizedUr;
        }
        normalizedUr = normalizedUr.replace("//fb.com/", "//facebook.com/");

        normalizedUr = normalizedUr.replace("//facebook.com/", "//m.facebook.com/");
        normalizedUr = normalizedUr.replace("//www.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//web.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//mbasic.fa", "//m.fa");
        normalizedUr = normalizedUr.replace("//m.fa", "//mobile.fa");
        return normalizedUr;
    }

    public static void queueDownload(String url, Activity activity) {

        // A null or finishing activity is recorded and nothing is queued, because the toast below
        // needs the activity.
        if(activity==null||activity.isFinishing()) {

            FirebaseCrashlytics.getInstance().recordException(new Exception("Died while attempting to download from url"));
            return;
        }
        Intent download = new Intent(activity.getApplicationContext(), DownloadService.class);
        download.putExtra("action_type", 6);
        download.putExtra("video_url", url);
        // Starts DownloadService as a foreground service with action_type 6 and the URL. On
        // Android 8.0 and later the service must then call startForeground promptly.
        androidx.core.content.ContextCompat.startForegroundService(activity.getApplicationContext(), download);
        Toast.makeText(activity, activity.getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();

    }
}
