/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
