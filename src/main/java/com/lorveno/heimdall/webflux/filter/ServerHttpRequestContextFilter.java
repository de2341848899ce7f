/*
 * Stores the exchange's request and response in the thread-local slots of
 * WebFluxContextThreadLocalUtil, then passes the exchange down the filter chain and clears both
 * slots once the chain's Mono terminates. With highest precedence it runs ahead of other ordered
 * filters, so later code on the same thread can read the pair through the util.
 */
package com.lorveno.heimdall.webflux.filter;

import com.lorveno.heimdall.webflux.web.WebFluxContextThreadLocalUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Order(Ordered.HIGHEST_PRECEDENCE)
public class ServerHttpRequestContextFilter implements WebFilter {
    private static final Logger log = LoggerFactory.getLogger(ServerHttpRequestContextFilter.class);
    @NonNull
    @Override
    public Mono<Void> filter(@NonNull ServerWebExchange exchange, @NonNull WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        log.debug("[filter] Set Request and response Context: RequestId = [{}]", request.getId());
        //设置request当前线程上下文
        WebFluxContextThreadLocalUtil.setRequest(request);
        //设置response当前线程上下文
        WebFluxContextThreadLocalUtil.setResponse(response);
        // doFinally fires on completion, error and cancellation alike, so the clear happens
        // whichever way the downstream chain ends.
        return chain.filter(exchange).doFinally(r -> {
            log.debug("[filter]doFinally Clear all Context. SignalType = [{}], RequestId: = [{}]",
                    r.name(), request.getId());
            //清理当前线程的request和response上下文
            WebFluxContextThreadLocalUtil.remove();
        });
    }
}
