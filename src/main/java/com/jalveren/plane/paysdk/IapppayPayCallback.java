/*
 * Receives the result of an IAppPay payment as a ResultBase.
 */
package com.jalveren.plane.paysdk;

import com.jalveren.gamesdk.model.ResultBase;

public interface IapppayPayCallback {
	void onIapppayCallback(ResultBase res);
}
