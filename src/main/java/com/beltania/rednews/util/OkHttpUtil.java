/*
 * postDataWithParame merges the caller's parameters with timestamp, account, version, os and, when
 * logged in, openid. It signs the merged set with getSignStr and posts it as a form to BASE_URL
 * plus the api path. OkHttp answers on its own thread. Every outcome, including a body that is not
 * JSON or a request that cannot be built, goes through deliver, so the listener always runs on the
 * main thread with exactly one of json and e set.
 */
package com.beltania.rednews.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltania.rednews.application.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signed form POSTs to the news server. Answers come back on the main thread.
 */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";
    /**
     * One client shared by all requests, so its connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Passed to Util.getVersionName; if that throws, the version field stays a single space.
     */
    public static Context mContext;

    public interface OnPostCallBackListener {
        void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException;
    }

    /** MD5 of the entries sorted by key as k=v joined by &, followed by the key. */
    public static String getSignStr(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts the keys, so the signature does not depend on the caller's map order,
        // e.g. {b=2, a=1} gives a=1&b=2& before the key part and then the MD5.
        for (Map.Entry<String, Object> en : new TreeMap<String, Object>(params).entrySet()) {
            // null values become the text null.
            sb.append(en.getKey()).append('=').append(String.valueOf(en.getValue())).append('&');
        }
        sb.append("key=YOUR_SIGN_KEY");
        return MD5.sign(sb.toString());
    }

    /**
     * POSTs BASE_URL + api with params and the common signed fields.
     */
    public static void postDataWithParame(String api, Map<String, Object> params, final OnPostCallBackListener listener) {
        // A copy, so the caller's map is left unchanged; the puts below override any caller
        // entries with the same names.
        Map<String, Object> all = new TreeMap<String, Object>(params);
        String version = " ";
        try {
            version = Util.getVersionName(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        all.put("timestamp", "" + System.currentTimeMillis());
        all.put("account", "YOUR_WECHAT_ACCOUNT_ID");
        all.put("version", version);
        all.put("os", "AOS");
        if (MyApplication.checkIsLogin())
            all.put("openid", MyApplication.openId);
        // Computed over every field except sign itself, which is added to the form afterwards.
        String sign = getSignStr(all);

        FormBody.Builder body = new FormBody.Builder();
        // The form carries exactly the signed fields, in the same sorted order, followed by sign.
        for (Map.Entry<String, Object> en : all.entrySet()) {
            body.add(en.getKey(), String.valueOf(en.getValue()));
        }
        body.add("sign", sign);

        // Bound to the main looper, so results reach the main thread whichever thread called this
        // method.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            Request request = new Request.Builder().url(Constants.BASE_URL + api).post(body.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(handler, listener, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Reads the whole body; the HTTP status is not checked, so an error status
                        // with a JSON body is still delivered as json.
                        String text = response.body().string();
                        JSONObject json;
                        try {
                            json = new JSONObject(text);
                        } catch (JSONException je) {
                            // Wrapped as an IOException, so the listener sees a parse failure the
                            // same way as a network failure.
                            throw new IOException("not JSON: " + je.getMessage());
                        }
                        deliver(handler, listener, json, null);
                    } catch (IOException e) {
                        deliver(handler, listener, null, e);
                    } catch (Exception e) {
                        deliver(handler, listener, null, new IOException(e.toString()));
                    } finally {
                        // Closed in every case to release the connection.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // e.g. a bad URL: report it like a network failure
            deliver(handler, listener, null, new IOException(e.toString()));
        }
    }

    /**
     * The listener is called without a null check, so every caller must pass one.
     */
    private static void deliver(Handler handler, final OnPostCallBackListener listener,
                                final JSONObject json, final IOException e) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    listener.OnPostCallBack(json, e);
                } catch (JSONException je) {
                    Log.e(TAG, "OnPostCallBack: " + je.getMessage());
                }
            }
        });
    }
}
