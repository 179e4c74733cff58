package com.jalveren.gamesdk.model;

import android.app.Activity;

/**
 * The plug-in's side of the framework: one method for each call the game makes, named by its ParamKey value.
 */
public abstract class JalverenSDK {

    /**
     * FYSDK finds these by name, so each name must equal its ParamKey value; renaming one makes
     * that call go unanswered.
     */
    public abstract void sdkInit(Activity activity, String argData, FYSDK.Callback callback);

    public abstract void gameLogin(Activity activity, String argData, FYSDK.Callback callBack);

    public abstract void accountLogout(Activity activity, String argData, FYSDK.Callback callBack);

    public abstract void shiharau(Activity activity, String argData, FYSDK.Callback callBack);

    public abstract void exit(Activity activity, String argData, FYSDK.Callback callBack);

    public abstract void certification(Activity activity, String argData, FYSDK.Callback callBack);

    public abstract void sublogin(Activity activity, String argData, FYSDK.Callback callBack);
}
