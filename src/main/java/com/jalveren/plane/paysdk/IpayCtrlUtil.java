/*
 * Wraps the IAppPay SDK: IAppPayInit stores the app id and key and initialises the SDK, and the
 * two payByIAppPay overloads start a payment from a JSON order string. Each overload reads the
 * order fields, builds signed transaction data through getTransdata, and maps the SDK result code
 * to a ResultBase for its own callback type. getTransdata signs with the appKey field, so
 * IAppPayInit must run before any payment on the shared instance.
 */
package com.jalveren.plane.paysdk;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.Base64;
import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.iapppay.sdk.main.IAppPayOrderUtils;
import com.jalveren.gamesdk.model.FYSDK;
import com.jalveren.gamesdk.model.ResultBase;

public class IpayCtrlUtil {
	public static final  String TAG = "thr_IpayCtrl";
	private static IpayCtrlUtil instance = null;
	/**
	 * Both start as "" and are set only by IAppPayInit; getTransdata signs with appKey.
	 */
	private String appId  = "";
	private String appKey = "";

	private IpayCtrlUtil() {

	}

    public synchronized static IpayCtrlUtil getInstance() {
        if (instance == null) {
			instance = new IpayCtrlUtil();
        }
        return instance;
    }


	public void IAppPayInit(Activity activity, String appid, String appkey) {
		appId = appid;
		appKey = appkey;
		Log.w(TAG, "appid==>" + "初始化" + appid);
		Log.w(TAG, "appkey==>" + "初始化");
		IAppPay.init(activity, 1, appid);
		Log.w(TAG, "爱贝支付初始化成功");
	}
	
	public void payByIAppPay(Activity activity, String appid,String appkey,String argData,final FYSDK.Callback callback){
		Log.w(TAG, "appid==>" + "支付" + appid);
		Log.w(TAG, "appkey==>" + "支付");
		JSONObject jsonObject = JSON.parseObject(argData);
        final String userId = jsonObject.getString("userId");
		final float itemPrice = jsonObject.getFloat("itemPrice");
		final String orderNo = jsonObject.getString("orderNo");
		final String notifyUrl = jsonObject.getString("notifyUrl");
        final String itemName = jsonObject.getString("itemName");
        // getInteger returns an Integer, so a missing itemType throws when it is unboxed into int.
        final int itemType = jsonObject.getInteger("itemType");
        // The decoded item name is only logged; it is not part of the transaction data.
        String itemName1 = new String(Base64.decodeFast(itemName));
        Log.d(TAG,"itemName = "+itemName1);
		Log.d(TAG,"argData = "+argData);
		String iAppPayParam = getTransdata(appid,userId,itemType,itemPrice,orderNo,notifyUrl);
		Log.w(TAG, "iAppPayParam==>" + iAppPayParam);
		IAppPay.startPay(activity, iAppPayParam, new IPayResultCallback() {
			@Override
			public void onPayResult(int resultCode, String signvalue,
					String resultInfo) {
				Log.w(TAG, 
						"resultCode:" + resultCode + ","+
						"signvalue:" + signvalue + "," + 
						"resultInfo:" + resultInfo);
				// Code 0 reports success, and codes 2 and 3 both report failure with code 1.
				switch (resultCode) {
				case 0:
					callback.onResult(new ResultBase(0, "pay success"));
					break;
				case 2:
					callback.onResult(new ResultBase(1, "pay fail"));
					break;
				case 3:
					callback.onResult(new ResultBase(1, "pay fail"));
					break;

				// Any other result code produces no callback, so the caller hears nothing for it.
				default:
					break;
				}
			}
		});
	}
	//进行on回调
	public void payByIAppPay(Activity activity, String appid,String appkey,String argData,final IapppayPayCallback callback){
		Log.w(TAG, "appid==>" + "支付" + appid);
		Log.w(TAG, "appkey==>" + "支付");
		JSONObject jsonObject = JSON.parseObject(argData);
	    final String userId = jsonObject.getString("userId");
		final float itemPrice = jsonObject.getFloat("itemPrice");
		final String orderNo = jsonObject.getString("orderNo");
		final String notifyUrl = jsonObject.getString("notifyUrl");
	    final String itemName = jsonObject.getString("itemName");
	    final int itemType = jsonObject.getInteger("itemType");
	    String itemName1 = new String(Base64.decodeFast(itemName));
	    Log.d(TAG,"itemName = "+itemName1);
		Log.d(TAG,"argData = "+argData);
		String iAppPayParam = getTransdata(appid,userId,itemType,itemPrice,orderNo,notifyUrl);
		Log.w(TAG, "iAppPayParam==>" + iAppPayParam);
		IAppPay.startPay(activity, iAppPayParam, new IPayResultCallback() {
			@Override
			public void onPayResult(int resultCode, String signvalue,
					String resultInfo) {
				Log.w(TAG, 
						"resultCode:" + resultCode + ","+
						"signvalue:" + signvalue + "," + 
						"resultInfo:" + resultInfo);
				switch (resultCode) {
				case 0:
					callback.onIapppayCallback(new ResultBase(0, "pay success"));
					break;
				case 2:
					callback.onIapppayCallback(new ResultBase(1, "pay fail"));
					break;
				case 3:
					callback.onIapppayCallback(new ResultBase(1, "pay fail"));
					break;

				default:
					break;
				}
			}
		});
	}
	
	
	/**
	 * waresid is filled from the order's itemType, and the transaction data is signed with the
	 * stored appKey.
	 */
	private String getTransdata(String appid, String appuserid, int waresid, float price, String cporderid,String notifyurl) {
		IAppPayOrderUtils orderUtils = new IAppPayOrderUtils();
		orderUtils.setAppid(appid);
		orderUtils.setWaresid(waresid);
		orderUtils.setCporderid(cporderid);
		orderUtils.setAppuserid(appuserid);
		// Going through the float's text keeps its short decimal form: 0.1f becomes 0.1, whereas a
		// direct widening gives 0.10000000149011612.
		orderUtils.setPrice(Double.parseDouble(String.valueOf(price)));
		orderUtils.setNotifyurl(notifyurl);
        Log.w(TAG, "getTransdata==>" + orderUtils.getTransdata(appKey));
        return orderUtils.getTransdata(appKey);
	}
}
