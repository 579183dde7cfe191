package com.beltania.rednews;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.beltania.rednews.application.MyApplication;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * <br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class DemoIntentService extends GTIntentService {

    /**
     * The service process id is ignored.
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    /**
     * Pass-through messages are only logged; nothing else handles them.
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        Log.e("GTIntentService", "onReceiveMessageData -> GTTransmitMessage = " + msg);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + clientid);
        // The push client id is what gets saved as the device id.
        MyApplication.getSharedApplication().saveDeviceId(clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.e("GTIntentService", "onReceiveOnlineState -> state = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.e("GTIntentService", "onReceiveCommandResult -> GTCmdMessage = " + cmdMessage);
    }

}
