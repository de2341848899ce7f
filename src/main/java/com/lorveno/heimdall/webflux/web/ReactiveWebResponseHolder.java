/*
 * Adapts a WebFlux ServerHttpResponse to the core's WebResponseHolder, copying each SimpleCookie,
 * SameSite included, into a Spring ResponseCookie.
 */
package com.lorveno.heimdall.webflux.web;

import com.lorveno.heimdall.core.context.WebResponseHolder;
import com.lorveno.heimdall.core.cookie.SimpleCookie;

import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponse;

/**
 * A WebFlux response for the core
 */
public class ReactiveWebResponseHolder implements WebResponseHolder {

    private final ServerHttpResponse response;

    public ReactiveWebResponseHolder(ServerHttpResponse response) {
        this.response = response;
    }

    @Override
    public void addCookie(SimpleCookie cookie) {
        // The response renders the Set-Cookie header itself when it is committed; a null
        // getSameSite() would throw here.
        response.addCookie(ResponseCookie.from(cookie.getName(), cookie.getValue())
                .domain(cookie.getDomain()).path(cookie.getPath()).maxAge(cookie.getMaxAge())
                .secure(cookie.isSecure()).httpOnly(cookie.isHttpOnly()).sameSite(cookie.getSameSite().getValue()).build());
    }
}
