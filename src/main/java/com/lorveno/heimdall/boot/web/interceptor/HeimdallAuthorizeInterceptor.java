/*
 * Path-based authorization for Spring MVC controller methods, using HeimdallProperties read from
 * ConfigManager. Methods that carry one of the Requires* annotations are skipped here and only
 * logged. For any other method, excluded URIs pass, the current token is looked up and stored in
 * CurrentTokenContextHolder, and URIs that match an include pattern need a token that
 * AuthorizationManager accepts for the HTTP method and URI. URIs that match neither list go ahead
 * unchecked. Optional success and error callbacks, set through the chainable onSuccess and
 * onError, run after a grant, or run in place of rethrowing a denial.
 */
package com.lorveno.heimdall.boot.web.interceptor;

import com.lorveno.heimdall.boot.web.context.CurrentTokenContextHolder;
import com.lorveno.heimdall.core.annotation.RequiresPermission;
import com.lorveno.heimdall.core.annotation.RequiresPermissions;
import com.lorveno.heimdall.core.annotation.RequiresRole;
import com.lorveno.heimdall.core.annotation.RequiresRoles;
import com.lorveno.heimdall.core.annotation.RequiresUser;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.fuction.AbcVoidFunction;
import com.lorveno.heimdall.core.manager.AuthorizationManager;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.PathUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 基于 path 的拦截器
 *
 */
public class HeimdallAuthorizeInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(HeimdallAuthorizeInterceptor.class);


    /**
     * One static instance serves every request and every interceptor instance.
     */
    private static final PathUtil PATH_UTIL = new PathUtil();

    /**
     * Not final, because setAuthorizationManager can replace it after construction; preHandle
     * reads it on each request.
     */
    private AuthorizationManager authorizationManager;

    /**
     * Runs only after a path check grants access; null means no callback.
     */
    AbcVoidFunction<HttpServletRequest, HttpServletResponse, SimpleToken> success;
    /**
     * When null, a denial is rethrown out of preHandle. When set, it receives the denial and
     * preHandle returns false.
     */
    AbcVoidFunction<HttpServletRequest, HttpServletResponse, Throwable> error;

    public HeimdallAuthorizeInterceptor(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Without a HandlerMethod there are no method annotations to inspect, so all checks are
        // skipped.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        String method = request.getMethod();
        String uri = request.getRequestURI();
        // OPTIONS request ignore
        if (method.equalsIgnoreCase(HttpMethod.OPTIONS.name())) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        // 判断方法上面有没有注解,有注解基于注解拦截，没注解基于路径匹配拦截
        String annotationName = getAnyAnnotationsName(handlerMethod);
        if (null == annotationName) {

            // 获取配置文件
            HeimdallProperties config = ConfigManager.getConfig();
            // 拦截器判断
            boolean enabled = config.getAuthority().isEnabled();
            // When disabled, no token is looked up and nothing is stored in
            // CurrentTokenContextHolder.
            if (!enabled) {
                log.warn("[HeimdallAuthorizeInterceptor::preHandle]::  Attention: The authorization interceptor was disabled ");
                return true;
            }
            List<String> includePatterns = config.getAuthority().getIncludes();
            List<String> excludePatterns = config.getAuthority().getExcludes();

            // 判断是否匹配排除路径
            boolean matchExclude = PATH_UTIL.isMatch(excludePatterns, uri);
            if (matchExclude) {
                log.debug("[HeimdallAuthorizeInterceptor::preHandle exclude patterns matched]::method = [{}], uri = [{}]", method, uri);
                return true;
            }
            // 获取当前已登陆用户
            SimpleToken currentToken = authorizationManager.getAuthenticationManager().getCurrentToken(false);
            // 设置上下文持有器的属性,Set the attributes of the ThreadLocal context holder("currentToken" -> currentToken)
            CurrentTokenContextHolder.setCurrentToken(currentToken);

            // 判断拦截路径并执行拦截逻辑
            // 判断是否匹配包含路径
            boolean matchInclude = PATH_UTIL.isMatch(includePatterns, uri);
            if (matchInclude) {
                log.debug("[HeimdallAuthorizeInterceptor::preHandle]::Authorization rules were matched . resource = [{}:{}]", method, uri);
                try {
                    // A missing token on an included URI goes through the same catch path as a
                    // refused permission.
                    if (null == currentToken) {
                        throw new HeimdallUnauthenticatedException();
                    }
                    // 判断路径权限
                    authorizationManager.isAuthorized(currentToken.getDetails(),method , uri,true);
                    log.debug("[HeimdallAuthorizeInterceptor::preHandle]:: Access permitted. resource = [{}:{}], user = [{}]", method, uri, currentToken.getDetails());
                    // 授权通过执行回调
                    if(null != success){
                        success.accept(request,response,currentToken);
                    }
                } catch (Throwable throwable) {
                    log.debug("[HeimdallAuthorizeInterceptor::preHandle]:: Remove all data from ThreadLocal of AuthSecurityUtil when authorization exception occurs");
                    log.warn("[HeimdallAuthorizeInterceptor::preHandle]:: Access Denied. resource = [{}:{}],error = {}", method, uri,throwable.getMessage());
                    // 授权异常如果错误没绑定回调函数，抛出异常回到拦截器之前执行
                    // 如果绑定,执行回调吃掉错误
                    if(null == error){
                        throw throwable;
                    }else{
                        // The error is consumed and the request ends here: the handler is not run.
                        error.accept(request,response,throwable);
                        return false;
                    }
                }
            }

            } else {
            // Nothing is checked or stored here; the request is left to the annotation-based
            // checks.
            log.info("[HeimdallAuthorizeInterceptor::preHandle]::Annotation: [@{}] is detected with method:[{}], and the path based authorization function will be ignored.Annotation=[{}] authorization will be activated.", annotationName, handlerMethod.getMethod(), annotationName);
        }

        // A denied request has thrown, or has ended after the error callback, before this point.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        log.debug("[afterCompletion]::request [{}:{}]",request.getMethod(),request.getRequestURI());
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView){

        log.debug("[postHandle]::request [{}:{}]",request.getMethod(),request.getRequestURI());
    }


    /**
     * Tests annotations in a fixed order and returns the first match. For example, a method
     * carrying both RequiresUser and RequiresRole yields "RequiresUser". Only annotations that
     * hasMethodAnnotation finds on the handler method are considered.
     */
    static private String getAnyAnnotationsName(HandlerMethod method) {
        if (method.hasMethodAnnotation(RequiresUser.class)) {
            return RequiresUser.class.getSimpleName();
        } else if (method.hasMethodAnnotation(RequiresRole.class)) {
            return RequiresRole.class.getSimpleName();
        } else if (method.hasMethodAnnotation(RequiresRoles.class)) {
            return RequiresRoles.class.getSimpleName();
        } else if (method.hasMethodAnnotation(RequiresPermission.class)) {
            return RequiresPermission.class.getSimpleName();
        } else if (method.hasMethodAnnotation(RequiresPermissions.class)) {
            return RequiresPermissions.class.getSimpleName();
        }
        return null;
    }

    static private boolean isAnyAnnotationsExist(HandlerMethod method) {
        return method.hasMethodAnnotation(RequiresUser.class)
                || method.hasMethodAnnotation(RequiresRole.class)
                || method.hasMethodAnnotation(RequiresRoles.class)
                || method.hasMethodAnnotation(RequiresPermission.class)
                || method.hasMethodAnnotation(RequiresPermissions.class);
    }

    public AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }

    public HeimdallAuthorizeInterceptor setAuthorizationManager(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
        return this;
    }

    /**
     * Returns this for chaining, and a later call replaces the earlier callback.
     */
    public HeimdallAuthorizeInterceptor onSuccess( AbcVoidFunction<HttpServletRequest,HttpServletResponse,SimpleToken> success) {
        this.success = success;
        return this;
    }
    /**
     * Setting this changes a denial from a thrown exception into a callback, after which the
     * request ends without running the handler.
     */
    public HeimdallAuthorizeInterceptor onError( AbcVoidFunction<HttpServletRequest,HttpServletResponse,Throwable>  error) {
        this.error = error;
        return this;
    }

}
