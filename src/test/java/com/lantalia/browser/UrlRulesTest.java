package com.lantalia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantalia.download.support.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link rules that both tabs rest on (AppUtils). */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    @Test
    public void normalizeMobileUrl() {
        assertNull(AppUtils.normalizeMobileUrl(""));
        // Trimmed, one trailing slash dropped, http made https, m2w, _rdr and _rdc added, www sent to web.
        assertEquals("https://web.facebook.com/watch?v=1&m2w=&_rdr=&_rdc=11",
                AppUtils.normalizeMobileUrl(" http://www.facebook.com/watch?v=1/ "));
        // No scheme gets https; an existing m2w keeps its value and place, _rdr is emptied and moved last.
        assertEquals("https://web.facebook.com/story.php?m2w=5&id=7&_rdr=&_rdc=11",
                AppUtils.normalizeMobileUrl("mbasic.facebook.com/story.php?_rdr=1&m2w=5&id=7"));
        // fb.com and the bare, mobile and m hosts all end on web.facebook.com.
        assertEquals("https://web.facebook.com/x?m2w=&_rdr=&_rdc=11", AppUtils.normalizeMobileUrl("https://fb.com/x"));
        assertEquals("https://web.facebook.com/x?m2w=&_rdr=&_rdc=11", AppUtils.normalizeMobileUrl("https://mobile.facebook.com/x"));
        // Other hosts keep their host and port.
        assertEquals("https://127.0.0.1:8443/p?m2w=&_rdr=&_rdc=11", AppUtils.normalizeMobileUrl("https://127.0.0.1:8443/p"));
    }

    @Test
    public void normalizeFacebookUrl() {
        assertNull(AppUtils.normalizeFacebookUrl(null));
        // _rdr removed, _rdc set, http made https, www sent to mobile.
        assertEquals("https://mobile.facebook.com/a?b=2&_rdc=11",
                AppUtils.normalizeFacebookUrl("http://www.facebook.com/a?_rdr&b=2/"));
        // An existing mobile host (any case) is returned before the host rewrites.
        assertEquals("https://MOBILE.facebook.com/x?_rdc=11", AppUtils.normalizeFacebookUrl("https://MOBILE.facebook.com/x?_rdc=1"));
        // No scheme and fb.com: https, then facebook.com, then mobile.
        assertEquals("https://mobile.facebook.com/watch?_rdc=11", AppUtils.normalizeFacebookUrl("fb.com/watch"));
        assertEquals("https://mobile.facebook.com/v?_rdc=11", AppUtils.normalizeFacebookUrl("https://web.facebook.com/v"));
        assertEquals("https://127.0.0.1:8443/v.mp4?_rdc=11", AppUtils.normalizeFacebookUrl("https://127.0.0.1:8443/v.mp4"));
    }

    @Test
    public void queryParameterRewrites() {
        // The set parameter moves last with its new value; a repeated key keeps its first value.
        assertEquals("https://h/p?a=1&b=3&p=9", AppUtils.replaceQueryParameter("https://h/p?a=1&p=2&b=3", "p", "9").toString());
        assertEquals("https://h/p?a=1&p=9", AppUtils.replaceQueryParameter("https://h/p?a=1&a=2", "p", "9").toString());
        // Every occurrence is removed and the other keys keep their order.
        assertEquals("https://h/p?a=1&b=2", AppUtils.removeQueryParameter("https://h/p?a=1&_rdr&b=2&_rdr=3", "_rdr").toString());
        // Opaque links are left alone.
        assertEquals("mailto:a@h?p=1", AppUtils.replaceQueryParameter("mailto:a@h?p=1", "p", "9").toString());
        assertEquals("mailto:a@h?p=1", AppUtils.removeQueryParameter("mailto:a@h?p=1", "p").toString());
    }

    @Test
    public void urlChecks() {
        assertTrue(AppUtils.isFacebookUrl("HTTPS://M.FACEBOOK.COM/x"));
        assertTrue(AppUtils.isFacebookUrl("https://fb.watch/abc"));
        assertTrue(AppUtils.isFacebookUrl("https://video.xx.fbcdn.net/v.mp4"));
        assertTrue(AppUtils.isFacebookUrl("https://a.akamaihd.net/v"));
        assertTrue(AppUtils.isFacebookUrl("https://example.org/share?u=fb.com"));
        assertFalse(AppUtils.isFacebookUrl("https://127.0.0.1/page"));
        assertFalse(AppUtils.isFacebookUrl(null));

        // The path's extension decides, in any case; the query is ignored.
        assertTrue(AppUtils.isMp4Url("https://h/v.mp4?oh=1"));
        assertTrue(AppUtils.isMp4Url("https://h/V.MP4"));
        assertFalse(AppUtils.isMp4Url("https://h/watch?file=v.mp4"));
        assertFalse(AppUtils.isMp4Url("https://h/v.mp4/"));
        assertFalse(AppUtils.isMp4Url("v.mp4"));
        assertFalse(AppUtils.isMp4Url(null));
    }
}
