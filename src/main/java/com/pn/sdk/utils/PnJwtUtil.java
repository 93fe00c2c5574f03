/*
 * Fills a PnAccountInfo from the middle segment of a JWT by Base64url-decoding it into JSON. When
 * no token is passed, it uses the one stored in PnSP. Every failure path hands back an empty
 * PnAccountInfo.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * jwt 解析：只解码 payload（base64url 的 JSON），不校验签名
 */
public class PnJwtUtil {

    private static final String TAG = "PnSDK PnJwtUtil";

    /**
     * @param jwt 为空时读取SP中保存的jwt
     * @return 账号信息，解析失败时返回空的 PnAccountInfo，不返回null
     */
    public static PnAccountInfo parseJwt(String jwt) {
        PnAccountInfo info = new PnAccountInfo();
        if (TextUtils.isEmpty(jwt)) {
            Object spJwt = PnSP.get(PnSP.KEY_JWT, "");
            jwt = spJwt == null ? "" : String.valueOf(spJwt);
        }
        if (TextUtils.isEmpty(jwt)) {
            PnLog.d(TAG, "jwt为空");
            return info;
        }
        // Splitting on dots gives header, payload and signature; only two parts are required, so a
        // token of the form a.b still parses.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            PnLog.e(TAG, "jwt格式错误");
            return info;
        }
        try {
            // These flags match JWT encoding: URL-safe alphabet, no trailing = padding.
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Fields are set only after the JSON parses. Absent keys read as empty strings, 0 or
            // false through the opt getters.
            info.setJwt(jwt);
            info.setUid(payload.optString("uid"));
            info.setIdentifier(payload.optString("identifier"));
            info.setProvider(payload.optString("provider"));
            info.setTapdbid(payload.optString("tapdbid"));
            info.setAge(payload.optInt("age"));
            info.setIdmd5(payload.optString("idmd5"));
            info.setGuest(payload.optBoolean("guest"));
            PnLog.d(TAG, "parseJwt: " + info);
        } catch (Exception e) {
            PnLog.e(TAG, "jwt解析失败: " + e.getMessage());
            return new PnAccountInfo();
        }
        return info;
    }
}
