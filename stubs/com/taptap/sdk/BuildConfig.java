// Stand-in for the TapTap SDK v4 (core), which no registry serves here: the version fields TapHelper
// reads by reflection. 408030000 (>= 405040000) makes TapHelper.isTapV4() true, and >= 408030000
// makes isTapV483() true, so setUserId takes the direct TapTapEvent.setUserId(String, JSONObject)
// call; a lower code would reach setUserId(String) only by reflection, which this stand-in lacks.
package com.taptap.sdk;

public final class BuildConfig {
    public static final int VERSION_CODE = 408030000;
    public static final String VERSION_NAME = "4.8.3";
}
