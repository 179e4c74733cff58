/*
 * Implements the JalverenSDK hooks by handing work to WeChat login and several payment
 * controllers, reading app ids and keys from manifest meta-data. sdkInit prepares the Ipay
 * controller and reports success. gameLogin either resumes a WeChat session from stored tokens or
 * starts a new login. shiharau parses the order JSON and routes it by IMID and IPAYTYPE to Alipay,
 * WeChat, Huichao or the Ipay default. certification and gameLogin send their results to
 * JavaScript through FYJavaJsBridge rather than through the callback argument.
 */
package com.selletia.sdk.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.JalverenSDK;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.PUHWDeviceUtils;
import com.jalveren.gamesdk.util.SharedPreferencesUtil;
import com.jalveren.jalveren_plane_wxlogin.WxLoginCtrl;
import com.jalveren.jalveren_plane_wxlogin.WxPayCtrl;
import com.jalveren.plane.paysdk.IpayCtrlUtil;
import com.jalveren.plane.paysdk_alipay.AlipayCtrlUtil;
import com.jalveren.plane.paysdk_h5weixin.PayManager;
import com.jalveren.plane.paysdk_huichao.HuichaopayCtrlUtil;

/**
 * SDK的具体实现类
 */
public class JalverenSDKImpl extends JalverenSDK {

    /**
     * Simple class name used as the tag for every log call below.
     */
    private static final String TAG = JalverenSDKImpl.class.getSimpleName();


    /**
     * SDK初始化入口
     * @param activity
     * @param argData 入参 json 字符串参数
     * @param callback 初始化回调
     */
    @Override
    public void sdkInit(Activity activity, String argData, FYSDK.Callback callback) {
        // The same two Ipay meta-data keys are read again in the default branch of shiharau, so
        // both must be configured.
        IpayCtrlUtil.getInstance().IAppPayInit(activity,
                PUHWDeviceUtils.getMetaData(activity, "Ipay_APP_ID_KEY"),
                PUHWDeviceUtils.getMetaData(activity, "Ipay_APPV_KEY")
        );
        // Success with code 0 is reported as soon as IAppPayInit returns; this method has no
        // failure path.
        callback.onResult(new ResultBase(0, "init succ"));
    }

    /**
     * 游戏登陆入口
     * @param activity
     * @param argData 入参 json 字符串参数
     * @param callBack 登陆回调
     */
    @Override
    public void gameLogin(Activity activity, String argData, FYSDK.Callback callBack) {
        String wx_appId = PUHWDeviceUtils.getMetaData(activity, "WX_APP_ID_KEY");
        Log.d(TAG, "wx_appId = "+wx_appId);
        // Malformed argData makes parseObject throw, and nothing here catches it. A missing
        // loginType reads as 0 through getIntValue.
        int loginMode = JSON.parseObject(argData).getIntValue("loginType");
        Log.d(TAG, "loginMode = "+loginMode);
        if(loginMode == 3) {
            // Each token lookup passes an empty string as its default.
            String access_token = (String)SharedPreferencesUtil.getData(activity, "access_token", "");
            String refresh_token = (String)SharedPreferencesUtil.getData(activity, "refresh_token", "");
            String openid = (String)SharedPreferencesUtil.getData(activity, "openid", "");
            Log.w(TAG, "openid" + openid);
            // The refresh token is passed before the access token; keep this order if the
            // signature changes.
            WxLoginCtrl.getInstance().getUserInfo(activity, wx_appId, refresh_token, access_token, openid, new FYSDK.Callback() {
                @Override
                public void onResult(ResultBase rb) {
                    // The result goes to JavaScript under GAME_LOGIN; the callBack parameter is
                    // never called by this method.
                    FYJavaJsBridge.callJs(ParamKey.GAME_LOGIN, FYJavaJsBridge.buildResult(rb));
                }
            });
        } else {
            // Any loginType other than 3, including the 0 from a missing key, starts a fresh
            // WeChat login, and nothing here reports its outcome.
            WxLoginCtrl.getInstance().loginByChannel(activity, wx_appId);
        }
    }

    /**
     * 退出登陆
     */
    @Override
    public void accountLogout(Activity activity, String argData, FYSDK.Callback callBack) {

    }


    /**
     * 购买
     * @param activity
     * @param argData  入参 json 字符串参数
     * @param callBack 支付回调
     */
    @Override
    public void shiharau(final Activity activity, final String argData, final FYSDK.Callback callBack) {
        Log.w(TAG, "shiharau pay: argData->" + argData);
        try {
            // This lookup uses getMetaData2, not getMetaData. Channels 396 and 397 only get a
            // toast and return without calling callBack.
            String channelId = PUHWDeviceUtils.getMetaData2(activity, "JALVEREN_REGISTER_CHANNEL_KEY");
            Log.w(TAG, "shiharau pay: channelId->" + channelId);
            if("396".equals(channelId) || "397".equals(channelId)){
                Toast.makeText(activity,"非商用版本暂不开放充值",Toast.LENGTH_LONG).show();
                return;
            }
            // IPAYTYPE, IMID and appId are optional and stay empty when absent. An empty IMID
            // falls through to the Ipay branch. An empty or unknown IPAYTYPE under IMID 2, 4 or 6
            // matches nothing, so no payment starts and callBack is never called.
            JSONObject job = JSON.parseObject(argData);
            String IPAYTYPE = "";
            String IMID = "";
            if(job.containsKey("IPAYTYPE")){
                IPAYTYPE = job.getString("IPAYTYPE");
            }
            if(job.containsKey("IMID")){
                IMID = job.getString("IMID");
            }
            String appId_wx = "";
            if(job.containsKey("appId")){
                appId_wx = job.getString("appId");
            }
            Log.w(TAG, "pay: IMID->" + IMID);
            Log.w(TAG, "pay: IPAYTYPE->" + IPAYTYPE);
            Log.w(TAG, "pay: appId_wx->" + appId_wx);
            // IMID 2 uses the direct channels: IPAYTYPE 1 is Alipay and 2 is WeChat.
            if("2".equals(IMID)) {
                if ("1".equals(IPAYTYPE)) {
                    Log.i(TAG, "pay: start 支付宝支付");
                    AlipayCtrlUtil.getInstance().payByAlipay(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.i(TAG, "pay: 支付宝支付 onResult " + rb.getMsg());
                        }
                    });
                }else if ("2".equals(IPAYTYPE)) {
                    Log.i(TAG, "pay: start 微信支付");
                    // For example, an order appId "wxA" with a local id "wxB" goes to h5pay. An
                    // empty order appId, or one equal to the local id, uses native payWithWX with
                    // the local id.
                    String localwxAppId = PUHWDeviceUtils.getMetaData(activity, "WXPAY_APP_ID_KEY");
                    // 下单的微信 appId 与本地配置不一致时走 H5 支付
                    if(!TextUtils.isEmpty(appId_wx) && !appId_wx.equals(localwxAppId)){
                        // Neither WeChat path receives callBack, so any result must come back
                        // through another route.
                        PayManager.getInstance().h5pay(activity,argData);
                    }else {
                        WxPayCtrl.getInstance().payWithWX(activity, argData,localwxAppId);
                    }
                }
            }else if("4".equals(IMID)) {
                // IMID 4 sends both Alipay and WeChat orders through Huichao.
                if ("1".equals(IPAYTYPE)) {
                    HuichaopayCtrlUtil.getInstance().payByAlipay(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.w(TAG, "huichao alipay onResult " + rb.getMsg());
                        }
                    });
                }else if ("2".equals(IPAYTYPE)) {
                    HuichaopayCtrlUtil.getInstance().payByWeixin(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.w(TAG, "huichao weixin onResult " + rb.getMsg());
                        }
                    });
                }
            }else if("6".equals(IMID)){
                // IMID 6 accepts IPAYTYPE values 1 to 5, mixing Huichao and native WeChat.
                if ("1".equals(IPAYTYPE)) {
                    HuichaopayCtrlUtil.getInstance().payByAlipay(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.w(TAG, "huichao alipay onResult " + rb.getMsg());
                        }
                    });
                }else if ("2".equals(IPAYTYPE)) {
                    // Type 2 pays with the locally configured WeChat pay id.
                    String localwxAppId = PUHWDeviceUtils.getMetaData(activity, "WXPAY_APP_ID_KEY");
                    WxPayCtrl.getInstance().payWithWX(activity, argData,localwxAppId);
                }else if ("3".equals(IPAYTYPE)) {
                    // Type 3 passes the order's appId unchanged, so it is the empty string when
                    // the order omits it.
                    WxPayCtrl.getInstance().payWithWX(activity, argData,appId_wx);
                }else if ("4".equals(IPAYTYPE)) {
                    // Types 4 and 5 use the newer Huichao entry points and forward their results
                    // to callBack.
                    HuichaopayCtrlUtil.getInstance().payByAlipayNew(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.w(TAG, "huichao alipay onResult " + rb.getMsg());
                        }
                    });
                }else if ("5".equals(IPAYTYPE)) {
                    HuichaopayCtrlUtil.getInstance().payByWeixinNew(activity, argData, new FYSDK.Callback() {
                        @Override
                        public void onResult(ResultBase rb) {
                            callBack.onResult(rb);
                            Log.w(TAG, "huichao alipay onResult " + rb.getMsg());
                        }
                    });
                }
            }else {
                // Any other IMID, including the empty default, goes to Ipay with callBack passed
                // straight through.
                IpayCtrlUtil.getInstance().payByIAppPay(activity,
                        PUHWDeviceUtils.getMetaData(activity, "Ipay_APP_ID_KEY"),
                        PUHWDeviceUtils.getMetaData(activity, "Ipay_APPV_KEY"),
                        argData, callBack);
            }
        } catch (Exception e) {
            // This catch turns any exception thrown synchronously, such as a JSON parse error or a
            // failing controller call, into result code 1 with the exception message appended.
            e.printStackTrace();
            callBack.onResult(new ResultBase(1, "pay fail errmsg= " + e.getMessage()));
        }
    }

    /**
     * 游戏退出
     * @param activity
     * @param argData 入参 json 字符串参数
     * @param callBack 游戏退出回调
     */
    @Override
    public void exit(Activity activity, String argData, FYSDK.Callback callBack) {
    }

    /**
     * 实名认证
     * @param activity
     * @param argData 入参 json 字符串参数
     * @param callBack 实名认证回调
     */
    @Override
    public void certification(Activity activity, String argData, FYSDK.Callback callBack) {
        Log.w(TAG, "certification: argData->" + argData);
        // The reply is fixed and ignores argData: result 1, age 0 and every flag false, sent to
        // JavaScript under CERTIFICATION instead of through callBack.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", 1);
        jsonObject.put("age", 0);
        jsonObject.put("isCanVerify", false);
        jsonObject.put("isCanNotice", false);
        jsonObject.put("isRealName", false);
        FYJavaJsBridge.callJs(ParamKey.CERTIFICATION, FYJavaJsBridge.buildResult(new ResultBase(1, jsonObject)));
    }

    /**
     * Like accountLogout and exit, this accepts the call and does nothing, and callBack is not
     * answered.
     */
    @Override
    public void sublogin(Activity activity, String argData, FYSDK.Callback callBack) {

    }

}
