/*
 * Sets up process-wide state when the app starts: onCreate copies the saved profile and settings
 * from the "shared_file" preferences into public static fields, creates the WeChat and QQ SDK
 * handles and the database helper, prepares an update folder, starts push when it is enabled and
 * installs a crash handler. Other code reads and writes those statics directly, and
 * getSharedApplication returns this instance once onCreate has run. The static URL builders put
 * timestamp, account, version, os and, when logged in, openid into a map, sign it with
 * OkHttpUtil.getSignStr and format the query. checkIndexUrl builds an MD5-signed login URL, which
 * MyCookieThread then fetches to save a cookie.
 */
package com.beltania.rednews.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;

import com.getui.gs.sdk.GsManager;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.HttpGet;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.beltania.kuaibao.db.DBOpenHelper;
import com.beltania.rednews.DemoIntentService;
import com.beltania.rednews.DemoPushService;
import com.beltania.rednews.LogUtils.LogUtil;
import com.beltania.rednews.util.Constants;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.OkHttpUtil;
import com.beltania.rednews.util.Util;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {
    public static String headImageUrl;
    public static String nickName;
    /**
     * Starts as an empty string, not null, so checkIsLogin can call length() even before onCreate
     * has read the preferences. An empty value means not logged in.
     */
    public static String openId = "";
    public static String unionid = "";
    public static String indexUrl;
    public static String deviceId;
    public static int sumIntegral;
    public static int rank;
    public static String updateUrl;
    public static String updatePath;
    public static int bulletinId;
    public static String inviteId;
    public static String createTime;
    public static String amount;
    public static int userNo;
    public static String updateDesc;
    /**
     * Set at the start of onCreate. getSharedApplication returns null until then.
     */
    public static MyApplication  m_myApplication;
    public static int updateFlag;
    public static String playSound;
    public static String pushEnable;
    public static String bannedContent;
    public static int state;
    public static int gold;
    public static IWXAPI WXapi;
    public static Tencent tencent;
    public static DBOpenHelper dbHelper;


    /**
     * Holds the last cookie received by MyCookieThread, which assigns it from a background thread
     * for each cookie in turn.
     */
    public static Cookie cookie = null;
    private DefaultHttpClient httpClient;
    private String TAG = "MyApplication";

    /**
     * Most recently started activity. It is set in onActivityStarted and never cleared, so it may
     * refer to an activity that has since stopped or been destroyed.
     */
    private static Activity sActivity;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        m_myApplication = this;
        // Gives OkHttpUtil the application context before the other startup steps run.
        OkHttpUtil.mContext = getApplicationContext();
        dbHelper = new DBOpenHelper(getApplicationContext());
        System.out.println("Application ");
        // The same app id is used to create the WeChat handle and to register it.
        WXapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        WXapi.registerApp("YOUR_WECHAT_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Cleared first so deviceId is non-null even if the preference reads below throw.
        deviceId = "";
        // Mode 0 is Context.MODE_PRIVATE. checkIndexUrl, saveDeviceId and MyCookieThread use the
        // same file name.
        SharedPreferences shareData = getSharedPreferences("shared_file", 0);
        try{
            // Each getter falls back to its default when the key is absent. A fresh install gets
            // rank 1, gold 0, amount "0.00", and playSound and pushEnable "1".
            openId = shareData.getString("openid","");
            deviceId = shareData.getString("deviceid","");
            unionid = shareData.getString("unionid","");
            headImageUrl = shareData.getString("headimgurl","");
            nickName = shareData.getString("nickname","未登录");
            amount = shareData.getString("amount","0.00");
            // A missing createTime defaults to today's date rather than to an empty string.
            createTime = shareData.getString("createTime",Util.getCurrentDate());
            userNo =  shareData.getInt("id",0);
            rank = shareData.getInt("rank",1);
            bulletinId = shareData.getInt("bulletinId",0);
            gold = shareData.getInt("gold",0);
            sumIntegral = shareData.getInt("sumIntegral",0);
            playSound = shareData.getString("playSound","1");
            pushEnable = shareData.getString("pushEnable","1");
        }catch(Exception e){
            e.printStackTrace();
        }
        // mkdirs() also creates the missing parent folders. A failure is silent and only the
        // success case is logged.
        updatePath =  Environment.getExternalStorageDirectory().getPath() + "/kuaibao/update";
        File file=new File(updatePath);
        if(!file.exists()){
           file.mkdirs();
            if(file.exists()){
                Log.d(TAG, "create update dir ok!");
            }
        }

        // Push starts only when the stored flag is exactly "1". Because that is also the default,
        // a fresh install registers the push service and the intent service that receives its
        // messages.
        if(pushEnable.equals("1")) {
            GsManager.getInstance().init(getApplicationContext());
            PushManager.getInstance().initialize(getApplicationContext(), DemoPushService.class);
            PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
        }

        // Turned on before the crash handler below is installed, because that handler writes stack
        // traces through LogUtil.e.
        LogUtil.enableLogToFile();

        // The previous default handler is captured before it is replaced, so the new handler can
        // chain to it.
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {

            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                Log.e(TAG, ex.toString());
                // String.valueOf turns a null message into the text "null", so logging an
                // exception that has no message does not fail inside the handler.
                Log.e(TAG, String.valueOf(ex.getLocalizedMessage()));
                // The full stack trace is rendered into a string so it can go through LogUtil and
                // not only logcat.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String strTrace = sw.toString();
                LogUtil.e(TAG, strTrace);

                // Chaining keeps the platform's normal crash handling. System.exit(0) then ends
                // the process if that handler returns.
                if (uncaughtExceptionHandler != null)
                {
                    uncaughtExceptionHandler.uncaughtException(thread,ex);
                }
                System.exit(0);
            }
        });

        try {
            CookieManager cm = CookieManager.getInstance();
            if (cm.hasCookies()){
                Log.d("MyApplication","hascookies");
            }
            if (cm.acceptCookie()){
                if(indexUrl != null) {
                }
            }
            List<Cookie> cookies = null;
            CookieStore   cookieStore = httpClient.getCookieStore();
            if( cookieStore !=  null) {
                cookies = cookieStore.getCookies();
            }
            for(int i = 0; cookies != null && i < cookies.size(); i++) {
                 cookie =  cookies.get(i);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Must run before the thread starts, because MyCookieThread reads indexUrl when it runs.
        // With no stored openid, indexUrl is left empty.
        checkIndexUrl();
        new Thread(new MyCookieThread()) .start();

        Log.d(TAG, "updatePath:" + updatePath);

        // Only onActivityStarted changes state. The other callbacks just log the activity's class
        // name.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(activity.getClass().getSimpleName(),"onActivityStopped");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                //一个Activity执行了startActivity(): 执行了A的onActivityStopped，然后执行B的Started和Resumed。

              Log.d(activity.getClass().getSimpleName() ,"onActivityStarted");
                //获取最顶端的Activity
                MyApplication.sActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(activity.getClass().getSimpleName() ,"onActivitySaveInstanceState");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(activity.getClass().getSimpleName() ,"onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(activity.getClass().getSimpleName() ,"onActivityPaused");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(activity.getClass().getSimpleName() ,"onActivityDestroyed");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(activity.getClass().getSimpleName() ,"onActivityCreated");
            }
        });

    }

    //判断是不是调试状态
    public boolean isDebug(final Context context) {
        // FLAG_DEBUGGABLE is set for debuggable builds. A null ApplicationInfo yields false.
        ApplicationInfo info = context.getApplicationInfo();
        return (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static Activity getTopActivity() {
        // Returns null until the first activity has started.
        return sActivity;
    }

    public static boolean checkIsLogin() {
        // Login is judged only by a non-empty openId. No other profile field is checked.
        if(openId.length() > 0) {
            return true;
        }else{
            return false;
        }
    }

    private void uploadErrorLog(String info) {
    }

    //activity/invite?timestamp=&account=&version=&os=AOS&openid=xx&sign=
    public static String getActivityInviteUrl() {
        // The sign covers exactly the parameters in the query string: timestamp, account, version,
        // os and, when logged in, openid. A new query parameter has to be added to the map as
        // well.
        String url = "";
        // Timestamps in these builders are milliseconds, while checkIndexUrl uses seconds.
        Long tsLong = System.currentTimeMillis();
        // Stays a single space if reading the version name throws. That value is then both signed
        // and sent.
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        // The two formats differ only by the openid pair. %d prints the boxed Long, and values are
        // inserted as they are, with no URL encoding.
        if(MyApplication.checkIsLogin())
        url = String.format("%sactivity/invite?timestamp=%d&account=%s&version=%s&os=%s&openid=%s&sign=%s",
                Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",openId,sign);
        else
            url = String.format("%sactivity/invite?timestamp=%d&account=%s&version=%s&os=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",sign);

        return url;
    }

    //activity/task?timestamp=&account=&version=&os=AOS&openid=xx&sign=
    public static String getActivityTaskUrl() {
        // Same signing scheme as getActivityInviteUrl. Only the path activity/task differs.
        String url = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        if(MyApplication.checkIsLogin())
            url = String.format("%sactivity/task?timestamp=%d&account=%s&version=%s&os=%s&openid=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",openId,sign);
        else
            url = String.format("%sactivity/task?timestamp=%d&account=%s&version=%s&os=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",sign);

        return url;
    }

    public static String getParampUrl(String originUrl) {
        // Appends the signed query directly after a '?' on originUrl, so the caller passes a URL
        // without its own query. The path itself is not part of the sign.
        String url = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        if(MyApplication.checkIsLogin())
            url = String.format("%s?timestamp=%d&account=%s&version=%s&os=%s&openid=%s&sign=%s",
                    originUrl, tsLong, "YOUR_WECHAT_ACCOUNT_ID", version, "AOS", openId, sign);
        else
            url = String.format("%s?timestamp=%d&account=%s&version=%s&os=%s&sign=%s",
                    originUrl,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",sign);

        return url;
    }

    //activity/noticeList?timestamp=&account=&version=&os=AOS&openid=xx&sign=
    public static String getNoticeListUrl() {
        // Same scheme as the other builders, for the activity/noticeList path.
        String url = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        if(MyApplication.checkIsLogin())
            url = String.format("%sactivity/noticeList?timestamp=%d&account=%s&version=%s&os=%s&openid=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",openId,sign);
        else
            url = String.format("%sactivity/noticeList?timestamp=%d&account=%s&version=%s&os=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",sign);

        return url;
    }


    //article/infoData?timestamp=&account=&version=&os=AOS&articleid=22&openid=xx&sign=
    public static String getArticlUrlById(String articleId) {
        // articleid goes into the map as well as the query, so the sign covers it. For articleId
        // "22" while logged in, the URL carries ...&os=AOS&articleid=22&openid=...&sign=...
        String url = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            // If getSharedApplication is still null, this call throws and is caught, and the
            // version stays a single space.
            version = Util.getVersionName(getSharedApplication().getApplicationContext());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        map.put("articleid",articleId);
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        if(MyApplication.checkIsLogin())
            url = String.format("%sarticle/infoData?timestamp=%d&account=%s&version=%s&os=%s&articleid=%s&openid=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",articleId,openId,sign);
        else
            url = String.format("%sarticle/infoData?timestamp=%d&account=%s&version=%s&os=%s&articleid=%s&sign=%s",
                    Constants.BASE_URL,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",articleId,sign);

        return url;
    }

    public static String getFunctionSignUrl(String api) {
        // api is inserted directly between Constants.BASE_URL and '?'. For example, api
        // "user/info" gives BASE_URL + "user/info?timestamp=...".
        String url = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        //生成签名
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        if(MyApplication.checkIsLogin())
            url = String.format("%s%s?timestamp=%d&account=%s&version=%s&os=%s&openid=%s&sign=%s",
                    Constants.BASE_URL,api,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",openId,sign);
        else
            url = String.format("%s%s?timestamp=%d&account=%s&version=%s&os=%s&sign=%s",
                    Constants.BASE_URL,api,tsLong,"YOUR_WECHAT_ACCOUNT_ID",version,"AOS",sign);

        return url;
    }

    public static String resignUrl(String url) {
        // Re-signs an existing URL. Its current parameters are kept, timestamp, account, version
        // and os are overwritten, the old sign is dropped and a new one is computed over the rest.
        String newUrl = "";
        Long tsLong = System.currentTimeMillis();
        String version = " ";
        try {
            version = Util.getVersionName(getSharedApplication());
        }
        catch(Exception e1){
            e1.printStackTrace();
        }

        Map<String,Object> map = Util.getParamsByUrl(url);
        //生成签名
        map.put("timestamp",""+tsLong);
        map.put("account","YOUR_WECHAT_ACCOUNT_ID");
        map.put("version",version);
        map.put("os","AOS");
        // The old sign has to be removed before signing, otherwise it would be part of the new
        // signature and would appear twice in the output.
        map.remove("sign");
        // When logged out, any openid already in the URL stays in the map and is sent again.
        if(MyApplication.checkIsLogin())
            map.put("openid",openId);
        String sign = OkHttpUtil.getSignStr(map);

        //获取uri
        String [] ary = url.split("\\?");
        if(ary.length > 0) {
            newUrl = ary[0] + "?";
        }
        for(String key : map.keySet()) {
            newUrl += key + "=" + map.get(key) + "&";
        }
        newUrl += "sign=" + sign;

        return newUrl;
    }


    public void checkIndexUrl() {
        // indexUrl is emptied first, so it stays empty when no openid is stored or when any step
        // below throws.
        try{
            indexUrl = "";
            SharedPreferences shareData = getSharedPreferences("shared_file", 0);
            // Also refreshes the static openId from storage. The local unionid below shadows the
            // static field.
            openId = shareData.getString("openid", "");
            if (openId.length() != 0) {
                // Seconds, not milliseconds as in the static builders.
                Long tsLong = System.currentTimeMillis() / 1000;
                String imei = Util.getIMEI(getApplicationContext());
                String modal = Util.getDeviceModal(getApplicationContext());
                String version = Util.getVersionName(getApplicationContext());
                String unionid = shareData.getString("unionid", "");
                String paramStr = "";

                // The order is fixed: imei, modal, timestamp, unionid, version. Empty values are
                // skipped. With no imei, modal "X", no unionid and version "1.0", this gives
                // "modal=X&timestamp=12345&version=1.0".
                if (imei != null && imei.length() > 0)
                    paramStr = "imei=" + imei + "&";
                if (modal != null && modal.length() > 0)
                    paramStr += "modal=" + modal + "&";
                paramStr += "timestamp=" + tsLong;
                if (unionid != null && unionid.length() > 0)
                    paramStr += "&unionid=" + unionid;
                if (version != null && version.length() > 0)
                    paramStr += "&version=" + version;
                // The sign key is appended only to the string that is hashed, never to the URL.
                // The URL carries the same paramStr plus the MD5 as sign.
                String keyStr = paramStr + "&key=" + "YOUR_SIGN_KEY";
                String signStr = MD5.sign(keyStr);

                indexUrl = "https://app.example/mission/appLogin?" + paramStr + "&sign=" + signStr;
            }

         }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void saveDeviceId(String index) {
        // Updates the static field and the stored value together. commit() writes synchronously on
        // the calling thread.
        deviceId = index;
        SharedPreferences shareData = getSharedPreferences("shared_file", 0);
        SharedPreferences.Editor editor = shareData.edit();
        editor.putString("deviceid", index);
        editor.commit();
    }


    public static MyApplication getSharedApplication(){
        return m_myApplication;
    }


    public boolean isMainProcess() {
        // Finds this process's pid among the running app processes. Only the main process is named
        // exactly after the package, so secondary processes return false, and so does a pid that
        // is not listed.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    /**
     * Inner rather than static, so run() can call getSharedPreferences on the enclosing
     * application.
     */
    public class MyCookieThread implements Runnable {

        public MyCookieThread() {
        }

        public void run(){
            // A new client for each run collects the cookies set by the response to indexUrl.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(indexUrl);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                List<Cookie> cookies = httpclient.getCookieStore().getCookies();
                if (entity != null) {
                    // Consuming the body releases the connection before the client is shut down in
                    // finally.
                    entity.consumeContent();
                }
                if (cookies.isEmpty()) {
                    Log.i(TAG, "NONE" );
                }else {
                    // Each cookie overwrites both the static cookie and the stored "cookie" entry,
                    // so the last one wins. For cookies A and B, the preference ends as B's
                    // "name=value;domain=host" string.
                    for( int i = 0; i < cookies.size(); i++) {
                        cookie=cookies.get(i);
                        Log.i(TAG  ,"- domain " + cookies.get(i).getDomain()    );
                        Log.i(TAG  ,"- path " + cookies.get(i).getPath()        );
                        Log.i(TAG  ,"- name " + cookies.get(i).getName()        );
                        Log.i(TAG  ,"- port " + cookies.get(i).getPorts()       );
                        Log.i(TAG  ,"- comment " + cookies.get(i).getComment()  );
                        Log.i(TAG  ,"- commenturl" + cookies.get(i).getCommentURL());
                        String cookieString = cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";" + "domain=" + cookies.get(i).getDomain();
                        SharedPreferences shareData = getSharedPreferences("shared_file", 0);
                        SharedPreferences.Editor editor = shareData.edit();
                        editor.putString("cookie", cookieString);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
                // Runs on success and on failure, closing the connections of this run's client.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

}
