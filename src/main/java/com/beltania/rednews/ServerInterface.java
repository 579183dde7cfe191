/*
 * Requests the user's card data with a signed POST, stores the returned image URLs and app secret
 * in ShareData, then downloads the background and QR images into cardPath. Once both images from
 * the same round are saved, it composes them into one card bitmap, saves it and notifies the
 * listener. Static fields carry state between the asynchronous callbacks: the listener, the
 * throttle time and the count of images saved in the current round. The completion callback uses
 * the listener stored by getMyCardImages, so that call is what normally starts a round.
 */
package com.beltania.rednews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.MD5;
import com.beltania.rednews.util.MyAnsyHttp;
import com.beltania.rednews.util.ShareData;
import com.beltania.rednews.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInterface {
    private static String TAG = "ServerInterface";

    /**
     * Replaced on every getMyCardImages call, so only the most recent caller is notified.
     */
    private static CardImageListener cardListener;
    private static String cardPath = Environment.getExternalStorageDirectory()
            .getPath() + "/youwen/card";

    private static long lastDownloadCardTime;
    /**
     * Millisecond time of the last accepted downloadCardImages call, used to drop repeats within
     * one second.
     */
    private static long downloadCardImagesTime;
    private static int cardImagesSaved; // 本次下载已保存的图片数

    // 获取名片二维码
    public static void getMyCardImages(final Context context,
                                       CardImageListener listener) {
        Log.d(TAG, "getMyCardImages");
        cardListener = listener;

        RequestParams params = new RequestParams();
        // Seconds, not milliseconds: 12345678 ms becomes 12345, and the same value goes into both
        // the params and the signed string.
        Long tsLong = System.currentTimeMillis() / 1000;
        lastDownloadCardTime = tsLong;
        params.put("account", "YOUR_ACCOUNT_ID");// 必传
        params.put("os", "AOS");
        params.put("openid", MyApplication.openId);
        params.put("timestamp", tsLong);
        // The signed string must hold exactly the values put into params above, with keys in
        // alphabetical order and the key appended last, so any change to a parameter must be made
        // in both places.
        String keyStr = "account=YOUR_ACCOUNT_ID" + "&openid="
                + MyApplication.openId + "&os=AOS" + "&timestamp=" + tsLong;
        keyStr += "&key=YOUR_SIGN_KEY";
        String signStr = MD5.sign(keyStr);
        params.put("sign", signStr);
        MyAnsyHttp.post("app/invate/card", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String strResult = new String(responseBody);
                        strResult = StringEscapeUtils.unescapeJava(strResult);
                        strResult = StringEscapeUtils.unescapeJava(strResult);
                        System.out.println(strResult);
                        try {
                            JSONObject obj = new JSONObject(strResult);
                            // Status 0 stores the URLs and secret and starts the download; any
                            // other status shows the server's msg, and a parse failure is only
                            // printed.
                            if (obj.getInt("status") == 0) {
                                JSONObject data = obj.getJSONObject("data");
                                ShareData.qrCodeImg = data
                                        .getString("qrCodeImg");
                                ShareData.qrBgImg = data.getString("bgImg");
                                ShareData.setApp_secret(data.getString("appSecret"));
                                downloadCardImages(context);
                            } else {
                                Util.showMessageDialog(context,
                                        obj.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        System.out.println("onFailure");
                        // A dialog appears only when the server sent a body; a failure with no
                        // body is only printed.
                        if (responseBody != null) {
                            String strResult = new String(responseBody);
                            Util.showMessageDialog(context, strResult);
                        }
                    }
                });

    }

    public static void downloadCardImages(final Context context) {
        // A call within 1000 ms of the previous accepted one returns at once, so two quick
        // triggers cannot start overlapping rounds that would both count toward cardImagesSaved.
        if(System.currentTimeMillis()-downloadCardImagesTime < 1000){
            return;
        }
        downloadCardImagesTime = System.currentTimeMillis();
        // Reset before both requests start; each decoded and saved image adds one.
        cardImagesSaved = 0;
        Log.d(TAG, "downloadCardImages");
        File dirFile = new File(cardPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // Both GETs run asynchronously and may finish in either order, so composition waits on the
        // counter, not on the second call.
        getCardImageResult(ShareData.qrBgImg, "qrBgImg.jpg");
        getCardImageResult(ShareData.qrCodeImg, "qrCodeImg.jpg");
    }

    public static void getCardImageResult(String url, final String saveFilename) {
        System.out.println("getImageResult:" + url);
        MyAnsyHttp.doGet(url, null, new AsyncHttpResponseHandler() {
            @SuppressLint("NewApi")
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (responseBody == null) {
                    Log.d(MainActivity.class.getName(), "get null image");
                } else {
                    // 由provider返回的二进制数据生成bitmap
                    Bitmap imgBm = BitmapFactory.decodeByteArray(responseBody, 0,
                            responseBody.length);
                    SavaImage(imgBm, cardPath + "/" + saveFilename);
                    Log.d(TAG, "card image saved!");

                    File f = new File(cardPath);
                    File[] files = f.listFiles();

                    // 两张图都在本次下载并保存后才合成名片，文件夹里的旧文件不算
                    if (imgBm != null && ++cardImagesSaved == 2) {
                        Log.d(TAG, "file count =" + files.length);
                        // Both halves are read back from the files just written rather than taken
                        // from the callbacks, because each callback holds only its own image.
                        Bitmap bmpBg = BitmapFactory.decodeFile(cardPath
                                + "/qrBgImg.jpg");
                        Bitmap bmpQr = BitmapFactory.decodeFile(cardPath
                                + "/qrCodeImg.jpg");
                        ShareData.cardImg = Util.createBitmap(bmpBg, bmpQr);
                        SavaImage(ShareData.cardImg, cardPath + "/card.jpg");
                        cardListener.onCardImageOk();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    new String(responseBody);
                }
            }

            @Override
            public Header[] getRequestHeaders() {
                return null;
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any file at path; exceptions are
     * printed and the stream is closed in finally either way.
     */
    public static void SavaImage(Bitmap bitmap, String path) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface CardImageListener {
        public void onCardImageOk();
    }

}
