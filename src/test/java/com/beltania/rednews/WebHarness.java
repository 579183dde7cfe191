/*
 * Helpers for the web, share and bridge tests on top of AppHarness. They open MainActivity with
 * the extras the app uses and reach its WebView and the "androidInvoker" object. They also
 * register fake packages and replay link taps while keeping WebView history. Finally they count
 * stub-server requests, read share keys back through the content provider, and recompute a URL's
 * sign.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.ContentProviderShare;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.stub.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Shared by the web page, share and JS bridge tests. */
abstract class WebHarness extends AppHarness {
    static final String HELPER = "com.example.sharehelper"; // the share app of the server's share keys

    String url(String path) {
        return server.baseUrl() + path;
    }

    static CharSequence dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Sets only the static login fields, not the preferences file, so the signed-in state lasts as
     * long as those statics hold it.
     */
    void login(String code, int rank) {
        MyApplication.openId = server.openidOf(code);
        MyApplication.rank = rank;
    }

    /**
     * Registers the package with Robolectric's package manager so the app's installed-app checks
     * find it.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The article screen as a tapped list row opens it. */
    static MainActivity openArticle(String id) {
        // The article id travels inside a SerializableMap under "map", together with showType
        // "article/detail".
        SerializableMap map = new SerializableMap();
        map.setMap(Collections.singletonMap("id", id));
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("map", map).putExtra("showType", "article/detail")).setup().get();
    }

    static MainActivity openPage(String showType, String url) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("showType", showType).putExtra("url", url)).setup().get();
    }

    static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.main_webview);
    }

    /**
     * The object registered under "androidInvoker" is cast unchecked to whatever type the caller
     * asks for, so a wrong type fails only at the caller's assignment.
     */
    static <T> T bridge(WebView w) {
        return (T) shadowOf(w).getJavascriptInterface("androidInvoker");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent started() {
        // Takes the next activity started on the application off Robolectric's queue, or null if
        // there is none; each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent waitStarted() {
        Intent[] next = new Intent[1];
        // Started intents from background work may arrive late, so this polls until one is queued.
        waitFor("a started activity", () -> (next[0] = started()) != null);
        return next[0];
    }

    /** Taps a link on the page; the WebView keeps its history as a real one does. */
    static void tapLink(WebView w, String url) {
        String shown = w.getUrl();
        // The shadow WebView's history stays empty until something is pushed, so the page being
        // shown is added first to give back a target.
        if (w.copyBackForwardList().getSize() == 0) {
            shadowOf(w).pushEntryToHistory(shown);
        }
        // The app's own WebViewClient decides what the tap does: it may load the URL, open another
        // app or leave the page as it is.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        // Only a tap that changed the shown URL is recorded in history, so a tap sent to the
        // browser leaves nothing for back to undo.
        if (!shown.equals(w.getUrl())) {
            shadowOf(w).pushEntryToHistory(url);
        }
    }

    int count(String path, String param, String value) {
        int n = 0;
        for (NewsServer.Request r : server.requests()) {
            // A request lacking the parameter never matches, because value.equals(null) is false.
            n += path.equals(r.path) && value.equals(r.params.get(param)) ? 1 : 0;
        }
        return n;
    }

    /** The share keys as another app reads them from the provider, newest first. */
    static List<String> keys() {
        List<String> out = new ArrayList<>();
        // Queries shareUri sorted by shareid descending and collects column 1, shareappid; the
        // column-name check fails first if the provider's columns change.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(ContentProviderShare.shareUri), null, null, null, "shareid desc")) {
            assertEquals("[shareid, shareappid]", java.util.Arrays.toString(c.getColumnNames()));
            while (c.moveToNext()) {
                out.add(c.getString(1));
            }
        }
        return out;
    }

    /** Checks the URL's sign as the server does: MD5 of its sorted params and the key. */
    static void assertSigned(String url) throws Exception {
        Uri u = Uri.parse(url);
        StringBuilder s = new StringBuilder();
        // TreeSet sorts the names. Worked example: b=2, a=1, sign=x gives "a=1&b=2&", with sign
        // skipped, before the key part is appended.
        for (String k : new TreeSet<>(u.getQueryParameterNames())) {
            s.append(k.equals("sign") ? "" : k + "=" + u.getQueryParameter(k) + "&");
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((s + "key=YOUR_SIGN_KEY").getBytes("UTF-8"));
        // %032x pads the digest to 32 lowercase hex digits, keeping the leading zeros that
        // BigInteger drops.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), u.getQueryParameter("sign"));
    }
}
