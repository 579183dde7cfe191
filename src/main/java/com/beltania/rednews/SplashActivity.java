/*
 * Splash screen that settles the server address, retries a start-up chain every ten seconds until
 * the server answers, and then opens NavActivity. onCreate either resolves the server host on
 * CheckServerThread, whose finish message starts the Timer, or points Constants.BASE_URL at a
 * local address and starts the Timer at once. It also reads an invite code and wipes the stored
 * login after thirty idle days. Each tick runs on the main thread: reportCrashLog uploads any
 * saved crash log, getSysConfig fetches settings, and for a logged-in user appGetServerUserInfo
 * refreshes the profile before showMainActivity. Ten quick taps on the background open a dialog
 * that switches servers for the next launch.
 */
package com.beltania.rednews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltania.kuaibao.R;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.LogUtils.LogUtil;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.SharedPreferencesUtil;
import com.beltania.rednews.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面
 */
public class SplashActivity extends Activity {

    private String TAG = "SplashActivity";
    /**
     * Created with the activity on the main thread, so it is bound to the main looper; task uses
     * it to move each Timer tick off the Timer thread.
     */
    private Handler mHander = new Handler();
    /**
     * Time of the previous background tap in milliseconds; a gap over 500 ms restarts tapCount.
     */
    private long lastTapTime;
    /**
     * Created only once the base URL is settled; both success callbacks cancel it to stop the
     * retries, and onDestroy cancels it too.
     */
    private Timer timer;
    private int tapCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Defaults to "server" when nothing is stored; the tap dialog writes "server" or "local",
        // and the choice only takes effect in a later onCreate.
        String serverType = (String) SharedPreferencesUtil.getData(getApplicationContext(), "server_type", "server");

        if (serverType.equals("server")) {
            Log.d(TAG, "onCreate: Product Server ");
            // The host lookup runs on its own thread because Android rejects network work on the
            // main thread; its completion message starts the timer.
            CheckServerThread checkThread = new CheckServerThread();
            checkThread.start();
        } else {
            Constants.BASE_URL = "http://192.168.10.100:8888/kuaibao/";
            Log.d(TAG, "onCreate: Local Server ");
            // The local setup needs no lookup, so the timer starts here with no delay.
            timer = new Timer(true);
            timer.schedule(task, 0, 10000);
        }
        try {
            dbHelper = new DBOpenHelper(this);
            // Kept on MyApplication for other screens; it is empty unless no source is saved and
            // the clipboard holds a TG_ code.
            MyApplication.inviteId = checkInviteId();
            Log.d(TAG, "inviteid:" + MyApplication.inviteId);
            ShareData.lastInvateTime = 0;
            SharedPreferences SP = getSharedPreferences("shared_file", Context.MODE_PRIVATE);
            // Divided by 1000 to give seconds; the 30-day check below treats login_time in the
            // same unit.
            Long curr = System.currentTimeMillis() / 1000;
            long lastLoginTime = SP.getLong("login_time", 0);
            SP.getLong("inviteImgTime", 0);
            SP.getLong("installs_time", 0);
            Log.d("WelcomeActivity", "lastLogin_diff(s):" + (curr - lastLoginTime));
            // A login_time of 0 means none was stored, so a fresh install is never wiped.
            if (lastLoginTime > 0) {
                // 30 * 24 * 3600 = 2,592,000 seconds; a last login 31 days ago gives 2,678,400,
                // which clears the database record, the shared_file prefs and the user fields on
                // MyApplication, leaving a logged-out state.
                if (curr - lastLoginTime > 30 * 24 * 3600) {
                    dbHelper.clearRecord();
                    SharedPreferences.Editor edit = SP.edit();
                    edit.clear();
                    edit.commit();
                    MyApplication.openId = "";
                    MyApplication.amount = "0.00";
                    MyApplication.gold = 0;
                    MyApplication.sumIntegral = 0;
                    MyApplication.bulletinId = 0;
                    MyApplication.nickName = "未登录";
                    MyApplication.userNo = 0;
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, so the splash layout and the tap handler are still
            // set up.
            e.printStackTrace();
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.splish_bg);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gap over 500 ms restarts the count at 0, so the dialog needs one tap plus ten
                // more, each within 500 ms of the one before.
                if (System.currentTimeMillis() - lastTapTime > 500) {
                    tapCount = 0;
                    Log.d("splashActivity", "tapCount:0");
                } else {
                    tapCount++;
                    Log.d("splashActivity", "tapCount:" + tapCount);
                }
                lastTapTime = System.currentTimeMillis();
                if (tapCount >= 10) {
                    tapCount = 0;
                    System.out.println("btnMobLogin Clicked");
                    AlertDialog.Builder builer = new AlertDialog.Builder(SplashActivity.this);
                    builer.setTitle("系统设置");
                    builer.setCancelable(false);
                    String msgStr = "当前环境为 ";
                    // Read again at tap time so the message shows a choice already saved during
                    // this run.
                    String serverType = (String) SharedPreferencesUtil.getData(getApplicationContext(), "server_type", "server");
                    if (serverType.equals("server")) {
                        msgStr = msgStr + "正式环境";

                    } else {
                        msgStr = msgStr + "测试环境";
                    }

                    msgStr = msgStr + ",请选择服务器.";
                    builer.setMessage(msgStr);
                    builer.setPositiveButton("正式环境", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the stored choice changes; Constants.BASE_URL for this run
                            // stays as it is, hence the restart prompt.
                            SharedPreferencesUtil.saveData(getApplicationContext(), "server_type", "server");
                            Toast.makeText(SplashActivity.this, "切换到正式环境,请杀掉进程重启App", Toast.LENGTH_LONG).show();
                        }
                    });
                    builer.setNegativeButton("测试环境", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferencesUtil.saveData(getApplicationContext(), "server_type", "local");
                            Toast.makeText(SplashActivity.this, "切换本地环境,请杀掉进程重启App", Toast.LENGTH_LONG).show();
                        }
                    });
                    builer.setNeutralButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }


                    });
                    AlertDialog dialog = builer.create();
                    dialog.show();
                }
            }
        });
    }


    /**
     * An empty crash log goes straight to getSysConfig; otherwise the log and device model are
     * posted to sys/logsave and getSysConfig follows only when the server answers. A network error
     * keeps the file and lets the next tick send it again.
     */
    public void reportCrashLog() {
        String fineContent = LogUtil.loadContentFromSDFile();
        if (fineContent.length() <= 0) {
            getSysConfig();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("errorContent", fineContent);
            map.put("modal", Util.getDeviceModal(this));

            OkHttpUtil.postDataWithParame("sys/logsave", map, new OkHttpUtil.OnPostCallBackListener() {
                @Override
                public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException {
                    if (e == null) {
                        // Cancelled only on an answer: after a network error the timer tries again.
                        timer.cancel();

                        Log.d(TAG, "OnPostCallBack: " + jsonData.toString());
                        int status = jsonData.getInt("status");
                        // Only status 0 deletes the local file; any other answer keeps it, yet the
                        // chain still moves on, and with the timer already cancelled the file is
                        // not resent in this run.
                        if (status == 0) {
                            LogUtil.deleteCrashFile();
                        }
                        getSysConfig();
                    } else {
                        Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Posts type 1 to sys/config. Status 0 stores the update flag, URL and description on
     * MyApplication, and the splash is left only when modSwitch is 1, through appGetServerUserInfo
     * for a logged-in user or straight to NavActivity. Any other status shows the server's
     * msgContent; on any answer the timer is stopped, so no retry follows.
     */
    private void getSysConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "1");

        OkHttpUtil.postDataWithParame("sys/config", map, new OkHttpUtil.OnPostCallBackListener() {
            @Override
            public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException {
                if (e == null) {
                    // Cancelled only on an answer: after a network error the timer tries again.
                    timer.cancel();
                    Log.d(TAG, "OnPostCallBack: " + jsonData.toString());
                    if (jsonData.getInt("status") == 0) {
                        JSONObject data = jsonData.getJSONObject("data");
                        MyApplication.updateFlag = data.getInt("upgradeVersions");
                        MyApplication.updateUrl = data.getString("url");
                        MyApplication.updateDesc = data.getString("description");
                        if (data.getInt("modSwitch") == 1) {
                            if (MyApplication.checkIsLogin()) {
                                appGetServerUserInfo();
                            } else {
                                showMainActivity();
                            }
                        }

                    } else {
                        Toast.makeText(SplashActivity.this, jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
                }
            }
        });

    }


    /**
     * Posts to member/userinfo, adding deviceid only when it is non-empty. A status of 0 or more
     * writes the profile to shared_file and MyApplication, then opens NavActivity; a negative
     * status or a network error leaves the splash showing, and no timer retries this call.
     */
    public void appGetServerUserInfo() {
        Log.d(TAG, "appGetServerUserInfo: ");
        Map<String, Object> params = new HashMap<String, Object>();
        if (MyApplication.deviceId != null && MyApplication.deviceId.length() > 0) {
            params.put("deviceid", MyApplication.deviceId);
        }
        OkHttpUtil.postDataWithParame("member/userinfo", params, new OkHttpUtil.OnPostCallBackListener() {
            @Override
            public void OnPostCallBack(JSONObject jsonData, IOException e) throws JSONException {
                if (e == null) {
                    Log.d(TAG, "member/userinfo OnPostCallBack: " + jsonData.toString());

                    int status = jsonData.getInt("status");
                    if (status >= 0) {
                        JSONObject data = jsonData.getJSONObject("data");
                        SharedPreferences.Editor editor = getSharedPreferences("shared_file", Context.MODE_PRIVATE).edit();
                        editor.putString("openid", data.getString("openid"));
                        editor.putString("amount", data.getInt("amount") + "");
                        editor.putInt("rank", data.getInt("rank"));

                        // nickname is optional; when absent, the stored and in-memory names keep
                        // their old values.
                        if (data.has("nickname")) {
                            editor.putString("nickname", data.getString("nickname"));
                        }
                        editor.putString("createTime", data.getString("createTime"));
                        editor.putInt("ranstatek", data.getInt("state"));
                        editor.putInt("gold", data.getInt("gold"));
                        editor.putInt("sumIntegral", data.getInt("integral"));
                        editor.putString("sumAmount", data.getString("sumAmount"));

                        editor.putInt("id", data.getInt("id"));

                        // amount is divided by 100 and shown with two decimals, so 1234 gives
                        // "12.34"; the putString below replaces the raw value stored earlier under
                        // the same key.
                        double val = data.getInt("amount") / 100d;
                        String amount = String.format("%.2f", val);
                        editor.putString("amount", amount);

                        // commit writes synchronously, so the prefs are on disk before NavActivity
                        // starts.
                        editor.commit();


                        if (data.has("nickname")) {
                            MyApplication.nickName = data.getString("nickname");
                        }
                        MyApplication.rank = data.getInt("rank");
                        MyApplication.userNo = data.getInt("id");
                        MyApplication.amount = amount;
                        MyApplication.gold = data.getInt("gold");
                        MyApplication.sumIntegral = data.getInt("integral");
                        MyApplication.createTime = data.getString("createTime");
                        MyApplication.state = data.getInt("state");
                        MyApplication.openId = data.getString("openid");
                        // Fallback ban text, used when the server sends no bannedContent.
                        String msg = "您的帐号已被封禁";
                        if (data.has("bannedContent")) {
                            msg = data.getString("bannedContent");
                        }
                        MyApplication.bannedContent = msg;
                        showMainActivity();

                    } else {
                        if (jsonData.has("msgContent")) {
                            Toast.makeText(SplashActivity.this, jsonData.getString("msgContent"), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.d(TAG, "OnPostCallBack: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * One TimerTask shared by both schedule paths; java.util.Timer refuses to schedule the same
     * task twice, so only one path may run per activity. Each tick is posted to the main thread,
     * where it shows a toast when there is no network and otherwise starts the chain with
     * reportCrashLog.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    if (!Util.isNetworkAvailable(SplashActivity.this)) {
                        Toast.makeText(SplashActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
                    } else {
                        reportCrashLog();
                    }
                }
            });
        }
    };

    /**
     * On success, BASE_URL becomes the resolved IP with the /kuaibao/ path; if the lookup throws,
     * the earlier BASE_URL stays.
     */
    public class CheckServerThread extends Thread {
        @Override
        public void run() {
            try {
                // 解析服务器域名,用其IP地址作为接口地址
                String ipStr = "";
                InetAddress ip = InetAddress.getByName("news-server.example");
                System.out.println("IP地址:" + ip.getHostAddress());
                ipStr = ip.getHostAddress();
                if (ip != null) {
                    Constants.BASE_URL = "http://" + ipStr + "/kuaibao/";
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Sent from finally so the timer starts whether or not the lookup worked.
                Message msg = new Message();
                msg.what = 100;
                mHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Runs on the main thread; for what 100 it creates a daemon Timer and starts task with no
     * delay and a 10-second period.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    timer = new Timer(true);
                    timer.schedule(task, 0, 10000);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * finish removes the splash from the back stack, so Back from NavActivity does not return
     * here.
     */
    private void showMainActivity() {
        Intent intent = new Intent(SplashActivity.this, NavActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is still null if the activity is destroyed before the lookup ends; cancelling
        // stops further ticks but not requests already sent.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Set in onCreate and used there for the 30-day clearRecord.
     */
    private DBOpenHelper dbHelper;
    private String inviteId;

    /**
     * Returns "" when a source is saved (any non-empty value except the literal "null"). Otherwise
     * it reads the first clipboard item, trims it and keeps it only if it starts with TG_: " TG_42
     * " gives "TG_42" and "hello" gives "". A clip with no text also gives "".
     */
    private String checkInviteId() {
        String strInviteId = "";
        String sourceStr = (String) SharedPreferencesUtil.getData(this, "source", "");
        Log.d(TAG, "checkInviteId: sourceStr:" + sourceStr);
        if (sourceStr.length() > 0 && !sourceStr.equals("null")) {
            Log.d(TAG, "checkInviteId: has source ,return empty ");
        } else {
            // API levels above 11 use the content ClipboardManager; older ones use the text-only
            // android.text.ClipboardManager.
            if (Build.VERSION.SDK_INT > 11) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);// 获取剪贴板管理器
                if (clipboardManager.hasPrimaryClip()) {
                    ClipData cd = clipboardManager.getPrimaryClip();
                    ClipData.Item item = cd.getItemAt(0);
                    CharSequence text = item.getText();
                    if (text != null) {
                        strInviteId = text.toString().trim();
                    }
                }
            } else {
                android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (c.hasText()) {
                    strInviteId = c.getText().toString().trim();
                }
            }
            if (strInviteId.startsWith("TG_")) {

            } else {
                strInviteId = "";
            }
        }

        return strInviteId;
    }

}
