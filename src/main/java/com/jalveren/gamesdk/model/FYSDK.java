package com.jalveren.gamesdk.model;

import android.app.Activity;
import android.util.Log;

import com.jalveren.gamesdk.constants.ParamKey;

/**
 * Loads the plug-in named by ParamKey.KEY_THIRD_CLASS and runs the game's calls on it by their keys.
 */
public class FYSDK {
    private static final String TAG = "FYSDK";
    private static FYSDK instance;
    private JalverenSDK sdk;

    public interface Callback {
        void onResult(ResultBase rb);
    }

    private FYSDK() {
    }

    public synchronized static FYSDK getInstance() {
        if (instance == null) {
            instance = new FYSDK();
        }
        return instance;
    }

    public void init() {
        try {
            // Needs a no-argument constructor reachable from here. A failure is only logged and
            // leaves sdk null.
            sdk = (JalverenSDK) Class.forName(ParamKey.KEY_THIRD_CLASS).getDeclaredConstructor().newInstance();
            Log.w(TAG, "loaded " + ParamKey.KEY_THIRD_CLASS);
        } catch (Exception e) {
            Log.w(TAG, "cannot load " + ParamKey.KEY_THIRD_CLASS, e);
        }
    }

    /**
     * Runs the plug-in's method whose name is key, such as ParamKey.SDK_INIT or ParamKey.PAY.
     */
    public void call(String key, Activity activity, String argData, Callback callback) {
        Log.w(TAG, "call " + key);
        try {
            // Only public methods taking exactly (Activity, String, Callback) are found. An
            // unknown key, a null sdk or an exception inside the method is only logged, and the
            // game's JS then gets no answer.
            sdk.getClass().getMethod(key, Activity.class, String.class, Callback.class)
                    .invoke(sdk, activity, argData, callback);
        } catch (Exception e) {
            Log.w(TAG, "call " + key + " failed", e);
        }
    }
}
