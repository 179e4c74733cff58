/*
 * Sets each test up around a real AppActivity under Robolectric. startGame starts the test server,
 * points the login meta-data and the WeChat user-info and refresh URLs at it, builds the activity
 * and finds its WebView. Tests call the bridge directly through js, which idles the main looper so
 * answers posted by callJs are evaluated. They then read the last script the WebView evaluated.
 * Answers that depend on HTTP threads need waitUntil or waitForAnswer, which keep idling.
 * installWeChat and weChatAnswer play the WeChat app's package and its replies.
 */
package com.jalveren.fyplatform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.bridge.FYJavaJsBridge;
import com.jalveren.jalveren_plane_wxlogin.WxConfig;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Plays the game: starts AppActivity, calls its JS bridge as the game's JS does, and reads what reaches the JS.
 * The WeChat app is played through the SDK's own message format.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected Application app;
    protected GameServer server;
    protected AppActivity activity;
    protected WebView gameView;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new GameServer(metaData().getString("WXPAY_APP_ID_KEY"));
        // These addresses are changed before the activity is built, and so before any SDK call can
        // read them.
        metaData().putString("JALVEREN_STRONGAUTH_URL_KEY", server.loginUrl());
        WxConfig.WX_USERINFO_URL = server.base() + "/sns/userinfo";
        WxConfig.WX_REFRESH_ACCESS_TOKEN_URL = server.base() + "/sns/oauth2/refresh_token";
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // AppActivity sets its WebView as the content view, so the WebView is the first child of
        // android.R.id.content.
        gameView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** argData as the game sends it for a payment of 6.0 for "Gems" (Base64), order orderNo, payId 88. */
    protected String order(String imid, String payType, String appId, String orderNo) {
        // itemPrice 6 and itemType 3 go in as numbers and the other fields as text. The item name
        // is Base64 encoded, as the game sends it.
        JSONObject o = new JSONObject();
        o.put("IMID", imid);
        o.put("IPAYTYPE", payType);
        o.put("appId", appId);
        o.put("userId", "user-1");
        o.put("itemPrice", 6);
        o.put("orderNo", orderNo);
        o.put("notifyUrl", server.notifyUrl("88"));
        o.put("point", "60");
        o.put("itemName", Base64.getEncoder().encodeToString("Gems".getBytes(StandardCharsets.UTF_8)));
        o.put("itemType", 3);
        return o.toJSONString();
    }

    /**
     * This is the installed package's own meta-data Bundle, so a putString or putInt here changes
     * what the app reads as its manifest meta-data.
     */
    protected Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The game's JS calls the SDK; what its JS got before is forgotten. */
    protected void js(String key, String argData) {
        // The bridge is called on the test thread. callSDK only posts the SDK call to the UI
        // thread, and the idle below runs it.
        forgetJs();
        ((FYJavaJsBridge) shadowOf(gameView).getJavascriptInterface(FYJavaJsBridge.NAME)).callSDK(key, argData);
        // Runs the posted SDK call and any callJs it posts in turn. Answers that wait on HTTP are
        // not there yet.
        idle();
    }

    protected void forgetJs() {
        // Robolectric records the empty script as the last one evaluated, which empties what
        // lastJs returns, so a stale answer cannot pass for a new one.
        gameView.evaluateJavascript("", null);
    }

    protected String lastJs() {
        return shadowOf(gameView).getLastEvaluatedJavascript();
    }

    /** The answer the game's JS got last, which must be for key. */
    protected JSONObject lastAnswer(String key) {
        String js = lastJs();
        // For key k the script must start with fySdkCallback("k", and the answer is the JSON
        // between that head and the final parenthesis.
        String head = "fySdkCallback(\"" + key + "\",";
        assertTrue(js, js.startsWith(head));
        return JSON.parseObject(js.substring(head.length(), js.length() - 1));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (HTTP answers come from other threads). */
    protected void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds in all. The main looper is idled after each
        // sleep so that answers posted from HTTP threads get evaluated.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected JSONObject waitForAnswer(String key) throws InterruptedException {
        waitUntil(() -> lastJs().startsWith("fySdkCallback(\"" + key + "\","));
        return lastAnswer(key);
    }

    protected void installWeChat() throws Exception {
        // A minimal com.tencent.mm package with a launcher activity, so package and launch lookups
        // for WeChat find it installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The activity that takes the pay requests, as the WeChat app names it in its meta-data.
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(weChat);
        ComponentName launcher = new ComponentName(weChat.packageName, "com.tencent.mm.Launcher");
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, launch);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** WeChat answers into the app's wxapi activity named entry, in the SDK's own message format. */
    protected Intent weChatAnswer(String entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi." + entry;
        args.bundle = bundle;
        // A context that reports the WeChat package name, so the message is sent as if it came
        // from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // Cleared before sending, so a later waitForAnswer sees only the answer that the entry
        // activity forwards.
        forgetJs();
        MMessageActV2.send(weChat, args);
        // MMessageActV2.send starts the target activity through the app. The intent it started is
        // returned so the test can build that activity with Robolectric.
        return nextStarted();
    }
}
