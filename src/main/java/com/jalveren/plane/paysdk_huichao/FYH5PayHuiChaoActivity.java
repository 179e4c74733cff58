/*
 * Creates a payment order on a server from the launching intent's extras, shows the returned
 * payment page in a WebView, and reports the outcome to the calling activity. onCreate binds the
 * views and calls initPay, which derives the order endpoint from notifyUrl and posts the form
 * parameters with HttpUtil.post. On a successful reply, the callback takes data.mweb_url, appends
 * the encoded return address as redirect_url, and passes it to webViewShowPay. That method
 * configures the WebView on the UI thread and installs a client that launches app-scheme links
 * externally and treats the return address as success. Cancel, back, order failure and destroy all
 * end in backToAppAct with errCode 1.
 */
package com.jalveren.plane.paysdk_huichao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.jalveren.plane.paysdk_h5weixin.PayManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信H5支付
 */
public class FYH5PayHuiChaoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "thr_FYH5PayHuiChaoAct";
    /**
     * Extra key under which the JSON result string is handed back to the caller.
     */
    private static final String PAY_CALLBACK = "payCallback";

    private static final String callbackUrl = "com.jalveren.fyplatform.AppActivity";
    /**
     * Fully qualified name of the result receiver, resolved with Class.forName on every return.
     */
    private static final String className = "com.jalveren.fyplatform.AppActivity";

    private TextView tvPrompt;
    private TextView tvLoading;
    private WebView viewWeb;
    /**
     * Static, so it is shared by all instances of this activity; it is set from the "orderNo"
     * extra and sent as the "sn" parameter.
     */
    private static String orderNo;
    private Button btnCancle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fypay);
        initView();
        initPay();
        Log.w(TAG, "onCreate: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JavaScript is switched on while the activity is in the foreground and off again in
        // onStop.
        viewWeb.getSettings().setJavaScriptEnabled(true);
        Log.w(TAG, "onResume: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewWeb.getSettings().setJavaScriptEnabled(false);
        Log.w(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        if (viewWeb != null) {
            // An empty page and a cleared history are loaded before the view is detached and
            // destroyed; nulling the field lets a late order reply in webViewShowPay see that the
            // page is gone.
            viewWeb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            viewWeb.clearHistory();

            ((ViewGroup) viewWeb.getParent()).removeView(viewWeb);
            viewWeb.destroy();
            viewWeb = null;
        }
        super.onDestroy();
        Log.w(TAG, "onDestroy: ");
        // Cancel, back, order failure and this call all report errCode 1; only the return-address
        // match in shouldOverrideUrlLoading reports 0.
        backToAppAct(1, "pay cancel");
    }

    @Override
    public void onBackPressed() {
        // Does not call super and does not step back through the WebView history; back always
        // reports a cancel and closes the screen.
        backToAppAct(1, "onBackPressed");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancle) {
            backToAppAct(1, "onClick");
        }
    }

    private void initView() {
        tvPrompt = findViewById(R.id.tv_prompt);
        tvLoading = findViewById(R.id.tv_loading);
        viewWeb = findViewById(R.id.view_web);
        btnCancle = findViewById(R.id.btn_cancle);
        btnCancle.setOnClickListener(this);
    }

    /**
     * WebView methods must run on the UI thread and this is reached from an HTTP callback, so all
     * view work is posted with runOnUiThread. The same return address serves as the Referer
     * header, as the redirect_url appended in initPay, and as the success marker matched below.
     */
    private void webViewShowPay(final String url) {
        final Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "http://www.pay-return.example");
        runOnUiThread(new Runnable() {
            @SuppressLint("JavascriptInterface")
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
                viewWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                viewWeb.loadUrl(url, extraHeaders);
                viewWeb.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Log.w(TAG, "onReceivedSslError: err->" + error.toString());
                        // Cancelling refuses any page with a certificate error instead of
                        // proceeding.
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.w(TAG, "shouldOverrideUrlLoading url=" + url);
                        if (url.startsWith("alipays://")
                                || url.startsWith("weixin://")
                                || url.startsWith("intent://")) {
                            try {
                                // Clearing the component and selector and adding
                                // CATEGORY_BROWSABLE limits the launch to activities that accept
                                // browsable VIEW links, so the URL cannot pick a specific
                                // component.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.setAction(Intent.ACTION_VIEW);
                                Log.w(TAG, "shouldOverrideUrlLoading: intent->" + intent);
                                startActivity(intent);
                            } catch (Exception e) {
                                // A malformed URI or the lack of an app to handle it is only
                                // logged, and the current page stays.
                                e.printStackTrace();
                            }
                        } else if (url.contains("http://www.pay-return.example")) {
                            Log.w(TAG, "backToAppAct: 111");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent intent = new Intent(FYH5PayHuiChaoActivity.this,
                                                Class.forName(className));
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

                            view.loadUrl(url);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                });
            }
        });

    }

    /**
     * Nothing is shown until the order reply supplies a payment URL; every parameter is sent as a
     * string.
     */
    private void initPay() {
        try {
            HashMap<String, String> paramObj = new HashMap<>();

            Intent intent = getIntent();
            double itemPrice = intent.getDoubleExtra("itemPrice", 0);
            orderNo = intent.getStringExtra("orderNo");
            String notifyUrl = intent.getStringExtra("notifyUrl");
            String itemName = intent.getStringExtra("itemName");
            Log.d(TAG, "initPay itemName = " + itemName);

            String reqUrl = "";
            String PayId = "";
            if (!TextUtils.isEmpty(notifyUrl) && notifyUrl.contains("/")) {
                PayId = notifyUrl.substring(notifyUrl.lastIndexOf("/") + 1);
                reqUrl = notifyUrl.substring(0, notifyUrl.lastIndexOf("/"));
                reqUrl = reqUrl.substring(0, reqUrl.lastIndexOf("/")) + "/wechatOrderCommon";
            }

            String appName = getAppName(this);

            paramObj.put("payId", PayId);
            paramObj.put("appName", appName);
            paramObj.put("detail", itemName);
            // String.valueOf on the double gives, for example, "6.0" for 6; a missing extra gives
            // "0.0".
            paramObj.put("money", String.valueOf(itemPrice));
            paramObj.put("url", notifyUrl);
            paramObj.put("trade_type", "MWEB");
            paramObj.put("sn", orderNo);

            JSONObject h5_info = new JSONObject();
            h5_info.put("type", "Android");
            h5_info.put("app_name", appName);
            h5_info.put("package_name", getPackageName());

            JSONObject scene_info = new JSONObject();
            scene_info.put("h5_info", h5_info);
            // The nested h5_info object is sent as a single JSON string value.
            paramObj.put("scene_info", scene_info.toJSONString());

            Log.d(TAG, "initPay reqUrl = " + reqUrl);
            Log.d(TAG, "initPay paramObj = " + paramObj.toString());

            HttpUtil.post(reqUrl, paramObj, new HttpUtil.Callback() {
                @Override
                public void onResult(int code, String msg) {
                    Log.d(TAG, "weixin pay order: code=" + code + ", msg=" + msg);
                    // Two checks must pass: the HttpUtil code and the body's JSON "code" must both
                    // be 0. A parse error, a missing "data" object, or either code being nonzero
                    // falls through to the failure report.
                    if (code == 0) {
                        try {
                            JSONObject msgObj = JSON.parseObject(msg);
                            if (msgObj.getIntValue("code") == 0) {
                                JSONObject dataObj = msgObj.getJSONObject("data");
                                Log.d(TAG, "weixin pay dataObj = " + dataObj);
                                String mweb_url = dataObj.getString("mweb_url");
                                // Adds the encoded return address so the payment page redirects
                                // there, which shouldOverrideUrlLoading detects.
                                mweb_url += "&redirect_url=" + URLEncoder.encode("http://www.pay-return.example");
                                Log.d(TAG, "weixin pay 1 mweb_url = " + mweb_url);
                                webViewShowPay(mweb_url);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
     * On the UI thread, resolves the receiver class by name, attaches {"result":errCode} under
     * payCallback with PayManager.RESULT_CODE, and finishes. If the class is missing, no result is
     * set, but the activity still finishes.
     */
    private void backToAppAct(final int errCode, final String flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(FYH5PayHuiChaoActivity.this, Class.forName(className));
                    intent.putExtra(PAY_CALLBACK, buildReault(errCode));
                    setResult(PayManager.RESULT_CODE, intent);
                    Log.w(TAG, "backToAppAct: back to main act:" + flag);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.w(TAG, "backToAppAct: class not found:" + flag);
                }
                finish();
            }
        });
    }


    public String buildReault(int code) {
        // Builds the JSON by concatenation; for example, 1 gives {"result":1}.
        return "{\"result\":" + code + "}";
    }

    /**
     * Looks up this package's label resource and returns its text, or null if the package lookup
     * fails.
     */
    public static String getAppName(Context context) {
        String appName = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }
}
