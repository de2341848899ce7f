/*
 * Exposes the thread-bound WebFlux request and response through the core WebContextHolder
 * interface, wrapping each in a new reactive holder on every call. Both getters read
 * WebFluxContextThreadLocalUtil, so they return a value only on a thread where
 * ServerHttpRequestContextFilter has set it and not yet cleared it.
 */
package com.lorveno.heimdall.webflux.web;

import com.lorveno.heimdall.core.context.WebContextHolder;
import com.lorveno.heimdall.core.context.WebRequestHolder;
import com.lorveno.heimdall.core.context.WebResponseHolder;
import com.lorveno.heimdall.core.exception.HeimdallException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

public class WebFluxWebContextHolder implements WebContextHolder {
    private static final Logger log = LoggerFactory.getLogger(WebFluxWebContextHolder.class);

    @Override
    public WebRequestHolder getRequest() {
        log.debug("[getRequest]::");
        ServerHttpRequest request = WebFluxContextThreadLocalUtil.getRequest();
        // A null slot means no request context on this thread, for example code running after the
        // filter cleared it, so a HeimdallException is thrown here instead of a holder wrapping
        // null.
        if (null == request) {
            throw new HeimdallException("Not a valid ServerHttpRequest context," +
                    "ReactiveWebRequestHolder initialized failed");
        }

        return new ReactiveWebRequestHolder(request);
    }

    @Override
    public WebResponseHolder getResponse() {
        log.debug("[getResponse]::");
        ServerHttpResponse response = WebFluxContextThreadLocalUtil.getResponse();
        // Same null check for the response slot, thrown as HeimdallException.
        if (null == response) {
            throw new HeimdallException("Not a valid ServerHttpRequest context," +
                    "ReactiveWebResponseHolder initialized failed");
        }

        return new ReactiveWebResponseHolder(response);
    }
}
