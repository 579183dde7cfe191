package com.beltania.rednews.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What is being shared now (article, invite link, invite images, card), and the share reports.
 */
public class ShareData {
    private static final String TAG = "ShareData";

    // the article being shared
    public static String articleID;
    public static String title;
    public static String desc;
    public static String link;
    public static String imgUrl;
    private static String linkT;
    private static String app_secret;
    public static Bitmap shareThumbImg;
    // 0 = WeChat friend, 1 = timeline
    public static int shareChannel;
    public static int SHARE_TYPE_WX_SYS;

    // the invite link
    public static Bitmap invite_shareThumbImg;
    public static String invite_title;
    public static String invite_desc;
    public static String invite_link;
    public static String invite_imgUrl;

    // the invite images for the timeline
    public static String timeline_title;
    public static ArrayList<String> images;

    // the invite card
    public static String qrCodeImg;
    public static String qrBgImg;
    public static Bitmap cardImg;
    public static long lastInvateTime;

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String title) {
        ShareData.title = title;
    }

    public static String getDesc() {
        return desc;
    }

    public static void setDesc(String desc) {
        ShareData.desc = desc;
    }

    public static String getLink() {
        return link;
    }

    public static void setLink(String link) {
        ShareData.link = link;
    }

    public static String getImgUrl() {
        return imgUrl;
    }

    public static void setImgUrl(String imgUrl) {
        ShareData.imgUrl = imgUrl;
    }

    public static String getLinkT() {
        return linkT;
    }

    public static void setLinkT(String linkT) {
        ShareData.linkT = linkT;
    }

    public static String getApp_secret() {
        return app_secret;
    }

    public static void setApp_secret(String appSecret) {
        app_secret = appSecret;
    }

    /** Reports that a share starts; flagType says what is shared. */
    public static void shareReport(Context context, String flagType) {
        report(flagType, shareChannel);
    }

    /** Reports that WeChat confirmed a share on the channel. */
    public static void shareReport(int channel) {
        report("share_ok", channel);
    }

    private static void report(String flagType, int channel) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("articleid", articleID == null ? "" : articleID);
        map.put("flagType", flagType);
        map.put("channel", "" + channel);
        OkHttpUtil.postDataWithParame("article/shareReport", map, new OkHttpUtil.OnPostCallBackListener() {
            @Override
            public void OnPostCallBack(JSONObject jsonData, IOException e) {
                Log.d(TAG, "shareReport: " + (e != null ? e.getMessage() : jsonData.toString()));
            }
        });
    }
}
