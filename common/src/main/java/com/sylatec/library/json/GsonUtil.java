/*
 * Serializes any object to JSON text through one shared Gson instance reused across calls.
 */
package com.sylatec.library.json;

import com.google.gson.Gson;

/**
 * Json工具类
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * 对象转Json
     *
     * @param object 对象
     */
    public static String to(Object object) {
        return GSON.toJson(object);
    }
}
