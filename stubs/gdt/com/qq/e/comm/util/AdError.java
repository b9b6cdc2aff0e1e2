/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.comm.util;

public class AdError {

    public AdError() {
    }
}
