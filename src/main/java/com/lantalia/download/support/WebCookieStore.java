/*
 * Routes both OkHttp's CookieJar calls and java.net CookieManager calls to the WebView cookie
 * manager, so the HTTP client and WebView pages see the same cookies. saveFromResponse wraps
 * OkHttp cookies as Set-Cookie headers and passes them to put, which writes each one into
 * WebView's manager. loadForRequest calls get, which returns WebView's cookie string for the URL,
 * then splits it and parses each piece back into OkHttp cookies.
 */
package com.lantalia.download.support;

import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebCookieStore extends CookieManager implements CookieJar {
    /**
     * Every read and write in this class goes through WebView's process-wide cookie manager.
     */
    private android.webkit.CookieManager webCookieManager;

    /**
     * Passes no store and a null policy; the package-private constructor ignores its store
     * argument.
     */
    public WebCookieStore() {
        this(null, null);
    }

    @Override
    public void saveFromResponse(HttpUrl URL, List<Cookie> cookies) {
        // The cookies are wrapped as a Set-Cookie header map so that put handles them like a
        // java.net response.
        Map<String, List<String>> m = new HashMap<>();

        List<String> list = new ArrayList<>();

        for (Cookie cookie : cookies)
            list.add(cookie.toString());

        m.put("Set-Cookie", list);
        try {
            put(URL.uri(), m);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();

        try {
            // get returns at most one entry, "Cookie", which holds WebView's joined string such as
            // "a=1; b=2".
            Map<String, List<String>> m = get(url.uri(), new HashMap<String, List<String>>());

            for(Map.Entry<String, List<String>> field :  m.entrySet()){
                List<String> values = field.getValue();

                for(String value : values){
                    // Splitting on ';' yields single name=value pairs, and each pair is parsed as
                    // a Set-Cookie for this URL. Pieces that do not parse come back as null and
                    // are skipped.
                    String[] parts =  value.split(";");

                    for(String part : parts) {
                        Cookie cookie = Cookie.parse(url, part);
                        if (cookie != null)
                            cookies.add(cookie);
                    }
                }
            }

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return cookies;
    }

    @Override
    public Map<String, List<String>> get(URI x, Map<String, List<String>> h) throws IOException {
        // Null arguments throw here, while put ignores them without throwing.
        if (x == null || h == null)
            throw new IllegalArgumentException("Argument is null");

        String url = x.toString();
        Map<String, List<String>> map = new HashMap<>();
        // WebView returns null when no cookie matches the URL, and the map then stays empty.
        String cookie = webCookieManager.getCookie(url);

        if (cookie != null)
            map.put("Cookie", Arrays.asList(cookie));
        return map;
    }

    @Override
    public CookieStore getCookieStore() {
        // No java.net CookieStore holds the cookies; they live only in WebView's manager.
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI x, Map<String, List<String>> h) throws IOException {
        if (x == null || h == null)
            return;

        String url = x.toString();


        for (String headerKey : h.keySet()) {
            // Only Set-Cookie and Set-Cookie2 headers, in any letter case, are copied. A null key,
            // which java.net header maps use for the status line, is skipped along with every
            // other header.
            if (headerKey == null || (!headerKey.equalsIgnoreCase("Set-Cookie2")
                    && !headerKey.equalsIgnoreCase("Set-Cookie")))
                continue;

            for (String headerValue : h.get(headerKey)) {
                webCookieManager.setCookie(url, headerValue);
            }
        }
    }

    WebCookieStore(CookieStore s, CookiePolicy p) {
        // With a null store, CookieManager creates its own in-memory store, which the overridden
        // get and put never touch.
        super(null, p);

        webCookieManager = android.webkit.CookieManager.getInstance();
        // flush() exists from API 21 onward and writes pending cookies to persistent storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webCookieManager.flush();
    }
}
