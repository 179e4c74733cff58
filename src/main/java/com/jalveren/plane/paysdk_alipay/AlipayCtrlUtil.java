/*
 * Starts an Alipay app payment in two stages: payByAlipay posts the order fields to a server
 * endpoint derived from notifyUrl, and the response body becomes the order string passed to
 * PayTask.payV2 on a worker thread. The payV2 result map comes back through mHandler, which turns
 * its resultStatus into a ResultBase for the stored callback. One shared instance holds the
 * activity and callback of the latest call, while request and parse failures go straight to the
 * callback argument.
 */
package com.jalveren.plane.paysdk_alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.alipay.sdk.app.PayTask;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.gamesdk.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class AlipayCtrlUtil {
    public static final String TAG = "thr_AlipayCtrlUtil";
    private static AlipayCtrlUtil instance = null;
    /**
     * The what value that tags payV2 results posted to mHandler; handleMessage ignores every other
     * value.
     */
    private static final int SDK_PAY_FLAG = 1;
    Activity act;
    /**
     * Overwritten by each payByAlipay call, so a result arriving after a newer call is delivered
     * to the newer callback.
     */
    FYSDK.Callback callBack;
    /**
     * A Handler built with no Looper binds to the Looper of the thread that constructs this
     * instance, the first caller of getInstance, so handleMessage and callBack.onResult run on
     * that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage msg.what = " + msg.what);
            Log.d(TAG, "handleMessage msg.obj = " + msg.obj);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    Log.i(TAG, "handleMessage resultInfo= " + resultInfo);
                    // Only "9000" yields code 0; "8000" (pending) and every other status both
                    // yield code 1 and differ only in the message text.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Log.e(TAG, "handleMessage 支付成功");
                        callBack.onResult(new ResultBase(0, "支付成功"));
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 判断resultStatus 为“8000”则代表支付结果确认中
                        Log.e(TAG, "handleMessage 支付结果确认中");
                        callBack.onResult(new ResultBase(1, "支付结果确认中"));
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Log.e(TAG, "handleMessage 支付失败");
                        callBack.onResult(new ResultBase(1, "支付失败"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private AlipayCtrlUtil() {
    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot each build one,
     * with its own Handler.
     */
    public synchronized static AlipayCtrlUtil getInstance() {
        if (instance == null) {
            instance = new AlipayCtrlUtil();
        }
        return instance;
    }

    public void payByAlipay(Activity activity, String argData, final FYSDK.Callback callback) {
        Log.d(TAG, "payByAlipay start argData = " + argData);
        act = activity;
        callBack = callback;
        try {
            JSONObject jsonObject = JSON.parseObject(argData);
            // getFloat returns a boxed Float, so a missing itemPrice throws on unboxing and the
            // outer catch reports code 1. The price is sent as String.valueOf(float), so 6 becomes
            // "6.0".
            float itemPrice = jsonObject.getFloat("itemPrice");
            String orderNo = jsonObject.getString("orderNo");
            String notifyUrl = jsonObject.getString("notifyUrl");
            String itemName = jsonObject.getString("itemName");
            // itemName arrives Base64-encoded; the decoded bytes become text in the platform
            // default charset.
            String itemName1 = new String(Base64.decodeFast(itemName));
            Log.d(TAG, "itemName = " + itemName1);

            // Both stay empty when notifyUrl is empty or has no '/', and the post then goes to an
            // empty URL.
            String reqUrl = "";
            String PayId = "";
            if(!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")){
                PayId = notifyUrl.substring(notifyUrl.lastIndexOf("/")+1);

                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                // Needs at least two '/' in notifyUrl: for "a/1", reqUrl becomes "a", lastIndexOf
                // returns -1 and substring(0, -1) throws, which the outer catch reports as code 1.
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/alipayAppOrder";
                // .../notify/NotifyId/123 -> PayId = 123, reqUrl = .../alipayAppOrder
            }

            HashMap<String, String> paramObj = new HashMap<String, String>();
            paramObj.put("payId", PayId);
            paramObj.put("subject", itemName1);
            paramObj.put("orderId", orderNo);
            paramObj.put("money", String.valueOf(itemPrice));
            paramObj.put("notifyUrl", notifyUrl);
            Log.d(TAG, "reqUrl = " + reqUrl);
            Log.d(TAG, "paramObj = " + paramObj.toString());
            // This callback can run after payByAlipay has returned, so it has its own catch; the
            // outer one covers only parsing and request setup.
            HttpUtil.post(reqUrl, paramObj, new HttpUtil.Callback() {
                @Override
                public void onResult(final int code, final String msg) {
                    Log.d(TAG, "alipay pay order: code=" + code + ", msg=" + msg);
                    // A non-zero code means the order request failed; the reply goes to the
                    // callback argument, not the callBack field.
                    if (code != 0) {
                        callback.onResult(new ResultBase(1,
                                "alipay支付失败"));
                        return;
                    }
                    try {
                        //拿到orderInfo，按照dome中的来
                        Log.d(TAG, "msg = " + msg);
                        // The whole response body is passed to payV2 unchanged as the order
                        // string.
                        final String payInfo = msg;

                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(activity);
                                // 调用支付接口，获取支付结果
                                Log.d(TAG, "payInfo = " + payInfo);
                                // payV2 blocks until the Alipay flow ends, which is why it runs on
                                // its own thread; the result map goes back through mHandler
                                // instead of being reported from this thread.
                                Map<String, String> result = alipay.payV2(payInfo, true);

                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        callback.onResult(new ResultBase(1,
                                "alipay pay failed: errmsg=" + ee.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(new ResultBase(1,
                    "alipay pay failed: errmsg=" + e.getMessage()));
        }
    }

}
