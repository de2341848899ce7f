/*
 * Stores and reads the current SimpleToken as a request-scoped attribute through Spring's
 * RequestContextHolder. Code later in the same request can then reach the token that the path
 * interceptor stored. Both methods need request attributes bound to the current thread; otherwise
 * currentRequestAttributes throws IllegalStateException.
 */
package com.lorveno.heimdall.boot.web.context;

import com.lorveno.heimdall.core.token.SimpleToken;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class CurrentTokenContextHolder {


    public static final String CURRENT_TOKEN_CONTEXT_ATTRIBUTES = "HEIMDALL_CURRENT_TOKEN";


    public static void setCurrentToken(SimpleToken simpleToken) {
        RequestContextHolder.currentRequestAttributes().setAttribute(CurrentTokenContextHolder.CURRENT_TOKEN_CONTEXT_ATTRIBUTES, simpleToken, RequestAttributes.SCOPE_REQUEST);
    }



    public static SimpleToken getCurrentToken() {
        Object o = RequestContextHolder.currentRequestAttributes().getAttribute(CurrentTokenContextHolder.CURRENT_TOKEN_CONTEXT_ATTRIBUTES, RequestAttributes.SCOPE_REQUEST);
        // The cast throws ClassCastException if some other object was stored under this key.
        return null != o ? (SimpleToken) o : null;
    }
}
