/*
 * Drives the Settings screen and its hidden server picker through Robolectric, against the stub
 * news server that AppHarness exposes as `server`. One long test takes a signed-in user from the
 * My tab into Settings. It checks the version, head image, page rows and switches, and ends with a
 * logout that clears preferences, the share table and the My tab's name. The picker tests depend
 * on wall-clock timing: `tap` sleeps first so earlier clicks drop out of the quick-tap run, then
 * clicks in a burst. `press` idles the main looper so button handlers finish before the assertions
 * that follow.
 */
package com.beltania.rednews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Settings from the My tab; the server switch on the splash screen and the Settings title. */
public class SettingsTest extends AppHarness {

    @Test
    public void settingsFromMyTabOpensPagesSetsSwitchesAndLogsOut() throws Exception {
        // Seeds the signed-in state in both places the later assertions look: the "shared_file"
        // preferences and MyApplication's static fields.
        String openid = server.openidOf("set_user");
        prefs().edit().putString("openid", openid).putString("nickname", "set_user").commit();
        MyApplication.openId = openid;
        MyApplication.nickName = "set_user";
        MyApplication.headImageUrl = server.baseUrl() + "img/head_set.png";
        // One share row is added so the logout step can prove the "share" table is emptied; the
        // count must fall from one to zero.
        MyApplication.dbHelper.addRecord("wx_key");
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        // Advances the main looper by one second so delayed work posted while NavActivity was set
        // up runs before the tabs are clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        nav.findViewById(R.id.tab4_layout).performClick();
        // On the My tab this button opens Settings. The first visit only checks that the back
        // button finishes the screen; a second Settings is then opened for the rest of the test.
        nav.findViewById(R.id.navbtn_right).performClick();
        SettingActivity set = follow(nav, SettingActivity.class);
        set.findViewById(R.id.setting_navbtn_back).performClick();
        assertTrue(set.isFinishing());

        nav.findViewById(R.id.navbtn_right).performClick();
        final SettingActivity s = follow(nav, SettingActivity.class);
        assertEquals("1.0", ((TextView) s.findViewById(R.id.setting_version_tv)).getText().toString());
        final ImageView head = (ImageView) s.findViewById(R.id.setting_bind_iv_head);
        // The head image comes from img/head_set.png on the stub server. The wait ends only when
        // the view holds a BitmapDrawable whose bitmap is 120 pixels wide, which is that image.
        waitFor("the head image from the server", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(server.baseUrl() + "agreement.html", page(s, R.id.setting_layout_protocol));
        assertEquals(server.baseUrl() + "about.html", page(s, R.id.setting_layout_about));

        // One click turns sound to "0" in both the static field and the preferences, so it started
        // on. The push switch is then clicked off and back on.
        s.findViewById(R.id.setting_sound_switch).performClick();
        assertEquals("0", MyApplication.playSound);
        assertEquals("0", prefs().getString("playSound", null));
        s.findViewById(R.id.setting_push_switch).performClick();
        assertEquals("0", prefs().getString("pushEnable", null));
        // deviceId is cleared before push is re-enabled, so the wait can only pass once
        // re-enabling registers again and stores a fresh client id.
        MyApplication.deviceId = "";
        s.findViewById(R.id.setting_push_switch).performClick();
        waitFor("a client id from the push service", () -> MyApplication.deviceId.length() > 0);
        assertEquals("1", prefs().getString("pushEnable", null));

        // The first logout is cancelled with the negative button and must leave openId as it was;
        // the second is confirmed with the positive button.
        s.findViewById(R.id.setting_btn_login_out).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(openid, MyApplication.openId);
        s.findViewById(R.id.setting_btn_login_out).performClick();
        assertEquals("是否退出登录?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // A confirmed logout empties openId and every preference, clears the share table, finishes
        // Settings and leaves the My tab showing 未登录.
        assertEquals("", MyApplication.openId);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.dbHelper.getReadableDatabase(), "share"));
        assertTrue(s.isFinishing());
        assertEquals("未登录", texts(nav.getWindow().getDecorView(), R.id.my_info_tv_username).get(0));
    }

    @Test
    public void uncaughtExceptionGoesOnToTheHandlerBeforeTheActivity() {
        // The current default handler is saved and restored in finally, so the one installed below
        // does not leak into later tests.
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] got = new Throwable[1];
        // stands in for MyApplication's handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
        try {
            // After SettingActivity is built, whatever default handler is then current must pass
            // the exception on to the one that was installed before. assertSame proves the very
            // same Throwable arrived there.
            Robolectric.buildActivity(SettingActivity.class).setup();
            Throwable boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, got[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
    }

    @Test
    public void elevenQuickTapsOnSplashOpenServerDialog() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes once its start work is done, so later taps land on a settled screen.
        waitFor("the start", () -> splash.isFinishing());
        // Ten quick taps must not open the dialog; the eleventh, clicked right after them, does.
        tap(splash, R.id.splish_bg, 10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        splash.findViewById(R.id.splish_bg).performClick();
        assertEquals("当前环境为 正式环境,请选择服务器.", shownMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button picks the production server: "server" is stored under server_type
        // and a toast asks for a restart.
        assertEquals("server", prefs().getString("server_type", null));
        assertEquals("切换到正式环境,请杀掉进程重启App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTitleTapsCountOnlyQuickOnesAndEachButtonDoesItsPart() throws Exception {
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Worked example: six taps, then the 600 ms sleep inside the next call, then ten more. The
        // pause ends the first run, so only ten count and no dialog opens; the single click after
        // them makes eleven.
        tap(set, R.id.setting_tv_nav_title, 6);
        tap(set, R.id.setting_tv_nav_title, 10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        set.findViewById(R.id.setting_tv_nav_title).performClick();
        assertEquals("当前环境为 正式环境,请选择服务器.", shownMessage());
        // The neutral button closes the dialog and writes no server_type.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(prefs().contains("server_type"));

        // Negative picks the local server. The next dialog then names 测试环境 as current, so its
        // message follows the saved server_type.
        tap(set, R.id.setting_tv_nav_title, 11);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("local", prefs().getString("server_type", null));
        assertEquals("切换本地环境,请杀掉进程重启App", ShadowToast.getTextOfLatestToast());
        tap(set, R.id.setting_tv_nav_title, 11);
        assertEquals("当前环境为 测试环境,请选择服务器.", shownMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("server", prefs().getString("server_type", null));
    }

    /**
     * The same private "shared_file" store the app writes, reached through the application
     * instance the code under test uses.
     */
    private static SharedPreferences prefs() {
        return MyApplication.getSharedApplication().getSharedPreferences("shared_file", Context.MODE_PRIVATE);
    }

    /**
     * Clicks a Settings row and returns the "url" extra of the intent it started, after checking
     * that the intent targets MainActivity with showType "commUrl".
     */
    private static String page(Activity a, int row) {
        a.findViewById(row).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("commUrl", it.getStringExtra("showType"));
        return it.getStringExtra("url");
    }

    /** Quick taps after a pause (the rule reads the wall clock). */
    private static void tap(Activity a, int id, int times) throws InterruptedException {
        // 600 ms is enough to end a run of quick taps, as the six-then-ten sequence shows; the
        // loop's clicks then follow one another with no delay.
        Thread.sleep(600);
        for (int i = 0; i < times; i++) {
            a.findViewById(id).performClick();
        }
    }

    /**
     * Every picker check goes through here, so each one also asserts that the dialog is showing
     * and titled 系统设置.
     */
    private static String shownMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("系统设置", shadowOf(d).getTitle().toString());
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Idling runs the work the button handler posts, such as the toast or a preference write,
     * before the caller asserts.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
