package com.beltania.rednews.util;

import android.util.Log;

import com.beltania.rednews.application.MyApplication;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports that need no screen.
 */
public class ServerAPI {
    private static final String TAG = "ServerAPI";

    /** Sends the location fix and the device model. */
    public static void reportDeviceInfo(double latitude, double longitude) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("lat", "" + latitude);
        map.put("lon", "" + longitude);
        map.put("modal", Util.getDeviceModal(MyApplication.getSharedApplication()));
        map.put("deviceid", MyApplication.deviceId);
        OkHttpUtil.postDataWithParame("member/deviceInfo", map, new OkHttpUtil.OnPostCallBackListener() {
            @Override
            public void OnPostCallBack(JSONObject jsonData, IOException e) {
                Log.d(TAG, "deviceInfo: " + (e != null ? e.getMessage() : jsonData.toString()));
            }
        });
    }
}
