/*
 * Plain holder for the signed-in account's fields. String fields start as empty strings, age as 0
 * and guest as false, so a fresh instance has no nulls. Setters store values as given, null
 * included.
 */
package com.pn.sdk.bean;

/**
 * 登录账号信息，由 jwt 的 payload 解析而来（PnJwtUtil.parseJwt）
 * 未登录或解析失败时各字段为空值
 */
public class PnAccountInfo {

    /**
     * The raw token; toString leaves it and idmd5 out, so printed accounts never show them.
     */
    private String jwt = "";
    private String uid = "";
    private String identifier = "";
    private String provider = "";
    private String tapdbid = "";
    private int age;
    private String idmd5 = "";
    private boolean guest;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTapdbid() {
        return tapdbid;
    }

    public void setTapdbid(String tapdbid) {
        this.tapdbid = tapdbid;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getIdmd5() {
        return idmd5;
    }

    public void setIdmd5(String idmd5) {
        this.idmd5 = idmd5;
    }

    public boolean getGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    @Override
    public String toString() {
        return "PnAccountInfo{uid='" + uid + "', identifier='" + identifier + "', provider='" + provider
                + "', tapdbid='" + tapdbid + "', age=" + age + ", guest=" + guest + "}";
    }
}
