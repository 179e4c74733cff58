/*
 * Empty subclass that gives the payment handler the wxapi.WXPayEntryActivity name that the WeChat
 * SDK looks for.
 */
package com.jalveren.jsxz.bd.wxapi;

import com.jalveren.jalveren_plane_wxlogin.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
