// Stand-in for the Alipay SDK's PayTask (a billing service, which cannot be had here). Every payment
// answers unpaid (resultStatus 6001); only a test's own call to answerForTest sets another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String UNPAID = "6001";

    private static String answer = UNPAID;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * This returns at once and shows nothing, whereas Alipay's payV2 blocks while its pay page is
     * up.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String status;
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            status = answer;
            answer = UNPAID;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", UNPAID.equals(status) ? "" : orderInfo);
        result.put("memo", UNPAID.equals(status) ? "unpaid" : "");
        return result;
    }

    /** The next payment answers resultStatus instead of unpaid. For tests only. */
    public static synchronized void answerForTest(String resultStatus) {
        answer = resultStatus;
    }

    public static synchronized String lastOrderInfo() {
        return lastOrderInfo;
    }
}
