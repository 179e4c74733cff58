/*
 * Hosts the game in a WebView with JavaScript turned on. It exposes an FYJavaJsBridge on the page
 * under FYJavaJsBridge.NAME, has the FYSDK singleton load its plug-in, and then opens the game's
 * page. Pay results that come back through onActivityResult are forwarded to the page as a PAY
 * answer.
 */
package com.jalveren.fyplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.plane.paysdk_h5weixin.PayManager;

/**
 * The game's activity: the game runs in its WebView, which reaches the SDK through FYJavaJsBridge.
 */
public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";
    // The game's own page, which the game app ships in its assets.
    private static final String GAME_URL = "file:///android_asset/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView gameView = new WebView(this);
        gameView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so the page finds it when it loads. The
        // constructor also makes gameView the view that every static callJs answer goes to.
        gameView.addJavascriptInterface(new FYJavaJsBridge(this, gameView), FYJavaJsBridge.NAME);
        setContentView(gameView);
        FYSDK.getInstance().init();
        gameView.loadUrl(GAME_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only PayManager's own request and result codes with an intent pass this check. Its
        // payCallback extra is pasted into the script unchanged, so it must already be JSON text.
        if (requestCode == PayManager.REQUEST_CODE && resultCode == PayManager.RESULT_CODE && data != null) {
            FYJavaJsBridge.callJs(ParamKey.PAY, data.getStringExtra("payCallback"));
        }
    }
}
