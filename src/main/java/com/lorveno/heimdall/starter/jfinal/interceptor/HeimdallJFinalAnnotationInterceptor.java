/*
 * Runs the annotation-based permission check for the JFinal action being invoked, passing the
 * target Method and the shared AuthorizationManager to HeimdallMethodAuthorizationHandler.
 */
package com.lorveno.heimdall.starter.jfinal.interceptor;

import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.lorveno.heimdall.core.authorization.handler.HeimdallMethodAuthorizationHandler;
import com.lorveno.heimdall.core.manager.AuthorizationManager;

import java.lang.reflect.Method;

/**
 * @description: 基于注解方式拦截请求，进行权限验证
 **/
public class HeimdallJFinalAnnotationInterceptor implements Interceptor {
    private final AuthorizationManager authorizationManager;

    public HeimdallJFinalAnnotationInterceptor(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void intercept(Invocation invocation) {
        Method method = invocation.getMethod();
        HeimdallMethodAuthorizationHandler.handleMethodAnnotation(authorizationManager, method);
        // The action proceeds only after the check returns normally; any exception from the
        // handler leaves this method before the action runs.
        invocation.invoke();
    }
}
