/*
 * Empty subclass that gives the login handler the wxapi.WXEntryActivity name that the WeChat SDK
 * looks for.
 */
package com.jalveren.jsxz.bd.wxapi;

import com.jalveren.jalveren_plane_wxlogin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
