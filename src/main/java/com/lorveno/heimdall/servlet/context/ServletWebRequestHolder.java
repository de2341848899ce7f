/*
 * Adapts an HttpServletRequest to the core's WebRequestHolder, answering each query by reading the
 * wrapped request at the time of the call.
 */
package com.lorveno.heimdall.servlet.context;

import com.lorveno.heimdall.core.context.WebRequestHolder;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A servlet request for the core
 */
public class ServletWebRequestHolder implements WebRequestHolder {

    private final HttpServletRequest request;

    public ServletWebRequestHolder(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getRemoteIp() {
        return request.getRemoteAddr();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getCookieValue(String name) {
        // The servlet API gives null, not an empty array, when the request carries no cookies, so
        // without this guard the stream below would throw.
        Cookie[] cookies = request.getCookies();
        if (null == cookies) {
            return null;
        }
        // When several cookies share the name, the first in request order wins; no match gives
        // null.
        return Arrays.stream(cookies).filter(cookie -> name.equals(cookie.getName()))
                .map(Cookie::getValue).findFirst().orElse(null);
    }
}
