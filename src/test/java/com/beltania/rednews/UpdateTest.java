/*
 * Checks the update popup the app shows when the stub server's config reports a newer version,
 * reached both after the splash in NavActivity and from Settings' version row. `server.setConfig`
 * sets what sys/config returns, and the arguments are used as they stand. The helpers read the
 * popup's children as a label list, click a child by its label and wait for the install intent.
 * `checkVer.popWindowPresenting` is the flag the tests poll to know the popup is up.
 */
package com.beltania.rednews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The update popup from the start config and from Settings' version row. */
public class UpdateTest extends AppHarness {

    @Test
    public void startConfigShowsUpdatePopupThatDownloadsAndInstallsTheApk() {
        server.setConfig(1, 1, "修复若干问题", 1);
        // The download writes update.apk into updatePath, so the directory must exist before the
        // splash starts.
        assertTrue(new File(MyApplication.updatePath).isDirectory()); // made with its parent at the start
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the start", () -> splash.isFinishing());
        final NavActivity nav = follow(splash, NavActivity.class);
        waitFor("the update popup", () -> nav.checkVer.popWindowPresenting);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This popup offers both 立即更新 and 以后再说; the forced one later shows no 以后再说.
        assertEquals("[发现新版本, 修复若干问题, 立即更新, 以后再说]", labels(popup).toString());
        // While the popup is up, the activity's dispatchTouchEvent returns false for a touch on
        // the screen behind it.
        assertFalse(nav.dispatchTouchEvent(touch()));

        // 立即更新 downloads into update.apk. The stub serves 4096 bytes, the install intent points at
        // that file with the APK MIME type, and this popup is then dismissed.
        press(popup, "立即更新");
        Intent install = installer(nav);
        File apk = new File(MyApplication.updatePath, "update.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4096, apk.length());
        assertFalse(popup.isShowing());
    }

    @Test
    public void settingsVersionRowToastsWhenCurrentAndForcesAnUpdateOfType2() {
        final SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        server.setConfig(2, 0, "", 1);
        set.findViewById(R.id.setting_layout_version).performClick();
        // When the config reports nothing newer, only a toast appears and checkVer stays null.
        waitFor("the toast", () -> "已经是最新版本,不需要更新".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(set.checkVer);

        server.setConfig(2, 2, "必须更新", 1);
        set.findViewById(R.id.setting_layout_version).performClick();
        waitFor("the update popup", () -> set.checkVer != null && set.checkVer.popWindowPresenting);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("[发现新版本, 必须更新, 立即更新]", labels(popup).toString());
        // The forced popup can be dismissed neither by an outside touch nor by focus, and it stays
        // showing after 立即更新.
        assertFalse(popup.isOutsideTouchable() || popup.isFocusable());
        assertFalse(set.dispatchTouchEvent(touch()));
        press(popup, "立即更新");
        installer(set);
        assertTrue(popup.isShowing());
    }

    private static MotionEvent touch() {
        // A down event at (10, 10) with zero times and meta state, enough to test whether touches
        // reach the activity.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    /**
     * Assumes the content view is a ViewGroup whose children are all TextViews. Labels come in
     * child order, which press relies on to map a label to a child index.
     */
    private static List<String> labels(PopupWindow popup) {
        List<String> out = new ArrayList<>();
        ViewGroup box = (ViewGroup) popup.getContentView();
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static void press(PopupWindow popup, String label) {
        ((ViewGroup) popup.getContentView()).getChildAt(labels(popup).indexOf(label)).performClick();
    }

    private static Intent installer(final Activity a) {
        final Intent[] it = new Intent[1];
        // Polls the activity's started intents until one appears, then checks it is ACTION_VIEW,
        // the intent that hands the APK to the installer.
        waitFor("the package installer", () -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, it[0].getAction());
        return it[0];
    }
}
