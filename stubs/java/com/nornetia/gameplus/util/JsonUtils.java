/*
 * Replacement for the GamePlus SDK's JSON binding, handing on to fastjson.
 */
package com.nornetia.gameplus.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {
    public static Object bindData(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
