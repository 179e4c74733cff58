/*
 * Launches an H5 WeChat payment: h5pay parses argData JSON, Base64-decodes itemName and starts
 * FYH5PayActivity for a result under REQUEST_CODE. That activity answers with RESULT_CODE and a
 * payCallback extra, which the starting activity reads in its onActivityResult.
 */
package com.jalveren.plane.paysdk_h5weixin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;

public class PayManager {
    public static final String TAG = "pu_PayManager";
    private static PayManager instance = null;
    /**
     * REQUEST_CODE tags the launch, and RESULT_CODE is the code FYH5PayActivity sets on each path
     * that reaches setResult.
     */
    public static final int REQUEST_CODE = 20100;
    public static final int RESULT_CODE = 20101;

    private PayManager() {
    }

    public synchronized static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void h5pay(Activity activity, String argData) {
        Log.w(TAG, "h5pay argData ==> " + argData);
        JSONObject jsonObject = JSON.parseObject(argData);
        String userId = jsonObject.getString("userId");
        // getDouble and getInteger return boxed values, so a missing itemPrice or itemType throws
        // on unboxing, and nothing in h5pay catches it.
        double itemPrice = jsonObject.getDouble("itemPrice");
        String orderNo = jsonObject.getString("orderNo");
        String notifyUrl = jsonObject.getString("notifyUrl");
        String point = jsonObject.getString("point");
        String itemName = jsonObject.getString("itemName");
        int itemType = jsonObject.getInteger("itemType");
        String itemName1 = new String(Base64.decodeFast(itemName));
        Log.d(TAG, "itemName = " + itemName1);

        Intent intent = new Intent(activity, FYH5PayActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("itemPrice", itemPrice);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("notifyUrl", notifyUrl);
        intent.putExtra("point", point);
        intent.putExtra("itemName", itemName1);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
