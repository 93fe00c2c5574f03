package com.pn.sdk.thirdHelper;

/**
 * 分享结果回调
 */
public interface IFeedListener {

    /**
     * @param error null 表示分享成功，否则为 "cancel" 或 "error"
     */
    void onError(String error);
}
