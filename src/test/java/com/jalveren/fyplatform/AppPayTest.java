/*
 * Drives payments through the game's PAY call. It checks what the app posts to the test server or
 * hands to the pay library, and the answer the game's JavaScript receives. Alipay gets its answers
 * through PayTask.answerForTest. WeChat is checked through the intent the app starts toward the
 * WeChat package and through answers delivered to WXPayEntryActivity. IAppPay is checked through
 * its last signed transdata. The IMID and IPAYTYPE fields of GameTestBase.order pick the route:
 * 2/1 is Alipay, 2/2, 6/2 and 6/3 are WeChat, and 1 with an empty type is IAppPay.
 */
package com.jalveren.fyplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.iapppay.sdk.main.IAppPay;
import com.iapppay.sdk.main.IAppPayOrderUtils;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.model.ResultBase;
import com.jalveren.plane.paysdk.IapppayPayCallback;
import com.jalveren.plane.paysdk.IpayCtrlUtil;
import com.melvenex.plane.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Alipay app pay, WeChat app pay and its answer, IAppPay. */
public class AppPayTest extends GameTestBase {

    /**
     * The Alipay answer follows an HTTP order request made on another thread, so the helper waits
     * for the PAY answer rather than reading it straight after js.
     */
    private JSONObject alipay(String argData) throws InterruptedException {
        js(ParamKey.PAY, argData);
        return waitForAnswer(ParamKey.PAY);
    }

    @Test
    public void alipayPaysTheServersOrder() throws Exception {
        PayTask.answerForTest("9000");
        JSONObject answer = alipay(order("2", "1", "", "A-1"));
        Map<String, String> posted = server.lastRequest("alipayAppOrder");
        assertEquals("88", posted.get("payId"));
        assertEquals("Gems", posted.get("subject"));
        assertEquals("A-1", posted.get("orderId"));
        // The itemPrice of 6 is posted as money 6.0, so the amount travels as decimal text.
        assertEquals("6.0", posted.get("money"));
        // The text handed to PayTask carries orderNo as out_trade_no, the 6.0 price, the item name
        // decoded from Base64, and payId 88 as passback_params.
        assertEquals("out_trade_no=A-1&total_amount=6.0&subject=Gems&passback_params=88", PayTask.lastOrderInfo());
        assertEquals(0, answer.getIntValue("code"));
    }

    @Test
    public void alipayAnswersCode1WhenNotPaid() throws Exception {
        PayTask.answerForTest("8000");
        assertEquals("支付结果确认中", alipay(order("2", "1", "", "A-2")).getString("msg"));
        // No answer is set again for A-3, and it ends in code 1 with the failure message, so the
        // 8000 answer served only A-2.
        JSONObject unpaid = alipay(order("2", "1", "", "A-3"));
        assertEquals(1, unpaid.getIntValue("code"));
        assertEquals("支付失败", unpaid.getString("msg"));
    }

    @Test
    public void alipayAnswersCode1WhenTheOrderServerFails() throws Exception {
        // Pointing the order request at port 1 on the loopback address makes it fail to connect.
        // That failure must reach the game as code 1.
        String argData = order("2", "1", "", "A-4").replace(server.base(), "http://127.0.0.1:1");
        JSONObject answer = alipay(argData);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("alipay支付失败", answer.getString("msg"));
    }

    @Test
    public void weChatAppPaySendsTheServersPayReq() throws Exception {
        installWeChat();
        // Each row holds IMID, IPAYTYPE and the order's own appId. The third row is the only one
        // that gives an app id of its own.
        String[][] routes = {{"2", "2", "wxpayappidplaceholder"}, {"6", "2", ""}, {"6", "3", "wxorderappid"}};
        for (String[] route : routes) {
            js(ParamKey.PAY, order(route[0], route[1], route[2], "W-" + route[0] + route[1]));
            // The order request runs on another thread, so the test keeps idling until the intent
            // toward WeChat has been started.
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent toWeChat = nextStarted();
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            PayReq req = new PayReq();
            req.fromBundle(toWeChat.getExtras());
            // The prepay id ends with the row's orderNo, which ties each PayReq to the order that
            // produced it.
            assertEquals("wx88-W-" + route[0] + route[1], req.prepayId);
            // appId stays the manifest's pay app id even for row 6/3; the order's own app id shows
            // up only in the registration checked below.
            assertEquals("wxpayappidplaceholder", req.appId);
            assertEquals("Sign=WXPay", req.packageValue);
            // The pay api was registered with the manifest's pay app id, or with the order's for 6/3.
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            String registered = broadcasts.get(broadcasts.size() - 1).getStringExtra(ConstantsAPI.CONTENT);
            assertTrue(registered, registered.endsWith("appid=" + (route[2].isEmpty() ? "wxpayappidplaceholder" : route[2])));
            Map<String, String> posted = server.lastRequest("wechatOrderCommon");
            assertEquals("APP", posted.get("trade_type"));
            assertEquals("Gems", posted.get("detail"));
            assertEquals("Plane", posted.get("appName"));
        }
    }

    @Test
    public void weChatAppPayAnswersCode1WithoutWeChatOrOrder() throws Exception {
        // With no WeChat package installed, the answer comes back without any HTTP round trip, so
        // lastAnswer is read without waiting.
        js(ParamKey.PAY, order("2", "2", "", "W-1"));
        assertEquals("未安装微信客户端", lastAnswer(ParamKey.PAY).getString("msg"));
        installWeChat();
        // With WeChat installed but a null orderNo, the payment still fails, though only after the
        // order request, hence waitForAnswer.
        js(ParamKey.PAY, order("2", "2", "", null));
        JSONObject answer = waitForAnswer(ParamKey.PAY);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("微信支付失败", answer.getString("msg"));
    }

    /**
     * Starts WXPayEntryActivity with the intent WeChat would send for this response, then waits
     * for the PAY answer the activity forwards to the game.
     */
    private JSONObject answerPay(int errCode) throws InterruptedException {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx88";
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer("WXPayEntryActivity", resp)).setup();
        return waitForAnswer(ParamKey.PAY);
    }

    @Test
    public void weChatPayAnswerReachesTheGame() throws Exception {
        JSONObject paid = answerPay(BaseResp.ErrCode.ERR_OK);
        assertEquals(0, paid.getIntValue("code"));
        assertEquals("微信支付成功", paid.getString("msg"));
        JSONObject failed = answerPay(BaseResp.ErrCode.ERR_COMM);
        assertEquals(1, failed.getIntValue("code"));
        assertEquals("微信支付失败", failed.getString("msg"));
    }

    /** transdata holds the order and is signed with the key sdkInit stored. */
    private void assertSignedOrder(String transdata) throws Exception {
        // The part between transdata= and &sign= is URL-encoded JSON; decoding it gives the order
        // fields checked below.
        String json = URLDecoder.decode(transdata.substring("transdata=".length(), transdata.indexOf("&sign=")), StandardCharsets.UTF_8);
        JSONObject o = JSON.parseObject(json);
        assertEquals("ipayappidplaceholder", o.getString("appid"));
        assertEquals("user-1", o.getString("appuserid"));
        assertEquals(3, o.getIntValue("waresid"));
        assertEquals(6.0, o.getDoubleValue("price"), 0);
        assertEquals("I-1", o.getString("cporderid"));
        assertEquals(server.notifyUrl("88"), o.getString("notifyurl"));
        // Building the same order with the library's IAppPayOrderUtils and comparing the full text
        // checks the sign as well as the fields.
        IAppPayOrderUtils expected = new IAppPayOrderUtils();
        expected.setAppid("ipayappidplaceholder");
        expected.setWaresid(3);
        expected.setCporderid("I-1");
        expected.setAppuserid("user-1");
        expected.setPrice(6.0);
        expected.setNotifyurl(server.notifyUrl("88"));
        assertEquals(expected.getTransdata("ipayappkeyplaceholder"), transdata);
    }

    @Test
    public void iAppPayStartsTheSignedOrder() throws Exception {
        // SDK_INIT goes first because the signing key checked in assertSignedOrder comes from it.
        js(ParamKey.SDK_INIT, "{}");
        js(ParamKey.PAY, order("1", "", "", "I-1"));
        assertSignedOrder(IAppPay.lastTransdata());
        // IAppPay reports failure until answerForTest sets success, so the first payment ends with
        // the pay fail message.
        assertEquals("pay fail", lastAnswer(ParamKey.PAY).getString("msg"));
        IAppPay.answerForTest(IAppPay.PAY_SUCCESS);
        js(ParamKey.PAY, order("", "", "", "I-1"));
        JSONObject paid = lastAnswer(ParamKey.PAY);
        assertEquals(0, paid.getIntValue("code"));
        assertEquals("pay success", paid.getString("msg"));
    }

    @Test
    public void iAppPayCallbackOverloadAnswersTheSameWay() throws Exception {
        js(ParamKey.SDK_INIT, "{}");
        AtomicReference<ResultBase> result = new AtomicReference<>();
        // Each ResultBase the overload delivers replaces the previous one, so result.get() always
        // shows the latest payment.
        IapppayPayCallback callback = result::set;
        // The key passed here is not the signing key, yet the transdata still matches, so this
        // overload signs with the key that sdkInit stored.
        IpayCtrlUtil.getInstance().payByIAppPay(activity, "ipayappidplaceholder", "not-the-key", order("1", "", "", "I-1"), callback);
        assertSignedOrder(IAppPay.lastTransdata());
        assertEquals(1, result.get().getCode());
        IAppPay.answerForTest(IAppPay.PAY_SUCCESS);
        IpayCtrlUtil.getInstance().payByIAppPay(activity, "ipayappidplaceholder", "not-the-key", order("1", "", "", "I-1"), callback);
        assertEquals(0, result.get().getCode());
    }
}
