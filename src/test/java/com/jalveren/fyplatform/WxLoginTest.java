package com.jalveren.fyplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.jalveren.gamesdk.constants.ParamKey;
import com.jalveren.gamesdk.util.SharedPreferencesUtil;
import com.jalveren.jalveren_plane_wxlogin.WxConfig;
import com.melvenex.plane.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Channel login, WeChat's answer, login with the saved tokens. */
public class WxLoginTest extends GameTestBase {

    /**
     * Builds the answer WeChat would send, carrying the same state as the plug-in's request, and
     * delivers it by starting WXEntryActivity with it. waitForAnswer then waits for the GAME_LOGIN
     * answer, which comes only after the login service replies.
     */
    private JSONObject answerLogin(int errCode, String code) throws InterruptedException {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "thr_login_for_PU";
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer("WXEntryActivity", resp)).setup();
        return waitForAnswer(ParamKey.GAME_LOGIN);
    }

    private String saved(String key) {
        // Reads with a default of "", so a missing or cleared key reads as empty.
        return (String) SharedPreferencesUtil.getData(activity, key, "");
    }

    @Test
    public void gameLoginWithoutWeChatAnswersCode1() {
        js(ParamKey.GAME_LOGIN, "{}");
        JSONObject answer = lastAnswer(ParamKey.GAME_LOGIN);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("用户未安装微信客户端", answer.getString("msg"));
    }

    @Test
    public void weChatLoginEndsInTheGamesJsWithTheUser() throws Exception {
        installWeChat();
        js(ParamKey.GAME_LOGIN, "{\"loginType\":1}");
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The auth request is read back from the extras of the intent sent to WeChat.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("thr_login_for_PU", req.state);

        JSONObject answer = answerLogin(BaseResp.ErrCode.ERR_OK, "c0de");
        Map<String, String> posted = server.lastRequest("login");
        assertEquals("wechatLogin", posted.get("service"));
        JSONObject dataInfo = JSONObject.parseObject(URLDecoder.decode(posted.get("dataInfo"), StandardCharsets.UTF_8));
        assertEquals("c0de", dataInfo.getString("code"));
        assertEquals("wxloginappidplaceholder", dataInfo.getString("appId"));

        assertEquals(0, answer.getIntValue("code"));
        JSONObject user = answer.getJSONObject("msg");
        assertEquals("Playerc0de", user.getString("nickname"));
        assertEquals(server.base() + "/head/c0de", user.getString("icon"));
        assertEquals("openid-c0de", user.getString("userID"));
        assertEquals("unionid-c0de", user.getString("unionid"));
        assertEquals(10001, user.getIntValue("channelId"));
        assertEquals("openid-c0de", saved("openid"));
        assertTrue(!saved("access_token").isEmpty() && !saved("refresh_token").isEmpty());
    }

    @Test
    public void failedWeChatLoginAnswersCode1() throws Exception {
        JSONObject answer = answerLogin(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("用户取消授权", answer.getString("msg"));
        assertEquals(1, answerLogin(BaseResp.ErrCode.ERR_COMM, null).getIntValue("code"));
        // The login server refuses an empty code.
        assertEquals(1, answerLogin(BaseResp.ErrCode.ERR_OK, "").getIntValue("code"));
        // A login address that answers without a code, and one that fails.
        for (String login : new String[]{"/sns/userinfo", "/nowhere"}) {
            metaData().putString("JALVEREN_STRONGAUTH_URL_KEY", server.base() + login);
            assertEquals(login, 1, answerLogin(BaseResp.ErrCode.ERR_OK, "c0de").getIntValue("code"));
        }
    }

    @Test
    public void loginType3UsesTheSavedTokens() throws Exception {
        // A full login first, so that openid and tokens are saved for loginType 3 to reuse.
        answerLogin(BaseResp.ErrCode.ERR_OK, "saved");
        js(ParamKey.GAME_LOGIN, "{\"loginType\":3}");
        JSONObject answer = waitForAnswer(ParamKey.GAME_LOGIN);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("openid-saved", answer.getJSONObject("msg").getString("userID"));
    }

    @Test
    public void loginType3RefreshesAnExpiredToken() throws Exception {
        answerLogin(BaseResp.ErrCode.ERR_OK, "stale");
        SharedPreferencesUtil.saveData(activity, "access_token", "expired");
        js(ParamKey.GAME_LOGIN, "{\"loginType\":3}");
        JSONObject answer = waitForAnswer(ParamKey.GAME_LOGIN);
        assertEquals(0, answer.getIntValue("code"));
        // The nickname comes from the user created by the earlier login with code stale.
        assertEquals("Playerstale", answer.getJSONObject("msg").getString("nickname"));
        assertNotEquals("expired", saved("access_token"));
        // The refreshed token is both saved and the one sent to userinfo.
        assertEquals(server.lastRequest("userinfo").get("access_token"), saved("access_token"));
    }

    @Test
    public void loginType3AnswersCode1WhenWeChatFails() throws Exception {
        answerLogin(BaseResp.ErrCode.ERR_OK, "saved");
        SharedPreferencesUtil.saveData(activity, "access_token", "expired");
        // WxConfig's URLs are static and changed in place; port 1 on loopback makes the refresh
        // fail.
        WxConfig.WX_REFRESH_ACCESS_TOKEN_URL = "http://127.0.0.1:1/sns/oauth2/refresh_token";
        // The refresh fails, then user info fails, then it answers a page that is no user info.
        for (String userInfo : new String[]{WxConfig.WX_USERINFO_URL, "http://127.0.0.1:1/sns/userinfo", server.base() + "/page"}) {
            WxConfig.WX_USERINFO_URL = userInfo;
            js(ParamKey.GAME_LOGIN, "{\"loginType\":3}");
            // Each case must answer code 1; the assert message names the userinfo address used.
            assertEquals(userInfo, 1, waitForAnswer(ParamKey.GAME_LOGIN).getIntValue("code"));
        }
        // None of these failures clears the saved openid.
        assertEquals("openid-saved", saved("openid"));
    }

    @Test
    public void loginType3WithARefusedRefreshClearsTheTokens() throws Exception {
        SharedPreferencesUtil.saveData(activity, "access_token", "unknown");
        SharedPreferencesUtil.saveData(activity, "refresh_token", "unknown");
        SharedPreferencesUtil.saveData(activity, "openid", "openid-x");
        js(ParamKey.GAME_LOGIN, "{\"loginType\":3}");
        JSONObject answer = waitForAnswer(ParamKey.GAME_LOGIN);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("微信授权失效，请重新授权!", answer.getString("msg"));
        // The refused refresh clears the saved openid back to the "" default.
        assertEquals("", saved("openid"));
    }
}
