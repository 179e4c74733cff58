/*
 * String keys shared across the SDK: the event names that Java code passes to
 * FYJavaJsBridge.callJs (GAME_LOGIN and PAY are used by the WeChat activities), names matching
 * Activity lifecycle callbacks, and field names for result payloads. Fields declared without final
 * are plain static variables, so any code can reassign them at run time and every reader sees the
 * new value.
 */
package com.jalveren.gamesdk.constants;

public class ParamKey {
    /**
     * A fully qualified class name held as text rather than as a compile-time type reference.
     */
    public static final String KEY_THIRD_CLASS = "com.selletia.sdk.impl.JalverenSDKImpl";//第三方SDK实现类
    public static final String KEY_SIGN = "sign";

    public static final String KEY_SIGN_TYPE = "signType";

    //SDK调用接口
    public static String CLOSE_SPLASH = "closeSplash";
    /**
     * These values match the Android Activity callback method names one for one.
     */
    public static final String KEY_ONNEWINTENT = "onNewIntent";
    public static final String KEY_ONCREATE = "onCreate";
    public static final String KEY_ONRESTART = "onRestart";
    public static final String KEY_ONSTART = "onStart";
    public static final String KEY_ONRESUME = "onResume";
    public static final String KEY_ONATTACHEDTOWINDOW = "onAttachedToWindow";
    public static final String KEY_ONPAUSE = "onPause";
    public static final String KEY_ONSTOP = "onStop";
    public static final String KEY_ONDESTROY = "onDestroy";
    public static final String KEY_ONACTIVITYRESULT = "onActivityResult";
    public static final String KEY_ONREQUESTPERMISSIONSRESULT = "onRequestPermissionsResult";
    public static String BASICINFO = "basicInfo";
    public static String DEVICESIGNAL = "deviceSignal";//设备信号
    public static String SDK_INIT = "sdkInit";
    public static String SDKCOMPLETE = "sdkComplete";
    public static String GAME_LOGIN_TYPE = "gameLoginType";
    public static String GAME_LOGIN = "gameLogin";
    public static String GAME_LOGIN_RESULT = "gameLoginResult";
    public static String ACCOUNT_LOGOUT = "accountLogout";
    /**
     * The value differs from the constant's name, so bridge code must use the constant rather than
     * a literal; BaseWXPayEntryActivity reports payment results under it.
     */
    public static String PAY = "shiharau";
    public static String CERTIFICATION = "certification";
    public static String CERTIFICATIONINTENT = "certificationintent";
    public static String SUB_LOGIN = "sublogin";

    public static String SCREENTOPHEIGHT = "screenTopHeight";


    public static String INSTALLAPK = "installApk";
    public static String INSTALLAPKPATH = "installApkPath";

    public static String VIBRATION = "vibration";

    public static String RIGISTERJRTT = "registerJRTT";
    public static String PAYJRTT = "payJRTT";

    public static String LOGINSUCC = "loginSucc";

    public static String THIRD_LOGOUT = "thirdLogout";
    public static String THIRDEXIT = "thirdExit";

    public static String THIRDACCOUNTCHANGE = "thirdaccountchange";//第三方切换角色事件回调


    public static String BFKEFU = "BFKEFU";//客服信息
    public static String SENDKEFUDATA = "SEND_BFKEFU_INFO";//发送客服信息
    public static String LOGOUTBFKEFU = "LOGOUT_BFKEFU";//退出客服信息

    /**
     * Field names for result and permission data, e.g. RESULTCODE and REQUESTCODE mirror the
     * onActivityResult arguments.
     */
    public static final String RESULT="result";
    public static final String RESULTCODE="resultCode";
    public static final String REQUESTCODE="requestCode";
    public static final String PERMISSIONS="permissions";
    public static final String GRANTRESULTS="grantResults";
    public static final String AGE="age";
    public static final String NOPROVIDEAGE="notProvideAge";
    public static final String ISREALNAME="isRealName";
    public static final String ISCANNOTICE="isCanNotice";
    public static final String ISCANVERIFY="isCanVerify";
}
