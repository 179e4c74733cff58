package com.jalveren.fyplatform;

import com.jalveren.gamesdk.constants.ParamKey;
import com.melvenex.plane.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game under Robolectric: starts AppActivity, calls the SDK through its JS bridge as the game's JS
 * does, and prints every answer as the game's JS receives it. The game's server is the loopback stand-in.
 */
public class PlaneGameExample extends GameTestBase {

    /**
     * Prints each call next to the JS it produced; js() forgets earlier JS first, so an empty line
     * here means this call sent no answer.
     */
    private void play(String key, String argData) {
        System.out.println("game -> " + key + " " + argData);
        js(key, argData);
        System.out.println("js   <- " + lastJs());
    }

    @Test
    public void playTheGame() throws Exception {
        play(ParamKey.SDK_INIT, "{}");
        play(ParamKey.CERTIFICATION, "{\"userId\":\"user-1\"}");
        // Malformed argData, to print what, if anything, the game's JS gets back.
        play(ParamKey.PAY, "{not json");

        // The login request is read back as a started WeChat activity, so the WeChat package is
        // installed first.
        installWeChat();
        play(ParamKey.GAME_LOGIN, "{\"loginType\":1}");
        System.out.println("WeChat gets " + new SendAuth.Req(nextStarted().getExtras()).scope + " login request");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "example";
        System.out.println("WeChat answers the login with code " + resp.code);
        // The login answer arrives through WXEntryActivity as WeChat would send it, then comes
        // back from another thread, hence the wait.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer("WXEntryActivity", resp)).setup();
        waitForAnswer(ParamKey.GAME_LOGIN);
        System.out.println("js   <- " + lastJs());

        // putInt stores the channel as a number, as aapt does for numeric meta-data, so
        // getMetaData reads null and getMetaData2 reads "396".
        metaData().putInt("JALVEREN_REGISTER_CHANNEL_KEY", 396);
        play(ParamKey.PAY, order("2", "1", "", "order-1"));
        System.out.println("channel 396: no answer; the player sees " + ShadowToast.getTextOfLatestToast());
    }
}
