/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.ads.nativ;

public class ADSize {

    public ADSize(int width, int height) {
    }
}
