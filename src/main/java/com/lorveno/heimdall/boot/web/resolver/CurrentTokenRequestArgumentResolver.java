/*
 * Spring MVC argument resolver that fills controller parameters annotated with CurrentToken with
 * the result of AuthenticationManager.getCurrentToken(true). Spring calls resolveArgument only for
 * parameters that supportsParameter accepted, so the null-annotation branch is reached only
 * through a direct call. The token is looked up for each parameter, separately from whatever
 * HeimdallAuthorizeInterceptor stored in CurrentTokenContextHolder.
 */
package com.lorveno.heimdall.boot.web.resolver;

import com.lorveno.heimdall.core.annotation.CurrentToken;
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

public class CurrentTokenRequestArgumentResolver implements HandlerMethodArgumentResolver {


    private static final Logger log = LoggerFactory.getLogger(CurrentTokenRequestArgumentResolver.class);


    private final AuthenticationManager authenticationManager;

    @Override
    public boolean supportsParameter(MethodParameter methodParameter) {
        // Matches on the annotation alone, whatever the parameter's declared type.
        return methodParameter.hasParameterAnnotation(CurrentToken.class);
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer,@NonNull NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) {
        CurrentToken currentTokenAnno = methodParameter.getParameterAnnotation(CurrentToken.class);

        if(null != currentTokenAnno){
            HttpServletRequest request = nativeWebRequest.getNativeRequest(HttpServletRequest.class);
            // Without an underlying HttpServletRequest, resolution fails with HeimdallException
            // and the manager is not called.
            if(null == request){
                log.warn("Resolve Argument error, it is not  a HttpServletRequest method");
                throw new HeimdallException("Resolve Argument error, it is not  a HttpServletRequest method,@CurrentToken applies only to Controller");
            }
            // Passes true, whereas the path interceptor's lookup passes false; the result is
            // returned as it is.
            return authenticationManager.getCurrentToken(true);
        }
        return null;
    }

    public CurrentTokenRequestArgumentResolver(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
}
