/*
 * Tests WeChat login, the My tab and the push-based device id under Robolectric against the test
 * server. A login starts with a tap on WelComeActivity's button, which sends an auth intent to
 * com.tencent.mm. A reply delivered to WXEntryActivity then leads to a member/login request, and
 * the openid, nickname and related fields land in MyApplication's statics and in shared_file.
 * Other tests reach the logged-in state quickly through logIn, then check the My tab's texts, rank
 * styles, signed URLs and ban dialog. Because the login lives in static fields, tests reset and
 * poll those fields directly.
 */
package com.beltania.rednews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.kuaibao.wxapi.WXEntryActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.fragment.MyFr;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.Login;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.Util;
import com.beltania.stub.NewsServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

/** WeChat login, the My tab, the push client id as device id. */
public class LoginTest extends AppHarness {
    /**
     * The application and its shared_file preferences, where the login's openid, unionid, nickname
     * and times are read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("shared_file", Context.MODE_PRIVATE);

    @Test
    public void weChatLoginFromTheMyTabLogsTheUserInForGood() {
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        View my = tab(nav, 4);
        my.findViewById(R.id.my_info_iv_head).performClick();
        WelComeActivity welcome = follow(nav, WelComeActivity.class);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // A row is added first so that the share-table count of 0 below shows the WeChat tap
        // empties it.
        MyApplication.dbHelper.addRecord("wx-key");
        welcome.findViewById(R.id.welcome_btnWxLogin).performClick();

        assertTrue(welcome.isFinishing() && NavActivity.progressDialog.isShowing());
        assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.dbHelper.getReadableDatabase(), "share"));
        assertAuthSent();

        WXEntryActivity entry = reply(BaseResp.ErrCode.ERR_OK, "rank3");
        assertTrue(entry.isFinishing() && nav.isFinishing() && !NavActivity.progressDialog.isShowing());
        NavActivity home = follow(entry, NavActivity.class);
        String openid = server.openidOf("rank3");
        waitFor("the login", () -> openid.equals(MyApplication.openId));
        assertEquals("rank3", lastRequest("member/login").params.get("code"));
        assertEquals(openid, prefs.getString("openid", ""));
        assertTrue(prefs.getString("unionid", "").startsWith("u") && prefs.getString("headimgurl", "").startsWith(Constants.BASE_URL));
        assertEquals("北岛", prefs.getString("nickname", ""));
        // login_time is stored in seconds, and the delta of 5 allows for the time the login took.
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("login_time", 0), 5);
        assertEquals("人人快报", ((TextView) home.findViewById(R.id.tv_nav_title)).getText().toString());
        assertEquals("北岛", text(tab(home, 4), R.id.my_info_tv_username));

        // a restart: a new application reads what the login saved
        MyApplication.openId = "";
        // The statics are cleared first, so the values checked below can only come from what
        // onCreate reads back.
        MyApplication.nickName = null;
        MyApplication.rank = 0;
        // attachBaseContext is protected, so an instance initializer in an anonymous subclass
        // calls it to give the new application the test's context before onCreate.
        new MyApplication() {
            { attachBaseContext(app.getBaseContext()); }
        }.onCreate();
        assertTrue(MyApplication.checkIsLogin());
        assertEquals(openid, MyApplication.openId);
        assertEquals("北岛", MyApplication.nickName);
        assertEquals(3, MyApplication.rank);
        assertEquals("56.00", MyApplication.amount);
    }

    @Test
    public void refusedCancelledAndDeniedRepliesLogNobodyIn() {
        for (int err : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            WXEntryActivity entry = reply(err, "rank2");
            assertTrue(entry.isFinishing());
            assertNull(shadowOf(entry).getNextStartedActivity());
        }
        follow(reply(BaseResp.ErrCode.ERR_OK, "bad1"), NavActivity.class);
        waitFor("登录失败", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MyApplication.checkIsLogin() || prefs.contains("openid"));
        assertEquals(1, count("member/login"));
    }

    @Test
    public void welcomeScreenLinksBackAndMissingWeChat() {
        WelComeActivity welcome = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_btnWxLogin).performClick();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        welcome.findViewById(R.id.welcome_btn_agreement).performClick();
        assertEquals(Constants.BASE_URL + "agreement.html", opened(welcome, MainActivity.class).getStringExtra("url"));
        welcome.findViewById(R.id.welcome_btn_privacy).performClick();
        assertEquals(Constants.BASE_URL + "privacy.html", opened(welcome, MainActivity.class).getStringExtra("url"));
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.welcome_navbtn_back).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void everyPageAsksWeChatTheSameWay() throws Exception {
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        Intent page = new Intent(app, MainActivity.class).putExtra("showType", "commUrl").putExtra("url", Constants.BASE_URL + "x.html");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        View[] webViews = {main.findViewById(R.id.main_webview), tab(nav, 2).findViewById(R.id.main_webview),
                tab(nav, 4).findViewById(R.id.myfr_webview)};
        for (View w : webViews) {
            Object bridge = shadowOf((WebView) w).getJavascriptInterface("androidInvoker");
            bridge.getClass().getMethod("jsWxLogin").invoke(bridge);
            assertAuthSent();
        }
    }

    @Test
    public void myTabBridgeWorksFromItsThreadAndWithPoorImages() throws Exception {
        View my = tab(Robolectric.buildActivity(NavActivity.class).setup().get(), 4);
        MyFr js = (MyFr) shadowOf((WebView) my.findViewById(R.id.myfr_webview)).getJavascriptInterface("androidInvoker");
        // A one-slot array, because the lambda can only capture effectively final variables.
        Throwable[] thrown = {null};
        Thread bridge = new Thread(() -> { // a WebView calls its bridge on its own thread
            try {
                js.jsWxLogin();
                js.jsShowInstallApp("分享任务需安装助手", "立即免费安装", Constants.BASE_URL + "p");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        assertNull(thrown[0]);
        assertAuthSent();
        assertEquals("分享任务需安装助手", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        ShareData.shareThumbImg = null;
        js.actionShowShare("t", Constants.BASE_URL + "article/nav", "d", Constants.BASE_URL + "p", "k"); // no image there
        waitFor("the share thumb", () -> ShareData.shareThumbImg != null);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.createContext("/", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); }); // a success with no body
        none.start();
        String empty = "http://127.0.0.1:" + none.getAddress().getPort() + "/e.png";
        Intent[] toWeChat = {null};
        js.jsShareLinkToWx(0, "t", empty, "d", Constants.BASE_URL + "p", "{}"); // a page that names no share app
        // Robolectric's getNextStartedActivity removes the intent from its queue, so the
        // assignment inside the condition keeps the intent for the assertion.
        waitFor("the link share", () -> (toWeChat[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", toWeChat[0].getComponent().getPackageName());
        js.jsShareImageToWx(0, "t", empty, "d", "{}");
        waitFor("the image share", () -> (toWeChat[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", toWeChat[0].getComponent().getPackageName());
        none.stop(0);
    }

    @Test
    public void myTabShowsTheUserInTheStyleOfTheRank() {
        logIn("rank3");
        prefs.edit().putLong("nextreward", 1).commit(); // no first timed reward changes the balance
        View my = tab(Robolectric.buildActivity(NavActivity.class).setup().get(), 4);
        assertEquals("北岛", text(my, R.id.my_info_tv_username));
        assertEquals("邀请码:1003", text(my, R.id.my_info_tv_userno));
        assertEquals(" Lv3 ", text(my, R.id.my_info_tv_lever));
        assertEquals("56.00", text(my, R.id.my_info_tv_money));
        assertEquals("860", text(my, R.id.my_info_tv_coin));
        assertEquals("1500", text(my, R.id.my_info_tv_shares));
        assertEquals("2023-11-02加入", text(my, R.id.my_info_create_time));
        ImageView head = my.findViewById(R.id.my_info_iv_head);
        waitFor("the head image", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
        waitFor("member/userinfo", () -> lastRequest("member/userinfo") != null);
        assertEquals(MyApplication.openId, lastRequest("member/userinfo").params.get("openid"));

        int[][] styles = {{3, R.drawable.group_bg3, 0xffef8e01}, {2, R.drawable.group_bg2, 0xffbbbbbb}, {4, R.drawable.group_bg4, 0xffbbbbbb}};
        for (final int[] s : styles) {
            if (s[0] != 3) {
                final long answered = System.nanoTime() + 500_000_000L; // the last tab's answer sets the rank again
                waitFor("the answer", () -> System.nanoTime() > answered);
                logIn("rank" + s[0]);
                my = tab(Robolectric.buildActivity(NavActivity.class).setup().get(), 4);
            }
            // my is reassigned in the loop, so it is copied into an effectively final variable for
            // the lambda.
            final View shownTab = my;
            waitFor("the style of rank " + s[0], () -> s[1] == shadowOf(shownTab.findViewById(R.id.my_info_layout).getBackground()).getCreatedFromResId());
            assertEquals(s[2], ((TextView) my.findViewById(R.id.myfr_btn_withdraw)).getCurrentTextColor());
        }
    }

    @Test
    public void myTabRefreshesOnPullButNotOnAQuickReturn() {
        logIn("rank2");
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        View my = tab(nav, 4);
        waitFor("member/userinfo", () -> count("member/userinfo") == 1);
        WebView page = my.findViewById(R.id.myfr_webview);
        page.loadUrl("about:blank");
        tab(nav, 1);
        tab(nav, 4);
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        View pull = my.findViewById(R.id.my_info_refresh_layout);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Constants.BASE_URL + "member/me?"));
        waitFor("a second member/userinfo", () -> count("member/userinfo") == 2);
    }

    @Test
    public void myTabButtonsOpenSignedPagesOrTheLogin() {
        logIn("rank2");
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        View my = tab(nav, 4);
        int[] buttons = {R.id.myfr_btn_withdraw, R.id.myfr_btn_coin_detail, R.id.myfr_btn_share_detail, R.id.my_info_layout_upgrade_level};
        String[] apis = {"exchange/exchange", "exchange/goldRecord", "exchange/integralRecord", "member/levelInfo"};
        WebView page = my.findViewById(R.id.myfr_webview);
        for (int i = 0; i < buttons.length; i++) {
            my.findViewById(buttons[i]).performClick();
            // Idling lets work posted by the click run before the started intent is read.
            ShadowLooper.idleMainLooper();
            assertSigned(opened(nav, MainActivity.class).getStringExtra("url"), apis[i]);
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Constants.BASE_URL + "member/task?day=3&sign=old");
        String url = opened(nav, MainActivity.class).getStringExtra("url");
        assertSigned(url, "member/task");
        assertTrue(url.contains("day=3"));

        MyApplication.openId = "";
        for (int b : buttons) {
            my.findViewById(b).performClick();
            opened(nav, WelComeActivity.class);
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Constants.BASE_URL + "member/task");
        opened(nav, WelComeActivity.class);
    }

    @Test
    public void bannedUserGetsTheBanDialogOnTheMyTab() {
        logIn("rank2");
        server.setUserState("rank2", 2, "账号已封禁");
        tab(Robolectric.buildActivity(NavActivity.class).setup().get(), 4);
        waitFor("the ban dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "账号已封禁".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pushClientIdIsTheDeviceIdSentWithUserinfoAtStart() {
        waitFor("the push client id", () -> !MyApplication.deviceId.isEmpty());
        assertEquals(MyApplication.deviceId, prefs.getString("deviceid", ""));
        logIn("rank2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the start", splash::isFinishing);
        opened(splash, NavActivity.class);
        NewsServer.Request info = lastRequest("member/userinfo");
        assertEquals(MyApplication.deviceId, info.params.get("deviceid"));
        assertEquals(server.openidOf("rank2"), info.params.get("openid"));
    }

    private void logIn(String code) {
        // Hands the code straight to Login with null arguments, skipping WeChat, then waits until
        // the statics hold the openid the server maps to that code.
        new Login(null, null).getResult(code);
        String openid = server.openidOf(code);
        waitFor("the login of " + code, () -> openid.equals(MyApplication.openId));
    }

    /** The tab's view after a tap on the tab. */
    private static View tab(NavActivity nav, int n) {
        // Tab n uses ids[n - 1], so the My tab is n 4 and n 0 throws. The looper is idled so the
        // switch completes before the shared content view is returned.
        int[] ids = {R.id.tab1_layout, R.id.tab2_layout, R.id.tab3_layout, R.id.tab4_layout};
        nav.findViewById(ids[n - 1]).performClick();
        ShadowLooper.idleMainLooper();
        return nav.findViewById(R.id.content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertAuthSent() {
        // Each call consumes one started intent, so consecutive calls check consecutive auth
        // requests.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the request from the intent's extras to read back the scope and state the app
        // sent.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("login_state", req.state);
    }

    /** WeChat's reply to WXEntryActivity, with the extras the opensdk checks in handleIntent. */
    private WXEntryActivity reply(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        // The response is written into the extras Bundle; errCode and code are the only fields the
        // tests vary.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent it = new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
        return Robolectric.buildActivity(WXEntryActivity.class, it).setup().get();
    }

    private static Intent opened(android.app.Activity from, Class<?> cls) {
        // Fails with a NullPointerException if nothing was started; otherwise it checks the target
        // class and returns the intent for its extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The URL is BASE_URL + api, carries the user's openid and is signed over its other parameters. */
    private static void assertSigned(String url, String api) {
        assertTrue(url, url.startsWith(Constants.BASE_URL + api + "?"));
        // A TreeMap joins the parameters in key order. The expected sign is MD5.sign over k=v& for
        // every parameter except sign, followed by key= and SIGN_KEY. For openid abc and t 5, that
        // input is openid=abc&t=5&key= then the key.
        Map<String, Object> params = new TreeMap<>(Util.getParamsByUrl(url));
        Object sign = params.remove("sign");
        assertEquals(MyApplication.openId, params.get("openid"));
        StringBuilder s = new StringBuilder();
        params.forEach((k, v) -> s.append(k).append('=').append(v).append('&'));
        assertEquals(MD5.sign(s + "key=" + NewsServer.SIGN_KEY), sign);
    }

    private NewsServer.Request lastRequest(String path) {
        NewsServer.Request last = null;
        for (NewsServer.Request r : server.requests()) {
            // Scans the whole log and keeps the latest match, so the newest request with that path
            // wins; the result is null if there is none.
            last = r.path.equals(path) ? r : last;
        }
        return last;
    }

    private long count(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
