/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    /** No ad is ever bound: pattern type 0. */
    public AdData getBoundData() {
        return new AdData() {
            @Override
            public int getAdPatternType() {
                return 0;
            }
        };
    }

    public void render() {
    }

    public void destroy() {
    }
}
