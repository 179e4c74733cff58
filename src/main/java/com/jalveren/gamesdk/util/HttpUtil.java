/*
 * Wraps HttpReq for callers that need only a code and a text. Each post runs on its own new
 * thread, and the callback is called there. A 2xx answer gives code 0 with the body. Any other
 * status, or an exception, gives code 1 with the fixed text FAIL, so the status and the error body
 * are not passed on.
 */
package com.jalveren.gamesdk.util;

import java.util.Map;

/**
 * An asynchronous form POST whose answer comes on a worker thread: code 0 with the body, or 1 with "FAIL".
 */
public class HttpUtil {

    public interface Callback {
        void onResult(int code, String msg);
    }

    public static void post(final String url, final Map<String, String> params, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpReq.request("POST", url, params, new HttpReq.Callback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        callback.onResult(0, result);
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        callback.onResult(1, "FAIL");
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }).start();
    }
}
