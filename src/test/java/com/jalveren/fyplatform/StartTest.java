/*
 * Checks the plug-in's answers to calls that need no pay or login server: certification, sdkInit,
 * pay under the two closed register channels, and pay with argData that is not JSON.
 */
package com.jalveren.fyplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.iapppay.sdk.main.IAppPay;
import com.jalveren.gamesdk.constants.ParamKey;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The start, sdkInit, closed channels and bad argData, certification. */
public class StartTest extends GameTestBase {

    @Test
    public void certificationIsAnsweredInTheGamesJsByThePlugIn() {
        js(ParamKey.CERTIFICATION, "{\"userId\":\"u1\"}");
        JSONObject answer = lastAnswer(ParamKey.CERTIFICATION);
        assertEquals(1, answer.getIntValue("code"));
        JSONObject msg = answer.getJSONObject("msg");
        assertEquals(1, msg.getIntValue("result"));
        assertEquals(0, msg.getIntValue("age"));
        assertFalse(msg.getBooleanValue("isCanVerify"));
        assertFalse(msg.getBooleanValue("isCanNotice"));
        assertFalse(msg.getBooleanValue("isRealName"));
    }

    @Test
    public void sdkInitInitialisesIAppPayWithTheManifestsAppId() {
        js(ParamKey.SDK_INIT, "{}");
        assertEquals("ipayappidplaceholder", IAppPay.initAppId());
        JSONObject answer = lastAnswer(ParamKey.SDK_INIT);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("init succ", answer.getString("msg"));
    }

    @Test
    public void closedChannelsOnlyShowAToast() {
        for (int channel : new int[]{396, 397}) {
            // The channel is changed between calls, so each pass checks that this value on its own
            // blocks the pay.
            metaData().putInt("JALVEREN_REGISTER_CHANNEL_KEY", channel);
            js(ParamKey.PAY, "{\"IMID\":\"2\",\"IPAYTYPE\":\"1\",\"notifyUrl\":\"" + server.notifyUrl("7") + "\"}");
            assertEquals("非商用版本暂不开放充值", ShadowToast.getTextOfLatestToast());
            // An empty lastJs means the toast was shown and no answer went to the game.
            assertEquals("", lastJs());
        }
        assertNull(server.lastRequest("alipayAppOrder"));
    }

    @Test
    public void unparsableArgDataAnswersPayFail() {
        js(ParamKey.PAY, "{not json");
        JSONObject answer = lastAnswer(ParamKey.PAY);
        assertEquals(1, answer.getIntValue("code"));
        // Only the prefix is fixed, since the rest of the message carries the parse error; the
        // full message is the assert text.
        assertTrue(answer.getString("msg"), answer.getString("msg").startsWith("pay fail errmsg="));
    }
}
