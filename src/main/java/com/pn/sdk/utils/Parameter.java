/*
 * A String-to-String HashMap whose add is simply put, later turned into JSON.
 */
package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * 传给页面的参数集合，用 new JSONObject(parameter) 转成JSON
 */
public class Parameter extends HashMap<String, String> {

    public void add(String key, String value) {
        put(key, value);
    }
}
