/*
 * Makes one blocking HTTP exchange with HttpURLConnection and reports it through a four-step
 * callback on the calling thread. onStart comes first, then exactly one of onSuccess or onFail,
 * then onFinish. Parameters are form-encoded as UTF-8 and go in the query for GET, in the body for
 * any other method.
 */
package com.jalveren.gamesdk.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request with form parameters, run on the calling thread.
 */
public class HttpReq {
    private static final String TAG = "HttpReq";
    /**
     * In milliseconds; the same value is used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public interface Callback {
        void onStart();

        void onSuccess(String result);

        void onFail(int errorCode, String msg);

        void onFinish();
    }

    /**
     * GET sends the parameters in the query, POST in the body. A status other than 2xx, or no answer
     * (errorCode -1), ends in onFail.
     */
    public static void request(String method, String url, Map<String, String> params, Callback callback) {
        callback.onStart();
        int status;
        String body;
        try {
            String form = encode(params);
            boolean get = "GET".equals(method);
            // A URL that already has a query gets the form joined with &, so x?a=1 plus b=2 gives
            // x?a=1&b=2. An empty form leaves the URL as it is.
            if (get && !form.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            status = conn.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so a failure body still
            // reaches onFail. A null error stream reads as an empty body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            body = in == null ? "" : read(in);
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, method + " " + url + " failed", e);
            // Any exception becomes status -1, with the exception's message as the body. Since -1
            // / 100 is 0, it falls through to onFail.
            status = -1;
            body = String.valueOf(e.getMessage());
        }
        // Only 200 to 299 count as success, so a status such as 304 also ends in onFail.
        if (status / 100 == 2) {
            callback.onSuccess(body);
        } else {
            callback.onFail(status, body);
        }
        callback.onFinish();
    }

    /**
     * Parameters with a null value are left out.
     */
    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Pairs come out in the map's own iteration order. The & is added only once a pair has
        // been written, so a skipped null value leaves no stray separator.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
