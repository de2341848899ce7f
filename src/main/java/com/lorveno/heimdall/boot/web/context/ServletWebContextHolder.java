/*
 * Adapts Spring's thread-bound request attributes to the core's request and response wrappers.
 * Both getters go through currentAttributes and build a fresh wrapper on each call. Off a
 * request-handling thread, they throw HeimdallException instead of returning null.
 */
package com.lorveno.heimdall.boot.web.context;

import com.lorveno.heimdall.core.context.WebContextHolder;
import com.lorveno.heimdall.core.context.WebRequestHolder;
import com.lorveno.heimdall.core.context.WebResponseHolder;
import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.servlet.context.ServletWebRequestHolder;
import com.lorveno.heimdall.servlet.context.ServletWebResponseHolder;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Resolves the current servlet request and response of a Spring MVC app through RequestContextHolder and
 * wraps them for the core.
 */
public class ServletWebContextHolder implements WebContextHolder {

    @Override
    public WebRequestHolder getRequest() {
        // ServletRequestAttributes always holds a request, so only the response needs a null
        // check.
        return new ServletWebRequestHolder(currentAttributes().getRequest());
    }

    @Override
    public WebResponseHolder getResponse() {
        HttpServletResponse response = currentAttributes().getResponse();
        // ServletRequestAttributes can be created without a response, so a response is not
        // guaranteed even inside a request.
        if (null == response) {
            throw new HeimdallException("获取Web 上下文失败:HttpServletResponse");
        }
        return new ServletWebResponseHolder(response);
    }

    private static ServletRequestAttributes currentAttributes() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // This also covers null, which is returned when no request is bound to this thread,
        // because instanceof is false for null.
        if (!(attributes instanceof ServletRequestAttributes)) {
            throw new HeimdallException("获取Web 上下文失败:HttpServletRequest");
        }
        return (ServletRequestAttributes) attributes;
    }
}
