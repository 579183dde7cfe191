/*
 * Exercises MainActivity's WebView pages and NavActivity's web tabs against the stub server,
 * calling the "androidInvoker" bridge methods directly as a page's script would. Each showType, or
 * commUrl path, maps to a nav title. Link taps go through tapLink so the shadow WebView keeps a
 * history that back presses can walk. The share tests install fake packages to switch between the
 * share-helper, QQ and WeChat paths, then read the started intents and the provider's keys. `tab`
 * and `keys(pkg)` open a tab and build the appSecrets JSON a page would pass.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.fragment.MyFr;
import com.beltania.rednews.fragment.WebFr;
import com.beltania.rednews.util.ShareData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity's web pages; the 收徒 and 任务 tabs; the "androidInvoker" bridge, called as a page does. */
public class WebPagesTest extends WebHarness {
    /**
     * One key-down back event, reused for every onKeyDown call below.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void pagesOpenUnderTheirTitlesAndBackWalksTheHistory() {
        // Pairs of showType and expected title, split on spaces. Each page must load its url
        // unchanged, here with the query "?a=1".
        String[] routes = ("activity/noticeList 公告详情 member/levelInfo 会员等级 activity/inviteRecord 邀请记录 exchange/exchange 提现 "
                + "exchange/goldRecord 快币明细 exchange/integralRecord 股数明细 activity/detail 详情").split(" ");
        for (int i = 0; i < routes.length; i += 2) {
            MainActivity a = openPage(routes[i], url(routes[i] + "?a=1"));
            assertEquals(routes[i + 1], text(a, R.id.main_tv_nav_title));
            assertEquals(url(routes[i] + "?a=1"), shadowOf(web(a)).getLastLoadedUrl());
        }
        // For commUrl the title comes from the url's path; a path with no title of its own, such
        // as member/x, shows 详情.
        String[] comm = ("member/bindCode 绑定邀请码 exchange/withdrawRecord 提现记录 exchange/incomeRecord 收益记录 member/levelInfo 会员等级 "
                + "sys/help 常见问题 sys/about 商务合作 privacy.html 用户协议 about.html 关于我们 activity/invite 邀请 member/x 详情").split(" ");
        for (int i = 0; i < comm.length; i += 2) {
            assertEquals(comm[i + 1], text(openPage("commUrl", url(comm[i])), R.id.main_tv_nav_title));
        }

        MainActivity a = openPage("commUrl", url("sys/about"));
        tapLink(web(a), "https://example.org/p"); // an outside page opens in the browser, not under the bridge
        assertEquals(url("sys/about"), web(a).getUrl());
        assertEquals("https://example.org/p", started().getDataString());
        MyApplication.indexUrl = "https://app.example/mission/appLogin?a=1"; // the login page's host is the app's own
        tapLink(web(a), MyApplication.indexUrl);
        assertEquals(MyApplication.indexUrl, web(a).getUrl());
        // The back press comes right after the app-host link; the steps below depend only on the
        // page staying on sys/about's screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // The level and help buttons start new MainActivity screens titled by their pages. This
        // screen's WebView is left where it was, as the later link taps show.
        a.findViewById(R.id.main_share_lever_layout).performClick();
        assertEquals("会员等级", text(follow(a, MainActivity.class), R.id.main_tv_nav_title));
        a.findViewById(R.id.share_btn_help).performClick();
        assertEquals("常见问题", text(follow(a, MainActivity.class), R.id.main_tv_nav_title));
        tapLink(web(a), url("sys/page2"));
        assertEquals(url("sys/page2"), web(a).getUrl());
        // Back returns to sys/about. The nav back button also steps back while history remains,
        // and finishes the activity only when none is left.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(url("sys/about"), web(a).getUrl());
        tapLink(web(a), url("sys/page2"));
        a.findViewById(R.id.main_navbtn_back).performClick();
        assertEquals(url("sys/about"), web(a).getUrl());
        a.findViewById(R.id.main_navbtn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webTabsLoadSignedPagesReloadOnReturnAndGateLinks() throws Exception {
        // A rank-2 login, so the tab URLs carry the openId.
        login("rank2", 2);
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        WebView invite = tab(nav, R.id.tab2_layout);
        String first = invite.getUrl();
        // Both tab URLs start with their path, include the openId, and carry a sign that
        // assertSigned can recompute.
        assertTrue(first, first.startsWith(url("activity/invite?")) && first.contains(MyApplication.openId));
        assertSigned(first);
        String task = tab(nav, R.id.tab3_layout).getUrl();
        assertTrue(task, task.startsWith(url("activity/task?")));
        assertSigned(task);

        // Waits until the clock no longer matches the first URL's timestamp, so a reload must
        // produce a different URL and sign.
        waitFor("the clock to move", () -> !first.contains("timestamp=" + System.currentTimeMillis() + "&"));
        String again = tab(nav, R.id.tab2_layout).getUrl();
        assertTrue(again, again.startsWith(url("activity/invite?")));
        assertNotEquals(first, again);
        assertSigned(again);

        // With no active network, switching tabs shows the network toast.
        shadowOf((ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tab(nav, R.id.tab3_layout);
        assertEquals("当前网络异常请检查网络设置", ShadowToast.getTextOfLatestToast());

        tab(nav, R.id.tab2_layout);
        // An in-app link followed by back returns the tab to its reloaded URL, while an outside
        // link goes to the browser and leaves the tab as it was.
        tapLink(invite, url("activity/rule"));
        nav.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(again, invite.getUrl());
        tapLink(invite, "https://example.org/p");
        assertEquals(again, invite.getUrl());
        assertEquals("https://example.org/p", started().getDataString());
        // With openId cleared, an in-app link opens WelComeActivity instead and the page stays
        // put.
        MyApplication.openId = "";
        tapLink(invite, url("activity/rule"));
        assertEquals(WelComeActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(again, invite.getUrl());
    }

    @Test
    public void mainActivityBridgeSharesToWeChatAndQQ() {
        String img = url("img/js.png");
        // The helper must be installed for the WeChat shares whose keys name it to go ahead.
        install(HELPER);
        MainActivity js = bridge(web(openPage("commUrl", url("activity/invite"))));
        // The link share's intent carries the page url, and the image share's carries scene 1 and
        // non-empty image bytes; after both, the provider returns exactly one key, js-key.
        js.jsShareLinkToWx(0, "标题", img, "描述", url("p"), keys(HELPER));
        Intent wx = waitStarted();
        assertEquals(url("p"), wx.getStringExtra("_wxwebpageobject_webpageUrl"));
        js.jsShareImageToWx(1, "图", img, "描述", keys(HELPER));
        wx = waitStarted();
        assertEquals(1, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertTrue(wx.getByteArrayExtra("_wximageobject_imageData").length > 0);
        assertEquals(Arrays.asList("js-key"), keys());
        // Keys naming a package that is not installed raise the helper dialog instead of sharing.
        js.jsShareLinkToWx(0, "标题", img, "描述", url("p"), keys("com.example.other"));
        assertEquals("分享任务需安装分享助手,安装后再次分享即可", dialog());

        // Without QQ installed, the image share shows the QQ dialog. Once it is installed, the
        // link share sends targetUrl with a one-item imageUrl list, and the image share writes a
        // local file and sets req_type 5.
        js.jsShareImageToQQ(img);
        assertEquals("分享任务需安装手机QQ", dialog());
        install("com.tencent.mobileqq");
        js.jsShareLinkToQQ(1, "标题", img, "描述", url("p"));
        Intent qq = started();
        assertEquals(url("p"), qq.getStringExtra("targetUrl"));
        assertEquals(Arrays.asList(img), qq.getStringArrayListExtra("imageUrl"));
        js.jsShareImageToQQ(img);
        qq = waitStarted();
        assertEquals(5, qq.getIntExtra("req_type", 0));
        assertTrue(new File(qq.getStringExtra("imageLocalUrl")).exists());
        String json = url("article/nav"); // answers JSON, not an image: the app icon stands in
        js.jsShareLinkToWx(1, "标题", json, "描述", url("p"), "{}"); // no keys for the scene: no share app needed
        assertEquals(1, waitStarted().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        js.jsShareImageToWx(0, "图", json, "描述", "{}");
        assertTrue(waitStarted().getByteArrayExtra("_wximageobject_imageData").length > 0);
        // Clearing shareThumbImg lets the wait prove that actionShowShare set a thumb even from a
        // non-image answer.
        ShareData.shareThumbImg = null;
        js.actionShowShare("t", json, "d", url("p"), "k"); // a page without prices
        waitFor("the thumb", () -> ShareData.shareThumbImg != null);
    }

    @Test
    public void mainActivityBridgeHelpers() {
        install(HELPER);
        MainActivity a = openPage("commUrl", url("sys/help"));
        MainActivity js = bridge(web(a));
        // Values as a page receives them: 0 with no wifi proxy, version 1.0, installed apps as
        // JSON that includes the helper, and push enabled as "1".
        assertEquals(0, js.jsIsWifiProxy());
        assertEquals("1.0", js.jsGetAppVersion());
        assertTrue(js.jsGetInstallApps().contains("\"package\":\"com.example.sharehelper\""));
        assertEquals("1", js.jsCheckPushEnable());
        // The clipboard text round-trips through the system clipboard unchanged.
        js.jsSetClipboard("邀请码 1002");
        assertEquals("邀请码 1002", js.jsGetClipboardText());

        js.jsShowInstallApp("请先安装", "去安装", url("app.apk"));
        assertEquals("请先安装", dialog());
        // The positive button runs on the main looper, so idling lets it start the view intent for
        // the APK url.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url("app.apk"), started().getDataString());
        js.jsOpenBrowser(url("p"));
        assertEquals(url("p"), started().getDataString());
        // The group key ends up URL-encoded in the started URI, so its tail reads k%3Dg42.
        js.jsJoinQQGroup("g42");
        assertTrue(started().getDataString().endsWith("k%3Dg42"));
        // jsOpenArticle starts a detail screen titled 资讯详情 whose page URL carries articleid=102.
        js.jsOpenArticle("102");
        MainActivity article = follow(a, MainActivity.class);
        assertEquals("资讯详情", text(article, R.id.main_tv_nav_title));
        assertTrue(web(article).getUrl().contains("articleid=102"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A 300 ms media info lets the shadow player prepare, and the create listener captures
        // each player so the test can see the sound was started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        js.jsPlayGoldSound();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // jsWxLogin shows a dialog and starts an auth request whose state extra is "login_state".
        js.jsWxLogin();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("login_state", started().getStringExtra("_wxapi_sendauth_req_state"));
        js.jsCloseActivity();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webTabBridgeNeedsLoginThenSharesAndSwitchesTabs() {
        String img = url("img/js.png");
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        // Signed out, the tab's bridge refuses these four calls. Each one starts WelComeActivity,
        // read back from the queue in order, and the title stays 收徒.
        WebFr js = bridge(tab(nav, R.id.tab2_layout));
        js.jsShareLinkToWx(0, "t", img, "d", url("p"), keys(HELPER));
        js.jsShareImageToQQ(img);
        js.jsGoHomeTab();
        js.jsSwitchButtomTab(2);
        for (int i = 0; i < 4; i++) {
            assertEquals(WelComeActivity.class.getName(), started().getComponent().getClassName());
        }
        assertEquals("收徒", text(nav, R.id.tv_nav_title));

        login("rank2", 2);
        install("com.tencent.mobileqq");
        // Signed in, actionShowShare shows exactly one share panel in the content view, without
        // its QQ row even though QQ is installed. It also sets the panel title and stores web-key.
        js.actionShowShare("t", img, "d", url("p"), "web-key");
        View tab = nav.findViewById(R.id.content);
        assertEquals(1, shown(tab, R.id.main_share_layout).size());
        assertTrue(shown(tab, R.id.share_view_layout_QQ).isEmpty());
        assertEquals(Arrays.asList("分享当前文章被好友阅读后可获得收益"), texts(tab, R.id.share_view_title));
        assertEquals(Arrays.asList("web-key"), keys());
        js.jsShareLinkToQQ(0, "t", img, "d", url("p"));
        // WebFr's QQ link share sends imageUrl as a single string extra, not the list MainActivity
        // sends.
        assertEquals(img, started().getStringExtra("imageUrl"));
        String json = url("article/nav"); // answers JSON, not an image: the app icon stands in
        js.jsShareLinkToWx(1, "t", json, "d", url("p"), "{}"); // no keys for the scene: no share app needed
        assertEquals(1, waitStarted().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        js.jsShareImageToWx(0, "t", json, "d", "{}");
        assertTrue(waitStarted().getByteArrayExtra("_wximageobject_imageData").length > 0);
        ShareData.shareThumbImg = null;
        js.actionShowShare("t", json, "d", url("p"), "web-key");
        waitFor("the thumb", () -> ShareData.shareThumbImg != null);
        // jsSwitchButtomTab(2) moves to 任务, and jsGoHomeTab returns to the home title 人人快报.
        js.jsSwitchButtomTab(2);
        assertEquals("任务", text(nav, R.id.tv_nav_title));
        js.jsGoHomeTab();
        assertEquals("人人快报", text(nav, R.id.tv_nav_title));
    }

    @Test
    public void myTabBridgeShowsItsSharePanelAndShares() throws Exception {
        String img = url("img/js.png");
        login("rank2", 2);
        install(HELPER);
        MainActivity.cardPath = MainActivity.jsPath = null; // straight to 我的: no MainActivity has set them
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        MyFr js = bridge(tab(nav, R.id.tab4_layout));
        // The My tab uses its own share panel, my_share_layout, and the key reaches the provider
        // all the same.
        js.actionShowShare("t", img, "d", url("p"), "my-key");
        assertTrue(nav.findViewById(R.id.my_share_layout).isShown());
        assertEquals(Arrays.asList("my-key"), keys());

        js.jsShareImageToQQ(img);
        assertEquals("分享任务需安装手机QQ", dialog());
        // With the helper's keys, the image share targets ShareToTimeLineUI, with the description
        // under Kdescription and the image written to kuaibao/card/jsshare.jpg.
        js.jsShareImageToWx(1, "t", img, "图说", keys(HELPER));
        Intent timeline = waitStarted();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
        assertEquals("图说", timeline.getStringExtra("Kdescription"));
        File shared = new File(((Uri) timeline.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());
        assertTrue(shared.getPath(), shared.getPath().endsWith("/kuaibao/card/jsshare.jpg") && shared.length() > 0);
        install("com.tencent.mobileqq");
        // QQ's image share writes its local copy under kuaibao/js.
        js.jsShareImageToQQ(img);
        String local = waitStarted().getStringExtra("imageLocalUrl");
        assertTrue(local, local.contains("/kuaibao/js") && new File(local).length() > 0);
        js.jsWxLogin();
        assertEquals("snsapi_userinfo", started().getStringExtra("_wxapi_sendauth_req_scope"));
        // By this point the provider holds no keys, although actionShowShare stored my-key
        // earlier.
        assertTrue(keys().isEmpty());
        List<Thread> titleSetOn = new ArrayList<>(); // Android lets only the main thread touch views
        ((TextView) nav.findViewById(R.id.tv_nav_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { titleSetOn.add(Thread.currentThread()); }
        });
        Thread bridgeThread = new Thread(js::jsGoHomeTab); // a WebView calls its bridge on its own thread
        bridgeThread.start();
        bridgeThread.join();
        // Idling runs whatever the bridge posted. The watcher must then hold one entry, the main
        // thread, so the title changed once and only there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), titleSetOn);
        assertEquals("人人快报", text(nav, R.id.tv_nav_title));
    }

    /** Taps the tab and gives the WebView it shows. */
    private static WebView tab(NavActivity nav, int tab) {
        // Idling lets the work posted by the click finish before the WebView is looked up.
        nav.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The My tab has its own myfr_webview; the other tabs show a main_webview inside content,
        // and the first shown one is taken.
        return (WebView) (tab == R.id.tab4_layout ? nav.findViewById(R.id.myfr_webview)
                : shown(nav.findViewById(R.id.content), R.id.main_webview).get(0));
    }

    /** The appSecrets a page passes: one friends and one timeline key of the share app. */
    private String keys(String pkg) {
        // The same entry serves as both friendsKeys and timelineKeys, so either scene finds a key
        // naming pkg. When pkg is not installed, the helper dialog appears.
        String key = "[{\"name\":\"分享助手\",\"package\":\"" + pkg + "\",\"key\":\"js-key\",\"url\":\"" + url("p") + "\"}]";
        return "{\"friendsKeys\":" + key + ",\"timelineKeys\":" + key + "}";
    }
}
