// Stand-in for the Weex app host's module base class: only what CalebdarPlug uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the host when it creates the module: the page's instance. */
    public WXSDKInstance mWXSDKInstance;

    /** The host forwards the Activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
