/*
 * Receives results from the WeChat open SDK and turns them into app actions. onCreate and
 * onNewIntent hand the launching intent to an IWXAPI, which calls back onReq or onResp on this
 * activity. A successful login authorization forwards the returned code to NavActivity in a new
 * intent, and a successful share reports the share channel. Every onResp path ends with finish, so
 * the activity only lives long enough to relay one response.
 */
package com.beltania.kuaibao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.beltania.rednews.NavActivity;
import com.beltania.rednews.application.MyApplication;
import com.beltania.rednews.util.ShareData;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String TYPE = "type";

    private IWXAPI api;
    public static final String CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // The SDK parses the intent and dispatches to onReq or onResp on this handler, so api must
        // be created before this call.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity can be reused for a later response, so the intent is replaced to keep
        // getIntent returning the newest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("debug", "onReq:" + req.toString() + " type:" + req.getType());
        // No request type is handled; requests are only logged.
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("cs-ojbk", "onResp " + resp.toString() + " errcode:" + resp.errCode + " type:" + resp.getType());
        Intent intent = new Intent(this, NavActivity.class);
        //这里的errCode的值就是微信返回回来的值，0即为成功
        switch (resp.errCode) {
            // Denied, banned and cancelled results skip dismissDlg and go straight to finish.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            case BaseResp.ErrCode.ERR_BAN:
                Log.d(getClass().getName(), "ERR_BAN");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.d(getClass().getName(), "ERR_USER_CANCEL");
                break;
            case BaseResp.ErrCode.ERR_OK:
                Log.e("cs-ojbk", "req1");
                NavActivity.dismissDlg();

                NavActivity.doFinish();
                // The cast to SendAuth.Resp is valid only for COMMAND_SENDAUTH responses, which is
                // why it sits inside this check.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    Log.e("cs-ojbk", "req2");
                    ShareData.SHARE_TYPE_WX_SYS=0;
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    String code = authResp.code;
                    Log.i("debug", "code received");
                    intent.putExtra(CODE, code);
                    // The TYPE extra with 0 is added only when checkIsLogin is false, so an
                    // already logged-in user's intent carries just the code.
                    if (!MyApplication.checkIsLogin())
                        intent.putExtra(TYPE, 0);
                    startActivity(intent);
                } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {  //微信分享
                    Log.d(getClass().getName(), "COMMAND_SENDMESSAGE_TO_WX");
                    ShareData.shareReport(ShareData.shareChannel);
                }
                break;
            default:
                NavActivity.dismissDlg();
                break;
        }
        // Reached on every branch, including unknown error codes, so the activity never stays on
        // screen.
        finish();
    }
}
