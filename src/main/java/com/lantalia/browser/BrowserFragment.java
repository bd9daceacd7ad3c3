/*
 * Hosts a WebView that browses the mobile site and turns taps on inline videos into a choice to
 * download, stream or close. Injected JavaScript rewrites each inline-video element so that a
 * click calls processVideo through the "FBDownloader" bridge. mp4 links caught while loading are
 * resolved by fetchVideoUrl on a plain thread with OkHttp, and video ids go to VideoLinkExtractor,
 * which reads the watch page and scrapes SD and HD addresses. Both paths leave their results in
 * the shared sdUrl and hdUrl fields and end in showDownloadDialog, whose buttons act on those
 * fields and then clear them. Connection errors start reactive connectivity checks that reload the
 * page once the network is back. The dialogs, client and views are created in onViewCreated, and
 * every later path uses them without a null check.
 */
package com.lantalia.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.inmobi.ads.InMobiBanner;
import com.lantalia.LinternaGamesApp;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.download.support.MediaScanUtils;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;
import com.lantalia.download.support.WebCookieStore;
import com.lantalia.fbvideodownloader.activities.HelpActivity;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;
import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;

import fb.videocgggft.downloader.video.R;

import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserFragment extends BaseFragment {

//   region Declaration

  private final String MOBILE_FACEBOOK_HOME_PAGE = "https://mobile.facebook.com";

  private ProgressBar progressBar;
  private WebView webView;
  private MenuItem removeAdsItem;
  private RatingPrompt ratingPrompt;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Set once onLoadResource has injected the videoFetcher script for the current page. It is reset
   * on page start, page finish, a load error and each intercepted link, so the next resource load
   * injects it again.
   */
  private boolean videoScriptInjected = false;
  /**
   * True when the desktop user agent was chosen (KitKat and newer). When false,
   * shouldOverrideUrlLoading stops loading and steps back before opening an external link.
   */
  private boolean desktopUserAgent = true;

  /**
   * Pending answers to the page's file chooser. onActivityResult checks uploadCallback first, then
   * filePathCallback, answers that one, and sets it to null.
   */
  private ValueCallback<Uri> uploadCallback;
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * File address handed to the camera as EXTRA_OUTPUT. It is returned to the page when an OK
   * result arrives without an intent.
   */
  private Uri picUri;

  private InMobiBanner bannerAd;
  private LinearLayout hdChoiceLayout;

  /**
   * Built once in onViewCreated and then reused with show and cancel.
   */
  private AlertDialog downloadDialog;
  private AlertDialog errorDialog;
  private ProgressDialog loadingDialog;

  /**
   * Built in onViewCreated with the WebView-backed cookie jar and redirect following.
   * executeRequest uses it for each mp4 lookup.
   */
  private OkHttpClient httpClient;
  /**
   * True from onPause, and from onDestroy, until onResume. While it is set, retry results defer
   * their reload and external links are not opened.
   */
  private boolean paused = false;
  /**
   * One-shot flag set on logout. The next onPageFinished clears the back stack and resets it.
   */
  private boolean clearHistoryOnLoad = false;
  /**
   * Set when a reload falls due while paused or with no activity. onResume performs the reload
   * once and clears the flag.
   */
  private boolean reloadOnResume = false;

  /**
   * retrySubscription holds a one-off connectivity check started when errorSubscription, the
   * ongoing observer started after a load error, reports no connection. onReceivedError starts a
   * new observer only while both are null.
   */
  private io.reactivex.disposables.Disposable retrySubscription;
  private io.reactivex.disposables.Disposable errorSubscription;
  /**
   * Socket-based check against the home page host, built once in onViewCreated for retryLoad.
   */
  private com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings retryCheckSettings;

  /**
   * Volatile because processVideo writes these on the JavaScript bridge thread while dialog
   * handlers and the extractor read them on the main thread.
   */
  private volatile String sdUrl = null;
  private volatile String hdUrl = null;

  /**
   * True once progress reaches 100 or onPageFinished runs. onReceivedError ignores errors while it
   * is set.
   */
  private boolean pageLoaded = false;

  private boolean stopOnResume = false;
  /**
   * Address currently being resolved by fetchVideoUrl. A repeat of it is dropped until
   * executeRequest clears it, or until an early return in fetchVideoUrl does.
   */
  private volatile String lastDetectedUrl = null;

  /**
   * Counts calls to initInMobiBanner while the SDK is not ready. Only the first failure is
   * reported, and no retry is scheduled once the count reaches 30.
   */
  private int inmobiRetryCount = 0;

//   endregion

//   region Download Dialog

  private void dismissErrorDialog(DialogInterface dialog, int which) {
    // Neutral-button handler of the error dialog. The activity check keeps cancel from running
    // against a finishing activity.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    errorDialog.cancel();
  }

  /**
   * Queues the HD address, falling back to SD. Each dialog button except Watch runs the same ad
   * rule: when the rating prompt can be shown, only the interstitial counter ticks; otherwise an
   * interstitial is shown.
   */
  private void onHdChoiceClicked(View v) {
    if (activity == null || activity.isFinishing()) {
      return;
    }

    if (ratingPrompt.canRate(activity)) {
      InterstitialAds.tick();
    } else {
      InterstitialAds.showInterstitial(activity);
    }

    // Without an HD address the SD one is queued instead. With neither, the dialog closes and
    // nothing is queued.
    if (hdUrl == null) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("HD Url is null when HD clicked"));

      if (sdUrl == null) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("SD & HD Url are null when HD clicked"));
        downloadDialog.cancel();
        return;
      } else {
        hdUrl = sdUrl;
      }
    }

    AppUtils.queueDownload(hdUrl, activity);

    // Both addresses are cleared after use so that the next video starts from an empty state and
    // showDownloadDialog cannot reuse them.
    sdUrl = null;
    hdUrl = null;
    downloadDialog.cancel();
  }

  private void onSdChoiceClicked(View v) {
    if (activity == null || activity.isFinishing()) {
      return;
    }

    if (ratingPrompt.canRate(activity)) {
      InterstitialAds.tick();
    } else {
      InterstitialAds.showInterstitial(activity);
    }

    // SD is required. A null value closes the dialog after reporting and leaves hdUrl untouched.
    if (sdUrl == null) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("SD Url is null when clicked"));
      downloadDialog.cancel();
      return;
    }

    AppUtils.queueDownload(sdUrl, activity);

    sdUrl = null;
    hdUrl = null;
    downloadDialog.cancel();
  }

  /**
   * Streams instead of downloading. The counter ticks before the activity check, and
   * VideoPlayerActivity receives both addresses, where hd_url may be null, with online_streaming
   * set to true.
   */
  private void onWatchChoiceClicked(View v) {
    InterstitialAds.tick();

    if (activity == null || activity.isFinishing()) {
      return;
    }

    if (sdUrl == null) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("SD Url is when clicked"));
      downloadDialog.cancel();
      return;
    }

    Intent intent = new Intent(activity, VideoPlayerActivity.class);
    intent.putExtra("sd_url", sdUrl);
    intent.putExtra("hd_url", hdUrl);
    intent.putExtra("online_streaming", true);
    startActivity(intent);

    sdUrl = null;
    hdUrl = null;

    // The activity is checked again because startActivity may have moved it towards finishing
    // before the dialog is cancelled.
    if (activity != null && !activity.isFinishing()) {
      downloadDialog.cancel();
    }
  }

  private void onCloseDialogClicked(View v) {
    if (activity == null || activity.isFinishing()) {
      return;
    }

    if (ratingPrompt.canRate(activity)) {
      InterstitialAds.tick();
    } else {
      InterstitialAds.showInterstitial(activity);
    }

    // Closing discards both addresses, so a later tap must look the video up again.
    sdUrl = null;
    hdUrl = null;
    downloadDialog.cancel();
  }

//   endregion

//   region Action bar menu

  private void onLogoutCookiesCleared(Boolean value) {
    // Callback of removeAllCookies once the cookies are gone. The Boolean result is not used; the
    // home page loads with the history flag set so onPageFinished clears the old session's back
    // stack.
    clearHistoryOnLoad = true;
    webView.loadUrl(MOBILE_FACEBOOK_HOME_PAGE);
  }

//   endregion

//   region WebView management

  private void stopRefreshing() {
    // Used both as the delayed end of reloadPage and as a plain method reference.
    swipeRefresh.setRefreshing(false);
  }

  /**
   * Swipe-to-refresh listener. It reloads the current address, or the home page when there is
   * none, by going through about:blank first, and stops the spinner after a fixed one second
   * instead of waiting for the page.
   */
  private void reloadPage() {
    webView.stopLoading();

    String url = webView.getUrl();

    if (url == null || url.isEmpty()) {
      url = MOBILE_FACEBOOK_HOME_PAGE;
    }

    webView.stopLoading();
    webView.loadUrl("about:blank");
    webView.loadUrl(url);
    new Handler().postDelayed(this::stopRefreshing, 1000);
  }

  // Decodes the redirect link and keeps only the value of its "src" parameter
  private String extractDirectUrl(String videoPageUrl) {
    String modifiedURL = null;

    try {
      modifiedURL = videoPageUrl.replace("%3A", ":")
          .replace("%2F", "/")
          .replace("%26", "&")
          .replace("%3F", "?")
          .replace("%3D", "=")
          .replace("?src=", " cut1 ")
          .replace("%25", "%");

      modifiedURL = modifiedURL.substring(modifiedURL.indexOf(" cut1 ") + 6);
      modifiedURL = modifiedURL.replace("&source=", " cut ");

      if (modifiedURL.contains(" cut ")) {
        modifiedURL = modifiedURL.substring(0, modifiedURL.indexOf(" cut "));
      }

      return modifiedURL;
    } catch (Exception exception) {
      // On any exception the untouched input is returned, and the partly converted string is
      // reported with it.
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("GetDirectURL failed, original: " + videoPageUrl
              + " modified: "
              +
              modifiedURL));
      return videoPageUrl;
    }
  }

  /**
   * DownloadListener target, taking the listener's five arguments; only url is read. mp4 addresses
   * go to AppUtils.queueDownload, and any other file goes straight to the system DownloadManager.
   */
  private void downloadFile(String url, String userAgent, String contentDisposition,
      String mimeType, long contentLength) {
    try {
      if (activity == null || activity.isFinishing()) {
        return;
      }

      // The public Downloads folder is created ahead of the request so that the DownloadManager
      // destination exists.
      File downloadsFolder = Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DOWNLOADS);
      downloadsFolder.mkdirs();

      if (AppUtils.isMp4Url(url)) {
        AppUtils.queueDownload(url, activity);
      } else {
        Uri link = Uri.parse(url);
        // The name is the last path segment, so "/files/report.pdf" is saved as "report.pdf" in
        // Downloads and shown as the request's description.
        String filename = FilenameUtils.getName(link.getPath());
        DownloadManager downloadManager = androidx.core.content.ContextCompat.getSystemService(activity,
            DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(link).setAllowedOverRoaming(
            true).setTitle("Downloading").setDescription(filename).setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager.enqueue(request);
      }
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);

      // If any step above throws, the address is handed to whatever app handles ACTION_VIEW; a
      // failure there is only reported.
      try {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      } catch (Exception ignored) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ignored);
      }
    }
  }

//   endregion

  private void dismissProgressDialog() {
    // Posted to the main thread by parseVideoResponse when the lookup fails.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    loadingDialog.cancel();
  }

  /**
   * Receives the address resolved by parseVideoResponse on the main thread. If the download dialog
   * is already up, sdUrl is replaced only when it does not already hold an mp4 address; otherwise
   * the WebView steps back one entry and the dialog opens.
   */
  private void onSdUrlReady(final String url) {
    if (activity == null || activity.isFinishing()) {
      return;
    }

    loadingDialog.cancel();

    if (downloadDialog.isShowing()) {
      if (AppUtils.isMp4Url(sdUrl)) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Download dialog showing while sd_url is correct"));
      } else {
        sdUrl = url;
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Download dialog showing while sd_url is not valid"));
      }
    } else {
      sdUrl = url;
      webView.goBack();
      showDownloadDialog();
    }
  }

  /**
   * Posted from processVideo. The loading dialog is shown here, and onPreExecute shows it again,
   * before the extractor is started on the same id.
   */
  private void startVideoLinkExtraction(String videoId) {
    try {
      loadingDialog.show();
      new VideoLinkExtractor(this, videoId).execute();
    } catch (Exception e) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Dismisses first because showDownloadDialog returns early when its dialog is already showing
   * with sdUrl set.
   */
  private void showDownloadOptions() {
    dismissDialogs();
    showDownloadDialog();
  }

//   region Utils

  private void initInMobiBanner() {
    // Loads the banner once the SDK reports ready. Until then it retries every 10 seconds on the
    // main looper; the count reaches 1 on the first call and 30 on the thirtieth, so at most 29
    // retries follow.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    // A banner that already exists is left alone, which also stops a queued retry from loading it
    // twice.
    if (bannerAd != null) {
      return;
    }

    if (LinternaGamesApp.inMobiInitialized) {
      bannerAd = getView().findViewById(R.id.browser_inmobi_banner);
      bannerAd.load();
    } else {
      bannerAd = null;

      if (inmobiRetryCount++ == 0) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Initializing InMobiBanner failed"));
      }

      if (inmobiRetryCount < 30) {
        Handler handler = new Handler(activity.getApplicationContext()
            .getMainLooper());
        handler.postDelayed(this::initInMobiBanner, 10000);
      }
    }
  }

  /**
   * Runs on the worker thread from fetchVideoUrl; synchronized so that two lookups do not
   * interleave. The response is checked first, then those from priorResponse() and networkResponse(). The first one whose
   * content type contains "video/" gives the address, and the original request address is the
   * fallback. The result is passed to the main thread.
   */
  private synchronized void parseVideoResponse(Response response,
      Request request) {
    // The response is closed even when the fragment has gone, so the connection is released.
    if (activity == null || activity.isFinishing()) {
      if (response != null) {
        response.close();
      }

      return;
    }

    if (response == null || !response.isSuccessful()) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("response wasn't successful"));
      if (response != null) {
        response.close();
      }
      activity.runOnUiThread(this::dismissProgressDialog);
    } else {
      String resolvedUrl = null;
      List<Response> responses = new ArrayList<Response>();

      responses.add(response);
      // priorResponse is the response that led to the last redirect, and networkResponse the one
      // taken from the network rather than the cache. Either may be null, which the loop below
      // skips.
      responses.add(response.priorResponse());
      responses.add(response.networkResponse());

      Response selectedResponse = null;

      for (Response candidate : responses) {
        if (candidate != null) {
          // The "" default keeps a missing header from producing null. For example, a page address
          // that redirects to a CDN serving video/mp4 resolves to the CDN address.
          if (candidate.header("content-type", "").toLowerCase().contains("video/")) {
            selectedResponse = candidate;
            break;
          }
        }
      }

      if (selectedResponse != null) {
        resolvedUrl = selectedResponse.request()
            .url()
            .toString();
      }

      if (resolvedUrl == null || resolvedUrl.isEmpty()) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Local video url is null when retrieved from responses"));
        // The address that was asked for is used as a last resort, so onSdUrlReady always receives
        // a non-empty string.
        resolvedUrl = request.url()
            .toString();
      }

      if (response.body() != null) {
        response.close();
      }

      String finalResolvedUrl = resolvedUrl;
      // A copy is taken because the lambda needs an effectively final variable.
      activity.runOnUiThread(() -> onSdUrlReady(finalResolvedUrl));
    }
  }

  /**
   * Synchronized with parseVideoResponse. If the dialog is already up with sdUrl set, nothing
   * changes. If sdUrl is null, hdUrl is cleared and nothing is shown, so neither button can act on
   * a stale HD address.
   */
  private synchronized void showDownloadDialog() {
    InterstitialAds.tick();

    if (downloadDialog.isShowing()) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception(
          "tried to show download dialog when another one is already visible"));

      if (sdUrl != null) {
        return;
      }
    }

    if (sdUrl == null) {
      hdUrl = null;

      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("Show download dialog while sd_url is null"));
      return;
    }

    if (activity == null || activity.isFinishing()) {
      return;
    }

    try {
      // The HD row appears only when a non-empty hdUrl exists, so a tap on HD normally has an
      // address to queue.
      if (hdUrl == null || hdUrl.isEmpty()) {
        hdChoiceLayout.setVisibility(View.GONE);
      } else {
        hdChoiceLayout.setVisibility(View.VISIBLE);
      }

      downloadDialog.show();
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }

  /**
   * Offers a gallery pick with camera capture as an extra choice. The camera writes to
   * Pictures/IMG_<timestamp>.jpg through picUri, and request code 1234 is matched in
   * onActivityResult.
   */
  private void launchImageChooser() {
    String folder;

    folder = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
    String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss",
        Calendar.getInstance(
            Locale.getDefault())) + ".jpg";

    picUri = Uri.fromFile(new File(folder + fileName));

    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

    Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Image Chooser");
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intent});

    startActivityForResult(chooser, 1234);
  }

  /**
   * Has MediaScanUtils index the file at picUri so that a new camera photo shows in the gallery. A
   * failure, such as a null picUri, is only reported.
   */
  private void scanSavedImage() {
    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scanIntent.setData(picUri);

    try {
      MediaScanUtils.scanMedia(activity.getApplicationContext(),
          picUri.getPath());
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }

  /**
   * A gallery pick returns its Uri in the intent's data, while a camera capture can return no
   * intent, in which case picUri is sent. The callback is cleared afterwards, so each chooser
   * request gets exactly one answer.
   */
  private void handleFileChooserResult(int resultCode, Intent intent) {
    if (Activity.RESULT_OK == resultCode) {
      scanSavedImage();

      if (intent != null) {
        Uri dataUri = intent.getData();

        if (dataUri != null) {
          Uri[] results = new Uri[]{dataUri};
          filePathCallback.onReceiveValue(results);
        } else {
          filePathCallback.onReceiveValue(null);
        }
      } else {
        filePathCallback.onReceiveValue(new Uri[]{picUri});
      }
    } else {
      filePathCallback.onReceiveValue(null);
    }

    filePathCallback = null;
  }

  /**
   * Single-Uri form of handleFileChooserResult for uploadCallback, with the same camera fallback
   * and the same clearing.
   */
  private void handleUploadResult(int resultCode, Intent intent) {
    if (Activity.RESULT_OK == resultCode) {
      scanSavedImage();

      if (intent != null) {
        Uri dataUri = intent.getData();
        uploadCallback.onReceiveValue(dataUri);
      } else {
        uploadCallback.onReceiveValue(picUri);
      }
    } else {
      uploadCallback.onReceiveValue(null);
    }

    uploadCallback = null;
  }

//  endregion

//  region Related methods

  private void fetchVideoUrl(String url, String userAgent) {
    // Called on the main thread from the WebView client. The activity check clears
    // lastDetectedUrl, so the address can be tried again later.
    if (activity == null || activity.isFinishing()) {
      lastDetectedUrl = null;
      return;
    }

    // Repeats of the address being looked up are ignored, compared without case.
    if (url.equalsIgnoreCase(lastDetectedUrl)) {
      return;
    }
    lastDetectedUrl = url;

    // While the dialog is up with an mp4 sdUrl already present, the lookup is dropped and the
    // address unlocked.
    if (downloadDialog.isShowing()) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("Download dialog is showing when advanced video detector is called"));

      if (AppUtils.isMp4Url(sdUrl)) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Download dialog is showing but sd_url is not valid url"));
        lastDetectedUrl = null;
        return;
      }
    }

    dismissDialogs();
    loadingDialog.show();

    // Flushing first makes getCookie return the WebView's newest cookies; flush exists only from
    // Lollipop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance()
          .flush();
    }

    // The WebView's cookies and user agent are copied onto the request so the server sees the same
    // session as the page. getCookie returns null when there are none.
    String cookies = CookieManager.getInstance()
        .getCookie(url);
    Request request;

    // The request is sent uncached so that the final video address is resolved
    if (cookies != null && !cookies.isEmpty()) {
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.addHeader("User-Agent", userAgent);
      requestBuilder.addHeader("Cookie", cookies);
      okhttp3.CacheControl.Builder cacheBuilder = new okhttp3.CacheControl.Builder();
      cacheBuilder.noCache();
      requestBuilder.cacheControl(cacheBuilder.build());
      request = requestBuilder.build();
    } else {
      // Same request as above without the Cookie header.
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.addHeader("User-Agent", userAgent);
      okhttp3.CacheControl.Builder cacheBuilder = new okhttp3.CacheControl.Builder();
      cacheBuilder.noCache();
      requestBuilder.cacheControl(cacheBuilder.build());
      request = requestBuilder.build();
    }

    // execute blocks, so it runs on its own thread. parseVideoResponse then moves the result back
    // to the main thread.
    new Thread(() -> executeRequest(request)).start();
  }

  /**
   * On IOException, a null response makes parseVideoResponse dismiss the loading dialog.
   * lastDetectedUrl is cleared after either outcome so that the same address can be looked up
   * again.
   */
  private void executeRequest(Request request) {
    try {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

      parseVideoResponse(response, request);
    } catch (IOException exception) {
      exception.printStackTrace();
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
      parseVideoResponse(null, request);
    }
    lastDetectedUrl = null;
  }

//  endregion

//  region Dialogs Methods

  private void createErrorDialog() {
    // Not cancelable, so only the neutral button closes it. retryLoad shows it when the connection
    // is down.
    errorDialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity).create();
    errorDialog.setTitle(getString(android.R.string.dialog_alert_title));
    errorDialog.setMessage(getString(R.string.error_desc));

    errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
        getString(R.string.confirm_ok),
        this::dismissErrorDialog);

    errorDialog.setCancelable(false);
  }

  /**
   * Four rows are wired to their handlers, and hdChoiceLayout is kept so that showDownloadDialog
   * can hide the HD row. Back presses and outside touches cannot close it.
   */
  private void createDownloadDialog() {
    com.google.android.material.dialog.MaterialAlertDialogBuilder dlgAlert = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);

    View view = getLayoutInflater().inflate(R.layout.download_dialog, null);

    hdChoiceLayout = view.findViewById(R.id.hd_choice);
    hdChoiceLayout.setOnClickListener(this::onHdChoiceClicked);

    view.findViewById(R.id.sd_choice).setOnClickListener(this::onSdChoiceClicked);
    view.findViewById(R.id.watch_choice).setOnClickListener(this::onWatchChoiceClicked);
    view.findViewById(R.id.close_dialog).setOnClickListener(this::onCloseDialogClicked);

    dlgAlert.setView(view);
    dlgAlert.setCancelable(false);
    downloadDialog = dlgAlert.create();
    downloadDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Uncancelable progress dialog shown during every lookup. It is closed by dismissDialogs,
   * dismissProgressDialog or onSdUrlReady.
   */
  private void createLoadingDialog() {
    loadingDialog = new ProgressDialog(activity);
    loadingDialog.setCancelable(false);
    loadingDialog.setMessage(getString(R.string.fetch_video_url));
    loadingDialog.setCanceledOnTouchOutside(false);
  }

//  endregion

//  region Overriding Base Fragment

  @Override
  public boolean dismissDialogs() {
    // Returns true when at least one dialog object exists, whether or not it was visible, and also
    // when a cancel throws. It returns false before onViewCreated has built them or when the
    // activity is gone.
    if (activity == null || activity.isFinishing()) {
      return false;
    }

    boolean result = false;

    try {
      if (downloadDialog != null) {
        downloadDialog.cancel();
        result = true;
      }

      if (errorDialog != null) {
        errorDialog.cancel();
        result = true;
      }

      if (loadingDialog != null) {
        loadingDialog.cancel();
        result = true;
      }
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
      result = true;
    }

    return result;
  }

  /**
   * Opens a link handed to the app. The URL constructor validates it; a malformed one leaves url
   * null, and nothing is loaded.
   */
  @Override
  public void handleIntent(Intent intent) {
    Uri intentData = intent.getData();
    String url = null;

    if (intentData != null) {
      try {
        url = new URL(intentData.toString()).toString();
      } catch (MalformedURLException e) {
        e.printStackTrace();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    if (url != null && !url.isEmpty()) {
      url = AppUtils.normalizeFacebookUrl(url);

      webView.stopLoading();
      webView.loadUrl("about:blank");
      webView.loadUrl(url);
    }
  }

  /**
   * Back navigation stays inside the WebView's history. With none left, the activity's exit dialog
   * is shown.
   */
  @Override
  public void goBack() {
    if (webView.canGoBack()) {
      webView.stopLoading();
      webView.goBack();
    } else {
      if (activity != null && !activity.isFinishing()) {
        activity.showExitDialog();
      }
    }
  }

  /**
   * Separate try blocks let one update succeed when the other target does not exist yet, such as a
   * null banner or a menu not yet inflated.
   */
  @Override
  public void onAdStateChanged(boolean isAdFree) {
    try {
      bannerAd.setVisibility(isAdFree ? View.GONE : View.VISIBLE);
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
    }

    try {
      removeAdsItem.setVisible(!isAdFree);
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // 1234 is the code launchImageChooser uses. A result with no pending callback only shows an
    // error toast.
    if (requestCode == 1234) {
      if (uploadCallback != null) {
        handleUploadResult(resultCode, intent);
      } else if (filePathCallback != null) {
        handleFileChooserResult(resultCode, intent);
      } else if (activity != null && !activity.isFinishing()) {
        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /**
   * Keeps the remove-ads item so that onAdStateChanged can hide it.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.browser_menu, menu);

    removeAdsItem = menu.findItem(R.id.remove_ads);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_browser, container, false);
  }

  /**
   * Without an activity, only the superclass runs. Otherwise the WebView and banner are destroyed,
   * paused is set so that pending retry results defer, and both subscriptions are disposed before
   * the dialogs close.
   */
  @Override
  public void onDestroy() {
    if (activity == null) {
      super.onDestroy();
      return;
    }

    if (webView != null) {
      webView.destroy();
    }

    if (bannerAd != null) {
      bannerAd.destroy();
    }

    paused = true;

    if (retrySubscription != null && !retrySubscription.isDisposed()) {
      retrySubscription.dispose();
      retrySubscription = null;
    }

    if (errorSubscription != null && !errorSubscription.isDisposed()) {
      errorSubscription.dispose();
      errorSubscription = null;
    }

    dismissDialogs();
    super.onDestroy();
  }

  /**
   * Returns true, as handled, for every known item and even when the activity is gone, and false
   * for unknown ids so the host can handle them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (activity == null || activity.isFinishing()) {
      return true;
    }

    String currentUrl;

    switch (item.getItemId()) {
      case R.id.action_refresh_webview:
        if (webView != null) {
          webView.stopLoading();

          // Same reload as reloadPage, without the spinner.
          currentUrl = webView.getUrl();

          if (currentUrl == null || currentUrl.isEmpty()) {
            currentUrl = MOBILE_FACEBOOK_HOME_PAGE;
          }

          webView.stopLoading();
          webView.loadUrl("about:blank");
          webView.loadUrl(currentUrl);
        }

        return true;
      case R.id.action_logout:
        webView.stopLoading();
        // On Lollipop and newer, cookie removal is asynchronous, so the home page loads in
        // onLogoutCookiesCleared. Older versions remove them at once and load directly.
        clearHistoryOnLoad = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance()
              .removeAllCookies(this::onLogoutCookiesCleared);
        } else {
          CookieManager.getInstance()
              .removeAllCookie();
          clearHistoryOnLoad = true;
          webView.loadUrl(MOBILE_FACEBOOK_HOME_PAGE);
        }

        InterstitialAds.showInterstitial(getActivity());
        return true;
      // Both help ids open the same screen.
      case R.id.action_help_browser:
      case R.id.action_help:
        Intent help = new Intent(activity, HelpActivity.class);
        startActivity(help);
        return true;
      case R.id.action_privacy_policy:
        AppUtils.openPrivacyPolicy(activity);
        return true;
      case R.id.action_more_apps:
        AppUtils.openDeveloperPage(activity);
        return true;
      case R.id.action_exit:
        if (activity != null && !activity.isFinishing()) {
          activity.showExitDialog();
        }
        return true;
      case R.id.action_share:
        AppUtils.shareApp(activity);
        return true;
      case R.id.web_version:
        AppUtils.openWebsite(activity);
        return true;
      case R.id.facebook_page:
        AppUtils.openFacebookPage(activity);
        return true;
      case R.id.remove_ads:
        AppUtils.purchaseRemoveAdsFromHost(this);
        return true;
    }
    return false;
  }

  /**
   * Pauses the WebView and banner and sets paused, which the retry and external-link paths read.
   */
  @Override
  public void onPause() {
    paused = true;

    if (webView != null) {
      webView.onPause();
    }

    if (bannerAd != null) {
      bannerAd.pause();
    }

    super.onPause();
  }

  /**
   * Clears paused, then performs any reload that came due while paused. When stopOnResume is set,
   * it also stops loading and steps back once.
   */
  @Override
  public void onResume() {
    super.onResume();

    paused = false;

    if (bannerAd != null) {
      bannerAd.resume();
    }

    if (webView != null) {
      webView.onResume();

      if (reloadOnResume) {
        reloadOnResume = false;
        webView.reload();
      }

      if (stopOnResume) {
        stopOnResume = false;
        webView.stopLoading();

        if (webView.canGoBack()) {
          webView.goBack();
        }
      }
    }
  }

  /**
   * The WebView's history goes into the same bundle; onViewCreated and onViewStateRestored restore
   * it.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    if (webView != null) {
      webView.saveState(outState);
    }

    super.onSaveInstanceState(outState);
  }

  /**
   * Sets up the HTTP client, banner, dialogs, WebView settings, cookies, clients and retry
   * settings, then loads the first page. The dialogs and settings exist before any page loads,
   * because the WebView callbacks use them.
   */
  @Override
  @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ratingPrompt = RatingPromptHolder.getRatingPrompt(activity.getApplicationContext());

    CookieJar cookieManager;

    // If the cookie store cannot be built, the client is created with CookieJar.NO_COOKIES instead, so requests
    // can still be made.
    try {
      cookieManager = new WebCookieStore();
    } catch (Exception ex) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
      cookieManager = CookieJar.NO_COOKIES;
    }

    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.cookieJar(cookieManager);
    // Redirects are followed so that parseVideoResponse sees the final response along with the one
    // before it. Connect attempts give up after 10 seconds.
    builder.followRedirects(true);
    builder.followSslRedirects(true);
    builder.retryOnConnectionFailure(true);
    builder.connectTimeout(10, TimeUnit.SECONDS);

    httpClient = builder.build();
    // Lifts the dispatcher's caps on concurrent asynchronous calls, both overall and per host.
    httpClient.dispatcher().setMaxRequests(Integer.MAX_VALUE);
    httpClient.dispatcher().setMaxRequestsPerHost(Integer.MAX_VALUE);

    // Cleared so that the guard in initInMobiBanner does not skip the load.
    bannerAd = null;
    initInMobiBanner();

    progressBar = view.findViewById(R.id.progressBar);
    swipeRefresh = view.findViewById(R.id.browserSwipeRefreshLayout);
    webView = view.findViewById(R.id.webView1);

    createDownloadDialog();
    createErrorDialog();
    createLoadingDialog();

    swipeRefresh.setOnRefreshListener(this::reloadPage);

    WebSettings webSettings = webView.getSettings();
    webSettings.setAppCacheEnabled(true);
    webSettings.setAppCachePath(activity.getCacheDir()
        .toString());
    webSettings.setDomStorageEnabled(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setSavePassword(true);
    webSettings.setSaveFormData(true);

    webSettings.setPluginState(WebSettings.PluginState.ON);
    // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale and goes to the
    // network only on a miss.
    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    // Exposes this fragment to page scripts as window.FBDownloader. The injected scripts call its
    // processVideo method.
    webView.addJavascriptInterface(this, "FBDownloader");

    webView.setDownloadListener(this::downloadFile);

    // KitKat and newer send a desktop user agent and older versions a mobile one; desktopUserAgent
    // records which was chosen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webSettings.setUserAgentString(
          "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko)" +
              " " +
              "Chrome/46.0.2490.71 Safari/537.36");
      desktopUserAgent = true;
    } else {
      webSettings.setUserAgentString(
          "Mozilla/5.0 (Linux; U; Android 2.2; en-gb; Nexus One Build" +
              "/FRF50)" +
              " " +
              "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
      desktopUserAgent = false;
    }

    // CookieSyncManager keeps cookies in sync on older versions. From Lollipop, third-party
    // cookies are off by default and are turned on here.
    CookieSyncManager.createInstance(activity);
    CookieManager.getInstance()
        .setAcceptCookie(true);
    CookieSyncManager.getInstance()
        .startSync();

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance()
          .acceptThirdPartyCookies(webView);
    }

    webView.setWebViewClient(new BrowserWebViewClient());
    webView.setWebChromeClient(new BrowserChromeClient());

    swipeRefresh.bringToFront();
    webView.bringToFront();
    webView.setFocusableInTouchMode(true);
    webView.setFocusable(true);

    com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.Builder configBuilder = com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.builder();
    configBuilder.host(MOBILE_FACEBOOK_HOME_PAGE);
    configBuilder.strategy(new com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy());
    retryCheckSettings = configBuilder.build();

    // Saved history is restored when there is some. Otherwise the activity may open a pending tab
    // in this fragment, and the home page loads only when it does not.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else if (!activity.navigateToPendingTab(this)) {
      webView.loadUrl(MOBILE_FACEBOOK_HOME_PAGE);
    }

    webView.requestFocus();
    webView.requestFocusFromTouch();
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    // The state is restored here as well as in onViewCreated.
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    }
  }

//  endregion

  @JavascriptInterface
  public void processVideo(String videoUrl, String videoId) {
    // Called by page scripts on the WebView's bridge thread, so UI work is posted to the main
    // looper. An empty url with an id still proceeds to extraction; with both empty, nothing
    // happens.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    if (videoUrl == null || videoUrl.isEmpty()) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("Video url is null inside process video"));
      if (videoId == null || videoId.isEmpty()) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("Video id and video url are null inside process video"));
        return;
      }
    }

    // Stored even when empty; the extractor's onPreExecute seeds its SD address from this value.
    sdUrl = videoUrl;

    if (videoId != null && !videoId.isEmpty()) {
      // With a video id, the page is scraped for SD and HD addresses. Without one, the dialog
      // opens on the script's address alone.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(() -> startVideoLinkExtraction(videoId));
    } else {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(this::showDownloadOptions);

      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
          .recordException(new Exception("Video id is null inside process video"));
    }
  }

  /**
   * Chrome client that injects the video-rewriting scripts during loading, drives the progress bar
   * and answers file chooser requests.
   */
  public class BrowserChromeClient extends WebChromeClient {

    /**
     * Keeps the videoFetcher definition to a single injection per load. It is cleared when
     * progress reaches 100.
     */
    boolean fetcherInjected = false;

    /**
     * Falls back to a bundled thumbnail when the platform has no poster, or to a blank 50 by 50
     * ARGB bitmap without an activity. It returns null if anything throws.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
      try {
        Bitmap defaultThumbnail = super.getDefaultVideoPoster();

        if (defaultThumbnail == null) {
          if (activity == null || activity.isFinishing()) {
            defaultThumbnail = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
          } else {
            defaultThumbnail = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.unknown_video_thumbnail);
          }
        }

        return defaultThumbnail;
      } catch (Exception ex) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        return null;
      }
    }

    /**
     * At 100 the page counts as loaded, and the rewrite script runs once more for elements added
     * late. Before that, the first non-zero progress defines window.videoFetcher and makes it the
     * onload handler.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      progressBar.setProgress(newProgress);

      if (newProgress == 100) {
        fetcherInjected = false;

        pageLoaded = true;
        videoScriptInjected = false;
        // For each div whose data-sigil contains "inlineVideo", the script deletes the sigil so
        // the element is not rewritten again, parses its data-store JSON, and sets onclick to pass
        // src and videoID to processVideo.
        view.loadUrl(
            "javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
                "if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;" +
                "var jsonData = JSON.parse(el[i].dataset.store);" +
                "el[i].setAttribute('onclick', " +
                "'window.FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData" +
                "['videoID']+'\");');}}})()");
      } else {
        pageLoaded = false;

        if (!fetcherInjected && newProgress > 0) {
          fetcherInjected = true;

          view.loadUrl(
              "javascript:(window.videoFetcher = function prepareVideo() { var el =" +
                  " document" +
                  ".querySelectorAll('div[data-sigil]');" +
                  "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
                  "if(sigil" +
                  ".indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);" +
                  "var jsonData = JSON.parse(el[i].dataset.store);" +
                  "el[i].setAttribute('onclick', " +
                  "'window.FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData" +
                  "['videoID']+'\");');}}})()");
          // Invokes the handler at once as well as installing it for onload.
          view.loadUrl("javascript:( window.onload = videoFetcher)()");
          String loadedPageUrl = view.getUrl();

          // Loading a page on the web or www host is only reported.
          if (loadedPageUrl != null) {
            if (loadedPageUrl.contains("//web.fa") || loadedPageUrl.contains("//www.fa")) {
              com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                  .recordException(new Exception("Web or WWW was found"));
            }
          }
        }
      }
    }

    /**
     * Returning true tells the WebView that filePathCallback will be answered, which happens in
     * onActivityResult.
     */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
        WebChromeClient.FileChooserParams fileChooserParams) {
      filePathCallback = filePath;
      launchImageChooser();
      return true;
    }
  }

  /**
   * Intercepts every navigation, injects the rewrite scripts as resources load, routes video links
   * to the lookup paths, and drives the connection retry.
   */
  private class BrowserWebViewClient extends WebViewClient {

    /**
     * Result of the one-off check. On true, the page reloads now or after resume, and both
     * subscriptions are disposed and cleared. On false, nothing changes and the observer keeps
     * running.
     */
    private void onRetryResult(WebView view, Boolean result) throws Exception {
      if (result && activity != null && !activity.isFinishing()) {

        if (paused || activity == null || activity.isFinishing()) {
          reloadOnResume = true;
        } else {
          view.onResume();
          view.reload();
        }

        retrySubscription.dispose();
        retrySubscription = null;

        errorSubscription.dispose();
        errorSubscription = null;
      }
    }

    /**
     * On failure the error dialog is shown and a second check is started with retryCheckSettings. On
     * success the page is reloaded, or the reload waits for resume if the activity is gone, and
     * both checks are ended and cleared so that a later error can start a new one.
     */
    private void retryLoad(WebView view, Boolean success) throws Exception {
      // errorSubscription has been assigned by now: emissions are observed on the main thread, so
      // none is delivered before onReceivedError returns.
      if (!success) {
        if (activity == null || activity.isFinishing()) {
          return;
        }

        errorDialog.show();

        // Each offline report replaces retrySubscription with a new one-off check.
        retrySubscription = com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork.checkInternetConnectivity(retryCheckSettings)
            .subscribeOn(Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(result -> onRetryResult(view, result));

      } else {
        if (activity == null || activity.isFinishing()) {
          reloadOnResume = true;
        } else {
          view.reload();
        }

        if (retrySubscription != null) {
          retrySubscription.dispose();
          retrySubscription = null;
        }
        errorSubscription.dispose();
        errorSubscription = null;
      }
    }

    /**
     * Runs for each resource. The videoFetcher script is injected once per page, and the rewrite
     * script runs every time so that elements added later get handlers; elements already done have
     * lost their sigil and are skipped.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);

      if (activity == null || activity.isFinishing()) {
        return;
      }

      if (!videoScriptInjected) {
        view.loadUrl("javascript:(window.videoFetcher = function prepareVideo() { var el = " +
            "document" +
            ".querySelectorAll('div[data-sigil]');" +
            "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
            "if(sigil.indexOf" +
            "('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);" +
            "var jsonData = JSON" +
            ".parse" +
            "(el[i].dataset.store);el[i].setAttribute" +
            "('onclick', 'window.FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData" +
            "['videoID']+'\");');}}})()");

        view.loadUrl("javascript:( window.onload = videoFetcher)()");
        videoScriptInjected = true;
      }

      view.loadUrl("javascript:(function() { var el = document.querySelectorAll" +
          "('div[data-sigil]');" +
          "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
          "if(sigil" +
          ".indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse" +
          "(el[i].dataset" +
          ".store);" +
          "el[i].setAttribute" +
          "('onclick', 'window.FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData" +
          "['videoID']+'\");');}}})()");

      // An mp4 resource is looked up with the WebView's user agent. lastDetectedUrl drops repeats
      // while a lookup is in progress.
      if (AppUtils.isMp4Url(url)) {
        String userAgentString = view.getSettings()
            .getUserAgentString();
        fetchVideoUrl(url, userAgentString);
      }
    }

    /**
     * Marks the page loaded, runs the rewrite script again, and clears history once after logout.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoaded = true;
      videoScriptInjected = false;

      view.loadUrl(
          "javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');" +
              "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf" +
              "('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i]" +
              ".dataset.store);" +
              "el[i].setAttribute('onclick', 'window.FBDownloader.processVideo(\"'+jsonData['src'" +
              "]+'\",\"'+jsonData['videoID']+'\");');}}})()");

      if (clearHistoryOnLoad) {
        clearHistoryOnLoad = false;
        view.clearHistory();
      }

      super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Resets both flags so that errors count again and the next resource load reinjects the
      // script.
      pageLoaded = false;
      videoScriptInjected = false;
      super.onPageStarted(view, url, favicon);
    }

    /**
     * Errors after the page has loaded are ignored. A retry starts only when none is in progress
     * and only for connect or host lookup failures; it observes connectivity and hands each result
     * to retryLoad.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      if (activity == null || activity.isFinishing()) {
        return;
      }

      if (pageLoaded) {
        videoScriptInjected = false;
        return;
      }

      if (errorCode == ERROR_REDIRECT_LOOP) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("redirect loop"));
      }

      if (retrySubscription == null && errorSubscription == null) {
        if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
          videoScriptInjected = false;

          com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.Builder configBuilder = com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings.builder();
          configBuilder.host(MOBILE_FACEBOOK_HOME_PAGE);

          io.reactivex.Observable<Boolean> observable = com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork.observeInternetConnectivity(configBuilder.build());

          errorSubscription = observable
              .subscribeOn(Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(result -> retryLoad(view, result));
        }
      }
    }

    /**
     * Always returns true, so the WebView never loads a link on its own. Links to the same site
     * are normalized and loaded explicitly. An .mp4 link resolves its address and steps back from
     * it. A video_redirect link is decoded here. Any other link is passed to FinestWebView and the
     * view steps back.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Normalized first, so every check below sees the normalized form.
      url = AppUtils.normalizeFacebookUrl(url);

      InterstitialAds.tick();

      videoScriptInjected = false;
      pageLoaded = false;

      if (activity == null || activity.isFinishing()) {
        return true;
      }

      // The page does not open the video itself; its address is resolved, and the view steps back
      // from it.
      if (AppUtils.isMp4Url(url)) {
        String userAgentString = view.getSettings()
            .getUserAgentString();
        fetchVideoUrl(url, userAgentString);

        if (view.canGoBack()) {
          view.goBack();
        }

        return true;
      }

      String lowerUrl = url.toLowerCase();

      // Redirect link for a video. Worked example: "...?src=...&id=789&source=x" gives the id
      // "789", and the first "id=" found anywhere in the link is used.
      if (lowerUrl.contains("facebook.com/video_redirect/?src=")) {
        String videoId = null;

        try {
          Pattern idPattern = Pattern.compile("id=([^&]+)");
          Matcher idMatcher = idPattern.matcher(url);

          if (idMatcher.find()) {
            videoId = idMatcher.group(1);
          }
        } catch (PatternSyntaxException exception) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
        }

        dismissDialogs();
        // The decoded "src" target becomes the SD address before any extraction runs.
        sdUrl = extractDirectUrl(url).trim();

        if (sdUrl == null || sdUrl.isEmpty()) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
              .recordException(new Exception("sd_url is null inside shouldoverrideurlloading"));
        }

        // With an id, the extractor reads the watch page; its onPreExecute takes this sdUrl as the
        // starting SD address.
        if (videoId != null) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance()
                .flush();
          }

          loadingDialog.show();
          new VideoLinkExtractor(BrowserFragment.this, videoId).execute();
        } else {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("videoId is null"));
          hdUrl = null;

          if (sdUrl == null || sdUrl.isEmpty()) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                .recordException(new Exception("sd_url is null and videoId is null"));
            // With no id and no decoded address, the link is loaded as an ordinary page.
            view.loadUrl(url);
          } else {
            showDownloadDialog();
          }
        }

        return true;
      } else if (AppUtils.isFacebookUrl(lowerUrl)) {
        view.loadUrl(url);
        return true;
      } else {
        if (paused || activity == null || activity.isFinishing()) {
          return true;
        }

        // With the mobile user agent, the view also stops and steps back before the external
        // viewer opens.
        if (!desktopUserAgent) {
          view.stopLoading();

          if (view.canGoBack()) {
            view.goBack();
          }
        }

        // The library's Base must be initialized before FinestWebView.Builder is used.
        Base.initialize(activity.getApplicationContext());
        new FinestWebView.Builder(activity).show(url);
        InterstitialAds.showInterstitial(activity);
        view.goBack();
      }

      return true;
    }
  }

  /**
   * Scrapes SD and HD addresses for a video id off the main thread. It holds the fragment weakly,
   * so a destroyed fragment can be collected while the request is in progress; onPostExecute
   * checks for that.
   */
  private static class VideoLinkExtractor extends AsyncTask<Void, Void, Void> {
    //region Declaration

    WeakReference<BrowserFragment> fragmentRef;

    private final String videoId;
    /**
     * Seeded from the fragment's sdUrl in onPreExecute, so extraction only searches for SD when
     * that seed is empty.
     */
    private String sdVideoUrl;
    private String hdVideoUrl;
    private String pageUrl;
    /**
     * Stays null until a page body is read; onPostExecute uses that to choose between the retry
     * dialog and loading the page.
     */
    StringBuilder pageContent = null;

    /**
     * Built in onPreExecute and shown by onPostExecute when no page could be read.
     */
    private AlertDialog retryDialog = null;

    //endregion

    VideoLinkExtractor(BrowserFragment fragment, String id) {
      // The id is the value appended to the watch page address in doInBackground.
      fragmentRef = new WeakReference<>(fragment);
      videoId = id;
    }

    /**
     * "&amp;" is replaced before "&gt;", "&lt;" and "&quot;", so "&amp;quot;" ends as a plain
     * double quote.
     */
    private static String unescapeHtml(String string) {
      return string == null ? null : string.replace("&#123;", "{")
          .replace("&#125;", "}")
          .replace("&amp;", "&")
          .replace("&gt;", ">")
          .replace("&lt;", "<")
          .replace("&quot;", "\"")
          .replace("&apos;", "'");
    }

    /**
     * Opens the page; a video response gives SD directly. Otherwise the body is searched for HD
     * under four keys in a fixed order. SD falls back through og:video, four SD keys and the
     * inline-video JSON, then to HD.
     */
    private void extractVideoUrls(String videoURL) {
      try {
        HttpURLConnection urlConnection = openVideoConnection(videoURL);

        // Without a connection, both addresses keep their current values.
        if (urlConnection == null) return;

        String contentType = urlConnection.getContentType();

        if (contentType != null) {
          contentType = contentType.toLowerCase();

          if (contentType.contains("video/")) {
            // getURL after connecting gives the address actually served, so the SD address is the
            // final hop.
            sdVideoUrl = urlConnection.getURL()
                .toString();
            urlConnection.disconnect();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception(
                "Video content is found inside HDVideoLinkExtractor"));

            return;
          } else if (AppUtils.isMp4Url(videoURL)) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception(
                ".mp4 found in url but content is not video"));
          }
        }

        pageContent = new StringBuilder();
        InputStream inputStream = urlConnection.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        // readLine drops line breaks, so the lines are joined and the patterns never have to cross
        // a newline.
        while ((line = bufferedReader.readLine()) != null) {
          pageContent.append(line);
        }

        inputStream.close();
        bufferedReader.close();
        urlConnection.disconnect();

        if (pageContent == null || pageContent.length() == 0) {
          return;
        }

        String tempUrl = null;

        Pattern pattern = Pattern.compile("hd_src\":\"(.*?)\"");
        Matcher matcher = pattern.matcher(pageContent);

        if (matcher.find()) {
          int mStart = matcher.start();
          int mEnd = matcher.end();
          matcher.reset("");

          tempUrl = pageContent.substring(mStart, mEnd)
              .replace("hd_src\":", "");
        } else {
          // Fallback order: the JSON-quoted keys first, then the unquoted keys found in script
          // literals.
          pattern = Pattern.compile("hd_src_no_ratelimit\":\"(.*?)\"");
          matcher = pattern.matcher(pageContent);

          if (matcher.find()) {
            int mStart = matcher.start();
            int mEnd = matcher.end();
            matcher.reset("");

            tempUrl = pageContent.substring(mStart, mEnd)
                .replace("hd_src_no_ratelimit\":", "");
          } else {
            pattern = Pattern.compile("hd_src:\"(.*?)\"");
            matcher = pattern.matcher(pageContent);

            if (matcher.find()) {
              int mStart = matcher.start();
              int mEnd = matcher.end();
              matcher.reset("");

              tempUrl = pageContent.substring(mStart, mEnd)
                  .replace("hd_src:", "");
            } else {
              pattern = Pattern.compile("hd_src_no_ratelimit:\"(.*?)\"");
              matcher = pattern.matcher(pageContent);

              if (matcher.find()) {
                int mStart = matcher.start();
                int mEnd = matcher.end();
                matcher.reset("");

                tempUrl = pageContent.substring(mStart, mEnd)
                    .replace("hd_src_no_ratelimit:", "");
              }
            }
          }
        }

        // Strips quotes, &amp; and JSON-escaped slashes, then one trailing slash.
        if (tempUrl != null && !tempUrl.isEmpty()) {
          tempUrl = tempUrl.replace("\"", "")
              .replace("&amp;", "&")
              .replace("\\/", "/");

          if (tempUrl.endsWith("/")) {
            tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
          }
        }

        // Null when no key matched, which hides the HD row in the dialog.
        hdVideoUrl = tempUrl;
      } catch (Exception e) {
        e.printStackTrace();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        hdVideoUrl = null;
      }

      if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
        Pattern metaPattern = Pattern.compile("<meta property=\"og:video\"(.+?)\" />");
        Matcher metaMatcher = metaPattern.matcher(pageContent);
        String secondaryUrl = null;

        if (metaMatcher.find()) {
          int metaMatcherStart = metaMatcher.start();
          int metaMatcherEnd = metaMatcher.end();
          metaMatcher.reset("");

          String metaString = pageContent.substring(metaMatcherStart, metaMatcherEnd);
          Pattern mPattern = Pattern.compile("content=\"(.+?)\"");
          Matcher mMatcher = mPattern.matcher(metaString);

          if (mMatcher.find()) {
            int mStart = mMatcher.start();
            int mEnd = mMatcher.end();
            mMatcher.reset("");

            secondaryUrl = metaString.substring(mStart, mEnd);
            secondaryUrl = secondaryUrl.replace("content=", "")
                .replace("\"", "")
                .replace("&amp;", "&");
          }

          // Set even when the tag had no content attribute, in which case the SD search below
          // continues.
          sdVideoUrl = secondaryUrl;
        }

        if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
          String tempVideoUrl = null;
          // For SD, the no-ratelimit keys are tried before plain sd_src, the reverse of the HD
          // order.
          Pattern pattern = Pattern.compile("sd_src_no_ratelimit\":\"(.*?)\"");
          Matcher matcher = pattern.matcher(pageContent);

          if (matcher.find()) {
            int mStart = matcher.start();
            int mEnd = matcher.end();
            matcher.reset("");

            tempVideoUrl = pageContent.substring(mStart, mEnd)
                .replace("sd_src_no_ratelimit\":", "");
          } else {
            pattern = Pattern.compile("sd_src_no_ratelimit:\"(.*?)\"");
            matcher = pattern.matcher(pageContent);

            if (matcher.find()) {
              int mStart = matcher.start();
              int mEnd = matcher.end();
              matcher.reset("");

              tempVideoUrl = pageContent.substring(mStart, mEnd)
                  .replace("sd_src_no_ratelimit:", "");
            } else {
              pattern = Pattern.compile("sd_src\":\"(.*?)\"");
              matcher = pattern.matcher(pageContent);

              if (matcher.find()) {
                int mStart = matcher.start();
                int mEnd = matcher.end();
                matcher.reset("");

                tempVideoUrl = pageContent.substring(mStart, mEnd)
                    .replace("sd_src\":", "");
              } else {
                pattern = Pattern.compile("sd_src:\"(.*?)\"");
                matcher.reset("");
                matcher = pattern.matcher(pageContent);

                if (matcher.find()) {
                  int mStart = matcher.start();
                  int mEnd = matcher.end();
                  matcher.reset("");

                  tempVideoUrl = pageContent.substring(mStart, mEnd)
                      .replace("sd_src:", "");
                }
              }
            }
          }

          if (tempVideoUrl == null || tempVideoUrl.isEmpty()) {
            String html = pageContent.toString();
            String extracted_sd_video_url = findRegexGroup(html,
                "\"([^\"]+)\" data-sigil=\"inlineVideo\"");

            extracted_sd_video_url = unescapeHtml(extracted_sd_video_url);

            try {
              if (extracted_sd_video_url != null && !extracted_sd_video_url.isEmpty()) {
                JSONObject obj = new JSONObject(extracted_sd_video_url);
                tempVideoUrl = obj.getString("src");
              }
            } catch (JSONException ignored) {
            }

            // A percent-encoded address is decoded; a null or undecodable value throws, and the
            // value is kept as it was.
            try {
              tempVideoUrl = URLDecoder.decode(tempVideoUrl, "UTF-8");
            } catch (Exception ignored) {
            }

            try {
              tempVideoUrl = tempVideoUrl.replace("\\", "");
            } catch (Exception ignored) {
            }

            try {
              if (tempVideoUrl == null || tempVideoUrl.isEmpty()) {
                tempVideoUrl = null;
              } else {
                if (!AppUtils.isMp4Url(videoURL)) {
                  com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                      .recordException(new Exception(
                          "no .mp4 in extracted_sd_video_url that is not null"));
                }
              }
            } catch (Exception e) {
              tempVideoUrl = null;
              com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
          }

          sdVideoUrl = tempVideoUrl;
        }

        // SD falls back to HD, which may also be null. A found SD gets the same cleanup as HD.
        if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
          sdVideoUrl = hdVideoUrl;
        } else {
          sdVideoUrl = sdVideoUrl.replace("\"", "")
              .replace("&amp;", "&")
              .replace("\\/", "/");

          if (sdVideoUrl.endsWith("/")) {
            sdVideoUrl = sdVideoUrl.substring(0, sdVideoUrl.length() - 1);
          }
        }
      }
    }

    /**
     * Returns group 1 of the first match, or null when there is none.
     */
    private static String findRegexGroup(String text, String regex) {
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(text);

      try {
        if (matcher.find()) {
          return matcher.group(1);
        }
      } catch (Exception ex) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
      }

      return null;
    }

    /**
     * Negative button of the retry dialog; it only closes the dialog.
     */
    private void onCancelRetry(BrowserFragment fragment, DialogInterface dialog, int which) {
      if (fragment.activity == null || fragment.activity.isFinishing()) {
        return;
      }

      retryDialog.cancel();
    }

    /**
     * An AsyncTask runs only once, so retrying starts a new task for the same id.
     */
    private void onRetry(BrowserFragment fragment, DialogInterface dialog, int which) {
      try {
        if (fragment.activity == null || fragment.activity.isFinishing()) {
          return;
        }

        retryDialog.cancel();
        new VideoLinkExtractor(fragment, videoId).execute();
      } catch (Exception e) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    /**
     * Runs on the worker thread. The watch page address for the id is passed through
     * AppUtils.normalizeMobileUrl before extraction.
     */
    @Override
    protected Void doInBackground(Void... params) {
      pageUrl = "https://web.facebook.com/watch/?v=" + videoId;
      pageUrl = AppUtils.normalizeMobileUrl(pageUrl);

      extractVideoUrls(pageUrl);
      return null;
    }

    // Follows up to five redirects by hand so that cookies are sent on every hop
    protected HttpURLConnection openVideoConnection(String videoURL) {
      // Flushed so that the cookies read for each hop are current.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        CookieManager.getInstance()
            .flush();
      }

      // An address that is already mp4 is opened as is, without cookies, timeouts or the redirect
      // loop. The connection is returned before it connects.
      if (AppUtils.isMp4Url(videoURL)) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
            .recordException(new Exception("videoURL is already a video link"));
        try {
          URL url = new URL(videoURL);

          return (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (IOException e) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
      }

      String currentUrlString = AppUtils.normalizeMobileUrl(videoURL);
      int stepsCount = 5;

      // At most five requests are made. After the fifth hop still redirects, null is returned.
      for (int tries = 0; tries <= (stepsCount - 1); tries++) {
        HttpURLConnection connection = null;

        try {
          URL url = new URL(currentUrlString);
          connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(7000);
          // Redirects are handled by hand so that each hop reads its own Location and gets the
          // cookies for its own address.
          connection.setInstanceFollowRedirects(false);
          connection.setUseCaches(true);
          connection.setRequestProperty("User-Agent",
              "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML," +
                  " like Gecko) Chrome/46.0.2490.71 Safari/537.36");

          String cookies = CookieManager.getInstance()
              .getCookie(currentUrlString);

          if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
          }

          // Reading the content type performs the request, so a video answer ends the loop with a
          // live connection.
          String contentType = connection.getContentType();

          if (contentType != null && !contentType.isEmpty() && contentType.toLowerCase()
              .contains("video/")) {
            return connection;
          }

          String location = connection.getHeaderField("Location");

          if (location == null || location.isEmpty()) {
            location = connection.getHeaderField("location");
          }

          // The loop stops at a response without Location, or at one that redirects to the same
          // path. For example, /watch/?v=1 redirecting to /watch/?v=2 has the path /watch/ both
          // times, so the current connection is returned.
          try {
            if (location == null || location.isEmpty() || Uri.parse(currentUrlString)
                .getEncodedPath()
                .equalsIgnoreCase(Uri.parse(location)
                    .getEncodedPath())) {
              return connection;
            }

            currentUrlString = AppUtils.normalizeMobileUrl(location);
          } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            if (location.isEmpty()) {
              return connection;
            }

            currentUrlString = AppUtils.normalizeMobileUrl(location);
          }
        } catch (Exception exception) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
          if (connection != null) {
            connection.disconnect();
          }

          return null;
        }

        // Each redirecting connection is closed before the next hop opens.
        connection.disconnect();
      }

      return null;
    }

    /**
     * Runs on the main thread. With no SD address, the retry dialog appears if nothing was read,
     * or the watch page opens in the WebView otherwise. With one, the fragment's sdUrl is kept
     * when already set, hdUrl is replaced, and the dialog opens.
     */
    @Override
    protected void onPostExecute(Void result) {
      try {
        BrowserFragment browserFragment = fragmentRef.get();

        if (browserFragment == null || browserFragment.activity == null || browserFragment.activity
            .isFinishing()) {
          return;
        }

        browserFragment.dismissDialogs();

        if (browserFragment.sdUrl == null) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
              .recordException(new Exception("browserFragment.sd_url was null before Asynctask"));
        }

        if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
          if (pageContent == null || pageContent.length() == 0) {
            retryDialog.show();
          } else {
            browserFragment.webView.loadUrl(pageUrl);
          }
        } else {
          if (browserFragment.sdUrl == null || browserFragment.sdUrl.isEmpty()) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                .recordException(new Exception("browserFragment.sd_url was null before Asynctask"));
            browserFragment.sdUrl = sdVideoUrl;
          }

          browserFragment.hdUrl = hdVideoUrl;
          browserFragment.showDownloadDialog();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
      }
    }

    /**
     * Runs on the main thread before doInBackground. It seeds sdVideoUrl from the fragment and
     * clears its hdUrl, so a stale HD address cannot reach the dialog. The retry dialog is built
     * once here.
     */
    @Override
    protected void onPreExecute() {
      BrowserFragment browserFragment = fragmentRef.get();

      if (browserFragment == null) {
        return;
      }

      try {
        browserFragment.loadingDialog.show();
        sdVideoUrl = browserFragment.sdUrl;

        if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
              .recordException(new Exception("sd_url was null when get HD link task started in BrowserFragment"));
        }

        browserFragment.hdUrl = null;
      } catch (Exception e) {
        e.printStackTrace();
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        return;
      }

      if (retryDialog == null) {
        retryDialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(browserFragment.activity)
            .setNegativeButton(android.R.string.cancel,
                (dialog, which) -> onCancelRetry(browserFragment, dialog, which))
            .setPositiveButton(R.string.retry,
                (dialog, which) -> onRetry(browserFragment, dialog, which))
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(browserFragment.getString(R.string.invalid_url))
            .setCancelable(false)
            .create();
      }
    }
  }
}
