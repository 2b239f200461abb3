package com.branerix.component.client.utils;

/**
 * String helpers that also compile for the browser.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null and for ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
