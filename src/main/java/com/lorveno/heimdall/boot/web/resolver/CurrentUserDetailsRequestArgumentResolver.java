/*
 * Fills controller parameters annotated with CurrentUserDetails with the result of
 * AuthenticationManager.getCurrentUser(true), looked up for each parameter. It follows the same
 * steps as CurrentTokenRequestArgumentResolver but yields the current user instead of the token.
 * Spring calls resolveArgument only after supportsParameter has accepted the parameter, so the
 * final null return is reached only through a direct call.
 */
package com.lorveno.heimdall.boot.web.resolver;

import com.lorveno.heimdall.core.annotation.CurrentUserDetails;
import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.core.manager.AuthenticationManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 当前用户注入包装器
 * Current User Details resolver
 **/
public class CurrentUserDetailsRequestArgumentResolver implements HandlerMethodArgumentResolver {
    private static final Logger log = LoggerFactory.getLogger(CurrentUserDetailsRequestArgumentResolver.class);


    private final AuthenticationManager authenticationManager;

    @Override
    public boolean supportsParameter(MethodParameter methodParameter) {
        // Matches on the annotation alone, whatever the parameter's declared type.
        return methodParameter.hasParameterAnnotation(CurrentUserDetails.class);
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer, @NonNull NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) {

        CurrentUserDetails currentUserDetails = methodParameter.getParameterAnnotation(CurrentUserDetails.class);

        if (null != currentUserDetails) {
            HttpServletRequest request = nativeWebRequest.getNativeRequest(HttpServletRequest.class);
            // Without an underlying HttpServletRequest, resolution fails with HeimdallException
            // before the manager is asked.
            if (null == request) {
                log.warn("Resolve Argument error, it is not  a HttpServletRequest method");
                throw new HeimdallException("Resolve Argument error, it is not  a HttpServletRequest method,@currentUserDetails applies only to Controller");
            }
            // Passes true, like the token resolver; the returned object is injected into the
            // parameter as it is.
            return authenticationManager.getCurrentUser(true);
        }
        return null;
    }

    /**
     * The manager is fixed at construction, and every resolution goes through it.
     */
    public CurrentUserDetailsRequestArgumentResolver(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
}
