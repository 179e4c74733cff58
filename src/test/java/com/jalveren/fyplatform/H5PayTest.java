package com.jalveren.fyplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.plane.paysdk_h5weixin.FYH5PayActivity;
import com.jalveren.plane.paysdk_h5weixin.PayManager;
import com.jalveren.plane.paysdk_h5weixin.R;
import com.jalveren.plane.paysdk_huichao.FYH5PayHuiChaoActivity;
import com.jalveren.plane.paysdk_huichao.FYH5WXPayActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** H5 WeChat pay and Huichao pay. */
public class H5PayTest extends GameTestBase {

    /** The H5 pay page opened for result by the game's shiharau IMID 2/2 with another appId. */
    private ShadowActivity.IntentForResult openH5Pay() {
        // The order is IMID 2 and IPAYTYPE 2, with an appId other than the app's own and sn H-1.
        // With it, the game activity starts FYH5PayActivity for result with
        // PayManager.REQUEST_CODE, which the asserts below check.
        js(ParamKey.PAY, order("2", "2", "wxotherappid", "H-1"));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FYH5PayActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(PayManager.REQUEST_CODE, forResult.requestCode);
        return forResult;
    }

    /** Runs the pay page until its WebView loads the order's mweb_url, then leaves it to the given host. */
    private void payInPage(Intent intent, String returnHost) throws Exception {
        // The WebView's first load is the mweb_url from the order answer, so by the time
        // showPayPage returns, lastRequest below is already filled.
        Activity pay = showPayPage(intent);
        WebView web = pay.findViewById(R.id.view_web);
        Map<String, String> posted = server.lastRequest("wechatOrderCommon");
        assertEquals("MWEB", posted.get("trade_type"));
        assertEquals("H-1", posted.get("sn"));
        assertTrue(posted.get("scene_info").contains("\"package_name\":\"com.melvenex.plane\""));
        assertEquals(server.base() + "/mweb/wx88-H-1?amount=6.0&redirect_url=" + URLEncoder.encode(returnHost, "UTF-8"),
                shadowOf(web).getLastLoadedUrl());
        // Simulates the pay site sending the WebView back to the return host, which must finish
        // the page with RESULT_CODE.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, returnHost + "/?paid");
        returnToGame(pay, intent);
    }

    /**
     * Checks that the pay page finished with PayManager.RESULT_CODE, then hands its result to the
     * game activity as a return would. Robolectric's receiveResult only matches an intent the game
     * activity started for result, so every caller must have started the intent that way.
     */
    private void returnToGame(Activity pay, Intent intent) {
        assertTrue(pay.isFinishing());
        assertEquals(PayManager.RESULT_CODE, shadowOf(pay).getResultCode());
        // Cleared before the result is delivered, so that the lastAnswer the caller reads next
        // comes from this result.
        forgetJs();
        shadowOf(activity).receiveResult(intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // Runs the main-looper work queued by the result before the caller reads the answer.
        idle();
    }

    @Test
    public void h5PayReturnsResult0ToTheGame() throws Exception {
        payInPage(openH5Pay().intent, "http://www.shop.example");
        // The answer is result 0 here; cancel and back give 1 in the tests below.
        assertEquals(0, lastAnswer(ParamKey.PAY).getIntValue("result"));
    }

    @Test
    public void h5PayCancelReturnsResult1() {
        Intent intent = openH5Pay().intent;
        // Built without showPayPage, so the cancel button is pressed without waiting for any page
        // to load.
        FYH5PayActivity pay = Robolectric.buildActivity(FYH5PayActivity.class, intent).setup().get();
        pay.findViewById(R.id.btn_cancle).performClick();
        returnToGame(pay, intent);
        assertEquals(1, lastAnswer(ParamKey.PAY).getIntValue("result"));
    }

    @Test
    public void huiChaoH5PayReturnsThroughItsOwnHost() throws Exception {
        // Copies the H5 order's intent, extras included, and only points it at the Huichao page.
        Intent intent = new Intent(openH5Pay().intent).setClass(activity, FYH5PayHuiChaoActivity.class);
        // Started for result because receiveResult in returnToGame matches only such intents.
        activity.startActivityForResult(intent, PayManager.REQUEST_CODE);
        // The Huichao page is left through its own return host rather than the shop one.
        payInPage(intent, "http://www.pay-return.example");
        assertEquals(0, lastAnswer(ParamKey.PAY).getIntValue("result"));
    }

    @Test
    public void huiChaoScanPayOpensAlipayWithTheQrCode() throws Exception {
        // IMID 4 and IMID 6, each with IPAYTYPE 1, both take the Alipay scan route; sn S-4 and sn
        // S-6 keep their orders apart.
        for (String imid : new String[]{"4", "6"}) {
            js(ParamKey.PAY, order(imid, "1", "", "S-" + imid));
            // Polled for, because the Alipay intent is started only after the order request
            // returns.
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Map<String, String> posted = server.lastRequest("HuiChaoScanPayGetOrderServlet");
            assertEquals("AliScanPay", posted.get("PayType"));
            String qrCode = server.base() + "/qr/S-" + imid + "?amount=6.0";
            assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qrCode, "UTF-8"),
                    nextStarted().getDataString());
        }
    }

    @Test
    public void huiChaoScanPayWithoutAlipayOffersToInstallIt() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed app resolves, so the alipays link cannot open.
        shadowOf(app).checkActivities(true);
        js(ParamKey.PAY, order("4", "1", "", "S-1"));
        // Polled for, because the dialog appears only after the order request.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("未检测到支付宝客户端，请安装后重试。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** WeChat's provider, which takes the mini program launches: [appId, userName, path, type, extData]. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; holds the selectionArgs
         * of the last launch query.
         */
        static String[] launch;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the mini-program launch path is recorded; any other query leaves launch as it
            // was.
            if (uri.getPath().equals("/launchWXMiniprogram")) {
                launch = selectionArgs;
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void huiChaoWeChatLaunchesTheMiniProgram() throws Exception {
        installWeChat();
        // Registers the provider under this authority so that the launchWXMiniprogram query
        // reaches WeChatProvider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        js(ParamKey.PAY, order("4", "2", "gh_miniprogram", "M-1"));
        // Read right after js with no wait, so the launch must happen within the pay call.
        String[] launch = WeChatProvider.launch;
        // The app id is the manifest's, while the gh_ name the order passes as appId becomes the
        // userName.
        assertEquals("wxloginappidplaceholder", launch[0]);
        assertEquals("gh_miniprogram", launch[1]);
        assertEquals(String.valueOf(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE), launch[3]);
        // RandomStr changes on every call, so only the fixed start and end of the path are
        // checked.
        assertTrue(launch[2], launch[2].startsWith("?MerchantOrderNo=M-1&Amount=6.0&Subject=Gems&Desc=Gems&RandomStr="));
        // AdviceUrl carries the notifyUrl for payId 88, unencoded.
        assertTrue(launch[2], launch[2].endsWith("&AdviceUrl=" + server.notifyUrl("88") + "&PayPlatFrom=WeChat&payId=88&PayType=WxJsapi_OnLine"));
    }

    @Test
    public void huiChaoAlipayNewOpensAlipayWithThePayUrl() throws Exception {
        js(ParamKey.PAY, order("6", "4", "", "N-1"));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("7297", server.lastRequest("HuiChaoAliPayGetReqDomain").get("SubMerchantType"));
        String payUrl = server.base() + "/huichao/alipay/N-1?requestDomain=" + server.base();
        assertEquals("alipays://platformapi/startapp?appId=10000011&url=" + URLEncoder.encode(payUrl, "UTF-8"),
                nextStarted().getDataString());
    }

    @Test
    public void huiChaoWeChatH5OpensTheQrCodePage() throws Exception {
        js(ParamKey.PAY, order("6", "5", "", "X-1"));
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        // Since no request was made, the WeChat check comes before the order is sent.
        assertNull(server.lastRequest("HuiChaoWXH5GetReqDomain"));

        // With WeChat installed, the same order now goes to the server.
        installWeChat();
        js(ParamKey.PAY, order("6", "5", "", "X-1"));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = nextStarted();
        assertEquals(FYH5WXPayActivity.class.getName(), intent.getComponent().getClassName());
        String qrCode = server.base() + "/wxh5/X-1?amount=6.0";
        assertEquals(qrCode, intent.getStringExtra("url"));
        FYH5WXPayActivity page = Robolectric.buildActivity(FYH5WXPayActivity.class, intent).setup().get();
        assertEquals(qrCode, shadowOf((WebView) page.findViewById(R.id.view_web)).getLastLoadedUrl());

        // An order without sn ends in the failure toast.
        js(ParamKey.PAY, order("6", "5", "", null));
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The three pay pages, each opened as the game's shiharau or PayManager's extras open it. */
    private Intent[] openPayPages() throws Exception {
        // WeChat must be installed for the Huichao WeChat H5 order to reach the server and open
        // FYH5WXPayActivity.
        installWeChat();
        js(ParamKey.PAY, order("6", "5", "", "X-1"));
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Taken off the started-for-result list before openH5Pay runs, because openH5Pay asserts
        // that the next such entry is FYH5PayActivity.
        ShadowActivity.IntentForResult wxPage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PayManager.REQUEST_CODE, wxPage.requestCode);
        Intent h5 = openH5Pay().intent;
        Intent huiChao = new Intent(h5).setClass(activity, FYH5PayHuiChaoActivity.class);
        // Started for result so that returnToGame can deliver its result.
        activity.startActivityForResult(huiChao, PayManager.REQUEST_CODE);
        return new Intent[]{h5, huiChao, wxPage.intent};
    }

    private ActivityController<? extends Activity> buildPayPage(Intent intent) throws Exception {
        // Loads the page class named by the intent's component, so one helper builds any of the
        // three pages.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts the page and waits until its WebView shows the pay page. */
    private Activity showPayPage(Intent intent) throws Exception {
        Activity pay = buildPayPage(intent).setup().get();
        WebView web = pay.findViewById(R.id.view_web);
        // The load may follow an order request, so it is polled for.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return pay;
    }

    @Test
    public void backKeyOnAPayPageReturnsResult1() throws Exception {
        for (Intent intent : openPayPages()) {
            Activity pay = showPayPage(intent);
            // Back on any of the three pages must answer result 1, as the cancel button does.
            pay.onBackPressed();
            returnToGame(pay, intent);
            // The page class is the assert message, which names the page that failed.
            assertEquals(intent.getComponent().getClassName(), 1, lastAnswer(ParamKey.PAY).getIntValue("result"));
        }
    }

    @Test
    public void payPageOpensTheAppThatAnIntentLinkNames() throws Exception {
        for (Intent intent : openPayPages()) {
            WebView web = showPayPage(intent).findViewById(R.id.view_web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "intent://platformapi/startapp?saId=10000007#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end");
            Intent toAlipay = nextStarted();
            assertEquals("alipays://platformapi/startapp?saId=10000007", toAlipay.getDataString());
            assertEquals("com.eg.android.AlipayGphone", toAlipay.getPackage());
        }
    }

    /** The player cancels before the order server answers; its late answer must not break the closed page. */
    @Test
    public void orderAnsweredAfterCancelIsDropped() throws Exception {
        Intent h5 = openH5Pay().intent;
        // Runs once for the H5 page and once for the Huichao page, both with the same order.
        for (Intent intent : new Intent[]{h5, new Intent(h5).setClass(activity, FYH5PayHuiChaoActivity.class)}) {
            CountDownLatch cancelled = new CountDownLatch(1);
            HttpServer orders = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            orders.createContext("/", ex -> {
                try {
                    // Holds back the order answer until the page has been cancelled and destroyed.
                    cancelled.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] order = ("{\"code\":0,\"data\":{\"mweb_url\":\"" + server.base() + "/mweb/late?\"}}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, order.length);
                ex.getResponseBody().write(order);
                ex.close();
            });
            orders.start();
            // Points the order request at this server; the handler on / catches whichever endpoint
            // is derived from notifyUrl.
            intent.putExtra("notifyUrl", "http://" + orders.getAddress().getHostString() + ":" + orders.getAddress().getPort() + "/pay/notify/88");
            ActivityController<? extends Activity> pay = buildPayPage(intent).setup();
            pay.get().findViewById(R.id.btn_cancle).performClick();
            // The page is fully destroyed before the answer is released.
            pay.pause().stop().destroy();
            idle();
            // Releases the held answer.
            cancelled.countDown();
            // Waits up to 400 × 25 ms, which is 10 s, for the late answer to queue work on the
            // main looper.
            for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(25);
            }
            // Fails if no work ever arrived, since the late answer would then never have been
            // tested.
            assertFalse("the order never came", shadowOf(Looper.getMainLooper()).isIdle());
            // Runs the late answer's work against the destroyed page; any exception thrown here
            // fails the test.
            idle();
            orders.stop(0);
        }
    }

    @Test
    public void huiChaoPayFailuresReachTheGame() throws Exception {
        // WeChat is installed so that route 6/5 passes its WeChat check and reaches the request.
        installWeChat();
        String[][] routes = {{"4", "1"}, {"6", "1"}, {"6", "4"}, {"6", "5"}};
        for (String[] route : routes) {
            js(ParamKey.PAY, order(route[0], route[1], "", "F-1").replace(server.base(), "http://127.0.0.1:1"));
            // Each route must answer code 1; the assert message names the IMID and IPAYTYPE pair.
            assertEquals(route[0] + route[1], 1, waitForAnswer(ParamKey.PAY).getIntValue("code"));
        }
        // An order without sn fails as well, even with the server reachable.
        js(ParamKey.PAY, order("6", "4", "", null));
        assertEquals(1, waitForAnswer(ParamKey.PAY).getIntValue("code"));
        // An order with only IMID and IPAYTYPE, and no notifyUrl, also answers code 1.
        js(ParamKey.PAY, "{\"IMID\":\"4\",\"IPAYTYPE\":\"2\"}");
        assertEquals(1, waitForAnswer(ParamKey.PAY).getIntValue("code"));
        // None of these failures started an activity.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
