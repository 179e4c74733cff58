/*
 * Handles the WeChat SDK's reply to a payment. onCreate builds an IWXAPI with the app id from
 * meta-data key WXPAY_APP_ID_KEY and passes the intent to handleIntent, which calls back onResp.
 * Only replies of type COMMAND_PAY_BY_WX are reported to the game on the PAY event: code 0 for
 * ERR_OK, code 1 otherwise. Every onResp branch ends by closing the activity.
 */
package com.jalveren.jalveren_plane_wxlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.PUHWDeviceUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Used through the empty WXPayEntryActivity subclass.
 */
public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "thr_BaseWXPayEntryAct";
    public String appId = "";

    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(TAG,"onCreate");

        // Uses a different meta-data key from the login activity, so payment and login can use
        // separate app ids.
        appId = PUHWDeviceUtils.getMetaData(this, "WXPAY_APP_ID_KEY");
        Log.e(TAG, "onCreate appId= "+appId);
        api = WXAPIFactory.createWXAPI(this, appId, false);
        Log.w(TAG,"api1->"+api.toString());
        try {
            // If the SDK does not handle the intent, the activity closes without reporting a
            // payment result.
            boolean flag = api.handleIntent(getIntent(), this);
            if(!flag){
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        Log.w(TAG,"api2->"+api.toString());
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        Log.w(TAG,"wx onReq code -> "+req.toString());
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法 0 成功 -1 错误 -2 用户取消
    @Override
    public void onResp(BaseResp resp) {

        Log.w(TAG,"wx resp code -> "+resp.errCode);

        // Any errCode other than ERR_OK, a user cancel included, goes to the failure branch.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.w(TAG,"wx resp type -> "+resp.getType());
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX://微信支付返回
                        Log.w(TAG,"微信支付成功回调");
                        FYJavaJsBridge.callJs(ParamKey.PAY,FYJavaJsBridge.buildResult(new ResultBase(0,"微信支付成功")));//支付结果回调
                        Log.w(TAG,"->finish");
                        finish();
                        break;
                    // Replies that are not payments close the activity without sending anything to
                    // the game.
                    default:
                        Log.w(TAG,"->finish");
                        finish();
                        break;
                }
                break;
            default:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX://微信支付返回
                        Log.w(TAG,"微信支付失败回调");
                        FYJavaJsBridge.callJs(ParamKey.PAY,FYJavaJsBridge.buildResult(new ResultBase(1,"微信支付失败")));//支付结果回调
                        Log.w(TAG,"->finish");
                        finish();
                        break;
                    default:
                        Log.w(TAG,"->finish");
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "->onDestroy");
        finish();
    }
}
