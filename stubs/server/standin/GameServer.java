// Stand-in for the game's server (login service and the order endpoints the pay code derives from
// notifyUrl) and for WeChat's OAuth API (sns/userinfo, sns/oauth2/refresh_token), which cannot be had
// here. It serves on loopback at a free port; every answer is built from the request and from the
// tokens it issued itself. The example and the tests start it.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private final HttpServer server;
    private final String payAppId;
    private final Map<String, JSONObject> usersByAccessToken = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();

    /** payAppId: the WeChat pay app id the order server hands out with APP orders. */
    public GameServer(String payAppId) throws IOException {
        this.payAppId = payAppId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The login service's address, for JALVEREN_STRONGAUTH_URL_KEY. */
    public String loginUrl() {
        return base() + "/login";
    }

    /** A notifyUrl for payment payId; the order endpoints sit two segments above it. */
    public String notifyUrl(String payId) {
        return base() + "/pay/notify/" + payId;
    }

    /** The parameters of the last request to an endpoint (the last segment of its path). */
    public Map<String, String> lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Any path whose last segment is userinfo or refresh_token reaches the OAuth handlers,
        // whatever comes before it. WeChat's API serves them only at /sns/userinfo and
        // /sns/oauth2/refresh_token.
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String raw = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : read(ex.getRequestBody());
        Map<String, String> p = form(raw);
        lastRequests.put(endpoint, p);
        int status = 200;
        String body;
        switch (endpoint) {
            case "login":
                body = "wechatLogin".equals(p.get("service")) ? wechatLogin(p.get("dataInfo")) : error(1, "unknown service");
                break;
            case "userinfo":
                body = userInfo(p.get("access_token"), p.get("openid"));
                break;
            case "refresh_token":
                body = refreshToken(p.get("appid"), p.get("grant_type"), p.get("refresh_token"));
                break;
            case "alipayAppOrder":
                if (missing(p, "payId", "orderId", "money")) {
                    status = 400;
                    body = "payId, orderId and money are required";
                } else {
                    body = "out_trade_no=" + enc(p.get("orderId")) + "&total_amount=" + enc(p.get("money"))
                            + "&subject=" + enc(p.get("subject")) + "&passback_params=" + enc(p.get("payId"));
                }
                break;
            case "wechatOrderCommon":
                body = wechatOrder(p);
                break;
            case "HuiChaoScanPayGetOrderServlet":
                body = missing(p, "payId", "BillNo", "Amount") ? error(1, "payId, BillNo and Amount are required")
                        : new JSONObject().fluentPut("code", 0).fluentPut("qrCode", page("qr", p.get("BillNo"), p)).toJSONString();
                break;
            case "HuiChaoAliPayGetReqDomain":
                body = missing(p, "payId", "MerchantOrderNo", "Amount") ? error(1, "payId, MerchantOrderNo and Amount are required")
                        : new JSONObject().fluentPut("requestDomain", base())
                        .fluentPut("PayUrl", base() + "/huichao/alipay/" + enc(p.get("MerchantOrderNo"))).toJSONString();
                break;
            case "HuiChaoWXH5GetReqDomain":
                body = missing(p, "payId", "BillNo", "Amount")
                        ? new JSONObject().fluentPut("respCode", "1001").fluentPut("respMsg", "payId, BillNo and Amount are required").toJSONString()
                        : new JSONObject().fluentPut("respCode", "0000").fluentPut("qrCode", page("wxh5", p.get("BillNo"), p)).toJSONString();
                break;
            default:
                if ("GET".equals(ex.getRequestMethod())) {
                    body = "<html><body>" + path + "</body></html>";
                } else {
                    status = 404;
                    body = "no such endpoint";
                }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** dataInfo is the URL-encoded JSON {"code","appId"}; the user is made from the code. */
    private String wechatLogin(String dataInfo) {
        JSONObject info = dataInfo == null ? null : JSONObject.parseObject(URLDecoder.decode(dataInfo, StandardCharsets.UTF_8));
        if (info == null || missing(info.getString("code")) || missing(info.getString("appId"))) {
            return error(1, "code and appId are required");
        }
        String code = info.getString("code");
        JSONObject user = new JSONObject(true);
        user.put("appId", info.getString("appId"));
        user.put("openid", "openid-" + code);
        user.put("nickname", "Player-" + code);
        user.put("headimgurl", base() + "/head/" + code);
        user.put("unionid", "unionid-" + code);
        user.put("refresh_token", UUID.randomUUID().toString());
        usersByRefreshToken.put(user.getString("refresh_token"), user);
        issueAccessToken(user);
        return new JSONObject().fluentPut("code", 0).fluentPut("data", profile(user, true).toJSONString()).toJSONString();
    }

    private String userInfo(String accessToken, String openid) {
        // An access token here stays valid until refreshToken replaces it, whereas WeChat's tokens
        // expire after expires_in, 7200 seconds.
        JSONObject user = accessToken == null ? null : usersByAccessToken.get(accessToken);
        if (user == null || !user.getString("openid").equals(openid)) {
            return new JSONObject().fluentPut("errcode", 40001).fluentPut("errmsg", "invalid access_token").toJSONString();
        }
        // Returns only openid, nickname, headimgurl and unionid, whereas WeChat's sns/userinfo
        // also returns fields such as sex, province, city, country and privilege.
        return profile(user, false).toJSONString();
    }

    private String refreshToken(String appId, String grantType, String refreshToken) {
        // A refresh token here never expires, whereas WeChat's last 30 days.
        JSONObject user = refreshToken == null ? null : usersByRefreshToken.get(refreshToken);
        if (user == null || !"refresh_token".equals(grantType) || !user.getString("appId").equals(appId)) {
            return new JSONObject().fluentPut("errcode", 40030).fluentPut("errmsg", "invalid refresh_token").toJSONString();
        }
        issueAccessToken(user);
        return new JSONObject().fluentPut("access_token", user.getString("access_token")).fluentPut("expires_in", 7200)
                .fluentPut("refresh_token", refreshToken).fluentPut("openid", user.getString("openid"))
                .fluentPut("scope", "snsapi_userinfo").toJSONString();
    }

    /** A new access token replaces the user's old one. */
    private void issueAccessToken(JSONObject user) {
        String old = user.getString("access_token");
        if (old != null) {
            usersByAccessToken.remove(old);
        }
        user.put("access_token", UUID.randomUUID().toString());
        usersByAccessToken.put(user.getString("access_token"), user);
    }

    private static JSONObject profile(JSONObject user, boolean withTokens) {
        JSONObject out = new JSONObject(true);
        for (String key : new String[]{"openid", "nickname", "headimgurl", "unionid"}) {
            out.put(key, user.getString(key));
        }
        if (withTokens) {
            out.put("access_token", user.getString("access_token"));
            out.put("refresh_token", user.getString("refresh_token"));
        }
        return out;
    }

    private String wechatOrder(Map<String, String> p) {
        if (missing(p, "payId", "sn", "money")) {
            return error(1, "payId, sn and money are required");
        }
        String prepayId = "wx" + p.get("payId") + "-" + p.get("sn");
        JSONObject data = new JSONObject(true);
        if ("APP".equals(p.get("trade_type"))) {
            data.put("appid", payAppId);
            data.put("partnerid", "partner-" + payAppId);
            data.put("prepayid", prepayId);
            data.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("package", "Sign=WXPay");
            data.put("sign", Integer.toHexString((prepayId + data.getString("noncestr") + data.getString("timestamp")).hashCode()));
        } else if ("MWEB".equals(p.get("trade_type")) && !missing(p.get("scene_info"))) {
            data.put("mweb_url", page("mweb", prepayId, p));
        } else {
            return error(1, "trade_type " + p.get("trade_type") + " is not served");
        }
        return new JSONObject().fluentPut("code", 0).fluentPut("data", data).toJSONString();
    }

    /** A loopback pay page for the order, with the amount in its query. */
    private String page(String kind, String order, Map<String, String> p) {
        String amount = p.containsKey("Amount") ? p.get("Amount") : p.get("money");
        return base() + "/" + kind + "/" + enc(order) + "?amount=" + enc(amount);
    }

    private static String error(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).toJSONString();
    }

    private static boolean missing(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (missing(p.get(key))) {
                return true;
            }
        }
        return false;
    }

    private static boolean missing(String value) {
        return value == null || value.isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
