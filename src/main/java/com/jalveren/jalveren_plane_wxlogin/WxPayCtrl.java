/*
 * Starts a WeChat app payment for the order described by a JSON string and reports every failure
 * back to the JavaScript side through FYJavaJsBridge under ParamKey.PAY. payWithWX registers the
 * app with WeChat and checks that WeChat is installed. It then derives the order-creation endpoint
 * from the notify URL, posts the order fields there, and on a successful reply builds a PayReq
 * from the returned data and sends it to WeChat on the UI thread. getAppName supplies the app's
 * display name for the order request. The api field set in payWithWX is the one the delayed
 * UI-thread step uses to send the request.
 */
package com.jalveren.jalveren_plane_wxlogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.HttpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WxPayCtrl {
	/**
	 * Lazily created single instance, guarded by the synchronized getInstance.
	 */
	private static WxPayCtrl instance;
    private static final String TAG = "thr_WxPayCtrl";
    /**
     * Replaced on every payWithWX call and read later by the UI-thread Runnable, so a second call
     * made before the first order reply arrives makes the first order send through the newer
     * instance.
     */
    public IWXAPI api;

	private WxPayCtrl() {

	}

    /**
     * Synchronized so that threads calling at the same time before the instance exists still share
     * one object.
     */
    public static synchronized WxPayCtrl getInstance() {
        if (instance == null) {
        	instance = new WxPayCtrl();
        }
        return instance;
    }
    
    
	/**
	 * 微信支付
	 * @param activity
	 * @param params
     * @param appId
	 */
	public void payWithWX(final Activity activity, final String params, String appId) {
		Log.e(TAG, "weixin payWithWX params= " + params);
        Log.e(TAG, "payWithWX appId= " + appId);

		try {
			api = WXAPIFactory.createWXAPI(activity, appId, false);
			api.registerApp(appId);
            Log.w(TAG, "registerApp success:api ==>" + api.toString());
            /*
			 * 检测是否安装了微信
			 */
			boolean isWXInstalled = api.isWXAppInstalled();
			
			// Without WeChat the method reports code 1 and makes no network request.
			if(!isWXInstalled){
				Log.w(TAG ,"no_thr_app");
				FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "未安装微信客户端")));
			}else{
				//获取支付创建订单需要参数
				final String reqUrl;
				String PayId = "";//支付Id
				HashMap<String, String> paramObj = new HashMap<String, String>();
				// A missing itemPrice makes getFloat return null, and unboxing that throws; the
				// outer catch turns this into a failure result carrying the exception message.
				JSONObject job = JSON.parseObject(params);
				final float itemPrice = job.getFloat("itemPrice");
				final String orderNo = job.getString("orderNo");
				final String notifyUrl = job.getString("notifyUrl");
				final String itemName =  job.getString("itemName");
                // itemName arrives Base64-encoded; the decoded bytes are turned into text with the
                // platform default charset.
                String itemName1 = new String(Base64.decodeFast(itemName));
                String url = notifyUrl;

                if ( !TextUtils.isEmpty(url) && url.contains("/") ) {
                    PayId = url.substring(url.lastIndexOf("/") + 1);
                    url   = url.substring(0, url.lastIndexOf("/"));
                    url   = url.substring(0, url.lastIndexOf("/")) + "/wechatOrderCommon";
                }

                // If notifyUrl is empty or has no slash, reqUrl stays equal to notifyUrl and payId
                // stays "".
                reqUrl = url;

                paramObj.put("payId", PayId);
                paramObj.put("appName", getAppName(activity));
                paramObj.put("detail", itemName1);
                // The float is sent as its Java text form, for example 6.0f becomes "6.0".
                paramObj.put("money", String.valueOf(itemPrice));
                paramObj.put("url", notifyUrl);
                paramObj.put("trade_type", "APP");
                paramObj.put("sn", orderNo);

                Log.d(TAG,"reqUrl = "+reqUrl);
                Log.d(TAG,"paramObj = "+paramObj.toString());

                HttpUtil.post(reqUrl, paramObj, new HttpUtil.Callback() {
                    @Override
                    public void onResult(int code, final String msg) {
                        Log.d(TAG, "weixin pay order: code=" + code + ", msg=" + msg);

                        // A non-zero code here means the HTTP call itself failed, before any reply
                        // body is read.
                        if (code != 0) {
                            FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "微信支付失败")));
                        } else {
                            try {
                                final JSONObject msgObj = JSON.parseObject(msg);
                                // getIntValue gives 0 for a missing "code", so a reply without
                                // that field is treated as success.
                                if (msgObj.getIntValue("code") != 0) {
                                    FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "微信支付失败")));
                                } else {
                                    // sendReq is posted to the UI thread; the thread this callback
                                    // runs on is not relied on.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Every PayReq field is copied from the server
                                                // reply, including the signature. A missing "data"
                                                // object throws, and the failure is reported from
                                                // the catch below.
                                                JSONObject dataObj = msgObj.getJSONObject("data");
                                                Log.d(TAG, "weixin pay dataObj = " + dataObj);
                                                PayReq req = new PayReq();
                                                req.appId        = dataObj.getString("appid");
                                                req.partnerId    = dataObj.getString("partnerid");
                                                req.prepayId     = dataObj.getString("prepayid");
                                                req.nonceStr     = dataObj.getString("noncestr");
                                                req.timeStamp    = dataObj.getString("timestamp");
                                                req.packageValue = dataObj.getString("package");
                                                req.sign         = dataObj.getString("sign");

                                                // The payment outcome is not handled here; only
                                                // errors that happen while building or sending the
                                                // request are reported.
                                                api.sendReq(req);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "微信支付失败, errmsg=" + e.getMessage())));
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "微信支付失败, errmsg=" + e.getMessage())));
                            }
                        }
                    }
                });
            }
		} catch (Exception e) {
            e.printStackTrace();
            FYJavaJsBridge.callJs(ParamKey.PAY, FYJavaJsBridge.buildResult(new ResultBase(1, "微信支付失败, errmsg=" + e.getMessage())));
		}
	}

    /**
     * 获取程序的名称
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            int labelRes = applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
