/* Stand-in for the Tencent GDT ad SDK (an ad service): never has an ad. */
package com.qq.e.comm.constants;

import java.util.Map;

public class LoadAdParams {

    public void setDevExtra(Map<String, String> devExtra) {
    }
}
