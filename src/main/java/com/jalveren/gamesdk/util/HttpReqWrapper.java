/*
 * Starts each HttpReq on a new thread so the caller never blocks; GET and POST differ only in the
 * method name passed along. With onMainThread set, the callback is wrapped so that each of its
 * four calls is posted to the given context's main looper. Otherwise the callback runs on the
 * worker thread itself.
 */
package com.jalveren.gamesdk.util;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * Runs HttpReq off the main thread; with onMainThread the callbacks come on the context's main thread.
 */
public class HttpReqWrapper {
    /**
     * Created lazily under the class lock by getInstance. The wrapper holds no other state, so all
     * callers share it freely.
     */
    private static HttpReqWrapper instance;

    private HttpReqWrapper() {
    }

    public synchronized static HttpReqWrapper getInstance() {
        if (instance == null) {
            instance = new HttpReqWrapper();
        }
        return instance;
    }

    public void httpGetRequest(Context context, String url, Map<String, String> params, HttpReq.Callback callback, boolean onMainThread) {
        start(context, "GET", url, params, callback, onMainThread);
    }

    public void httpPostRequest(Context context, String url, Map<String, String> params, HttpReq.Callback callback, boolean onMainThread) {
        start(context, "POST", url, params, callback, onMainThread);
    }

    private void start(Context context, final String method, final String url, final Map<String, String> params,
                       HttpReq.Callback callback, boolean onMainThread) {
        // The Handler is built here on the caller's thread, from the context's main looper, before
        // the worker thread starts, so it exists before HttpReq makes its first callback.
        final HttpReq.Callback target = onMainThread ? onMain(new Handler(context.getMainLooper()), callback) : callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpReq.request(method, url, params, target);
            }
        }).start();
    }

    /**
     * Each method only posts to the one handler. The main looper runs posts in order, so onStart,
     * the result and onFinish still arrive in HttpReq's order, just later than HttpReq makes them.
     */
    private static HttpReq.Callback onMain(final Handler handler, final HttpReq.Callback callback) {
        return new HttpReq.Callback() {
            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFail(final int errorCode, final String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(errorCode, msg);
                    }
                });
            }

            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish();
                    }
                });
            }
        };
    }
}
