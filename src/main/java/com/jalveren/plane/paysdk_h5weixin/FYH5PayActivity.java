/*
 * Runs a WeChat H5 (MWEB) payment inside a WebView and returns the outcome to the activity that
 * started it. onCreate binds the views and calls initPay, which posts the order extras to a server
 * endpoint derived from notifyUrl. A reply with code 0 at both levels yields mweb_url, which
 * webViewShowPay loads with a Referer header. The WebViewClient hands app-scheme links to other
 * apps and treats any URL containing the redirect address as the end of payment. Every exit that
 * sets a result uses PayManager.RESULT_CODE and a payCallback extra of {"result":n}, 0 for the
 * redirect and 1 for cancel, back or a failed order.
 */
package com.jalveren.plane.paysdk_h5weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.util.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FYH5PayActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "pu_FYH5PayActivity";
    private static final String callbackUrl = "com.jalveren.fyplatform.AppActivity"; //h5支付完成后回调静态url
    /**
     * Resolved with Class.forName for the component of the result intent; if the class is absent,
     * no result is set and finish() leaves the caller with RESULT_CANCELED.
     */
    private static final String className = "com.jalveren.fyplatform.AppActivity"; //app启动activity绝对类名
    /**
     * Static, so one value is shared by every instance of this activity and holds the order number
     * of the latest initPay.
     */
    private static String orderNo = null; //订单号
    private static final String PAY_CALLBACK = "payCallback";
    private TextView tvPrompt; //提示文本
    private TextView tvLoading;
    private WebView viewWeb; //支付显示网页
    private Button btnCancle; //取消按钮
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fypay);
        //获取控件
        initView();
        //发起支付
        initPay();

        Log.w(TAG, "onCreate: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在webView中启用js
        viewWeb.getSettings().setJavaScriptEnabled(true);
        Log.w(TAG, "onResume: ");
    }

    @Override
    protected void onStop() {
        // Paired with onResume: JavaScript is off while the page is not visible, and
        // webViewShowPay also turns it on when it loads the payment page.
        super.onStop();
        //在webView中禁用js
        viewWeb.getSettings().setJavaScriptEnabled(false);
        Log.w(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        // The WebView is emptied and detached from its parent before destroy(); the null assigned
        // here is what the check in webViewShowPay tests.
        if (viewWeb != null) {
            viewWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            viewWeb.clearHistory();
            ((ViewGroup) viewWeb.getParent()).removeView(viewWeb);
            viewWeb.destroy();
            viewWeb = null;
        }
        super.onDestroy();
        Log.w(TAG, "onDestroy: ");
        // Too late to reach the caller once the activity has finished: the back key and the cancel
        // button report code 1 before finishing.
        backToAppAct(1, "pay cancel");
    }

    /**
     * super is not called; backToAppAct sets the result and then finishes, so the activity closes
     * only after the result is in place.
     */
    @Override
    public void onBackPressed() {
        backToAppAct(1, "onBackPressed");
    }

    @Override
    public void onClick(View v) {
        // initView registers a listener only on the cancel button, so this is the sole click that
        // reaches here.
        if (v.getId() == R.id.btn_cancle) {
            backToAppAct(1, "onClick");
        }
    }

    /**
     * 从界面布局中获取控件
     */
    private void initView() {
        // Must run before initPay, whose callbacks use viewWeb.
        tvPrompt = findViewById(R.id.tv_prompt);
        tvLoading = findViewById(R.id.tv_loading);
        viewWeb = findViewById(R.id.view_web);
        btnCancle = findViewById(R.id.btn_cancle);
        btnCancle.setOnClickListener(this);
    }

    /**
     * 显示微信H5支付界面
     *
     * @param url
     */
    private void webViewShowPay(final String url) {
        //设置请求头
        final Map<String, String> extraHeaders = new HashMap<>();
        // Sent only with the first loadUrl below; pages that shouldOverrideUrlLoading reloads with
        // view.loadUrl(url) carry no extra headers.
        extraHeaders.put("Referer", "http://www.shop.example");
        //覆写WebViewClient，用于截URL
        runOnUiThread(new Runnable() {
            // webViewShowPay may be called from the HTTP callback thread, and a WebView must be
            // used on the UI thread.
            @SuppressLint("JavascriptInterface")
            @Override
            public void run() {
                if (viewWeb == null) {
                    return; // the page was closed before the order came
                }
                viewWeb.getSettings().setJavaScriptEnabled(true);
                viewWeb.getSettings().setUseWideViewPort(true);
                viewWeb.getSettings().setLoadWithOverviewMode(true);
                viewWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                viewWeb.requestFocus();
                viewWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                viewWeb.loadUrl(url, extraHeaders);
                viewWeb.setWebViewClient(new WebViewClient() {

                    // 设置不跳出浏览器,继续在WebView中打开
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.w(TAG, "shouldOverrideUrlLoading url=" + url);
                        // App schemes cannot load in a WebView and are handed to an installed app.
                        // Clearing the component and the selector and adding BROWSABLE limits the
                        // parsed intent to browsable activities; it keeps the data that it names.
                        // If no app handles it, the exception is only logged and the page stays.
                        if (url.startsWith("alipays://") || url.startsWith("weixin://") || url.startsWith("intent://")) {
                            try {
                                Intent intent = Intent.parseUri(url,
                                        Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.setAction(Intent.ACTION_VIEW);
                                Log.w(TAG, "shouldOverrideUrlLoading: intent->"+intent);
                                //交付给包名的activity去处理
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Matches the plain redirect address; the first mweb URL holds it only
                            // encoded as http%3A%2F%2Fwww.shop.example, so loading it does not end
                            // the payment.
                            if (url.contains("http://www.shop.example")) {
                                //微信h5支付完成 判断是否成功

                                //finish 返回主界面后去检查
                                Log.w(TAG, "backToAppAct: 111");
                                // shouldOverrideUrlLoading is called on the UI thread, where
                                // runOnUiThread runs the block at once, so the result is set and
                                // finish() requested before view.loadUrl below still loads the
                                // URL.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            //回到主界面s
                                            Intent intent = new Intent(FYH5PayActivity.this,
                                                    Class.forName(className));
                                            // Code 0 marks only that the redirect page was
                                            // reached; nothing here queries the payment state.
                                            intent.putExtra(PAY_CALLBACK, buildReault(0));
                                            setResult(PayManager.RESULT_CODE, intent);
                                            Log.w(TAG, "backToAppAct: back to main act:");
                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                            Log.w(TAG, "backToAppAct: class not found:");
                                        }
                                        finish();
                                    }
                                });
                            }
                            view.loadUrl(url);
                        }
                        // Returning true stops the WebView's own navigation; the URL is loaded by
                        // the call above, or not at all for app schemes.
                        return true;
                    }

                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler, SslError error) {
                        //拒绝无效证书
                        Log.w(TAG, "onReceivedSslError: err->" + error.toString());
                        // cancel() aborts the load with the bad certificate; no result is set, so
                        // the page stays until the user backs out or cancels.
                        handler.cancel();

                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        //页面加载完成
                    }
                });
            }
        });
    }

    /**
     * 使用微信h5支付 只给一个URL MWEB_URL内部自动拉起支付
     */
    private void initPay() {
        // Anything thrown while building the request is only printed: no result is set and the
        // activity stays open until back or cancel.
        try {
            //给pao服务器请求支付参数
            HashMap<String, String> paramObj = new HashMap<String, String>();
            Intent intent = getIntent();

            String userId = intent.getStringExtra("userId");
            // Defaults to 0 when the extra is missing; sent as String.valueOf(double), so 6
            // becomes "6.0".
            double itemPrice = intent.getDoubleExtra("itemPrice", 0);
            orderNo = intent.getStringExtra("orderNo");
            String notifyUrl = intent.getStringExtra("notifyUrl");
            String point = intent.getStringExtra("point");
            String itemName = intent.getStringExtra("itemName");
            Log.d(TAG, "initPay itemName = " + itemName);

            String reqUrl = "";
            String PayId = "";
            // When notifyUrl is empty or has no '/', payId and reqUrl stay empty; with a single
            // '/' the second lastIndexOf returns -1 and substring throws into the outer catch.
            if (!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                PayId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);

                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/wechatOrderCommon";
                // .../notify/NotifyId/100 -> PayId = 100, reqUrl = .../wechatOrderCommon
            }
            // getAppName returns null when the package lookup fails, and that null then goes into
            // both paramObj and h5_info.
            String appName = getAppName(this);
            paramObj.put("payId", PayId);
            paramObj.put("appName", appName);
            paramObj.put("detail", itemName);
            paramObj.put("money", String.valueOf(itemPrice));
            paramObj.put("url", notifyUrl);
            paramObj.put("trade_type", "MWEB");
            paramObj.put("sn", orderNo);

            // scene_info is sent as one JSON string of the form
            // {"h5_info":{"type":"Android","app_name":…,"package_name":…}}.
            JSONObject h5_info = new JSONObject();
            h5_info.put("type", "Android");
            h5_info.put("app_name", appName);
            h5_info.put("package_name", getPackageName());

            JSONObject scene_info = new JSONObject();
            scene_info.put("h5_info", h5_info);
            paramObj.put("scene_info", scene_info.toJSONString());

            Log.d(TAG, "initPay reqUrl = " + reqUrl);
            Log.d(TAG, "initPay paramObj = " + paramObj.toString());

            HttpUtil.post(reqUrl, paramObj, new HttpUtil.Callback() {
                @Override
                public void onResult(final int code, final String msg) {
                Log.d(TAG, "weixin pay order: code=" + code + ", msg=" + msg);
                    // The page loads only when both the HTTP code and the body's "code" are 0;
                    // other outcomes return code 1 to the caller.
                    if(code == 0){
                        try {
                            JSONObject msgObj = JSON.parseObject(msg);

                            if(msgObj.getIntValue("code") == 0){//请求成功
                                // A missing data object makes the next statement throw and ends in
                                // backToAppAct(1). The redirect address is URL-encoded and joined
                                // with '&', which fits an mweb_url that already has a query
                                // string.
                                JSONObject dataObj = msgObj.getJSONObject("data");
                                Log.d(TAG, "weixin pay dataObj = " + dataObj);

                                // webView 发起请求
                                final String mweb_url = dataObj.getString("mweb_url") + "&redirect_url="+URLEncoder.encode("http://www.shop.example");
                                Log.d(TAG, "weixin pay 1 mweb_url = " + mweb_url);

                                webViewShowPay(mweb_url);
                                // Returning here skips the failure report below; every other path,
                                // including a parse error, falls through to it.
                                return;
                            }
                        }catch (Exception ee){
                            ee.printStackTrace();
                        }

                    }
                    backToAppAct(1, "order fail");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回到主界面并返回支付结果
     * @param errCode
     * @param flag
     */
    private void backToAppAct(int errCode, String flag) {
        // initPay's HTTP callback may call this off the UI thread, so the result and finish are
        // posted there; errCode and flag are captured by the Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //回到主界面s
                    Intent intent = new Intent(FYH5PayActivity.this,
                            Class.forName(className));
                    intent.putExtra(PAY_CALLBACK, buildReault(errCode));
                    FYH5PayActivity.this.setResult(PayManager.RESULT_CODE, intent);
                    Log.w(TAG, "backToAppAct: back to main act:"+flag);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.w(TAG, "backToAppAct: class not found:"+flag);
                }
                // finish() runs whether or not the result was set.
                finish();
            }
        });
    }

    /**
     * Builds the payCallback extra; code 1 gives {"result":1}.
     */
    public String buildReault(int code) {
        return "{\"result\":" + code + "}";
    }


    /**
     * 获取程序的名字
     */
    public static String getAppName(Context context) {
        // Stays null when the package lookup fails. labelRes is 0 when the manifest label is a
        // literal string, and getString(0) then throws Resources.NotFoundException, which this
        // catch does not handle.
        String strAppName = null;
        //包管理器
        PackageManager pm = context.getPackageManager();
        try {
            // 得到应用信息
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // 得到 application标签 节点的信息
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // 获取当前应用名的资源id（写在了应用程序清单文件当中）
            int labelRes = applicationInfo.labelRes;
            // 通过应用程序的名字的资源id获取 应用程序名字
            strAppName = context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strAppName;
    }
}
