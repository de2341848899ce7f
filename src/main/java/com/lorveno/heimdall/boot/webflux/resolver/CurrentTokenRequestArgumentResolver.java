/*
 * Supplies the current SimpleToken to WebFlux controller parameters annotated with @CurrentToken,
 * taking it from the authentication manager at resolution time. supportsParameter selects the
 * parameters, and resolveArgument wraps the token in a Mono.
 */
package com.lorveno.heimdall.boot.webflux.resolver;

import com.lorveno.heimdall.core.annotation.CurrentToken;
import com.lorveno.heimdall.core.manager.AuthenticationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.reactive.BindingContext;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class CurrentTokenRequestArgumentResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(CurrentTokenRequestArgumentResolver.class);

    private final AuthenticationManager authenticationManager;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Only parameters carrying @CurrentToken are handed to resolveArgument.
        return parameter.hasParameterAnnotation(CurrentToken.class);
    }

    @Override
    public Mono<Object> resolveArgument(@SuppressWarnings("NullableProblems") MethodParameter parameter, @SuppressWarnings("NullableProblems") BindingContext bindingContext, @SuppressWarnings("NullableProblems") ServerWebExchange exchange) {
        CurrentToken currentTokenAnno = parameter.getParameterAnnotation(CurrentToken.class);
        if (null != currentTokenAnno) {
            // Mono.justOrEmpty gives an empty Mono instead of failing when the manager returns
            // null.
            return Mono.justOrEmpty(authenticationManager.getCurrentToken(true));
        }
        // Reached only if resolveArgument is called for a parameter that supportsParameter would
        // have rejected.
        return Mono.empty();
    }

    public CurrentTokenRequestArgumentResolver(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
}
