// Stand-in for the VELVATRA ad SDK: string helper.
package com.velvatra.core.api;

public class StringUtils {
    public static boolean isValidString(String value) {
        return value != null && value.trim().length() > 0;
    }
}
