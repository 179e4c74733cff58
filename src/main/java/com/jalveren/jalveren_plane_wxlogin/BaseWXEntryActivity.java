/*
 * Handles the WeChat SDK's reply to a login request. onCreate builds an IWXAPI with the app id
 * from manifest meta-data and passes the launching intent to handleIntent, which calls back
 * onResp. On a successful login reply, the auth code is POSTed with the app id to a server URL
 * taken from meta-data. The server's user data is then saved to shared preferences and sent to the
 * game on the GAME_LOGIN event. Failure paths that reach onResp or the request callbacks report
 * code 1 on the same event. onResp ends by closing the activity.
 */
package com.jalveren.jalveren_plane_wxlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.HttpReq;
import com.jalveren.gamesdk.util.HttpReqWrapper;
import com.jalveren.gamesdk.util.PUHWDeviceUtils;
import com.jalveren.gamesdk.util.SharedPreferencesUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Used through the empty WXEntryActivity subclass, which gives it the name the WeChat SDK
 * launches.
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = BaseWXEntryActivity.class.getSimpleName();

    /**
     * Compared with resp.getType(); only this type is acted on after a successful reply.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;	//登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享

    public String appId = "";
    public String appSecret = "";

    /**
     * Set in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI api;

    private String channel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG,"onCreate");
        // Read before any reply arrives because getUserInfoFromServer sends this id to the server.
        appId = PUHWDeviceUtils.getMetaData(this, "WX_APP_ID_KEY");

        api = WXAPIFactory.createWXAPI(this, appId, false);
        Log.w(TAG,"api1->"+api.toString());
        try {
            // If the SDK does not handle the intent, the activity closes without sending any
            // result to the game.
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
        // setIntent makes getIntent return the newest intent; handleIntent then dispatches to
        // onReq or onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
        Log.w(TAG,"api2->"+api.toString());
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {

        Log.w(TAG,"wx resp code -> "+resp.errCode);

        // On ERR_OK, a reply of any other type falls through to finish without reaching the game.
        int type = resp.getType();
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:

                if(type==RETURN_MSG_TYPE_LOGIN) {
                    // The cast depends on the type check above.
                    String code=((SendAuth.Resp) resp).code;
                    Log.i(TAG,"code:------>received");
                    getUserInfoFromServer(code);
                }

                break;
            // Cancel and deny share the "user cancelled" message; other error codes get the
            // generic login-failed message.
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
            case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝
                WXLoginFail();
                break;
            default://其他错误
                FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(1, "微信登录失败")));
                break;
        }

        Log.w(TAG,"->finish");
        finish();
    }


    private void getUserInfoFromServer(String code)
    {

       // The endpoint comes from meta-data key JALVEREN_STRONGAUTH_URL_KEY rather than a constant.
       String STRONG_URL = PUHWDeviceUtils.getMetaData(BaseWXEntryActivity.this, "JALVEREN_STRONGAUTH_URL_KEY");

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("code",code);
            jo.put("appId",appId);
            Log.i(TAG, "getUserInfoFromServer appId= "+appId);

            Map<String,String> params = new HashMap<String, String>();
            params.put("service","wechatLogin");
            // dataInfo holds the JSON text {"code":...,"appId":...} percent-encoded as UTF-8; if
            // any step in this try block throws, the outer catch only prints it, so the game gets
            // no result.
            params.put("dataInfo", URLEncoder.encode(jo.toJSONString(),"utf-8"));

            Log.i(TAG, "getUserInfoFromServer params= "+params.keySet());

            HttpReqWrapper.getInstance().httpPostRequest(BaseWXEntryActivity.this, STRONG_URL, params, new HttpReq.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String result) {
                    Log.w(TAG,"服务端返回数据---->received");
                    try {

                        JSONObject object=JSONObject.parseObject(result);
                        // getInteger yields null when "code" is absent, and unboxing it to int
                        // throws, which the catch below reports as a login failure.
                        int code = object.getInteger("code");
                        if(code==0)
                        {
                            //数据获取成功
                            String data=object.getString("data");
                            JSONObject userInfo = JSONObject.parseObject(data);
                            String openid = userInfo.getString("openid");
                            // Strips backticks, carets, asterisks, apostrophes, square brackets,
                            // dots, curly quotes, pipes and hyphens, e.g. "a.b-c" becomes "abc"; a
                            // missing nickname throws and is reported as a failure.
                            String nickname = userInfo.getString("nickname").replaceAll("[`^*''\\[\\].‘”“’|-]", "");
                            Log.w(TAG,"nickname---->"+nickname);
                            String headimgurl = userInfo.getString("headimgurl");
                            String unionid = userInfo.getString("unionid");
                            String access_token = userInfo.getString("access_token");
                            String refresh_token = userInfo.getString("refresh_token");


                            // 保存access_token和openid
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "access_token", access_token);
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "refresh_token", refresh_token);
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "openid",openid);

                            // The openid is stored twice, under "id" and "openid".
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "id", openid);
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "nickname", nickname);
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "Icon", headimgurl);
                            SharedPreferencesUtil.saveData(BaseWXEntryActivity.this, "unionid", unionid);

                            JSONObject obj = new JSONObject();
                            obj.put("loginTypeTag","accountLogin");
                            obj.put("nickname", nickname);
                            obj.put("icon", headimgurl);
                            obj.put("userID", openid);
                            obj.put("unionid", unionid);
                            // Same payload fields and fixed channelId as WxLoginCtrl.getUserInfo,
                            // so the game receives one shape from both login paths.
                            obj.put("channelId", 10001);
                            FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(0,obj)));

                        }
                        else
                        {
                            //数据获取失败
                            Log.w(TAG,"服务器获取数据失败---->"+result);
                            FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(1, "微信登录失败")));

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "error==>"+e.toString());
                        FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(1, "微信登录失败")));
                    }
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    // Network failures give the same message as a non-zero server code.
                    FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(1, "微信登录失败")));
                }

                @Override
                public void onFinish() {

                }
            },true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept apart from the generic failure so the game can show a cancel message.
     */
    private void WXLoginFail() {
        FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN,FYJavaJsBridge.buildResult(new ResultBase(1, "用户取消授权")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "->onDestroy");
        finish();
    }
}
