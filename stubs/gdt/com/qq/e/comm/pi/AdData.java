/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.comm.pi;

public interface AdData {

    int getAdPatternType();
}
