package com.lorveno.heimdall.core.context;

import com.lorveno.heimdall.core.cookie.SimpleCookie;

/**
 * The current response of a web framework.
 */
public interface WebResponseHolder {

    /**
     * Write a cookie to the response
     *
     * @param cookie the cookie
     */
    void addCookie(SimpleCookie cookie);
}
