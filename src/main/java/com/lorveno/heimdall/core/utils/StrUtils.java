package com.lorveno.heimdall.core.utils;

/**
 * String helpers
 */
public abstract class StrUtils {

    /**
     * The private constructor, together with abstract, keeps the class from being instantiated or
     * subclassed from outside it.
     */
    private StrUtils() {
    }

    /**
     * @return true when null, empty or only whitespace
     */
    public static boolean isBlank(String str) {
        // trim strips all characters up to the space character, so "\t\n" counts as blank.
        return null == str || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
