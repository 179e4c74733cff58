/*
 * Links the game's page to the SDK in both directions. callSDK is exposed to JavaScript; it moves
 * each call onto the UI thread and hands it to FYSDK. Each plug-in result is turned into JSON and
 * comes back through callJs as fySdkCallback(key, result). callJs is static and posts to the main
 * looper, so code without a bridge instance, such as AppActivity, can answer too; it uses the
 * WebView stored by the latest constructor.
 */
package com.jalveren.gamesdk.bridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.ResultBase;

/**
 * The bridge between the game's JavaScript and the SDK. The game calls
 * FYJavaJsBridge.callSDK(key, argData); every answer comes back as fySdkCallback(key, result).
 */
public class FYJavaJsBridge {
    private static final String TAG = "FYJavaJsBridge";
    public static final String NAME = "FYJavaJsBridge";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WebView webView;
    private final Activity activity;

    public FYJavaJsBridge(Activity activity, WebView gameView) {
        this.activity = activity;
        webView = gameView;
    }

    @JavascriptInterface
    public void callSDK(final String key, final String argData) {
        Log.w(TAG, "callSDK " + key + " argData=" + argData);
        // JavascriptInterface methods are called on a WebView background thread, so the SDK call
        // is moved to the UI thread, where a plug-in can start screens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FYSDK.getInstance().call(key, activity, argData, new FYSDK.Callback() {
                    @Override
                    public void onResult(ResultBase rb) {
                        callJs(key, buildResult(rb));
                    }
                });
            }
        });
    }

    /**
     * Hands result, a JSON text, to the game's JavaScript; any thread may call it.
     */
    public static void callJs(String key, String result) {
        // Only key is quoted by JSON.toJSONString; result is pasted in raw and must be valid JSON.
        // For key k and result {"code":0} the script is fySdkCallback("k",{"code":0}).
        final String js = "fySdkCallback(" + JSON.toJSONString(key) + "," + result + ")";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "callJs " + js);
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public static String buildResult(ResultBase rb) {
        return JSON.toJSONString(rb);
    }
}
