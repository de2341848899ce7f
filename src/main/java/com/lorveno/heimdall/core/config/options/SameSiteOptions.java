package com.lorveno.heimdall.core.config.options;

/**
 * The SameSite attribute of the token cookie
 */
public enum SameSiteOptions {
    STRICT("Strict"),
    LAX("Lax"),
    NONE("None");

    /**
     * The value keeps the capitalisation written in Set-Cookie, which the upper-case constant
     * names lack.
     */
    private final String value;

    SameSiteOptions(String value) {
        this.value = value;
    }

    /**
     * @return the attribute value as written in a Set-Cookie header
     */
    public String getValue() {
        return value;
    }
}
