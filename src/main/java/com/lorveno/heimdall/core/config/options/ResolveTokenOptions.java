package com.lorveno.heimdall.core.config.options;

/**
 * Where the token of a request is read from
 */
public enum ResolveTokenOptions {
    /** The header first, then the cookie */
    ALL,
    /** The cookie only */
    COOKIE,
    /** The header only */
    HEADER
}
