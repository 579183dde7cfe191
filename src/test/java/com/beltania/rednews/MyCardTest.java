/*
 * Runs the "my card" flow in Robolectric against the stub server. MainActivity and WebFr fetch the
 * card, save card.jpg under the external storage kuaibao folder and start MyCardActivity, whose
 * save, send, timeline and back buttons are then clicked. MyCardFr builds its card inside a bare
 * FragmentActivity and writes under a youwen folder instead. The tests share static state
 * (MyApplication.openId, ShareData.cardImg, MainActivity.cardPath), so each test sets the values
 * it depends on before acting. count() tallies recorded request paths, which lets a test prove
 * that a later card comes without a second app/invate/card request.
 */
package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.beltania.kuaibao.R;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.fragment.MyCardFr;
import com.beltania.rednews.fragment.WebFr;
import com.beltania.rednews.util.ShareData;
import com.beltania.stub.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** My card from MainActivity, WebFr and MyCardFr; MyCardActivity's buttons. */
public class MyCardTest extends AppHarness {

    @Test
    public void mainActivityMakesTheCardAndMyCardActivityShowsSavesAndShares() {
        // An openId issued by the stub server for the code card_main lets the card request
        // succeed, unlike the empty openId in the WebFr test, which gets a login message.
        MyApplication.openId = server.openidOf("card_main");
        // MainActivity is opened on the invite page as an ordinary URL screen, which is the screen
        // that offers the card.
        Intent start = new Intent().putExtra("showType", "commUrl")
                .putExtra("url", MyApplication.getFunctionSignUrl("activity/invite"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        main.getMyCardImages(main);
        // peekNextStartedActivity leaves the intent queued, so follow() below can still take the
        // started MyCardActivity.
        waitFor("MyCardActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Exactly one card request and one background image download show that the card was
        // composed once, from a single fetch of each.
        assertEquals(1, count("app/invate/card"));
        assertEquals(1, count("img/card_bg.png"));
        assertTrue(new File(sd() + "/kuaibao/card/card.jpg").exists());
        assertFalse(MainActivity.progressDialog.isShowing());

        MyCardActivity card = follow(main, MyCardActivity.class);
        ImageView iv = (ImageView) card.findViewById(R.id.mycard_imageview);
        // assertSame shows that the screen displays the very bitmap held in ShareData.cardImg, not
        // one decoded again from card.jpg.
        assertSame(ShareData.cardImg, ((BitmapDrawable) iv.getDrawable()).getBitmap());

        card.findViewById(R.id.mycard_btnSave).performClick();
        // Only the authority is compared, so the check holds whatever table path the insert URI
        // carries, as long as it goes to the media store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                shadowOf(card.getContentResolver()).getInsertStatements().get(0).getUri().getAuthority());

        card.findViewById(R.id.mycard_btnSend).performClick();
        // The send button hands the card to a WeChat friend: scene 0, with a thumbnail that
        // decodes to 120 pixels wide.
        Intent wx = shadowOf(card).getNextStartedActivity();
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        byte[] thumb = wx.getByteArrayExtra("_wxobject_thumbdata");
        assertEquals(120, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        assertTimelineSharesCard(card);

        card.findViewById(R.id.mycard_navbtn_back).performClick();
        assertTrue(card.isFinishing());

        // within 30 minutes the saved card is shown at once, without a request
        ShareData.cardImg = null;
        // ShareData.cardImg was cleared above, so a non-null bitmap here can only come from the
        // saved file; the request count still at 1 shows no new fetch.
        main.getMyCardImages(main);
        assertEquals(MyCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(ShareData.cardImg);
        assertEquals(1, count("app/invate/card"));
    }

    @Test
    public void webFrShowsTheServersMessageThenMakesTheCard() {
        MainActivity.cardPath = null; // a fresh start: no MainActivity opened yet
        // An empty openId stands for a logged-out user, so the server answers with a message
        // instead of a card.
        MyApplication.openId = "";
        final NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        nav.findViewById(R.id.tab2_layout).performClick();
        // webFr() returns null until the fragment manager has added the tab's WebFr.
        waitFor("the 收徒 tab", () -> webFr(nav) != null);
        WebFr web = webFr(nav);

        web.getMyCardImages(nav);
        // ProgressDialog is an AlertDialog, so the loading dialog counts as the latest one until
        // the server's message dialog replaces it.
        waitFor("the server's message", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先登录", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        // No screen is started when the server refuses, so the message dialog is the only result.
        assertEquals(null, shadowOf(nav).getNextStartedActivity());

        // The same WebFr is asked again after login. The card is now saved in the kuaibao folder,
        // as in the MainActivity test.
        MyApplication.openId = server.openidOf("card_web");
        web.getMyCardImages(nav);
        waitFor("MyCardActivity", () -> shadowOf(nav).peekNextStartedActivity() != null);
        assertTrue(new File(sd() + "/kuaibao/card/card.jpg").exists());
        assertTimelineSharesCard(follow(nav, MyCardActivity.class));
    }

    @Test
    public void myCardFrShowsTheCardOnceBothImagesAreSaved() {
        // A null ShareData.cardImg makes the fragment fetch and compose the card rather than reuse
        // one.
        ShareData.cardImg = null;
        MyApplication.openId = server.openidOf("card_fr");
        assertFalse(new File(sd() + "/youwen").exists());
        FragmentActivity host = cardFr().get();
        // The loading dialog is up from the start, before any image has arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pressing send before the card exists gives the "请先稍后再试" style toast asserted next, not a
        // share.
        host.findViewById(R.id.mycard_btnSend).performClick();
        assertEquals("正在加载图片，请稍后再试！", ShadowToast.getTextOfLatestToast());

        final ImageView iv = (ImageView) host.findViewById(R.id.mycard_imageview);
        waitFor("the card", () -> iv.getDrawable() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(ShareData.cardImg, ((BitmapDrawable) iv.getDrawable()).getBitmap());
        // Both downloaded source images are kept next to the composed card.jpg.
        assertTrue(new File(sd() + "/youwen/card/qrBgImg.jpg").exists());
        assertTrue(new File(sd() + "/youwen/card/qrCodeImg.jpg").exists());
        assertTrue(new File(sd() + "/youwen/card/card.jpg").exists());
        assertEquals(1, count("app/invate/card"));
        // With checkActivities(true), startActivity throws for an intent that nothing resolves, so
        // the timeline share fails as it would without WeChat installed and the app's toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no WeChat here
        host.findViewById(R.id.mycard_btnTimeline).performClick();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());

        // the next run: the old files stay in the folder till both new images are saved
        final long next = System.currentTimeMillis() + 1100;
        // Over a second of wall clock passes before the second run.
        waitFor("the next run", () -> System.currentTimeMillis() > next);
        final int[] made = {0};
        // The callback counts completions; the later 300 ms pause gives a second callback time to
        // arrive, and made[0] == 1 shows it fires once per card even though two images are saved.
        ServerInterface.getMyCardImages(host, () -> made[0]++);
        waitFor("the new card", () -> made[0] > 0);
        final long settled = System.currentTimeMillis() + 300;
        waitFor("both images", () -> System.currentTimeMillis() > settled);
        assertEquals(1, made[0]);

        // the screen closes while the card is made: its dialog goes with it
        ShareData.cardImg = null;
        // Deleting card.jpg and clearing cardImg forces the new fragment to compose again, so its
        // loading dialog is showing when the screen is torn down.
        new File(sd() + "/youwen/card/card.jpg").delete();
        ActivityController<FragmentActivity> closed = cardFr();
        // The dialog is taken while the screen is alive, so its state can be checked after
        // destroy.
        ProgressDialog loading = MyCardFr.progressDialog;
        closed.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void myCardActivityWithoutCardOrWeChatTellsTheUser() {
        // Neither a card bitmap nor a WeChat activity exists here, so each button can only answer
        // with its toast.
        ShareData.cardImg = null; // e.g. Android brings the screen back after the app was ended
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no WeChat here
        MyCardActivity card = Robolectric.buildActivity(MyCardActivity.class).setup().get();
        card.findViewById(R.id.mycard_btnSend).performClick();
        assertEquals("正在加载图片，请稍后再试！", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.mycard_btnTimeline).performClick();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shared by both activity tests: the timeline button must target WeChat's timeline screen with
     * card.jpg from the kuaibao folder as the first stream URI.
     */
    private static void assertTimelineSharesCard(Activity card) {
        card.findViewById(R.id.mycard_btnTimeline).performClick();
        Intent tl = shadowOf(card).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", tl.getComponent().getClassName());
        List<Uri> uris = tl.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(sd() + "/kuaibao/card/card.jpg", uris.get(0).getPath());
    }

    /**
     * Every fragment is scanned and the last WebFr found is kept; the result is null when none has
     * been added yet.
     */
    private static WebFr webFr(NavActivity nav) {
        WebFr web = null;
        for (Object f : nav.getSupportFragmentManager().getFragments()) {
            web = f instanceof WebFr ? (WebFr) f : web;
        }
        return web;
    }

    /** A host screen showing a MyCardFr. */
    private static ActivityController<FragmentActivity> cardFr() {
        // The controller is returned so that a caller can drive the host's later lifecycle, as the
        // closing check does with pause, stop and destroy.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyCardFr()).commit();
        // Running the pending transaction at once means the fragment's views exist when the caller
        // calls findViewById.
        c.get().getSupportFragmentManager().executePendingTransactions();
        return c;
    }

    private static String sd() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Paths must match exactly; for example, "app/invate/card" does not count "app/invate/card/x".
     */
    private int count(String path) {
        int n = 0;
        for (NewsServer.Request r : server.requests()) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }
}
