/*
 * Covers the launch: SplashActivity asks the stub server for sys/config, and for member/userinfo
 * when a login is set, then finishes and starts NavActivity. The home tab then loads its
 * categories and first article page. Each test treats `splash.isFinishing()` as the sign that the
 * start completed, and reads `server.requests()` to see which calls were made and with what
 * parameters.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Constants;
import com.beltania.stub.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start, from the splash screen to the home tab with the server's categories and articles; an old login is signed out. */
public class StartTest extends AppHarness {

    @Test
    public void splashOpensHomeTabWithCategoriesAndFirstPage() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("sys/config and the start of NavActivity", () -> splash.isFinishing());
        final Activity nav = follow(splash, NavActivity.class);

        // The categories come from the server, so the wait keys on 科技 appearing; the fixed 推荐
        // entry must still be first.
        waitFor("the server's categories", () -> texts(nav.getWindow().getDecorView(), R.id.horizontal_tv_type).contains("科技"));
        List<String> bar = texts(nav.getWindow().getDecorView(), R.id.horizontal_tv_type);
        assertEquals("推荐", bar.get(0));

        // The tree may hold several list views. The first page counts as loaded once any shown one
        // holds 10 rows, the size of one page.
        waitFor("the first page of 推荐", () -> {
            for (View list : shown(nav.getWindow().getDecorView(), R.id.listView_record_list)) {
                if (((ListView) list).getAdapter().getCount() == 10) {
                    return true;
                }
            }
            return false;
        });
        // Confirms that the first page was requested as article/list with classId 1 and pageIndex
        // 1, the parameters used for 推荐.
        boolean asked = false;
        for (NewsServer.Request r : server.requests()) {
            asked |= r.path.equals("article/list") && "1".equals(r.params.get("classId")) && "1".equals(r.params.get("pageIndex"));
        }
        assertTrue(asked);
    }

    @Test
    public void failedConfigIsAskedAgainAtTheNextTick() throws Exception {
        Constants.BASE_URL = server.baseUrl() + "x/"; // not found: the first sys/config fails
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the failed sys/config", () -> server.requests().toString().contains("x/sys/config"));
        // Restoring the base URL only after the failure is seen means the splash can finish only
        // through a later, repeated sys/config.
        Constants.BASE_URL = server.baseUrl();
        Thread.sleep(5000); // the timer ticks every 10 s
        waitFor("the next tick's sys/config and the start of NavActivity", () -> splash.isFinishing());
    }

    @Test
    public void userWithoutNicknameStillOpensHome() {
        MyApplication.openId = server.openidOf("nonick");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("member/userinfo and the start of NavActivity", () -> splash.isFinishing());
        // 1010 is the stub server's user number for "nonick", so the user info was read even
        // without a nickname.
        assertEquals(1010, MyApplication.userNo);
    }

    @Test
    public void loginOlderThan30DaysEndsSignedOut() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // login_time is in seconds: now minus 31 × 86,400 = 2,678,400 s, one day past a 30-day
        // limit.
        app.getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit().putString("openid", server.openidOf("rank2"))
                .putLong("login_time", System.currentTimeMillis() / 1000 - 31 * 24 * 3600).commit();
        // onCreate runs again so the application rereads the login just written.
        app.onCreate(); // the start reads the saved login
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("sys/config and the start of NavActivity", () -> splash.isFinishing());
        follow(splash, NavActivity.class);
        // The old login is dropped at start: the user ends signed out and member/userinfo is never
        // requested.
        assertFalse(MyApplication.checkIsLogin());
        for (NewsServer.Request r : server.requests()) {
            assertNotEquals("member/userinfo", r.path);
        }
    }
}
