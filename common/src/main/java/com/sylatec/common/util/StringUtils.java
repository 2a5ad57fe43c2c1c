/*
 * True only for a non-null string with at least one character.
 */
package com.sylatec.common.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
