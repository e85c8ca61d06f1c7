// Stand-in for the Weex host SDK (not served by any registry): the base of native modules. The host
// sets the page instance and hands the page Activity's results on.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
