// Stand-in for the Aliyun push SDK, which no registry serves here: the register result callback.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
