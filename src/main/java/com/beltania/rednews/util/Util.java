package com.beltania.rednews.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small helpers: device and app info, dialogs, bitmaps, clipboard.
 */
public class Util {

    public static String getVersionName(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.versionName;
    }

    /** Installed apps that are not system apps, as a JSON array of {"name","package"}. */
    public static String getIstallApps(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        JSONArray ary = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", app.loadLabel(pm).toString());
            obj.put("package", info.packageName);
            ary.put(obj);
        }
        return ary.toString();
    }

    public static String getDeviceModal(Context context) {
        return Build.MODEL;
    }

    /** The device id, or "" when it cannot be read. */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The URL's query parameters, decoded, in their order. */
    public static Map<String, Object> getParamsByUrl(String url) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        int q = url.indexOf('?');
        if (q < 0) {
            return map;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when a proxy is set for the process (e.g. a capture tool on the Wi-Fi). */
    public static boolean isWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port) && !"-1".equals(port);
    }

    public static boolean checkApkExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkQQInstalled(Context context) {
        return checkApkExist(context, "com.tencent.mobileqq");
    }

    public static void showMessageDialog(Context context, String msg) {
        showMessageDialog(context, "提示", msg);
    }

    public static void showMessageDialog(Context context, String title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton("确定", null).show();
    }

    /** Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05". */
    public static String formatSecondToTimeStr(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** JPEG bytes of bmp; recycles it when asked. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /** Scales src down to at most 120 px wide, keeping the ratio (share thumbnails). */
    public static Bitmap compressBitmap(Bitmap src) {
        int w = src.getWidth();
        if (w <= 120) {
            return src;
        }
        int h = Math.max(1, src.getHeight() * 120 / w);
        return Bitmap.createScaledBitmap(src, 120, h, true);
    }

    /** A copy of background with qrCode drawn centred in its lower part. */
    public static Bitmap createBitmap(Bitmap background, Bitmap qrCode) {
        Bitmap card = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(card);
        int bw = card.getWidth();
        int bh = card.getHeight();
        float left = (bw - qrCode.getWidth()) / 2f;
        // centre of the QR at three quarters of the height, kept inside the card
        float top = Math.min(bh * 3 / 4f - qrCode.getHeight() / 2f, bh - qrCode.getHeight());
        canvas.drawBitmap(qrCode, left, Math.max(0, top), null);
        return card;
    }

    public static Bitmap readBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void saveImageToAlbum(Bitmap bitmap, Context context) {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "card" + System.currentTimeMillis(), "");
    }

    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static void setClipboardText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
