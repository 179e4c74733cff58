package com.taltatec.plane.wxapi;

import com.jalveren.jalveren_plane_wxlogin.BaseWXEntryActivity;

/**
 * WeChat looks this class up by the fixed name wxapi.WXEntryActivity under the app's package.
 */
public class WXEntryActivity extends BaseWXEntryActivity {

}
