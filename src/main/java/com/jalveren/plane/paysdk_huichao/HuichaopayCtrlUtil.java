/*
 * Starts WeChat and Alipay payments from a JSON order string passed in as argData. Each pay method
 * reads the same fields (itemPrice, orderNo, notifyUrl and a Base64 itemName), derives a payId
 * from notifyUrl, and all but payByWeixin also derive a server request URL from it. payByWeixin
 * launches a WeChat mini program directly, while the other three post the order and act on the
 * reply in HttpUtil's callback. That reply drives work on the activity's main thread: an H5 page
 * activity, an Alipay deep link or an install dialog. Failures go back through the FYSDK.Callback
 * as a ResultBase with code 1.
 */
package com.jalveren.plane.paysdk_huichao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.HttpUtil;
import com.jalveren.gamesdk.util.PUHWDeviceUtils;
import com.jalveren.plane.paysdk_h5weixin.PayManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Lazy singleton: the constructor is private, so getInstance is the only way to obtain it, and
 * every pay call shares the one act field.
 */
public class HuichaopayCtrlUtil {

    private static HuichaopayCtrlUtil instance = null;

    private HuichaopayCtrlUtil() {
        super();
    }

    public static final String TAG = "thr_HuichaopayCtrlUtil";

    /**
     * Holds the activity from the latest call to payByWeixin or payByAlipay; the other two pay
     * methods leave it unchanged. Because the instance is shared, each such call overwrites the
     * previous value.
     */
    Activity act;

    /**
     * Synchronized so that two threads calling at first use cannot each create their own instance.
     */
    public synchronized static HuichaopayCtrlUtil getInstance() {
        if (instance == null) {
            instance = new HuichaopayCtrlUtil();
        }
        return instance;
    }

    /**
     * Launches the release build of a WeChat mini program whose id comes from argData's appId,
     * with the order in a query-string path; no server request is made. The callback is invoked
     * only from the catch block, for example when argData fails to parse or lacks itemPrice, whose
     * Float then unboxes from null and throws.
     */
    public void payByWeixin(final Activity activity, String argData, final FYSDK.Callback callback) {
        Log.d(TAG, "payByWeixin start argData = " + argData);
        act = activity;
        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            // itemName arrives Base64-encoded; the decoded bytes are turned into text with the
            // platform default charset.
            String itemName1 = new String(Base64.decodeFast(itemName));
            Log.d(TAG, "itemName = " + itemName1);
            String appId_xcx = jsonObject.getString("appId");

            String payId = "";
            // payId is the last path segment of notifyUrl, so "a/b/c/42" gives "42". With an empty
            // notifyUrl, or one without a slash, it stays empty.
            if((!TextUtils.isEmpty(notifyUrl)) && notifyUrl.contains("/")){
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);
            }

            //微信支付 start
            String APPID = PUHWDeviceUtils.getMetaData(activity, "WX_APP_ID_KEY");
            Log.i(TAG, "微信小程序 appId= " + APPID);
            // The WeChat app id comes from the app's manifest metadata under WX_APP_ID_KEY, not
            // from argData, and is registered before any other call on api.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, APPID, false);
            api.registerApp(APPID);
            // A missing WeChat app only produces a toast here; the method still goes on to build
            // and send the request.
            if(!api.isWXAppInstalled()) {
                Log.e(TAG, "没有安装微信");
                Toast.makeText(activity, "没有安装微信", Toast.LENGTH_LONG).show();
            }

            // String.valueOf on the float gives text such as "6.0" for 6 or "0.1" for 0.1.
            String Amount = String.valueOf(itemPrice);
            // A fresh UUID on each call makes RandomStr differ between requests, even for the same
            // order.
            String RandomStr = UUID.randomUUID().toString();
            String PayType = "WxJsapi_OnLine";

            String path = "?MerchantOrderNo=" + URLEncoder.encode(orderNo, "UTF-8") +
                    "&Amount=" + URLEncoder.encode(Amount, "UTF-8") +
                    "&Subject=" + itemName1 +
                    "&Desc=" + URLEncoder.encode(itemName1, "UTF-8") +
                    "&RandomStr=" + URLEncoder.encode(RandomStr, "UTF-8") +
                    "&AdviceUrl=" + notifyUrl +
                    "&PayPlatFrom=" + "WeChat" +
                    "&payId=" + URLEncoder.encode(payId, "UTF-8") +
                    "&PayType=" + URLEncoder.encode(PayType, "UTF-8");

            Log.i(TAG, "微信小程序 path= " + path);

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = appId_xcx; // 填小程序原始id
            req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。

            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

            api.sendReq(req);
            //微信支付 end
        }  catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new ResultBase(1, "alipay pay failed: errmsg=" + e.getMessage()));
        }
    }

    /**
     * Posts the order to a server endpoint derived from notifyUrl. On respCode "0000" it opens the
     * returned qrCode in FYH5WXPayActivity. Unlike payByWeixin, it stops before any request is
     * sent when WeChat is not installed, and it does not set act.
     */
    public void payByWeixinNew(final Activity activity, String argData, final FYSDK.Callback callback) {
        Log.d(TAG, "payByWeixin start argData = " + argData);
        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            String itemName1 = new String(Base64.decodeFast(itemName));
            Log.d(TAG, "itemName = " + itemName1);

            //微信支付 start
            String APPID = PUHWDeviceUtils.getMetaData(activity, "WX_APP_ID_KEY");
            Log.i(TAG, "微信小程序 appId= " + APPID);
            IWXAPI api = WXAPIFactory.createWXAPI(activity, APPID, false);
            api.registerApp(APPID);
            if(!api.isWXAppInstalled()) {
                Log.e(TAG, "没有安装微信");
                Toast.makeText(activity, "没有安装微信", Toast.LENGTH_LONG).show();
                return;
            }

            String reqUrl = "";
            String payId = "";
            if((!TextUtils.isEmpty(notifyUrl)) && notifyUrl.contains("/")){
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);

                // reqUrl drops the last two path segments of notifyUrl and appends the endpoint
                // name, so "a/b/c/42" gives "a/b/HuiChaoWXH5GetReqDomain". A notifyUrl with only
                // one slash, such as "x/42", makes the second lastIndexOf return -1. The substring
                // then throws, and the outer catch reports the failure.
                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/" + "HuiChaoWXH5GetReqDomain";
            }

            String Amount = String.valueOf(itemPrice);
            String RandomStr = UUID.randomUUID().toString();

            // These seven keys are all the server receives for this method; ReturnUrl is sent as
            // an empty string rather than left out.
            HashMap<String, String> paramXmlMap = new HashMap<String, String>();
            paramXmlMap.put("payId", payId);
            paramXmlMap.put("BillNo", orderNo);
            paramXmlMap.put("Amount", Amount);
            // OrderTime comes from getStringDate1, so it is the device's local time as 14 digits.
            paramXmlMap.put("OrderTime", getStringDate1());
            paramXmlMap.put("ReturnUrl","");
            paramXmlMap.put("AdviceUrl", notifyUrl);
            paramXmlMap.put("RandomStr", RandomStr);

            Log.d(TAG, "startPayHuichaoWXAPI reqUrl = " + reqUrl);
            Log.d(TAG, "startPayHuichaoWXAPI paramXmlMap = " + paramXmlMap.toString());

            // This callback runs after post has returned, so an exception thrown inside it is not
            // caught by the surrounding try. The UI work is sent to runOnUiThread because the
            // callback thread is not guaranteed to be the main thread.
            HttpUtil.post(reqUrl, paramXmlMap, new HttpUtil.Callback() {
                @Override
                public void onResult(final int code, final String msg) {
                    Log.e(TAG, "startPayHuichaoWXAPI onResult pay order: code=" + code + ", msg=" + msg);

                    // A failed request ("FAIL") has no respCode, like a reply that lacks it.
                    JSONObject msgObj = code == 0 ? JSON.parseObject(msg) : new JSONObject();
                    String respCode = msgObj.getString("respCode");
                    Log.d(TAG, " pay respCode = " + respCode);

                    // Only respCode "0000" continues to the H5 page. Every other value ends with a
                    // toast and a failure callback.
                    if(!"0000".equals(respCode)){
                        callback.onResult(new ResultBase(1, "weixin pay failed: respCode=" + respCode));
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Toast.makeText(activity, "支付失败", Toast.LENGTH_LONG).show();
                            }});
                        return;
                    }
                    // getString yields null when the reply has no qrCode, and that null is passed
                    // on as the url extra without a check.
                    final String qrCode = msgObj.getString("qrCode");
                    Log.d(TAG, " pay qrCode = " + qrCode);

                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // qrCode is handed to FYH5WXPayActivity as the "url" extra; that
                            // activity reads it under this key. It is started for the result
                            // that it sets under PayManager's codes.
                            Intent intent = new Intent(activity, FYH5WXPayActivity.class);
                            intent.putExtra("url", qrCode);
                            activity.startActivityForResult(intent, PayManager.REQUEST_CODE);
                        }});
                }
            });
            //微信支付 end
        }  catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new ResultBase(1, "alipay pay failed: errmsg=" + e.getMessage()));
        }
    }

    /**
     * Posts a scan-pay order to the HuiChaoScanPayGetOrderServlet endpoint beside notifyUrl, then
     * opens the returned qrCode in the Alipay app through the alipays scheme. Like payByWeixin, it
     * records the activity in act.
     */
    public void payByAlipay(final Activity activity, String argData, final FYSDK.Callback callback) {
        Log.d(TAG, "payByAlipay start argData = " + argData);
        act = activity;
        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            String itemName1 = new String(Base64.decodeFast(itemName));
            Log.d(TAG, "itemName = " + itemName1);

            String reqUrl = "";
            String payId = "";
            if((!TextUtils.isEmpty(notifyUrl)) && notifyUrl.contains("/")){
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);

                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                // The derivation matches payByWeixinNew's, ending in this endpoint name; a
                // one-slash notifyUrl throws here as well and lands in the outer catch.
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/" + "HuiChaoScanPayGetOrderServlet";
            }

            String Amount = String.valueOf(itemPrice);
            String ReturnUrl = "";
            String PayType = "AliScanPay";
            String RandomStr = UUID.randomUUID().toString();
            HashMap<String, String> paramXmlMap = new HashMap<String, String>();
            paramXmlMap.put("BillNo", orderNo);
            paramXmlMap.put("PayType", PayType);
            paramXmlMap.put("Amount", Amount);
            paramXmlMap.put("OrderTime", getStringDate1());
            paramXmlMap.put("ReturnUrl",ReturnUrl);
            paramXmlMap.put("AdviceUrl", notifyUrl);
            paramXmlMap.put("RandomStr", RandomStr);
            paramXmlMap.put("payId", payId);

            Log.d(TAG, "startPayHuichaoZhifubaoAPI reqUrl = " + reqUrl);
            Log.d(TAG, "startPayHuichaoZhifubaoAPI paramXmlMap = " + paramXmlMap.toString());

            HttpUtil.post(reqUrl, paramXmlMap, new HttpUtil.Callback() {
                @Override
                public void onResult(final int code, final String msg) {
                    Log.d(TAG, "startPayHuichaoZhifubaoAPI onResult pay order: code=" + code + ", msg=" + msg);

                    // Each early return here reports a failure to the caller: a transport failure
                    // ("FAIL" or code 1), a non-zero server code, or a missing qrCode.
                    if("FAIL".equals(msg) || code == 1) {
                        callback.onResult(new ResultBase(1, "alipay pay failed: " + msg));
                        return;
                    }

                    JSONObject msgObj = JSON.parseObject(msg);
                    // getIntValue yields 0 when "code" is absent, so a reply without it passes
                    // this check and is judged by its qrCode alone.
                    int resultCode = msgObj.getIntValue("code");
                    if(resultCode != 0){
                        callback.onResult(new ResultBase(1, "alipay pay failed: " + msg));
                        return;
                    }

                    final String qrCode = msgObj.getString("qrCode");
                    Log.d(TAG, " pay qrCode = " + qrCode);

                    // An absent or empty qrCode and the four-letter text "null" all end in the
                    // same failure.
                    if("null".equals(qrCode) || TextUtils.isEmpty(qrCode)) {
                        callback.onResult(new ResultBase(1, "alipay pay failed: " + msg));
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = null;
                            try {
                                // qrCode is URL-encoded so that its own ?, & and = characters stay
                                // inside the qrcode parameter. UTF-8 is always supported, so this
                                // catch exists only because encode declares the checked exception.
                                uri = Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode="+ URLEncoder.encode(qrCode, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                // NEW_TASK makes the Alipay app start in its own task, separate
                                // from the game's.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(uri);
                                // startActivity throws when no installed app handles the alipays
                                // scheme. The catch then shows a dialog: its positive button opens
                                // Alipay's download page in a browser, and its negative button
                                // just closes it.
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(activity)
                                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                            }
                                        }).setNegativeButton("取消", null).show();
                            }


                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new ResultBase(1, "alipay pay failed: errmsg=" + e.getMessage()));
        }
    }

    /**
     * Posts a JSAPI order to HuiChaoAliPayGetReqDomain and opens the returned PayUrl inside the
     * Alipay app, with requestDomain as a query parameter. Unlike payByAlipay, the map uses
     * MerchantOrderNo instead of BillNo and adds Subject, Desc and SubMerchantType. It does not
     * set act.
     */
    public void payByAlipayNew(final Activity activity, String argData, final FYSDK.Callback callback) {
        Log.d(TAG, "payByAlipayNew start argData = " + argData);
        try {
            JSONObject jsonObject = JSON.parseObject(argData);

            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            String itemName1 = new String(Base64.decodeFast(itemName));
            Log.d(TAG, "itemName = " + itemName1);

            String reqUrl = "";
            String payId = "";
            if((!TextUtils.isEmpty(notifyUrl)) && notifyUrl.contains("/")){
                payId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);

                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/" + "HuiChaoAliPayGetReqDomain";
            }

            String Amount = String.valueOf(itemPrice);
            String ReturnUrl = "";
            String PayType = "AliJsapiPay_OffLine";
            String RandomStr = UUID.randomUUID().toString();
            HashMap<String, String> paramXmlMap = new HashMap<String, String>();
            paramXmlMap.put("payId", payId);
            paramXmlMap.put("MerchantOrderNo", orderNo);
            paramXmlMap.put("PayType", PayType);
            paramXmlMap.put("Amount", Amount);
            paramXmlMap.put("Subject", itemName1);
            paramXmlMap.put("Desc", itemName1);
            paramXmlMap.put("RandomStr", RandomStr);
            paramXmlMap.put("AdviceUrl", notifyUrl);
            paramXmlMap.put("OrderTime", getStringDate1());
            paramXmlMap.put("ReturnUrl",ReturnUrl);
            paramXmlMap.put("SubMerchantType","7297");

            Log.d(TAG, "startPayHuichaoZhifubaoAPI reqUrl = " + reqUrl);
            Log.d(TAG, "startPayHuichaoZhifubaoAPI paramXmlMap = " + paramXmlMap.toString());

            HttpUtil.post(reqUrl, paramXmlMap, new HttpUtil.Callback() {
                @Override
                public void onResult(final int code, final String msg) {
                    Log.d(TAG, "startPayHuichaoZhifubaoAPI onResult pay order: code=" + code + ", msg=" + msg);

                    // A failed request ("FAIL") or a reply without requestDomain or PayUrl is
                    // reported as a failure, and Alipay is not opened.
                    JSONObject msgObj = code == 0 ? JSON.parseObject(msg) : new JSONObject();
                    final String requestDomain = msgObj.getString("requestDomain");
                    final String PayUrl = msgObj.getString("PayUrl");
                    if (TextUtils.isEmpty(requestDomain) || TextUtils.isEmpty(PayUrl)) {
                        callback.onResult(new ResultBase(1, "alipay pay failed: " + msg));
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, PayUrl "p/pay" and requestDomain "d" give
                            // "p/pay?requestDomain=d". The whole string is then encoded as
                            // "p%2Fpay%3FrequestDomain%3Dd", so it travels as the single url
                            // parameter.
                            String respUrl = PayUrl + "?requestDomain=" + requestDomain;
                            Log.e(TAG,"respUrl ==" + respUrl);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Encoding, parsing and launch share one try, so any failure here,
                                // including no app for the alipays scheme, leads to the install
                                // dialog.
                                Uri uri = Uri.parse("alipays://platformapi/startapp?appId=10000011&url="+ URLEncoder.encode(respUrl, "UTF-8"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(activity)
                                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                            }
                                        }).setNegativeButton("取消", null).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new ResultBase(1, "alipay pay failed: errmsg=" + e.getMessage()));
        }
    }

    /**
     * Formats the current time in the device's default time zone as yyyyMMddHHmmss, which is 14
     * digits with no separators. A new SimpleDateFormat is made on each call because its instances
     * hold mutable state and are not safe to share between threads.
     */
    public static String getStringDate1() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(currentTime);
    }

}
