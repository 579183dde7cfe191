/*
 * Drives NavActivity through Robolectric against the stub server. The tests cover the four bottom
 * tabs and the right-hand title button, the back key in the task WebView, the timed reward box and
 * its countdown, the activity/list answer (bulletin icon, small image, popup or text dialog), and
 * the income coin rain with its local notification. A ShadowMediaPlayer create listener records
 * every player, so golds() can count started R.raw.gold sounds. Login is just MyApplication.openId
 * set by login(); reward and bulletin state live in the "shared_file" preferences. launch() waits
 * for the activity/list answer so that popup() and dialog() see its result.
 */
package com.beltania.rednews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.fragment.WebFr;
import com.beltania.rednews.util.Util;
import com.beltania.rednews.views.GiftRainView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** NavActivity: tabs, timed reward, bulletin and activities, income rain. */
public class NavActivityTest extends AppHarness {
    /**
     * Every MediaPlayer the app creates is added here in creation order. JUnit builds a new test
     * instance per test, so the list starts empty for each test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sound() {
        // Every data source reports a 60-second duration and no preparation delay, so the app's
        // players can prepare and start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
    }

    @Test
    public void tabsShowTheirScreenAndRightButton() throws Exception {
        // Bulletin 0 with display false keeps the popup and the small image out of the way of the
        // tab checks.
        server.setActivityList(new JSONObject().put("bulletinId", 0).put("display", false));
        NavActivity nav = start();
        assertTrue(nav.findViewById(R.id.nav_iv_loading).isShown());
        // The loading image is hidden only after a second of main-looper time has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(nav.findViewById(R.id.nav_iv_loading).isShown());
        assertTrue(nav.findViewById(R.id.main_nav_layout).isShown() && nav.findViewById(R.id.nav_bottom_tab_layout).isShown());

        // These parallel arrays are indexed by tab position. An icon of 0 means no right drawable,
        // because resId() maps a null drawable to 0.
        int[] tabs = {R.id.tab1_layout, R.id.tab2_layout, R.id.tab3_layout, R.id.tab4_layout};
        int[] imgs = {R.id.img_connect, R.id.img_application, R.id.img_base, R.id.img_my};
        int[] txts = {R.id.txt_connect, R.id.txt_application, R.id.txt_base, R.id.txt_my};
        int[] sel = {R.drawable.tab1_s, R.drawable.tab2_s, R.drawable.tab3_s, R.drawable.tab4_s};
        String[] titles = {"人人快报", "收徒", "任务", "个人中心"};
        String[] screens = {"HomeFr", "WebFr activity/invite", "WebFr activity/task", "MyFr"};
        String[] rightText = {"  ", "邀请记录", null, "  "}; // null: hidden
        int[] icons = {R.drawable.icon_msg, 0, 0, R.drawable.icon_setting};
        // While logged out, the invite record and settings buttons send the user to
        // WelComeActivity instead of their own screens.
        Class<?>[] opens = {MainActivity.class, WelComeActivity.class, null, WelComeActivity.class}; // logged out
        TextView right = nav.findViewById(R.id.navbtn_right);
        // The loop walks from the fourth tab back to the first, so it ends on the first tab.
        for (int i = 3; i >= 0; i--) {
            nav.findViewById(tabs[i]).performClick();
            // Idling runs the fragment transaction, so the visible fragment and title reflect the
            // click.
            ShadowLooper.idleMainLooper();
            assertEquals(titles[i], ((TextView) nav.findViewById(R.id.tv_nav_title)).getText().toString());
            assertEquals(screens[i], shownScreen(nav));
            for (int j = 0; j < 4; j++) {
                // The selected tab's text uses 0xffe31d19 and every other tab uses 0xff666666.
                assertEquals(j == i ? 0xffe31d19 : 0xff666666, ((TextView) nav.findViewById(txts[j])).getCurrentTextColor());
                // Only the selected tab shows its "_s" drawable; the others show some other
                // picture.
                assertEquals(j == i, resId(((ImageView) nav.findViewById(imgs[j])).getDrawable()) == sel[j]);
            }
            // The right button is shown exactly when its expected text is non-null; for the task
            // tab it is hidden.
            assertEquals(rightText[i] != null, right.isShown());
            if (rightText[i] != null) {
                assertEquals(rightText[i], right.getText().toString());
                assertEquals(icons[i], rightIcon(right));
                right.performClick();
                assertEquals(opens[i].getName(), opened(nav));
            }
        }
    }

    @Test
    public void rightButtonWhenLoggedInAndBackKey() {
        login("nav-a");
        server.setRewardPeriod(0); // no countdown left ticking
        NavActivity nav = start();
        TextView right = nav.findViewById(R.id.navbtn_right);
        nav.findViewById(R.id.tab2_layout).performClick();
        right.performClick();
        // When logged in, the invite record opens a URL screen whose url carries query parameters
        // after activity/inviteRecord.
        Intent it = started(nav);
        assertEquals("activity/inviteRecord", it.getStringExtra("showType"));
        assertTrue(it.getStringExtra("url").contains("activity/inviteRecord?"));
        nav.findViewById(R.id.tab4_layout).performClick();
        right.performClick();
        assertEquals(SettingActivity.class.getName(), opened(nav));

        nav.findViewById(R.id.tab3_layout).performClick();
        ShadowLooper.idleMainLooper();
        WebView web = null;
        // The task tab's visible fragment is a WebFr, and its WebView receives the back key.
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) if (f.isVisible()) web = ((WebFr) f).mWebView;
        // Two history entries put the WebView one step past the task page, so it can go back once.
        shadowOf(web).pushEntryToHistory(MyApplication.getActivityTaskUrl());
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "activity/task/2");
        // The first back goes back in the WebView and does not move the task.
        assertTrue(back(nav));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(nav).isTaskMovedToBack());
        // Back on the task page, the second back leaves goBack uncalled and moves the task to the
        // back instead; both presses still report the key as handled.
        assertTrue(back(nav));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(nav).isTaskMovedToBack());
    }

    @Test
    public void claimCountsDownUntilNextStampThenOffersItAgain() throws Exception {
        login("nav-a");
        // With a period of 2000 ms, the stored next time lies 3000 ms after the click: the
        // 2-second period plus the 1 second noted below.
        server.setRewardPeriod(2000);
        prefs().edit().putLong("nextreward", 1).commit(); // a past time: no silent fetch
        NavActivity nav = start();
        TextView box = nav.findViewById(R.id.main_navbtn_box);
        long t0 = System.currentTimeMillis();
        box.performClick();
        // waitFor returns once the reward hint dialog is up; t1 bounds the time of the server's
        // answer.
        waitFor("the hint", () -> dialog() != null);
        long t1 = System.currentTimeMillis();
        assertEquals("恭喜获得时段奖励0.10元", dialogText());
        // One started gold sound shows that the reward played its coin effect.
        assertEquals(1L, golds());
        long next = prefs().getLong("nextreward", 0); // next_stamp + 1 s
        assertTrue(next >= t0 + 3000 && next <= t1 + 3000);

        // The app counts on the real clock, as the server does.
        List<String> seen = new ArrayList<>();
        // The loop polls every 20 ms, idling the main looper each time. It stops only once a
        // countdown text has been seen and the box reads "领取" again.
        for (String text = ""; seen.isEmpty() || !text.startsWith("领取"); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            text = box.getText().toString();
            // Each distinct countdown text is recorded once; while counting, the box shows the
            // disabled chest icon.
            if (text.startsWith("0") && !seen.contains(text)) {
                seen.add(text);
                assertEquals(R.drawable.baoxiang_dis, resId(box.getCompoundDrawables()[0]));
            }
            // This bound keeps the loop from running forever if the countdown never ends.
            assertTrue("the countdown ends", System.currentTimeMillis() < next + 5000);
        }
        assertTrue(System.currentTimeMillis() >= next);
        assertEquals(Util.formatSecondToTimeStr(0) + " ", seen.get(seen.size() - 1));
        // The first value shown is between 00:00:00 and 00:00:02, so the count starts from at most
        // 2 seconds.
        assertTrue(seen.get(0), seen.get(0).matches("00:00:0[0-2] "));
        assertEquals(R.drawable.baoxiang, resId(box.getCompoundDrawables()[0]));
    }

    @Test
    public void rewardSilentFirstThenLoginGatedQuietRefusedAndResumed() {
        // No login happens first, so the server refuses the silent first reward fetch.
        NavActivity nav = start();
        TextView box = nav.findViewById(R.id.main_navbtn_box);
        // The stored next time turns positive once that refused fetch has been answered.
        waitFor("the silent first fetch", () -> prefs().getLong("nextreward", 0) > 0);
        assertNull(ShadowToast.getTextOfLatestToast()); // the server refused it: 请先登录
        long asked = asked("activity/reward");
        box.performClick();
        assertEquals("登录后可开启时段奖励", dialogText());
        // Tapping the box while logged out only shows a login dialog and sends no reward request.
        assertEquals(asked, asked("activity/reward"));

        login("nav-b");
        // playSound "0" turns sound off: the hint still shows, but no gold sound starts.
        MyApplication.playSound = "0";
        box.performClick();
        waitFor("the hint", () -> dialogText().startsWith("恭喜"));
        assertEquals(0L, golds());
        Dialog hint = dialog();
        // A second tap before the next time gets the server's refusal as a toast, and no new
        // dialog replaces the hint.
        box.performClick();
        waitFor("the refusal", () -> "时段奖励还未到时间".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(hint, dialog());

        asked = asked("activity/reward");
        // A new NavActivity resumes the countdown from the stored time without asking the server
        // again.
        TextView box2 = start().findViewById(R.id.main_navbtn_box);
        waitFor("the resumed countdown", () -> box2.getText().toString().startsWith("0"));
        assertEquals(asked, asked("activity/reward"));
    }

    @Test
    public void activityListShowsNoticeIconSmallImageAndPopup() {
        NavActivity nav = start();
        TextView right = nav.findViewById(R.id.navbtn_right);
        assertEquals(R.drawable.icon_msg, rightIcon(right));
        // Under the server's default activity/list, a new bulletin turns the icon into icon_msg1
        // and a popup opens.
        waitFor("activity/list", () -> popup() != null);
        assertEquals(R.drawable.icon_msg1, rightIcon(right));
        assertTrue(popup().isShowing());
        // While logged out, the popup image opens WelComeActivity and closes the popup.
        popup().getContentView().findViewById(R.id.popwindow_img).performClick();
        assertEquals(WelComeActivity.class.getName(), opened(nav));
        assertFalse(popup().isShowing());
        ImageView small = nav.findViewById(R.id.nav_small_img);
        assertTrue(small.isShown());
        waitFor("the small image's picture", () -> small.getDrawable() != null);
        small.performClick();
        assertEquals(WelComeActivity.class.getName(), opened(nav));

        right.performClick();
        Intent it = started(nav);
        assertEquals("activity/noticeList", it.getStringExtra("showType"));
        assertTrue(it.getStringExtra("url").contains("activity/noticeList?"));
        // Opening the notice list stores the bulletin id 3, so the next launch shows the plain
        // icon again.
        assertEquals(3, prefs().getInt("bulletinId", 0));
        NavActivity again = launch();
        assertEquals(R.drawable.icon_msg, rightIcon(again.findViewById(R.id.navbtn_right)));
    }

    @Test
    public void activityShownPerCountAndCloseType() throws Exception {
        login("nav-a");
        server.setRewardPeriod(0);
        String base = server.baseUrl();
        // This list has a small image linked to activity/small?id=5 and an activity with closeType
        // '1' and alcertCount 2.
        list("activity/small?id=5", "{id:8, picUrl:'{b}img/a8.png', linkUrl:'{b}activity/a8', closeType:'1', alcertCount:2}");
        NavActivity nav = launch();
        nav.findViewById(R.id.nav_small_img).performClick();
        // The small image opens its linkUrl unchanged, without an added timestamp.
        assertEquals(base + "activity/small?id=5", started(nav).getStringExtra("url"));
        PopupWindow first = popup();
        // With closeType '1', the close button opens the activity link, adding a timestamp and the
        // openid.
        first.getContentView().findViewById(R.id.popwindow_btn_close).performClick();
        Intent it = started(nav);
        assertEquals("commUrl", it.getStringExtra("showType"));
        assertTrue(it.getStringExtra("url").startsWith(base + "activity/a8?timestamp="));
        assertTrue(it.getStringExtra("url").contains("openid=" + MyApplication.openId));
        launch();
        // alcertCount 2 lets a second launch show a new popup.
        PopupWindow second = popup();
        assertNotSame(first, second);
        launch();
        // The third launch shows none, so the latest popup is still the second one.
        assertSame(second, popup());

        list("activity/small", "{id:9, picUrl:'{b}img/a9.png', linkUrl:'{b}activity/a9', closeType:'2', alcertCount:1}");
        nav = launch();
        // closeType '2' hides the close button, leaving the image as the only way to open the
        // link.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.popwindow_btn_close).getVisibility());
        popup().getContentView().findViewById(R.id.popwindow_img).performClick();
        assertTrue(started(nav).getStringExtra("url").startsWith(base + "activity/a9?timestamp="));

        list("activity/small", "{id:11, picUrl:'{b}img/a9.png', closeType:'1'}"); // no link
        launch();
        // Without a linkUrl, the close button only dismisses the popup.
        popup().getContentView().findViewById(R.id.popwindow_btn_close).performClick();
        assertFalse(popup().isShowing());

        // With no picUrl but a describe text, the activity comes as a text dialog; alcertCount -1
        // lets it appear again on the next launch as a new dialog.
        list("activity/small", "{id:10, describe:'读书有奖', closeType:'0', alcertCount:-1}");
        launch();
        Dialog text = dialog();
        assertEquals("读书有奖", dialogText());
        launch();
        assertNotSame(text, dialog());
    }

    @Test
    public void incomeRainAndLocalNotifications() {
        NavActivity nav = start();
        ShadowLooper.idleMainLooper();
        ShadowChoreographer.setPaused(true); // frames (the falling coins) only as the test moves the clock
        ViewGroup decor = (ViewGroup) nav.getWindow().getDecorView();
        // The rain is added as one extra child of the decor view, so the count taken before it
        // tells when the rain has been removed.
        int views = decor.getChildCount();
        long t = SystemClock.uptimeMillis();
        nav.sendIncomeInfo("阅读奖励0.20元");
        ShadowLooper.idleMainLooper();
        assertEquals("阅读奖励0.20元", ShadowToast.getTextOfLatestToast());
        assertTrue(((ViewGroup) decor.getChildAt(views)).getChildAt(0) instanceof GiftRainView);
        // The gold sound starts between 2000 and 2100 ms after the income message.
        idleTo(t + 1999);
        assertEquals(0L, golds());
        idleTo(t + 2100); // a frame may hold the main thread a little
        assertEquals(1L, golds());
        // The rain stays for about 8 seconds: it is still present at 7999 ms and gone by 8100 ms.
        idleTo(t + 7999);
        assertEquals(views + 1, decor.getChildCount());
        idleTo(t + 8100);
        assertEquals(views, decor.getChildCount());

        NotificationManager nm = nav.getSystemService(NotificationManager.class);
        nav.sendLocalNotify();
        // Both NavActivity and a MainActivity showing a URL page post notification 1000 as an
        // ongoing notification.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shadowOf(nm).getNotification(1000).flags);
        nm.cancelAll();
        Intent web = new Intent().putExtra("showType", "commUrl").putExtra("url", server.baseUrl() + "page");
        Robolectric.buildActivity(MainActivity.class, web).setup().get().sendLocalNotify();
        assertEquals(Notification.FLAG_ONGOING_EVENT, shadowOf(nm).getNotification(1000).flags);
    }

    private static void idleTo(long uptime) {
        // The main looper runs by the gap between the target uptime and the current one.
        ShadowLooper.idleMainLooper(uptime - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    }

    private static NavActivity start() {
        return Robolectric.buildActivity(NavActivity.class).setup().get();
    }

    /** Starts NavActivity and waits for its activity/list answer. */
    private static NavActivity launch() {
        NavActivity nav = start();
        // The one-second idle lets the loading phase finish. The wait then relies on display being
        // true, because it ends only when the small image is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("activity/list", () -> nav.findViewById(R.id.nav_small_img).isShown());
        return nav;
    }

    /** activity/list with bulletin 3 ({b}: the base URL). */
    private void list(String smallLink, String activity) throws Exception {
        String b = server.baseUrl();
        // The activity is written as lenient JSON (single quotes and unquoted keys), which
        // org.json's JSONObject accepts. Each {b} becomes the server's base URL before parsing.
        server.setActivityList(new JSONObject().put("bulletinId", 3).put("display", true).put("picUrl", b + "img/s.png")
                .put("linkUrl", b + smallLink).put("activity", new JSONObject(activity.replace("{b}", b))));
    }

    private void login(String code) {
        MyApplication.openId = server.openidOf(code);
    }

    private static SharedPreferences prefs() {
        // The tests read "nextreward" and "bulletinId" from this preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_file", Context.MODE_PRIVATE);
    }

    private static PopupWindow popup() {
        // This is the latest popup ever shown, even after it has been dismissed, so tests check
        // isShowing() separately.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private long asked(String api) {
        return server.requests().stream().filter(r -> r.path.equals(api)).count();
    }

    private long golds() {
        // Only players created from R.raw.gold that are currently in the STARTED state are
        // counted.
        return players.stream().filter(p -> p.getSourceResId() == R.raw.gold && p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    private static Dialog dialog() {
        // This is the latest alert dialog, which may already have been dismissed; assertSame and
        // assertNotSame on it tell whether a new one appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Intent started(NavActivity nav) {
        return shadowOf(nav).getNextStartedActivity();
    }

    private static String opened(NavActivity nav) {
        return started(nav).getComponent().getClassName();
    }

    private static int rightIcon(TextView right) {
        // Index 2 of the compound drawables is the right-hand one.
        return resId(right.getCompoundDrawables()[2]);
    }

    private static int resId(Drawable d) {
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static boolean back(NavActivity a) {
        // onKeyDown is called directly with a back-key down event; its result says whether the
        // activity handled the key.
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String shownScreen(NavActivity nav) {
        String s = "";
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            // Visible fragments are concatenated, with a WebFr followed by its api, for example
            // "WebFr activity/invite"; the result is empty when none is visible.
            if (f != null && f.isVisible()) s += f.getClass().getSimpleName() + (f instanceof WebFr ? " " + ((WebFr) f).api : "");
        }
        return s;
    }
}
