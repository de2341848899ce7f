/*
 * Supplies the core framework with the current web request and response by fetching the servlet
 * objects from JFinalServletRequestUtils and wrapping them in the servlet holder types. Each call
 * builds a new wrapper, and a missing request or response is reported by throwing
 * HeimdallException instead of returning null.
 */
package com.lorveno.heimdall.starter.jfinal.context;

import com.lorveno.heimdall.core.context.WebContextHolder;
import com.lorveno.heimdall.core.context.WebRequestHolder;
import com.lorveno.heimdall.core.context.WebResponseHolder;
import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.servlet.context.ServletWebRequestHolder;
import com.lorveno.heimdall.servlet.context.ServletWebResponseHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFinalWebContextHolder implements WebContextHolder {
    private static final Logger log = LoggerFactory.getLogger(JFinalWebContextHolder.class);

    public JFinalWebContextHolder() {
    }

    @Override
    public WebRequestHolder getRequest() {
        HttpServletRequest request = JFinalServletRequestUtils.getRequest();
        // Callers of getRequest never receive null, because an absent request becomes an exception
        // here, so code using the holder needs no null check.
        if (null == request) {
            throw new HeimdallException("获取Web 上下文失败:HttpServletRequest");
        }
        return new ServletWebRequestHolder(request);
    }

    @Override
    public WebResponseHolder getResponse() {
        HttpServletResponse response = JFinalServletRequestUtils.getResponse();
        // The same rule as getRequest applies: no response means an exception, never a null
        // holder.
        if (null == response) {
            throw new HeimdallException("获取Web 上下文失败:HttpServletResponse");
        }
        return new ServletWebResponseHolder(response);
    }
}
