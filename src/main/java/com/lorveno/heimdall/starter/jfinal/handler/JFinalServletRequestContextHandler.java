package com.lorveno.heimdall.starter.jfinal.handler;

import com.jfinal.handler.Handler;
import com.lorveno.heimdall.starter.jfinal.context.JFinalServletRequestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the request and the response for the thread while the rest of the chain handles them, so that
 * JFinalWebContextHolder can read them. Add it in {@code JFinalConfig.configHandler}.
 */
public class JFinalServletRequestContextHandler extends Handler {
    private static final Logger log = LoggerFactory.getLogger(JFinalServletRequestContextHandler.class);

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, boolean[] isHandled) {
        log.debug("[handle] Set Request and response Context: target = [{}]", target);
        // Set before the rest of the chain runs, so handlers and interceptors further down see
        // this request.
        JFinalServletRequestUtils.setRequest(request);
        JFinalServletRequestUtils.setResponse(response);
        try {
            next.handle(target, request, response, isHandled);
        } finally {
            // In finally so the thread is cleared even when the chain throws. Otherwise a pooled
            // thread would carry this request into the next one.
            JFinalServletRequestUtils.remove();
        }
    }
}
