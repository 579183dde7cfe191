/*
 * Sign-in runs in two steps across screens: sendAuth asks WeChat for authorisation, and once a
 * code comes back, getResult posts it with the invite and device ids to the login API. On success,
 * saveUser writes the profile both to the shared_file preferences and to MyApplication's static
 * fields, and only then does the listener hear onLoginOk. Every failure path dismisses the dialog
 * and ends in onLoginFail. The answer comes on the main thread through OkHttpUtil, so the listener
 * must be set before it arrives.
 */
package com.beltania.rednews.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.beltania.rednews.application.MyApplication;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * WeChat sign-in: asks WeChat for an auth code, then trades the code for the user at the server.
 */
public class Login {
    private static final String TAG = "Login";

    public interface LoginCallBackInterface {
        void onLoginOk();

        void onLoginFail();
    }

    private Activity activity;
    private ProgressDialog dialog;
    private LoginCallBackInterface listener;

    /**
     * The dialog may be null; this class only dismisses it and never shows it.
     */
    public Login(Activity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void SetLoginListener(LoginCallBackInterface l) {
        listener = l;
    }

    /** Asks WeChat for an auth code; the reply comes to WXEntryActivity. */
    public void sendAuth() {
        SendAuth.Req req = new SendAuth.Req();
        // This scope asks for the user's profile, not just the id.
        req.scope = "snsapi_userinfo";
        req.state = "login_state";
        // Nothing here waits for or reports the reply, so the listener hears nothing until
        // getResult runs with the returned code.
        MyApplication.WXapi.sendReq(req);
    }

    /** Sends the auth code to the server and saves the user it answers with. */
    public void getResult(String code) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        // A null invite id is sent as an empty string, so the form always carries the field.
        map.put("inviteId", MyApplication.inviteId == null ? "" : MyApplication.inviteId);
        map.put("deviceid", MyApplication.deviceId);
        OkHttpUtil.postDataWithParame("member/login", map, new OkHttpUtil.OnPostCallBackListener() {
            @Override
            public void OnPostCallBack(JSONObject jsonData, IOException e) {
                // Dismissed first, on success and failure alike.
                dismissDialog();
                try {
                    // On a transport error jsonData is null, so e is tested first to keep getInt
                    // from running on null; success needs status 0.
                    if (e == null && jsonData.getInt("status") == 0) {
                        // Every required field is read before commit, so a missing field throws
                        // before anything is stored and the flow ends in onLoginFail.
                        saveUser(jsonData.getJSONObject("data"));
                        if (listener != null)
                            listener.onLoginOk();
                        return;
                    }
                    // Logs the transport message or the whole answer, then falls through to
                    // onLoginFail.
                    Log.d(TAG, "login failed: " + (e != null ? e.getMessage() : jsonData.toString()));
                } catch (JSONException je) {
                    Log.e(TAG, "login answer: " + je.getMessage());
                }
                if (listener != null)
                    listener.onLoginFail();
            }
        });
    }

    private void saveUser(JSONObject data) throws JSONException {
        // The amount arrives as an int in hundredths and is stored as text with two decimals, e.g.
        // 1234 gives 12.34.
        String amount = String.format("%.2f", data.getInt("amount") / 100d);
        // Falls back to the application when no activity was given.
        Context ctx = activity != null ? activity : MyApplication.getSharedApplication();
        SharedPreferences.Editor editor = ctx.getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit();
        editor.putString("openid", data.getString("openid"));
        editor.putString("unionid", data.getString("unionid"));
        editor.putString("headimgurl", data.getString("headimgurl"));
        editor.putString("nickname", data.getString("nickname"));
        editor.putString("amount", amount);
        editor.putString("createTime", data.getString("createTime"));
        editor.putInt("id", data.getInt("id"));
        editor.putInt("rank", data.getInt("rank"));
        editor.putInt("gold", data.getInt("gold"));
        editor.putInt("sumIntegral", data.getInt("sumIntegral"));
        // Seconds since the epoch.
        editor.putLong("login_time", System.currentTimeMillis() / 1000);
        // commit writes synchronously, before the static fields are set.
        editor.commit();

        // Mirrors the stored values in static fields for the running process.
        MyApplication.openId = data.getString("openid");
        MyApplication.unionid = data.getString("unionid");
        MyApplication.headImageUrl = data.getString("headimgurl");
        MyApplication.nickName = data.getString("nickname");
        MyApplication.amount = amount;
        MyApplication.createTime = data.getString("createTime");
        MyApplication.userNo = data.getInt("id");
        MyApplication.rank = data.getInt("rank");
        MyApplication.gold = data.getInt("gold");
        MyApplication.sumIntegral = data.getInt("sumIntegral");
        // onLoginOk shows the ban dialog for state 2, as the start does
        MyApplication.state = data.optInt("state", 0);
        // Missing fields give state 0 and the built-in ban message instead of throwing.
        MyApplication.bannedContent = data.optString("bannedContent", "您的帐号已被封禁");
    }

    private void dismissDialog() {
        // isShowing is checked, so a dialog that was never shown or is already closed is left
        // alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
