/*
 * Adapts a WebFlux ServerHttpRequest to the core's WebRequestHolder, reading the remote address,
 * headers and cookies from the wrapped request on each call.
 */
package com.lorveno.heimdall.webflux.web;

import com.lorveno.heimdall.core.context.WebRequestHolder;

import java.net.InetSocketAddress;

import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * A WebFlux request for the core
 */
public class ReactiveWebRequestHolder implements WebRequestHolder {

    private final ServerHttpRequest request;

    public ReactiveWebRequestHolder(ServerHttpRequest request) {
        this.request = request;
    }

    /**
     * @return the client's address, empty when the request has none
     */
    @Override
    public String getRemoteIp() {
        InetSocketAddress address = request.getRemoteAddress();
        // getHostString gives the literal address or host name as held, without a reverse DNS
        // lookup.
        return null == address ? "" : address.getHostString();
    }

    @Override
    public String getHeader(String name) {
        // For a repeated header only its first value is returned; an absent header gives null.
        return request.getHeaders().getFirst(name);
    }

    @Override
    public String getCookieValue(String name) {
        HttpCookie cookie = request.getCookies().getFirst(name);
        // Only the first cookie of that name is read; with none, null is returned.
        return null == cookie ? null : cookie.getValue();
    }
}
