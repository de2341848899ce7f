/*
 * Supplies the details of the current token to WebFlux controller parameters annotated with
 * @CurrentUserDetails, reading them from the authentication manager when the argument is resolved.
 * supportsParameter picks the parameters, and resolveArgument returns the details wrapped in a
 * Mono.
 */
package com.lorveno.heimdall.boot.webflux.resolver;

import com.lorveno.heimdall.core.annotation.CurrentUserDetails;
import com.lorveno.heimdall.core.manager.AuthenticationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class CurrentUserDetailsRequestArgumentResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(CurrentUserDetailsRequestArgumentResolver.class);

    private final AuthenticationManager authenticationManager;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Only parameters carrying @CurrentUserDetails are handed to resolveArgument.
        return parameter.hasParameterAnnotation(CurrentUserDetails.class);
    }

    @Override
    public Mono<Object> resolveArgument(@SuppressWarnings("NullableProblems") MethodParameter parameter, @SuppressWarnings("NullableProblems") BindingContext bindingContext, @SuppressWarnings("NullableProblems") ServerWebExchange exchange) {
        CurrentUserDetails currentUserDetailsAnno = parameter.getParameterAnnotation(CurrentUserDetails.class);
        if (null != currentUserDetailsAnno) {
            // Details are read straight from the token returned by getCurrentToken(true);
            // Mono.justOrEmpty turns null details into an empty Mono.
            return Mono.justOrEmpty(authenticationManager.getCurrentToken(true).getDetails());
        }
        // Reached only if resolveArgument is called for a parameter lacking the annotation, which
        // supportsParameter would have rejected.
        return Mono.empty();
    }

    public CurrentUserDetailsRequestArgumentResolver(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
}
