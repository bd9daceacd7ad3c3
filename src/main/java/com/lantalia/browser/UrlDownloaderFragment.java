/*
 * Turns a page link into direct video links and lets the user download or stream them. A link
 * typed in the edit box, pasted from the clipboard (both taps throttled to one per two seconds) or
 * received by intent goes through handleUrl and startLinkExtraction into a VideoLinkExtractTask.
 * The task opens the link with hand-followed redirects, reads the page and runs a chain of regex
 * searches for an HD and an SD link. Back on the main thread it stores them in sdUrl and hdUrl and
 * shows the download dialog, or else a retry, no-content or invalid-URL dialog. Each dialog choice
 * queues a download or starts the player, then clears both fields; the dialogs are built once in
 * onViewCreated and must exist before any link is handled.
 */
package com.lantalia.browser;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lantalia.download.support.AppUtils;
import com.lantalia.download.support.InterstitialAds;
import com.lantalia.download.support.RatingPrompt;
import com.lantalia.download.support.RatingPromptHolder;
import com.lantalia.fbvideodownloader.activities.HelpActivity;
import com.lantalia.fbvideodownloader.activities.VideoPlayerActivity;
import com.lantalia.fbvideodownloader.views.ClearableEditText;
import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;

import fb.videocgggft.downloader.video.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a page link from the edit box, the clipboard or a share intent and extracts its video
 * links in the background. It then offers download or streaming. sdUrl and hdUrl hold the last
 * links found until a choice in the download dialog or the next extraction clears them.
 */
public class UrlDownloaderFragment extends BaseFragment {

    /**
     * Banner ad view; it is paused, resumed and destroyed with the fragment and hidden when
     * onAdStateChanged reports that ads are off.
     */
    private AdView adView;
    /**
     * One shared error dialog: its message is switched between invalid_url, incorrect_url and
     * no_copied_text, so every caller sets the message before showing it.
     */
    private AlertDialog invalidUrlDialog;
    private AlertDialog downloadDialog;
    /**
     * Shown when the fetched page contains the text /r.php; its Help button opens the help link.
     */
    private AlertDialog noContentDialog;
    /**
     * Shown in onPreExecute of each extraction and closed by dismissDialogs when the result
     * arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until onCreateOptionsMenu runs; onAdStateChanged catches the exception if it is
     * used before then.
     */
    private MenuItem removeAdsItem;
    private ClearableEditText urlEditText;
    /**
     * The HD row of the download dialog; showDownloadDialog hides it when hdUrl is null or empty.
     */
    private LinearLayout hdChoiceLayout;
    /**
     * Its canRate result decides whether a dialog choice shows an interstitial or only ticks the
     * ad counter.
     */
    private RatingPrompt networkStatus;
    /**
     * Set by onPostExecute, cleared in onPreExecute and after every download dialog choice;
     * showDownloadDialog refuses to open while it is null.
     */
    private String sdUrl = null;
    /**
     * Time, in SystemClock.elapsedRealtime milliseconds, of the last accepted download or paste
     * tap; 0 lets the next tap through at once, so the dialog OK handlers reset it.
     */
    private long lastClickTime = 0;
    /**
     * May stay null or empty even when sdUrl is set; the HD handler then falls back to sdUrl.
     */
    private String hdUrl = null;

    /**
     * Static nested task holding only a weak reference, so a running extraction does not keep the
     * fragment alive; its link fields are written in the background and read in onPostExecute.
     */
    private static class VideoLinkExtractTask extends AsyncTask<Void, Void, Void> {
        /**
         * When the reference has been cleared, onPreExecute and onPostExecute skip all UI work.
         */
        private final WeakReference<UrlDownloaderFragment> activityRef;
        /**
         * Stays null when no page was read; null or empty at onPostExecute means the retry dialog
         * is shown instead of an error.
         */
        private StringBuilder pageContent = null;
        private String sdVideoUrl;
        private String hdVideoUrl;
        /**
         * Normalized in onPreExecute before the background work uses it; a retry reuses the
         * normalized value.
         */
        private String videoUrl;
        /**
         * Built in onPreExecute per task instance, so a retry builds its own dialog.
         */
        private AlertDialog retryDialog = null;
        VideoLinkExtractTask(UrlDownloaderFragment activity, final String url) {
            this.activityRef = new WeakReference<>(activity);
            videoUrl = url;
        }

        /**
         * Replaces the entities in a fixed order, with &amp; before &lt; and the others, so a
         * doubly escaped "&amp;lt;" first becomes "&lt;" and then "<". Null comes back as null.
         */
        private static String unescapeHtml(String string) {
            if (string == null) {
                return string;
            } else {
                return string
                        .replace("&#123;", "{")
                        .replace("&#125;", "}")
                        .replace("&amp;", "&")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&quot;", "\"")
                        .replace("&apos;", "'");
            }
        }

        /**
         * Fills sdVideoUrl and hdVideoUrl from videoUrl. A video response is taken as the SD link
         * as it is. Otherwise the page is read into pageContent and searched.
         */
        private synchronized void fetchVideoLinks() {
            try {
                // A null connection leaves pageContent null and ends the method before any search,
                // so onPostExecute shows the retry dialog.
                final HttpURLConnection connection = openConnection();
                if (connection == null)
                    return;

                {
                    // Reading the content type sends the request. A video response means the link
                    // already points at the media, so the connection's URL becomes the SD link and
                    // no HD link is set.
                    final String contType = connection.getContentType();
                    if (contType != null) {
                        if (contType.toLowerCase().contains("video/")) {
                            sdVideoUrl = connection.getURL().toString();
                            connection.disconnect();
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Video content is found inside HDVideoLinkExtractor"));
                            return;
                        } else if (AppUtils.isMp4Url(videoUrl)) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception(".mp4 found in url but content is not video"));
                        }
                    }
                }

                // Lines are joined without separators, so a value split across lines in the
                // response is searched as one string.
                pageContent = new StringBuilder();
                final InputStream inputStream = connection.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    pageContent.append(line);
                }
                inputStream.close();
                reader.close();
                connection.disconnect();
                // An empty body returns with pageContent empty, which onPostExecute answers with
                // the retry dialog.
                if (pageContent == null || pageContent.length() == 0) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("streamMap is empty or null"));
                    return;
                }
                Pattern hdPattern;
                Matcher hdMatcher;
                int start, end;
                String hdPlaylink = null;
                // Each later HD pattern runs only while this is false, so the first key form that
                // matches wins.
                boolean anyMatchFound = false;

                {
                    // First of four HD key forms: quoted JSON style, quoted no_ratelimit, then the
                    // two unquoted forms. The lazy group stops at the next quote, and a key
                    // followed by null instead of a quoted string does not match.
                    hdPattern = Pattern.compile("hd_src\":\"(.*?)\"");
                    hdMatcher = hdPattern.matcher(pageContent);
                    if (hdMatcher.find()) {
                        start = hdMatcher.start();
                        end = hdMatcher.end();
                        // The match offsets are kept in start and end; resetting to an empty
                        // string detaches the matcher from pageContent before the substring is
                        // taken.
                        hdMatcher.reset("");
                        String stream = pageContent.substring(start, end);
                        hdPlaylink = stream.replace("hd_src\":", "");
                        anyMatchFound = true;
                    }
                }
                // if hd not found
                if (!anyMatchFound) {
                    // Tried only when the plain quoted hd_src key was absent.
                    hdPattern = Pattern.compile("hd_src_no_ratelimit\":\"(.*?)\"");
                    hdMatcher = hdPattern.matcher(pageContent);
                    if (hdMatcher.find()) {
                        start = hdMatcher.start();
                        end = hdMatcher.end();
                        hdMatcher.reset("");
                        String stream = pageContent.substring(start, end);
                        hdPlaylink = stream.replace("hd_src_no_ratelimit\":", "");
                        anyMatchFound = true;
                    }
                }
                // if hd not found
                if (!anyMatchFound) {
                    // Unquoted key form, as in script object literals.
                    hdPattern = Pattern.compile("hd_src:\"(.*?)\"");
                    hdMatcher = hdPattern.matcher(pageContent);
                    if (hdMatcher.find()) {
                        start = hdMatcher.start();
                        end = hdMatcher.end();
                        hdMatcher.reset("");
                        String stream = pageContent.substring(start, end);
                        hdPlaylink = stream.replace("hd_src:", "");
                        anyMatchFound = true;
                    }
                }
                // if hd not found
                if (!anyMatchFound) {
                    // Last HD form; when it also fails, hdPlaylink stays null and hdVideoUrl is
                    // set to null.
                    hdPattern = Pattern.compile("hd_src_no_ratelimit:\"(.*?)\"");
                    hdMatcher = hdPattern.matcher(pageContent);
                    if (hdMatcher.find()) {
                        start = hdMatcher.start();
                        end = hdMatcher.end();
                        hdMatcher.reset("");
                        String stream = pageContent.substring(start, end);
                        hdPlaylink = stream.replace("hd_src_no_ratelimit:", "");
                        anyMatchFound = true;
                    }
                }
                // Cleanup example: the match text hd_src":"a\/b.mp4?x=1&amp;y=2" leaves
                // "a\/b.mp4?x=1&amp;y=2", which becomes a/b.mp4?x=1&y=2. An empty value leaves two
                // quote characters, so hdVideoUrl ends up empty and the HD row is hidden.
                if (hdPlaylink != null && (!hdPlaylink.isEmpty())) {
                    hdVideoUrl = hdPlaylink.replace("\"", "").replace("&amp;", "&").replace("\\/", "/");
                    // Only one trailing slash is removed.
                    if (hdVideoUrl.endsWith("/"))
                        hdVideoUrl = hdVideoUrl.substring(0, hdVideoUrl.length() - 1);
                } else {
                    hdVideoUrl = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                hdVideoUrl = null;
            }

            // if no SD link is known yet, search the page for one
            if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
                {
                    // The og:video meta tag is tried first. The content value, with &amp; decoded,
                    // becomes the SD link.
                    final String regex = "<meta property=\"og:video\"(.+?)\" />";
                    final Pattern pattern =
                            Pattern.compile(regex);
                    final Matcher matcher = pattern.matcher(pageContent);
                    if (matcher.find()) {
                        final int matchStart = matcher.start();
                        final int matchEnd = matcher.end();
                        //avoid reusing matcher with pageContent
                        matcher.reset("");
                        // The whole meta tag up to the first quote followed by " />" is cut out,
                        // and the content attribute is searched only inside it.
                        final String contetValueString = pageContent.substring(matchStart, matchEnd);
                        final Pattern contentPattern = Pattern.compile("content=\"(.+?)\"");
                        final Matcher contentMatcher = contentPattern.matcher(contetValueString);
                        if (contentMatcher.find()) {
                            final int contentStart = contentMatcher.start();
                            final int contentEnd = contentMatcher.end();
                            //avoid reusing matcher with pageContent
                            contentMatcher.reset("");
                            final String finalLink =
                                    contetValueString
                                            .substring(contentStart, contentEnd)
                                            .replace("content=", "").replace("\"", "");
                            sdVideoUrl = finalLink.replace("&amp;", "&");
                        }
                    }
                }

                // SD keys are tried in a different order than HD ones: quoted no_ratelimit,
                // unquoted no_ratelimit, quoted sd_src, unquoted sd_src.
                if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
                    {
                        final Pattern pattern;
                        pattern = Pattern.compile("sd_src_no_ratelimit\":\"(.*?)\"");
                        final Matcher matcher = pattern.matcher(pageContent);
                        if (matcher.find()) {
                            final int matchStart = matcher.start();
                            final int matchEnd = matcher.end();
                            //avoid reusing matcher with pageContent
                            matcher.reset("");
                            final String patternStringResult = pageContent.substring(matchStart, matchEnd);
                            sdVideoUrl = patternStringResult.replace("sd_src_no_ratelimit\":", "");
                        } else {
                            final Pattern pattern1;
                            pattern1 = Pattern.compile("sd_src_no_ratelimit:\"(.*?)\"");
                            final Matcher matcher1 = pattern1.matcher(pageContent);
                            if (matcher1.find()) {
                                final int matchStart = matcher1.start();
                                final int matchEnd = matcher1.end();
                                //avoid reusing matcher with pageContent
                                matcher1.reset("");
                                final String patternStringResult = pageContent.substring(matchStart, matchEnd);
                                sdVideoUrl = patternStringResult.replace("sd_src_no_ratelimit:", "");
                            } else {
                                final Pattern pattern2;
                                pattern2 = Pattern.compile("sd_src\":\"(.*?)\"");
                                final Matcher matcher2 = pattern2.matcher(pageContent);
                                if (matcher2.find()) {
                                    final int matchStart = matcher2.start();
                                    final int matchEnd = matcher2.end();
                                    //avoid reusing matcher with pageContent
                                    matcher2.reset("");
                                    final String patternStringResult = pageContent.substring(matchStart, matchEnd);
                                    sdVideoUrl = patternStringResult.replace("sd_src\":", "");
                                } else {
                                    final Pattern pattern3;
                                    pattern3 = Pattern.compile("sd_src:\"(.*?)\"");
                                    matcher2.reset("");
                                    final Matcher matcher3 = pattern3.matcher(pageContent);
                                    if (matcher3.find()) {
                                        final int matchStart = matcher3.start();
                                        final int matchEnd = matcher3.end();
                                        //avoid reusing matcher with pageContent
                                        matcher3.reset("");
                                        final String patternStringResult = pageContent.substring(matchStart, matchEnd);
                                        sdVideoUrl = patternStringResult.replace("sd_src:", "");
                                    } else {
                                        // fall back to the JSON attached to the inline video element
                                        final String regex = "\"([^\"]+)\" data-sigil=\"inlineVideo\"";
                                        String result;
                                        try {
                                            result = findFirstGroup(pageContent.toString(), regex);
                                            try {
                                                result = unescapeHtml(result);
                                            } catch (Exception ignored) {

                                            }

                                            if (result != null && !result.isEmpty()) {
                                                // Text that is not a JSON object, or has no src key,
                                                // throws JSONException, which is ignored, so
                                                // sdVideoUrl stays null.
                                                final JSONObject jsonObj = new JSONObject(result);
                                                sdVideoUrl = jsonObj.getString("src");
                                            }
                                        } catch (JSONException ignored) { /* that's okay */ }
                                        try {
                                            // Only this path URL-decodes, turning %2F into / and +
                                            // into a space; any failure leaves the value
                                            // unchanged.
                                            sdVideoUrl = URLDecoder.decode(sdVideoUrl, "UTF-8");
                                        } catch (Exception ignored) {

                                        }
                                        try {
                                            // Removes the backslashes left from JSON escaping,
                                            // such as in \/.
                                            sdVideoUrl = sdVideoUrl.replace("\\", "");
                                        } catch (Exception ignored) {

                                        }
                                        try {
                                            // An empty result is turned into null so the check
                                            // below falls back to the HD link.
                                            if (sdVideoUrl == null || sdVideoUrl.isEmpty()) {
                                                sdVideoUrl = null;
                                            } else {
                                                if (!AppUtils.isMp4Url(videoUrl))
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("no .mp4 in extracted_sd_video_url that is not null"));
                                            }
                                        } catch (Exception ex) {
                                            sdVideoUrl = null;
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Same cleanup as the HD link: quotes removed, &amp; decoded, \/ turned into /,
                // one trailing slash dropped.
                if (sdVideoUrl != null && (!sdVideoUrl.isEmpty())) {
                    sdVideoUrl = sdVideoUrl.replace("\"", "").replace("&amp;", "&").replace("\\/", "/");
                    if (sdVideoUrl.endsWith("/"))
                        sdVideoUrl = sdVideoUrl.substring(0, sdVideoUrl.length() - 1);
                } else {
                    // With no SD link found, the HD link is used for SD too, so a page with only
                    // an HD link still opens the download dialog; with neither, sdVideoUrl stays
                    // null.
                    sdVideoUrl = hdVideoUrl;
                }
            }
        }

        /**
         * Returns group 1 of the first match of regex in text, or null when nothing matches or
         * reading the group throws; such exceptions are logged.
         */
        private static String findFirstGroup(String text, String regex) {

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            try {
                if (matcher.find()) {
                    return matcher.group(1);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        /**
         * Only closes the retry dialog; the task has already finished, so nothing else is stopped.
         */
        private void onCancelClick(final UrlDownloaderFragment urlDownloaderFragment, DialogInterface dialog, int which) {
            if (urlDownloaderFragment.activity == null || urlDownloaderFragment.activity.isFinishing())
                return;
            retryDialog.cancel();
        }

        /**
         * An AsyncTask instance can run only once, so a retry starts a new task with the same,
         * already normalized, link; that task shows the progress dialog again and builds its own
         * retry dialog.
         */
        private void onRetryClick(final UrlDownloaderFragment urlDownloaderFragment, DialogInterface dialog, int which) {
            try {
                if (urlDownloaderFragment.activity == null || urlDownloaderFragment.activity.isFinishing())
                    return;
                retryDialog.cancel();
                this.cancel(true);
                final VideoLinkExtractTask task =
                        new VideoLinkExtractTask(urlDownloaderFragment, videoUrl);
                task.execute();
            } catch (Exception ignored) {
                FirebaseCrashlytics.getInstance().recordException(ignored);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Runs on a worker thread; all results go into the task's fields, which onPostExecute
            // reads on the main thread.
            fetchVideoLinks();
            return null;
        }


        /**
         * Follows redirects by hand for up to five hops. Each hop sends the WebView cookies for
         * the current link and returns the connection when the response is video, or when no
         * Location header is given, or when Location has the same path as the current link,
         * compared without case. Otherwise the hop is disconnected and the resolved Location
         * becomes the next link. Null comes back on any exception or after five hops without
         * settling.
         */
        protected HttpURLConnection openConnection() {
            String link = videoUrl;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Writes pending WebView cookies to storage before they are read for the request;
                // flush exists only from Lollipop on.
                CookieManager.getInstance().flush();
            }


            // A link that already looks like an mp4 gets one plain request with the same timeouts,
            // but no cookies or redirect handling; fetchVideoLinks then checks its content type.
            if (AppUtils.isMp4Url(link)) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("videoURL is already a video link"));
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(link).openConnection());
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(7000);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return connection;
            }
            // Every link, including each redirect target, passes through
            // AppUtils.normalizeMobileUrl before it is opened.
            link = AppUtils.normalizeMobileUrl(link);
            HttpURLConnection connection = null;
            // follow at most five redirects by hand
            for (int i = 0; i < 5; ++i) {
                try {
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(link).openConnection());
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(7000);
                    // Redirects are handled in the loop so that cookies are looked up for each hop
                    // and the paths can be compared.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(true);
                    // A fixed desktop browser User-Agent is sent on every hop.
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");

                    // Request properties must be set before the connection connects, and
                    // getContentType below connects, so the cookies are added first.
                    String cookies = CookieManager.getInstance().getCookie(link);
                    if (cookies != null && (!cookies.isEmpty())) {
                        connection.setRequestProperty("Cookie", cookies);
                    }

                    final String contType = connection.getContentType();
                    if (contType != null && (!contType.isEmpty())) {
                        if (contType.toLowerCase().contains("video/")) {
                            return connection;
                        }
                    }
                    String loc;
                    // Both spellings of the header name are tried before treating the response as
                    // final.
                    loc = connection.getHeaderField("Location");
                    if (loc == null || loc.isEmpty()) {
                        loc = connection.getHeaderField("location");
                    }
                    try {
                        // A relative Location such as /v/2 is resolved against the current link
                        // with the URL(URL, String) constructor; if the path does not change, as
                        // when only the query differs, the current connection is returned.
                        if (loc != null && (!loc.isEmpty()) && (!Uri.parse(link).getEncodedPath().equalsIgnoreCase(Uri.parse(loc).getEncodedPath()))) {
                            link = AppUtils.normalizeMobileUrl(new URL(new URL(link), loc).toString());
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Next link equals current link or is null"));
                            return connection;
                        }
                    } catch (Exception ex) {
                        // If resolving or parsing throws, for example when a path is null, a
                        // non-empty Location is normalized and used as it is.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        if (loc != null && !loc.isEmpty())
                            link = AppUtils.normalizeMobileUrl(loc);
                        else
                            return connection;
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return null;
                }

                // Closes this hop before the next link is opened.
                connection.disconnect();
            }
            // Reached after five redirects; fetchVideoLinks then returns with nothing found and
            // the retry dialog appears.
            return null;
        }

        @Override
        protected void onPostExecute(final Void nothing) {
            try {
                final UrlDownloaderFragment urlDownloaderFragment = activityRef.get();

                if (urlDownloaderFragment != null && !(urlDownloaderFragment.activity == null || urlDownloaderFragment.activity.isFinishing())) {
                    urlDownloaderFragment.dismissDialogs();
                    if (sdVideoUrl != null && (!sdVideoUrl.isEmpty())) {

                        // onPreExecute cleared sdUrl, so a value here was stored since then; a
                        // differing link is only logged and then replaced.
                        if (urlDownloaderFragment.sdUrl != null) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("urlDownloaderFragment.sd_url is not null"));
                            if (!urlDownloaderFragment.sdUrl.equalsIgnoreCase(sdVideoUrl))
                                FirebaseCrashlytics.getInstance().recordException(new Exception("SD links are not equal."));
                        }

                        // hdVideoUrl may be null or empty here; showDownloadDialog hides the HD
                        // row in that case.
                        urlDownloaderFragment.sdUrl = sdVideoUrl;
                        urlDownloaderFragment.hdUrl = hdVideoUrl;
                        urlDownloaderFragment.showDownloadDialog();
                    } else {
                        if (pageContent == null || pageContent.length() == 0) {
                            retryDialog.show();
                        } else {
                            if (pageContent.indexOf("/r.php") != -1) {
                                urlDownloaderFragment.dismissDialogs();
                                urlDownloaderFragment.noContentDialog.show();
                            } else {
                                // The message is set again because the shared dialog may still
                                // hold another one.
                                urlDownloaderFragment.invalidUrlDialog.setMessage(urlDownloaderFragment.getString(R.string.invalid_url));
                                urlDownloaderFragment.dismissDialogs();
                                urlDownloaderFragment.invalidUrlDialog.show();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            final UrlDownloaderFragment urlDownloaderFragment = activityRef.get();
            if (urlDownloaderFragment != null) {
                try {
                    urlDownloaderFragment.progressDialog.show();
                    urlDownloaderFragment.sdUrl = null;
                    videoUrl = AppUtils.normalizeMobileUrl(videoUrl);
                    urlDownloaderFragment.hdUrl = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }
                if (retryDialog == null) {
                    // Not cancelable, so it closes only through Cancel, which just closes it, or
                    // Retry, which starts a new task.
                    retryDialog = new MaterialAlertDialogBuilder(urlDownloaderFragment.activity)
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClick(urlDownloaderFragment, dialog, which))
                            .setPositiveButton(R.string.retry, (dialog, which) -> onRetryClick(urlDownloaderFragment, dialog, which))
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(urlDownloaderFragment.getString(R.string.invalid_url)).setCancelable(false).create();
                }
            }
        }
    }

    /**
     * Opens the player in streaming mode with both links, then clears them; this choice only ticks
     * the ad counter and never shows an interstitial.
     */
    private void onWatchClick(View view) {
        InterstitialAds.tick();
        if (activity != null && !(activity.isFinishing())) {
            if (sdUrl == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SD Url is when clicked"));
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
            downloadDialog.cancel();
        }
    }

    /**
     * Closing without a choice still counts as an ad event, and both links are cleared so a stale
     * link cannot be reused.
     */
    private void onCloseDialogClick(View view) {
        if (activity != null && !(activity.isFinishing())) {
            if (!(networkStatus.canRate(activity))) {
                InterstitialAds.showInterstitial(activity);
            } else {
                InterstitialAds.tick();
            }
            sdUrl = null;
            hdUrl = null;
            downloadDialog.cancel();
        }
    }

    /**
     * Resetting lastClickTime lets the user tap download or paste again at once after an error.
     */
    private void onInvalidUrlOk(DialogInterface dialog, int which) {
        lastClickTime = 0;
        if (activity != null && !(activity.isFinishing()))
            invalidUrlDialog.cancel();
    }

    /**
     * Closes the dialog and switches the activity to its home tab.
     */
    private void onNoContentOk(DialogInterface dialog, int which) {
        lastClickTime = 0;
        if (activity != null && !(activity.isFinishing())) {
            noContentDialog.cancel();
            activity.selectHomeTab();
        }
    }

    /**
     * Opens the help link from the youtube_link string with an ACTION_VIEW intent; if that throws,
     * the link is shown instead in an in-app FinestWebView after Base.initialize.
     */
    private void onNoContentHelp(DialogInterface dialog, int which) {
        lastClickTime = 0;
        try {
            if (activity != null && !(activity.isFinishing())) {
                noContentDialog.cancel();
                activity.selectHomeTab();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_link)));
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            if (activity != null && !(activity.isFinishing())) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Base.initialize(activity.getApplicationContext());
                new FinestWebView.Builder(activity)
                        .show(getString(R.string.youtube_link));
            }

        }
    }

    /**
     * Taps closer than 2000 ms are ignored: a tap at 10000 ms is taken, one at 11500 ms is
     * dropped, since 1500 is below 2000, and one at 12100 ms is taken.
     */
    private void onDownloadUrlClick(View view) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) >= 2000) {
            lastClickTime = SystemClock.elapsedRealtime();
        } else {
            return;
        }
        String url = null;
        // getText can return null, which is handled like an empty box.
        if (urlEditText.getText() != null)
            url = urlEditText.getText().toString();

        if (url != null && (!url.isEmpty())) {
            handleUrl(url);
        } else {
            // An empty box shows the incorrect_url message and starts no extraction.
            invalidUrlDialog.setMessage(getString(R.string.incorrect_url));
            if (activity != null && !(activity.isFinishing()))
                invalidUrlDialog.show();

        }
    }

    /**
     * Uses the same 2000 ms throttle as the download button. The first item of the primary clip is
     * read first, and the older getText call is the fallback; when that also fails, for example on
     * null text, the no_copied_text message is shown and nothing is handled.
     */
    private void onPasteClick(final ClipboardManager clipboard, View view) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) >= 2000) {
            lastClickTime = SystemClock.elapsedRealtime();
        } else {
            return;
        }
        if (clipboard == null)
            return;
        String copied = null;
        try {
            copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (copied == null) {
            try {
                copied = clipboard.getText().toString();
            } catch (Exception e) {
                invalidUrlDialog.setMessage(getString(R.string.no_copied_text));
                if (activity != null && !(activity.isFinishing()))
                    invalidUrlDialog.show();
                return;
            }
        }

        // Empty text clears the edit box and shows no_copied_text; non-empty text is copied into
        // the box.
        if (copied.isEmpty()) {
            if (activity != null && !(activity.isFinishing())) {
                urlEditText.setText("");
                invalidUrlDialog.setMessage(getString(R.string.no_copied_text));
                invalidUrlDialog.show();
            }
        } else {
            urlEditText.setText(copied);
        }

        handleUrl(copied);
    }

    /**
     * Expects sdUrl to be set; without it hdUrl is also cleared and nothing is shown.
     */
    private synchronized void showDownloadDialog() {
        InterstitialAds.tick();
        if (activity != null && !(activity.isFinishing())) {
            if (sdUrl == null) {
                hdUrl = null;
                FirebaseCrashlytics.getInstance().recordException(new Exception("Show download dialog while sd_url is null"));
                return;
            }
            // A dialog already on screen is only logged; show is still called.
            if (downloadDialog.isShowing()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Show download dialog called while dialog is already visible"));
            }
            try {
                // The HD row is shown only when an HD link exists; the SD and Watch rows are
                // always visible.
                if (hdUrl == null || hdUrl.isEmpty())
                    hdChoiceLayout.setVisibility(View.GONE);
                else
                    hdChoiceLayout.setVisibility(View.VISIBLE);
                downloadDialog.show();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * The URL constructor only checks the syntax: text with no scheme, such as abc, throws
     * MalformedURLException and shows the invalid-URL dialog without starting a task. Each valid
     * link starts a new task.
     */
    private void startLinkExtraction(String url) {
        try {
            URL uriToCheck = new URL(url);
        } catch (MalformedURLException e) {
            dismissDialogs();
            invalidUrlDialog.setMessage(getString(R.string.invalid_url));
            invalidUrlDialog.show();
            return;
        }
        VideoLinkExtractTask task =
                new VideoLinkExtractTask(this, url);
        task.execute();
    }

    /**
     * Wires the four rows of the download dialog. The dialog cannot be cancelled by back or by an
     * outside tap, so only these rows or dismissDialogs close it.
     */
    private void createDownloadDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        View dialogView = getLayoutInflater().inflate(R.layout.download_dialog, null);
        hdChoiceLayout = dialogView.findViewById(R.id.hd_choice);
        hdChoiceLayout.setOnClickListener(view -> onHdClick(view));
        dialogView.findViewById(R.id.sd_choice).setOnClickListener((view -> onSdClick(view)));
        dialogView.findViewById(R.id.watch_choice).setOnClickListener(view -> onWatchClick(view));
        dialogView.findViewById(R.id.close_dialog).setOnClickListener(view -> onCloseDialogClick(view));

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        downloadDialog = alertDialogBuilder.create();
        downloadDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Both dialogs are non-cancelable, so they close only through their buttons or, for the
     * invalid-URL dialog, through dismissDialogs.
     */
    private void createAlertDialogs() {

        invalidUrlDialog = new MaterialAlertDialogBuilder(this.activity)
                .setNegativeButton(android.R.string.ok, (dialog, which) -> onInvalidUrlOk(dialog, which))
                .setTitle(android.R.string.dialog_alert_title).setCancelable(false)
                .create();
        invalidUrlDialog.setMessage(getString(R.string.invalid_url));

        noContentDialog = new MaterialAlertDialogBuilder(this.activity)
                .setNegativeButton(android.R.string.ok, (dialog, which) -> onNoContentOk(dialog, which))
                .setNeutralButton(getString(R.string.help), (dialog, which) -> onNoContentHelp(dialog, which))
                .setTitle(android.R.string.dialog_alert_title).setCancelable(false)
                .setMessage(getString(R.string.no_content_found)).create();

    }

    /**
     * The progress dialog cannot be dismissed by the user. It closes only through dismissDialogs().
     */
    private void createProgressDialog() {
        // Built with the host activity, so it needs activity to be set when onViewCreated runs.
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setCancelable(false);//disable cancel on back button
        progressDialog.setMessage(getString(R.string.fetch_video_url));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Extraction starts only while the host activity is alive.
     */
    private void handleUrl(String url) {
        if (activity != null && !(activity.isFinishing()))
            startLinkExtraction(url);
    }

    /**
     * Falls back to the SD link when no HD link is known, and closes the dialog without
     * downloading when neither exists.
     */
    private void onHdClick(View view) {
        if (activity != null && !(activity.isFinishing())) {
            if (!(networkStatus.canRate(activity))) {
                InterstitialAds.showInterstitial(activity);
            } else {
                InterstitialAds.tick();
            }
            if (hdUrl == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("HD Url is null when HD clicked"));
                if (sdUrl != null) {
                    hdUrl = sdUrl;
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("SD & HD Url are null when HD clicked"));
                    downloadDialog.cancel();
                    return;
                }
            }
            AppUtils.queueDownload(hdUrl, this.activity);
            sdUrl = null;
            hdUrl = null;
            downloadDialog.cancel();
        }
    }

    /**
     * Queues the SD link and clears both links so the next extraction starts from nothing.
     */
    private void onSdClick(View view) {
        if (activity != null && !(activity.isFinishing())) {
            if (!(networkStatus.canRate(activity))) {
                InterstitialAds.showInterstitial(activity);
            } else {
                InterstitialAds.tick();
            }

            if (sdUrl == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SD Url is null when clicked"));
                downloadDialog.cancel();
                return;
            }
            AppUtils.queueDownload(sdUrl, this.activity);
            sdUrl = null;
            hdUrl = null;
            downloadDialog.cancel();
        }
    }

    @Override
    public boolean dismissDialogs() {
        boolean dismissedAny = false;
        if (this.activity != null && (!this.activity.isFinishing())) {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.cancel();
                dismissedAny = true;
            }
            if (invalidUrlDialog != null && invalidUrlDialog.isShowing()) {
                invalidUrlDialog.cancel();
                dismissedAny = true;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                dismissedAny = true;
            }
        } else
            return false;
        return dismissedAny;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Share intents carry the link as EXTRA_TEXT, VIEW intents as their data. Without
        // either, nothing happens.
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (url == null && intent.getData() != null)
            url = intent.getData().toString();
        if (url != null && (!url.isEmpty())) {
            urlEditText.setText(url);
            handleUrl(url);
        }
        return;
    }

    @Override
    public void goBack() {
        if (!(dismissDialogs())) {
            if (this.activity != null && !(this.activity.isFinishing()))
                activity.showExitDialog();
        }
    }

    @Override
    public void onAdStateChanged(boolean hideAds) {
        try {
            adView.setVisibility(hideAds ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        try {
            removeAdsItem.setVisible(!hideAds);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.url_downloader_menu, menu);
        removeAdsItem = menu.findItem(R.id.remove_ads);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_url_downloader, container, false);
    }

    @Override
    public void onDestroy() {
        if (activity != null) {
            if (adView != null)
                adView.destroy();
            dismissDialogs();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (activity == null || activity.isFinishing())
            return true;
        switch (item.getItemId()) {
            case R.id.remove_ads:
                AppUtils.purchaseRemoveAdsFromHost(this);
                return true;
            case R.id.action_share:
                AppUtils.shareApp(activity);
                return true;
            case R.id.action_more_apps:
                AppUtils.openDeveloperPage(activity);
                return true;
            case R.id.action_privacy_policy:
                AppUtils.openPrivacyPolicy(activity);
                return true;
            case R.id.web_version:
                AppUtils.openWebsite(activity);
                return true;
            case R.id.facebook_page:
                AppUtils.openFacebookPage(activity);
                return true;
            case R.id.action_help: {
                startActivity(new Intent(activity, HelpActivity.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        networkStatus = RatingPromptHolder.getRatingPrompt(activity.getApplicationContext());
        final CookieManager cManager = CookieManager.getInstance();
        // Lets the WebView cookie store accept cookies; openConnection later sends those cookies
        // with its requests.
        cManager.setAcceptCookie(true);
        adView = view.findViewById(R.id.url_downloader_admobBanner);
        AppUtils.loadBannerAdIfAllowed(adView);
        final Button btnPaste = view.findViewById(R.id.btnpaste);
        final Button download_url_video = view.findViewById(R.id.download_url_video);
        urlEditText = view.findViewById(R.id.editbox_url);


        download_url_video.setOnClickListener(itemView -> onDownloadUrlClick(itemView));

        // The clipboard service may be null; onPasteClick then returns without doing anything.
        final ClipboardManager clipboard = ContextCompat.getSystemService(activity, ClipboardManager.class);

        createDownloadDialog();

        createAlertDialogs();

        createProgressDialog();

        btnPaste.setOnClickListener(itemView -> onPasteClick(clipboard, itemView));
        activity.navigateToPendingTab(this);
    }

}
