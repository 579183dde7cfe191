/*
 * Drives NavActivity's home screen under Robolectric against the test server from AppHarness. It
 * checks the category bar built from article/nav, the pager's article list pages, and ArticlListFr
 * hosted alone in a FragmentActivity. Each test builds activities and then polls with waitFor
 * until a view or the server's request log reaches the expected state. It then asserts on tab
 * text, tab text colour, list counts and started intents. The request log read by count is the
 * shared record of what the app asked for, so paging and retry checks are made against it. Saved
 * state lives in the shared_file preferences under navTitles, which several tests seed or read.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.fragment.ArticlListFr;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.SerializableMap;
import com.beltania.stub.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The category bar, the home tab's article lists (ArticlListV2Fr), the older ArticlListFr in a host. */
public class HomeListsTest extends AppHarness {
    /**
     * Text colour of a highlighted tab. highlighted compares each tab's current text colour with
     * this exact ARGB value, so any other colour counts as not highlighted.
     */
    private static final int SELECTED = 0xffe31d19;
    /**
     * The bar shown when nav is refused and nothing is saved. These are the same five names that
     * start SERVER.
     */
    private static final List<String> BUILT_IN = Arrays.asList("推荐", "生活", "健康", "哲理", "女性");
    /**
     * The six names the test server answers for article/nav, in bar order. The sixth is the only
     * one missing from BUILT_IN, so a five-tab bar can be told apart from the server's.
     */
    private static final List<String> SERVER = Arrays.asList("推荐", "生活", "健康", "哲理", "女性", "科技");

    @Test
    public void homeShowsTheServersCategoriesAndMovesTheHighlight() throws Exception {
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        waitFor("the server's categories", () -> bar(nav).equals(SERVER));
        final ViewPager pager = (ViewPager) nav.findViewById(R.id.info_viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // The saved value is JSON with a data array; a length of 6 shows the server's answer was
        // stored whole.
        assertEquals(6, new JSONObject(prefs().getString("navTitles", "")).getJSONArray("data").length());

        ViewGroup tabs = (ViewGroup) nav.findViewById(R.id.linearlayout_container);
        drag(pager, .8f, .5f, .1f, .5f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList(false, true, false, false, false, false), highlighted(tabs));
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(Arrays.asList(false, false, false, true, false, false), highlighted(tabs));
    }

    @Test
    public void refusedNavShowsItsMessageOverTheBuiltInOrSavedList() {
        server.setNavStatus(-2, "栏目维护中");
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        waitFor("the toast", () -> "栏目维护中".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BUILT_IN, bar(nav));
        assertNull(prefs().getString("navTitles", null));

        prefs().edit().putString("navTitles", "{\"data\":[{\"id\":1,\"sort\":2,\"status\":0,\"name\":\"推荐\"},"
                + "{\"id\":9,\"sort\":5,\"status\":0,\"name\":\"体育\"}]}").commit();
        NavActivity next = Robolectric.buildActivity(NavActivity.class).setup().get();
        // Two article/nav requests in the log mean the second start's request reached the server.
        // settle then gives the refusal time to come back before the bar is read.
        waitFor("the next start's article/nav", () -> count("article/nav", null, null) == 2);
        settle();
        assertEquals(Arrays.asList("体育", "推荐"), bar(next));
    }

    @Test
    public void differingSavedListIsRebuiltAndSavedEqualOneIsKept() throws Exception {
        Robolectric.buildActivity(NavActivity.class).setup();
        waitFor("the server's list saved", () -> prefs().contains("navTitles"));
        final String saved = prefs().getString("navTitles", "");
        JSONObject changed = new JSONObject(saved);
        // Index 5 is the sixth entry, and only its status changes, so the saved list differs from
        // the server's in one field.
        changed.getJSONArray("data").getJSONObject(5).put("status", 1);
        prefs().edit().putString("navTitles", changed.toString()).commit();
        Robolectric.buildActivity(NavActivity.class).setup();
        // The check is equality with the first saved string, not mere presence, so it shows the
        // differing list was replaced.
        waitFor("the server's list saved again", () -> saved.equals(prefs().getString("navTitles", "")));

        NavActivity third = Robolectric.buildActivity(NavActivity.class).setup().get();
        // These are taken before the third start's answer arrives, so the assertSame checks below
        // catch any rebuild of the tab or the page.
        View kept = tab(third, 0);
        Fragment page = page(third);
        waitFor("the third start's article/nav", () -> count("article/nav", null, null) == 3);
        settle();
        assertSame(kept, tab(third, 0));
        assertSame(page, page(third));
        assertEquals(SERVER, bar(third));
    }

    @Test
    public void barRebuiltShorterAfterATapOnALaterTabFollowsTheShownPage() throws Exception {
        JSONArray seven = new JSONArray();
        for (int i = 1; i <= 7; i++) seven.put(new JSONObject().put("id", i).put("sort", 0).put("name", "c" + i));
        prefs().edit().putString("navTitles", new JSONObject().put("data", seven).toString()).commit();
        NavActivity nav;
        synchronized (server) { // the server's six categories come after the tap on the seventh
            nav = Robolectric.buildActivity(NavActivity.class).setup().get();
            tab(nav, 6).performClick();
        }
        waitFor("the server's categories", () -> bar(nav).equals(SERVER));
        drag(nav.findViewById(R.id.info_viewpager), .8f, .5f, .1f, .5f);
        assertEquals(Arrays.asList(false, true, false, false, false, false), highlighted((ViewGroup) tab(nav, 0).getParent()));
    }

    @Test
    public void refusalsArrivingAfterTheScreenIsLeftAreDropped() {
        server.setNavStatus(-2, "栏目维护中");
        server.setListStatus(-2, "列表维护中");
        synchronized (server) { // both answers come after the screen is left
            Robolectric.buildActivity(NavActivity.class).setup().pause().stop().destroy();
        }
        waitFor("both answers", () -> count("article/nav", null, null) + count("article/list", null, null) == 2);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeListLoadsRefreshesLoadsMoreStopsAtLastPageAndOpensDetail() {
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        waitFor("the server's categories", () -> SERVER.equals(bar(nav)));
        final ListView list = rows(nav, 10);
        assertTrue(count("article/list", "classId", "1") > 0);
        ViewGroup layout = (ViewGroup) page(nav).getView();

        final Object firstRow = list.getItemAtPosition(0);
        // Dragging down from 20% to 80% of the page's height is the pull that reloads page 1.
        drag(layout, .5f, .2f, .5f, .8f);
        waitFor("page 1 again", () -> list.getItemAtPosition(0) != firstRow);
        assertEquals(10, list.getCount());

        // The failed attempt is logged under x/article/list, so exactly one pageIndex 2 request
        // under article/list afterwards shows the next pull-up asked for page 2 again.
        failedLoadMore(layout, list, "x/article/list");
        pullUp(layout, list);
        waitFor("page 2 appended", () -> list.getCount() == 13);
        assertEquals(1, count("article/list", "pageIndex", "2"));
        pullUp(layout, list);
        assertEquals("没有更多了！", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, count("article/list", "pageIndex", "3"));

        // getChildAt(0) is the first item's view only once the list is scrolled to the top and
        // laid out, so the test polls for both.
        list.setSelection(0);
        waitFor("the top row", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Color.GRAY, ((TextView) list.getChildAt(0).findViewById(R.id.record_list_3t_title)).getCurrentTextColor());
        Intent it = shadowOf(nav).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("article/detail", it.getStringExtra("showType"));
        assertEquals("101", ((SerializableMap) it.getExtras().get("map")).getMap().get("id"));
    }

    @Test
    public void rowsFollowImagesPriceAndLabel() {
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        final ListView list = rows(nav, 10);
        waitFor("three rows laid out", () -> list.getChildCount() >= 3);
        View three = list.getChildAt(0), one = list.getChildAt(1), blue = list.getChildAt(2);
        assertTrue(three.findViewById(R.id.record_list_3t_image3) != null && one.findViewById(R.id.record_list_1t_image) != null);
        assertEquals("0.30 - 0.60元/阅读", text(three, R.id.record_list_item_3t_price));
        TextView red = (TextView) three.findViewById(R.id.record_list_item_3t_high);
        assertEquals("高价", red.getText().toString());
        assertEquals(0xffff726f, red.getCurrentTextColor());
        assertEquals(R.drawable.textview_border, shadowOf(red.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, one.findViewById(R.id.record_list_item_1t_high).getVisibility());
        TextView label = (TextView) blue.findViewById(R.id.record_list_item_1t_high);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(0xff80bcff, label.getCurrentTextColor());
        assertEquals(R.drawable.textview_border_blue, shadowOf(label.getBackground()).getCreatedFromResId());
    }

    @Test
    public void lastPageOfOneCategoryDoesNotStopLoadingAnother() {
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        final ListView list = rows(nav, 10);
        ((ViewGroup) nav.findViewById(R.id.linearlayout_container)).getChildAt(1).performClick();
        rows(nav, 3); // 生活 has one page only
        ((ViewGroup) nav.findViewById(R.id.linearlayout_container)).getChildAt(0).performClick();
        pullUp((ViewGroup) page(nav).getView(), list);
        waitFor("page 2 of 推荐", () -> list.getCount() == 13);
    }

    @Test
    public void olderListInAHostLoadsRefreshesLoadsMoreAndOpensDetail() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticlListFr fr = new ArticlListFr();
        fr.index = 1;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fr).commit();
        // executePendingTransactions runs the commit now, so fr.getView() below is already set.
        host.getSupportFragmentManager().executePendingTransactions();
        final ListView list = (ListView) fr.getView().findViewById(R.id.listView_record_list);
        waitFor("page 1", () -> list.getCount() == 10 && list.getChildCount() >= 2);
        assertEquals(1, count("app/news/list", "cid", "1"));
        assertEquals("0.30元/阅读", text(list.getChildAt(0), R.id.record_list_item_price));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.record_list_item_high).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.record_list_item_high).getVisibility());
        ArticlListFr other = new ArticlListFr(); // a second list, not at its last page
        other.index = 1;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commit();
        // The second instance's page 1 shows up as the second cid 1 request.
        waitFor("its page 1", () -> count("app/news/list", "cid", "1") == 2);
        settle();

        ViewGroup ptrl = (ViewGroup) fr.getView().findViewById(R.id.refresh_view);
        final Object firstRow = list.getItemAtPosition(0);
        drag(ptrl, .5f, .2f, .5f, .8f);
        waitFor("page 1 again", () -> list.getItemAtPosition(0) != firstRow);
        assertEquals(10, list.getCount());
        failedLoadMore(ptrl, list, "x/app/news/list");
        pullUp(ptrl, list);
        waitFor("page 2 appended", () -> list.getCount() == 13);
        pullUp(ptrl, list);
        assertEquals("没有更多了！", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, count("app/news/list", "page", "3"));
        final ListView more = (ListView) other.getView().findViewById(R.id.listView_record_list);
        pullUp((ViewGroup) other.getView().findViewById(R.id.refresh_view), more);
        waitFor("page 2 of the second list", () -> more.getCount() == 13);

        list.setSelection(0);
        waitFor("the top row", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent it = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("article/detail", it.getStringExtra("showType"));
        String url = ((SerializableMap) it.getExtras().get("map")).getMap().get("detail_url");
        // The URL is checked only by its prefix and its articleid, so the order of its other query
        // parameters does not matter.
        assertTrue(url, url.startsWith(server.baseUrl() + "article/infoData?") && url.contains("articleid=101"));
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The preferences named shared_file, where the tests seed and read navTitles; they are
        // looked up on every call.
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_file", Context.MODE_PRIVATE);
    }

    private static View tab(NavActivity nav, int i) {
        return ((ViewGroup) nav.findViewById(R.id.linearlayout_container)).getChildAt(i);
    }

    /**
     * Reads each tab's label from its horizontal_tv_type view in child order, so the result
     * compares directly with SERVER or BUILT_IN.
     */
    private static List<String> bar(NavActivity nav) {
        List<String> out = new ArrayList<>();
        ViewGroup tabs = (ViewGroup) nav.findViewById(R.id.linearlayout_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            out.add(text(tabs.getChildAt(i), R.id.horizontal_tv_type));
        }
        return out;
    }

    private static List<Boolean> highlighted(ViewGroup tabs) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // One flag per tab, true when its label's text colour equals SELECTED; the tests
            // expect exactly one true.
            out.add(((TextView) tabs.getChildAt(i).findViewById(R.id.horizontal_tv_type)).getCurrentTextColor() == SELECTED);
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page the home tab's pager shows. */
    private static Fragment page(NavActivity nav) {
        ViewPager pager = (ViewPager) nav.findViewById(R.id.info_viewpager);
        // Callers use the fragment's view and compare it with assertSame. They therefore need
        // getItem to return the fragment in use at the current position.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** The shown page's list, once it holds n rows. */
    private static ListView rows(final NavActivity nav, final int n) {
        // Polls until the current page has a view and its list holds exactly n rows, then looks
        // the list up again from the page shown then.
        waitFor(n + " rows", () -> page(nav).getView() != null
                && ((ListView) page(nav).getView().findViewById(R.id.listView_record_list)).getCount() == n);
        return (ListView) page(nav).getView().findViewById(R.id.listView_record_list);
    }

    private int count(String path, String key, String value) {
        int n = 0;
        for (NewsServer.Request r : server.requests()) {
            // A request counts when its path matches and, if a key is given, that parameter equals
            // value. With key null, value is never read and may be null.
            n += r.path.equals(path) && (key == null || value.equals(r.params.get(key))) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper a while, time for any answer on its way to arrive. */
    private static void settle() {
        // This is 300 ms in nanoseconds; the condition only becomes true once that time has
        // passed.
        final long end = System.nanoTime() + 300_000_000L;
        waitFor("a pause", () -> System.nanoTime() > end);
    }

    /** A load-more that the server does not find; the next one asks for the same page. */
    private void failedLoadMore(ViewGroup layout, ListView list, String path) {
        // BASE_URL is pointed at an x/ prefix, so the load-more reaches the server under
        // x/article/list or x/app/news/list instead of the real path.
        Constants.BASE_URL = server.baseUrl() + "x/";
        pullUp(layout, list);
        waitFor("the failed page", () -> count(path, null, null) == 1);
        settle();
        // BASE_URL is static and read by every later request, so it is restored before the next
        // load-more, which must succeed.
        Constants.BASE_URL = server.baseUrl();
    }

    private static void pullUp(ViewGroup layout, final ListView list) {
        // Selecting the last row scrolls to the end, and the drag is only sent once
        // canScrollList(1) reports nothing more below.
        list.setSelection(list.getCount() - 1);
        waitFor("the end of the list", () -> list.getChildCount() > 0 && !list.canScrollList(1));
        // Dragging from 80% to 20% of the height is the upward pull that loads the next page.
        drag(layout, .5f, .8f, .5f, .2f);
    }

    /** A finger drag across the view, from and to given as fractions of its width and height. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share down time t. The moves are stamped 10, 20 and 30 ms later, and the up
        // comes at 40 ms.
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        // Three moves land at thirds of the way. For x0 .8 and x1 .1 on a 1000 px wide view, x
        // goes 800, 567, 333 and ends at 100.
        for (int i = 1; i <= 3; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 3) * w, (y0 + (y1 - y0) * i / 3) * h, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }
}
