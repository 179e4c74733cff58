/*
 * Empty subclass that exposes BaseWXPayEntryActivity under this package's wxapi path.
 */
package com.belroza.plane.wxapi;

import com.jalveren.jalveren_plane_wxlogin.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {

}
