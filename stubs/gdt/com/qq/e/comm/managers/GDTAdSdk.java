/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {

    private GDTAdSdk() {
    }

    public static void init(Context context, String appId) {
    }
}
