package com.pn.sdk.utils;

/**
 * 设备ID获取结果回调，只回调一次
 */
public interface IDeviceIdListener {

    /**
     * @param deviceId 设备ID，获取失败时可为空
     */
    void onDeviceId(String deviceId);
}
