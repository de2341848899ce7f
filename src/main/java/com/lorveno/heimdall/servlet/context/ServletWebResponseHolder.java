/*
 * Adapts an HttpServletResponse to the core's WebResponseHolder by building each cookie with
 * Spring's ResponseCookie and writing its rendered text as a header.
 */
package com.lorveno.heimdall.servlet.context;

import com.lorveno.heimdall.core.context.WebResponseHolder;
import com.lorveno.heimdall.core.cookie.SimpleCookie;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;

/**
 * A servlet response for the core. Cookies are written as Set-Cookie headers, SameSite included.
 */
public class ServletWebResponseHolder implements WebResponseHolder {

    private final HttpServletResponse response;

    public ServletWebResponseHolder(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void addCookie(SimpleCookie cookie) {
        // Each SimpleCookie attribute is copied onto the builder; getSameSite() must not be null,
        // because its getValue() is called here.
        ResponseCookie responseCookie = ResponseCookie.from(cookie.getName(), cookie.getValue())
                .domain(cookie.getDomain()).path(cookie.getPath()).maxAge(cookie.getMaxAge())
                .secure(cookie.isSecure()).httpOnly(cookie.isHttpOnly()).sameSite(cookie.getSameSite().getValue()).build();
        // addHeader appends rather than replaces, so each cookie added to one response keeps its
        // own Set-Cookie line, while the javax Cookie type used by HttpServletResponse.addCookie
        // has no SameSite attribute.
        response.addHeader(HttpHeaders.SET_COOKIE, responseCookie.toString());
    }
}
