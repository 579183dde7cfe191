package com.beltania.rednews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beltania.kuaibao.R;
import com.beltania.kuaibao.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The article screen, its prices and share panel, shares to WeChat and WeChat's reply; the key store. */
public class ArticleShareTest extends WebHarness {

    @Test
    public void articleShowsPricesAndSharesToWeChatFriends() throws Exception {
        login("rank2", 2);
        install(HELPER);
        final MainActivity a = openArticle("101");
        String url = shadowOf(web(a)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(url("article/infoData?")) && url.contains("articleid=101"));
        assertSigned(url);

        waitFor("the prices", () -> a.findViewById(R.id.main_share_price_panel).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("￥0.30", "￥0.40", "￥0.50", "￥0.60"), Arrays.asList(text(a, R.id.main_tv_level1),
                text(a, R.id.main_tv_level2), text(a, R.id.main_tv_level3), text(a, R.id.main_tv_level4)));
        assertEquals(0xFF000000, ((TextView) a.findViewById(R.id.main_tv_level2)).getCurrentTextColor());
        a.findViewById(R.id.main_navbtn_right).performClick();
        assertTrue(a.findViewById(R.id.main_share_layout).isShown());
        assertEquals("当前VIP2，好友有效阅读奖励￥0.40元/次", text(a, R.id.share_view_title));
        a.findViewById(R.id.main_navbtn_right).performClick();
        assertFalse(a.findViewById(R.id.main_share_layout).isShown());

        Intent wx = tapUntilStarted(a, R.id.share_btn_weixin);
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        assertEquals(0, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals(url("article/shareT/101"), wx.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("每天早起一小时，一年后会有什么变化", wx.getStringExtra("_wxobject_title"));
        assertEquals("晨读：每天早起一小时，一年后会有什么变化", wx.getStringExtra("_wxobject_description"));
        assertTrue(wx.getByteArrayExtra("_wxobject_thumbdata").length > 0);
        assertEquals(Arrays.asList("fr-key-01"), keys());
        waitFor("the share report", () -> count("article/shareReport", "flagType", "news_share") == 1);

        // WeChat's reply to the share, as WeChat delivers it to WXEntryActivity
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        Bundle b = new Bundle();
        resp.toBundle(b);
        Intent reply = new Intent(a, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "weixin://x")
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("weixin://x", 1, "com.tencent.mm"));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
        waitFor("the confirmation", () -> count("article/shareReport", "flagType", "share_ok") == 1);
        assertEquals("101", server.shareReports().get(1).get("articleid"));
    }

    @Test
    public void shareNeedsLoginLoadedInfoAndAnInstalledShareApp() {
        MainActivity out = openArticle("101");
        out.findViewById(R.id.share_btn_weixin).performClick();
        assertEquals(WelComeActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(out.isFinishing());

        login("rank3", 3);
        final MainActivity a;
        synchronized (server) { // the server answers nothing while the test holds its lock
            a = openArticle("102");
            a.findViewById(R.id.main_navbtn_right).performClick(); // the share panel opens before the prices
            assertTrue(a.findViewById(R.id.main_share_layout).isShown());
            a.findViewById(R.id.share_btn_weixin).performClick();
        }
        assertEquals("正在加载，请稍后再试！", ShadowToast.getTextOfLatestToast());
        waitFor("article/info asked again", () -> count("article/info", "articleid", "102") == 2);

        waitFor("the install dialog", () -> {
            a.findViewById(R.id.share_btn_weixin_circle).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享任务需安装分享助手,安装后再次分享即可", shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url("download/app.apk"), started().getDataString());

        install(HELPER);
        Intent wx = tapUntilStarted(a, R.id.share_btn_weixin_circle);
        assertEquals(1, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals(url("article/share/102"), wx.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(Arrays.asList("tl-key-01"), keys());
    }

    @Test
    public void withoutShareKeysQQIsNeededAndShareType2SendsTheImageToTheTimeline() {
        login("rank2", 2);
        server.setShare(1, false);
        final MainActivity a = openArticle("102");
        waitFor("the install-QQ dialog", () -> {
            a.findViewById(R.id.share_btn_weixin).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals("分享任务需安装手机QQ", dialog());

        install(HELPER);
        server.setShare(2, true);
        Intent timeline = tapUntilStarted(openArticle("103"), R.id.share_btn_weixin_circle);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
        assertEquals("城市漫步：老街巷里的手艺人\n" + url("article/share/103"),
                timeline.getStringExtra("Kdescription"));
        assertEquals(1, timeline.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        final MainActivity b = openArticle("103"); // the same article again: this screen reads the keys too
        waitFor("a share to friends", () -> {
            b.findViewById(R.id.share_btn_weixin).performClick();
            Intent sent = started();
            return sent != null && sent.getComponent().getClassName().endsWith("WXEntryActivity");
        });
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone without WeChat
        waitFor("the install-WeChat toast", () -> {
            b.findViewById(R.id.share_btn_weixin_circle).performClick();
            return "请先安装微信！".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The key a page hands over is what another app's query of the provider reads, newest first. */
    @Test
    public void savedShareKeyIsServedToOtherApps() {
        final MainActivity a = openArticle("105");
        waitFor("the prices", () -> a.findViewById(R.id.main_share_price_panel).getVisibility() == View.VISIBLE);
        MainActivity js = bridge(web(a));
        js.actionShowShare("t", url("img/x.png"), "d", url("x"), "key-a");
        js.actionShowShare("t", url("img/x.png"), "d", url("x"), "key-b");
        assertTrue(a.findViewById(R.id.main_share_layout).isShown());
        assertEquals(Arrays.asList("key-b"), keys());
    }

    /** Taps as a user taps again after "正在加载": until the share leaves for WeChat. */
    private static Intent tapUntilStarted(MainActivity a, int button) {
        final Intent[] sent = new Intent[1];
        waitFor("the share to leave", () -> {
            a.findViewById(button).performClick();
            return (sent[0] = started()) != null;
        });
        return sent[0];
    }
}
