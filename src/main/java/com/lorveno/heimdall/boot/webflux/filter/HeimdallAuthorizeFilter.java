/*
 * Guards WebFlux requests by checking the current token's details against the request method and
 * path whenever authority checks are enabled in the configuration. The path must match the
 * configured include patterns and not the exclude patterns. An optional success callback runs
 * after a passed check. An optional error callback takes over when any Throwable is raised.
 * Callbacks and the authorization manager are set through the fluent setters before the filter
 * handles traffic.
 */
package com.lorveno.heimdall.boot.webflux.filter;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.fuction.AbcVoidFunction;
import com.lorveno.heimdall.core.manager.AuthorizationManager;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.PathUtil;
import com.lorveno.heimdall.webflux.function.AbcMonoVoidFunction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class HeimdallAuthorizeFilter implements WebFilter {

    private static final Logger log = LoggerFactory.getLogger(HeimdallAuthorizeFilter.class);
    /**
     * 默认静态资源
     */
    public static final String[] DEFAULT_STATIC_RESOURCE = {"/static/**", "/images/**", "/css/**", "/js/**", "/favicon*", "/error*"};

    /**
     * Authorization manager
     */
    private AuthorizationManager authorizationManager;

    /**
     * Path Matcher tool
     */
    private static final PathUtil PATH_UTIL = new PathUtil();

    /**
     * success function
     * input
     *  - ServerWebExchange, WebFilterChain
     *  - current SimpleToken
     */
    private AbcMonoVoidFunction<ServerWebExchange, WebFilterChain, SimpleToken> success;

    /**
     * error function
     * input
     *  - ServerWebExchange, WebFilterChain
     *  - throwable
     * output
     *  - Void
     */
    private AbcVoidFunction<ServerWebExchange, WebFilterChain, Throwable> error;


    /**
     * The success and error callbacks start unset, so by default a failure is rethrown and a pass
     * just continues the chain.
     */
    public HeimdallAuthorizeFilter(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    /**
     * Runs once per request; the returned Mono completes when the rest of the chain does, or at
     * once after an error callback has handled a failure.
     */
    @NonNull
    @Override
    @SuppressWarnings("Duplicates")
    public Mono<Void> filter(@NonNull ServerWebExchange exchange, @NonNull WebFilterChain chain) {

        ServerHttpRequest request = exchange.getRequest();
        // CORS preflight requests pass straight through before any configuration is read, so they
        // never need a token.
        if (request.getMethodValue().equalsIgnoreCase(HttpMethod.OPTIONS.name())) {
            return chain.filter(exchange);
        }
        String method = request.getMethodValue();
        // Only the path is matched and authorized; the query string is not part of it.
        String uri = request.getURI().getPath();

        // Configuration is read on every request rather than cached in the filter, so the enabled
        // flag and the pattern lists are looked up fresh each time.
        HeimdallProperties config = ConfigManager.getConfig();
        boolean enabled = config.getAuthority().isEnabled();
        List<String> includePatterns = config.getAuthority().getIncludes();
        List<String> excludePatterns = config.getAuthority().getExcludes();

        try {
            if (enabled) {
                // A path has to satisfy the include patterns and also escape the exclude patterns,
                // so an exclude entry overrides an include entry for the same path.
                if (PATH_UTIL.isMatch(includePatterns, uri) && !PATH_UTIL.isMatch(excludePatterns, uri)) {
                    log.info("[AuthWebFluxFilter.filter]::Authorization rules matched. uri= [{}]", uri);
                    // The token is fetched only for protected paths, so unprotected paths never
                    // touch the authentication manager.
                    SimpleToken currentToken = authorizationManager.getAuthenticationManager().getCurrentToken(true);

                    // The boolean result is not used; a denial only stops the request if it
                    // surfaces as a Throwable into the catch block below.
                    authorizationManager.isAuthorized(currentToken.getDetails(), method, uri, true);

                    // 执行成功方法
                    if (null != success) {
                        // Receives the exchange and chain along with the token that passed, but
                        // the chain below still runs afterwards.
                        success.accept(exchange, chain, currentToken);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // With an error callback, the chain is not continued and an empty Mono is returned, so
            // the response is whatever the callback wrote.
            if (null != error) {
                // 执行失败方法
                error.accept(exchange, chain, throwable);
                return Mono.empty();
            } else {
                // Without a callback the Throwable leaves filter() synchronously rather than as an
                // error signal in the returned Mono.
                throw throwable;
            }
        }

        log.info("[AuthWebFluxFilter.filter]:: No authorization rule matched. uri= [{}]", uri);
        // doFinally logs the terminating signal type and request id whether the chain completes,
        // errors or is cancelled.
        return chain.filter(exchange).doFinally(r -> log.info("[filter]doFinally Clear all Context. SignalType = [{}], RequestId: = [{}]", r.name(), request.getId()));
    }

    public AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }

    public HeimdallAuthorizeFilter setAuthorizationManager(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
        return this;
    }

    /**
     * Stores the callback run after a passed check; passing null turns it off.
     */
    public HeimdallAuthorizeFilter onSuccess(AbcMonoVoidFunction<ServerWebExchange, WebFilterChain, SimpleToken> success) {
        this.success = success;
        return this;
    }

    /**
     * Stores the handler for failures; passing null restores rethrowing.
     */
    public HeimdallAuthorizeFilter onError(AbcVoidFunction<ServerWebExchange, WebFilterChain, Throwable> error) {
        this.error = error;
        return this;
    }
}
