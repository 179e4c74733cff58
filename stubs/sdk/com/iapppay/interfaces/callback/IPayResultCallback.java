// Stand-in for the IAppPay SDK's payment callback (the SDK itself cannot be had here).
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int resultCode, String signvalue, String resultInfo);
}
