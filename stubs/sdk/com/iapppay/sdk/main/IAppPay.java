// Stand-in for the IAppPay SDK (a billing service, which cannot be had here). Every payment answers
// unpaid; only a test's own call to answerForTest sets another answer.
package com.iapppay.sdk.main;

import android.app.Activity;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_UNPAID = 3;

    private static int answer = PAY_UNPAID;
    private static String initAppId;
    private static String lastTransdata;

    public static void init(Activity activity, int orientation, String appid) {
        initAppId = appid;
    }

    public static void startPay(Activity activity, String transdata, IPayResultCallback callback) {
        lastTransdata = transdata;
        int code = answer;
        answer = PAY_UNPAID;
        callback.onPayResult(code, null, code == PAY_SUCCESS ? "paid" : "unpaid");
    }

    /** The next payment answers code instead of unpaid. For tests only. */
    public static void answerForTest(int code) {
        answer = code;
    }

    public static String initAppId() {
        return initAppId;
    }

    public static String lastTransdata() {
        return lastTransdata;
    }
}
