// Stand-in for the IAppPay SDK's order builder (the SDK itself cannot be had here): the order's fields
// as JSON, signed with the app's key by HMAC-SHA256.
package com.iapppay.sdk.main;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IAppPayOrderUtils {
    private final JSONObject order = new JSONObject(true);

    public void setAppid(String appid) {
        order.put("appid", appid);
    }

    public void setWaresid(int waresid) {
        order.put("waresid", waresid);
    }

    public void setCporderid(String cporderid) {
        order.put("cporderid", cporderid);
    }

    public void setAppuserid(String appuserid) {
        order.put("appuserid", appuserid);
    }

    public void setPrice(double price) {
        order.put("price", price);
    }

    public void setNotifyurl(String notifyurl) {
        order.put("notifyurl", notifyurl);
    }

    /** transdata=&lt;order JSON&gt;&amp;sign=&lt;HMAC-SHA256 of it with key&gt;&amp;signtype=HMAC-SHA256 */
    public String getTransdata(String key) {
        try {
            String transdata = order.toJSONString();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(transdata.getBytes("UTF-8")));
            return "transdata=" + URLEncoder.encode(transdata, "UTF-8") + "&sign=" + URLEncoder.encode(sign, "UTF-8")
                    + "&signtype=HMAC-SHA256";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
