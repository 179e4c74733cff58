/*
 * Starts WeChat login and reloads a profile from stored tokens. loginByChannel registers an IWXAPI
 * and, if WeChat is installed, sends a SendAuth request; the reply goes to
 * BaseWXEntryActivity.onResp, not back here. getUserInfo asks WeChat's userinfo endpoint directly;
 * a reply containing "errcode" triggers refreshToken, which saves new tokens and calls getUserInfo
 * again. After a successful refresh, the retried result goes to the game on GAME_LOGIN rather than
 * to the first caller's callback. Refresh errors go to that callback.
 */
package com.jalveren.jalveren_plane_wxlogin;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.HttpReq;
import com.jalveren.gamesdk.util.HttpReqWrapper;
import com.jalveren.gamesdk.util.SharedPreferencesUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信登录的控制器,发送微信登录的请求,
 * 获取微信用户信息,token失效时刷新token
 */

public class WxLoginCtrl {

    private static final String TAG = WxLoginCtrl.class.getSimpleName();

    /**
     * Null until loginByChannel runs, and replaced by each call to it.
     */
    public IWXAPI api;

    private static WxLoginCtrl instance;

    private WxLoginCtrl() {
    }

    /**
     * Lazy singleton; the synchronized method keeps concurrent first calls from creating two
     * instances.
     */
    public synchronized static WxLoginCtrl getInstance() {
        if (instance == null)
            instance = new WxLoginCtrl();
        return instance;
    }

    // 登录
    public void loginByChannel(Activity activity, String appId) {

        // Built from the appId argument, not from meta-data as the entry activities do.
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
        Log.w(TAG, "registerApp success:api ==>" + api.toString());


        //去拿token
        if (!api.isWXAppInstalled()) {
            Log.w(TAG, WxConfig.NO_WX_APP);
            FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN, FYJavaJsBridge.buildResult(new ResultBase(1, "用户未安装微信客户端")));
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = WxConfig.SCOPE;
            // The auth code in WeChat's reply reaches BaseWXEntryActivity.onResp, which forwards
            // it to the server.
            req.state = WxConfig.STATE;
            api.sendReq(req);
            Log.w(TAG, "scope ==>" + req.scope + ",state ==>" + req.state);
        }
    }

    /**
     * 获取用户信息
     * @param appActivity
     * @param APP_ID 传入WX_AppKey作为客户端APPID
     * @param refresh_token 刷新的token
     * @param accessToken 存取的token
     * @param openid
     * @param callback 回调处理
     */
    public static void getUserInfo(final Activity appActivity ,final String APP_ID,final String refresh_token, String accessToken, final String openid, final FYSDK.Callback callback) {

        Map<String, String> map = new HashMap<>();
        map.put("access_token", accessToken);
        map.put("openid", openid);

        HttpReqWrapper.getInstance().httpGetRequest(appActivity, WxConfig.WX_USERINFO_URL, map, new HttpReq.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                Log.w(TAG, "getUserInfo========->" + result);
                // Any body containing the text "errcode", such as an expired-token reply, is
                // treated as a token failure and leads to a refresh rather than a failure result.
                if (result.contains("errcode")) {
                    refreshToken(appActivity, callback,APP_ID, refresh_token);
                } else {
                    try {
                        JSONObject userInfo = JSON.parseObject(result);
                        String openid = userInfo.getString("openid");
                        // Same character stripping as in BaseWXEntryActivity, so both paths give
                        // the game matching nicknames.
                        String nickname = userInfo.getString("nickname").replaceAll("[`^*''\\[\\].‘”“’|-]", "");
                        Log.w(TAG,"nickname---->"+nickname);
                        String headimgurl = userInfo.getString("headimgurl");
                        String unionid = userInfo.getString("unionid");

                        // Only unionid is saved here; the tokens stay as they were.
                        SharedPreferencesUtil.saveData(appActivity,"unionid",unionid);
                        JSONObject obj = new JSONObject();
                        obj.put("loginTypeTag","accountLogin");
                        obj.put("nickname", nickname);
                        obj.put("icon", headimgurl);
                        obj.put("userID", openid);
                        obj.put("unionid", unionid);
                        obj.put("channelId", 10001);
                        callback.onResult(new ResultBase(0,obj));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "error==>"+e.toString());
                        callback.onResult(new ResultBase(1, "获取微信用户信息失败"));
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // A network failure goes straight to the callback without trying a refresh.
                callback.onResult(new ResultBase(1, "获取微信用户信息失败"));
            }

            @Override
            public void onFinish() {

            }
        }, true);
    }


    /**
     * 刷新token
     * @param appActivity
     * @param callback
     * @param APP_ID
     * @param refresh_token
     */
    private static void refreshToken(final Activity appActivity ,final FYSDK.Callback callback,final String APP_ID,String refresh_token) {
        Log.w(TAG, "refreshToken========->");

        Map<String, String> map = new HashMap<>();
        map.put("appid", APP_ID);
        map.put("grant_type", "refresh_token");
        map.put("refresh_token", refresh_token);

        HttpReqWrapper.getInstance().httpGetRequest( appActivity ,WxConfig.WX_REFRESH_ACCESS_TOKEN_URL, map, new HttpReq.Callback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                Log.w(TAG, "refreshToken========3333333->received");
                if (result.contains("errcode")) {
                    // A rejected refresh clears stored preferences through deleteData, and the
                    // caller gets code 1 asking the user to authorize again.
                    SharedPreferencesUtil.deleteData(appActivity);
                    callback.onResult(new ResultBase(1,"微信授权失效，请重新授权!"));
                } else {
                    try {
                        JSONObject userInfo = JSON.parseObject(result);
                        String access_token = userInfo.getString("access_token");
                        // This local hides the parameter; the new token from the reply is saved
                        // and handed to the retry.
                        String refresh_token = userInfo.getString("refresh_token");
                        String openid = userInfo.getString("openid");

                        // 保存access_token和openid
                        SharedPreferencesUtil.saveData( appActivity ,"access_token", access_token);
                        SharedPreferencesUtil.saveData(appActivity ,"refresh_token", refresh_token);
                        SharedPreferencesUtil.saveData(appActivity ,"openid",openid);

                        // The retry sends its result straight to the game on GAME_LOGIN, so the
                        // original callback is not called on this path.
                        getUserInfo(appActivity ,APP_ID,refresh_token, access_token, openid, new FYSDK.Callback() {
                            @Override
                            public void onResult(ResultBase rb) {
                                FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN, FYJavaJsBridge.buildResult(rb));
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "error==>"+e.toString());
                        callback.onResult(new ResultBase(1, "获取微信用户信息失败"));
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                callback.onResult(new ResultBase(1, "获取微信用户信息失败"));
            }

            @Override
            public void onFinish() {

            }
        }, true);
    }
}
