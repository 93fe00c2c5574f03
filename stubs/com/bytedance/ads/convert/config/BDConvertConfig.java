// Stand-in for the ByteDance (Ocean Engine) convert SDK, which no registry serves here: the init
// config; the log switch is ignored.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    public void setEnableLog(boolean enableLog) {
    }
}
