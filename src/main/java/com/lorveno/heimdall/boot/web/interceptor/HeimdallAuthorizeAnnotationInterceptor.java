/*
 * Spring MVC interceptor that passes each controller method, with the AuthorizationManager, to
 * HeimdallMethodAuthorizationHandler, so the method's annotations are checked before it runs.
 * Handlers that are not controller methods pass through unchecked, and so do CORS preflight
 * OPTIONS requests.
 */
package com.lorveno.heimdall.boot.web.interceptor;

import com.lorveno.heimdall.core.authorization.handler.HeimdallMethodAuthorizationHandler;
import com.lorveno.heimdall.core.manager.AuthorizationManager;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 基于方法的注解拦截器
 *
 */
public class HeimdallAuthorizeAnnotationInterceptor implements HandlerInterceptor {
    private final AuthorizationManager authorizationManager;

    public HeimdallAuthorizeAnnotationInterceptor(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Only a HandlerMethod exposes a reflective Method whose annotations can be read.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        String requestMethod = request.getMethod();
        // OPTIONS request ignore
        if (requestMethod.equalsIgnoreCase(HttpMethod.OPTIONS.name())) {
            return true;
        }
        Method method = ((HandlerMethod) handler).getMethod();
        // preHandle returns true on every path, so this call can stop the request only by
        // throwing.
        HeimdallMethodAuthorizationHandler.handleMethodAnnotation(authorizationManager,method);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception{

    }

}
