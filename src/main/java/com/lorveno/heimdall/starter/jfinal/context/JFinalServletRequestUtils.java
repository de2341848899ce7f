package com.lorveno.heimdall.starter.jfinal.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the request and the response that JFinal handles on this thread.
 */
public abstract class JFinalServletRequestUtils {

    /**
     * Each thread has its own slot, so work handed to another thread reads null.
     */
    private static final ThreadLocal<HttpServletRequest> REQUEST_THREAD_LOCAL = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> RESPONSE_THREAD_LOCAL = new ThreadLocal<>();

    private JFinalServletRequestUtils() {
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST_THREAD_LOCAL.set(request);
    }

    public static HttpServletRequest getRequest() {
        return REQUEST_THREAD_LOCAL.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE_THREAD_LOCAL.set(response);
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE_THREAD_LOCAL.get();
    }

    /**
     * Clears both values; called once per request when the handler chain finishes.
     */
    public static void remove() {
        // Removed rather than set to null, so a pooled thread keeps nothing from the request it
        // served before.
        REQUEST_THREAD_LOCAL.remove();
        RESPONSE_THREAD_LOCAL.remove();
    }
}
