// Stand-in for the ByteDance (Ocean Engine) convert SDK, which no registry serves here: init records
// "init()" in ConvertReportHelper.CALLS.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        ConvertReportHelper.CALLS.add("init()");
    }
}
