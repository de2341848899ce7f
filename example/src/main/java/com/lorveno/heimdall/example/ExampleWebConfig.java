/*
 * Hooks Heimdall into Spring MVC. It registers two interceptors built on the authorization
 * manager, which check access before a handler runs, and two argument resolvers built on the
 * authentication manager. Both managers are the beans from ExampleApplication, so the checks and
 * the resolvers share one token store and one authorization store.
 */
package com.lorveno.heimdall.example;

import com.lorveno.heimdall.boot.web.interceptor.HeimdallAuthorizeAnnotationInterceptor;
import com.lorveno.heimdall.boot.web.interceptor.HeimdallAuthorizeInterceptor;
import com.lorveno.heimdall.boot.web.resolver.CurrentTokenRequestArgumentResolver;
import com.lorveno.heimdall.boot.web.resolver.CurrentUserDetailsRequestArgumentResolver;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthorizationManager;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the path and annotation interceptors and the argument resolvers.
 */
@Configuration
public class ExampleWebConfig implements WebMvcConfigurer {

    private final HeimdallAuthenticationManager authenticationManager;

    private final HeimdallAuthorizationManager authorizationManager;

    public ExampleWebConfig(HeimdallAuthenticationManager authenticationManager,
                            HeimdallAuthorizationManager authorizationManager) {
        this.authenticationManager = authenticationManager;
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Spring MVC calls preHandle in registration order, so this interceptor runs first. If it
        // rejects the request, the annotation interceptor is never reached.
        registry.addInterceptor(new HeimdallAuthorizeInterceptor(authorizationManager));
        registry.addInterceptor(new HeimdallAuthorizeAnnotationInterceptor(authorizationManager));
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Spring consults custom resolvers after its built-in ones, so these apply only to
        // parameters that no built-in resolver claims.
        resolvers.add(new CurrentTokenRequestArgumentResolver(authenticationManager));
        resolvers.add(new CurrentUserDetailsRequestArgumentResolver(authenticationManager));
    }
}
