/*
 * Holds the current request and response in two static InheritableThreadLocal slots:
 * ServerHttpRequestContextFilter sets them, WebFluxWebContextHolder reads them, and remove clears
 * both together.
 */
package com.lorveno.heimdall.webflux.web;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;

public class WebFluxContextThreadLocalUtil {

    /**
     * As an InheritableThreadLocal, a thread started after set copies the parent's value; a get on
     * a thread where nothing was set returns null.
     */
    public static ThreadLocal<ServerHttpRequest> requestThreadLocal = new InheritableThreadLocal<>();

    public static ThreadLocal<ServerHttpResponse> responseThreadLocal = new InheritableThreadLocal<>();

    public static void setRequest(ServerHttpRequest request) {
        requestThreadLocal.set(request);
    }

    public static ServerHttpRequest getRequest() {
        return requestThreadLocal.get();
    }

    public static void setResponse(ServerHttpResponse response){
        responseThreadLocal.set(response);
    }

    public static ServerHttpResponse getResponse(){
        return responseThreadLocal.get();
    }

    public static void removeRequest() {
        requestThreadLocal.remove();
    }

    public static void removeResponse(){
        responseThreadLocal.remove();
    }

    /**
     * Clears both slots; the filter calls this when the request chain terminates.
     */
    public static void remove(){
        removeRequest();
        removeResponse();
    }

}
