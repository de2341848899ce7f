/*
 * Runs ShopApi on a WebTestClient bound to the controller, with a request-context filter ahead of
 * HeimdallAuthorizeFilter and WebFlux resolvers for the current token and user. All of this is
 * rebuilt in setUp for each test. The tests cover the filter's callbacks, how it behaves without
 * callbacks, and the excludes, includes and enabled settings.
 */
package com.lorveno.heimdall.boot.webflux;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.ShopApi;
import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.boot.webflux.filter.HeimdallAuthorizeFilter;
import com.lorveno.heimdall.boot.webflux.resolver.CurrentTokenRequestArgumentResolver;
import com.lorveno.heimdall.boot.webflux.resolver.CurrentUserDetailsRequestArgumentResolver;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthorizationManager;
import com.lorveno.heimdall.core.token.store.MemoryCachedTokenStore;
import com.lorveno.heimdall.webflux.filter.ServerHttpRequestContextFilter;
import com.lorveno.heimdall.webflux.web.WebFluxContextThreadLocalUtil;
import com.lorveno.heimdall.webflux.web.WebFluxWebContextHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

class HeimdallWebFluxTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();
    private HeimdallProperties config;
    private HeimdallAuthorizeFilter filter;
    private WebTestClient client;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        config.getAuthority().setExcludes(List.of("/public/**"));
        TestSupport.flushRedis();
        HeimdallAuthenticationManager authenticationManager =
                new HeimdallAuthenticationManager(new MemoryCachedTokenStore(), new WebFluxWebContextHolder());
        // A new filter is built for each test, so callbacks set in one test never reach the other.
        filter = new HeimdallAuthorizeFilter(
                new HeimdallAuthorizationManager(TestSupport.authorizationStore(), authenticationManager));
        // Web filters run in the order given, so the context filter wraps the authorize filter.
        client = WebTestClient.bindToController(new ShopApi(authenticationManager))
                .webFilter(new ServerHttpRequestContextFilter(), filter)
                .argumentResolvers(resolvers -> {
                    resolvers.addCustomResolver(new CurrentTokenRequestArgumentResolver(authenticationManager));
                    resolvers.addCustomResolver(new CurrentUserDetailsRequestArgumentResolver(authenticationManager));
                })
                .build();
    }

    private String login(String user) {
        // The default settings add SameSite=Lax to the token cookie, which this pattern checks.
        return client.post().uri("/public/login?user=" + user).exchange()
                .expectStatus().isOk()
                .expectHeader().valueMatches("Set-Cookie", "HeToken=.*SameSite=Lax")
                .expectBody(String.class).returnResult().getResponseBody();
    }

    private WebTestClient.ResponseSpec get(String token, String path) {
        return client.get().uri(path).header("HeToken", token).exchange();
    }

    @Test
    void pathFilterCallsItsCallbacksAndResolversGiveTheCurrentUser() {
        filter.onSuccess((exchange, chain, token) -> {
            heard.add("success:" + token.getDetails().getUserId());
            // The success callback returns an empty Mono, yet the handler still runs, as the
            // "bob/bob" body below shows.
            return Mono.empty();
        }).onError((exchange, chain, error) -> {
            heard.add("error:" + error.getClass().getSimpleName());
            // The filter leaves the status to the callback; this one picks 401 for a missing login
            // and 403 for any other denial.
            exchange.getResponse().setStatusCode(error instanceof HeimdallUnauthenticatedException
                    ? HttpStatus.UNAUTHORIZED : HttpStatus.FORBIDDEN);
        });
        String bob = login("bob");

        get(bob, "/orders/1").expectStatus().isOk();
        get(bob, "/admin/panel").expectStatus().isForbidden();
        client.get().uri("/orders/1").exchange().expectStatus().isUnauthorized();
        get(bob, "/orders/token").expectBody(String.class).isEqualTo(bob + "/bob");

        // Four requests give four entries in request order; the final success comes from the
        // /orders/token call.
        assertThat(heard).containsExactly("success:bob", "error:HeimdallUnauthorizedException",
                "error:HeimdallUnauthenticatedException", "success:bob");
        // After the exchanges no request is left bound to the test's thread.
        assertThat(WebFluxContextThreadLocalUtil.getRequest()).isNull();
    }

    @Test
    void pathFilterFailsWithoutCallbacksAndSkipsExcludedOrDisabledPaths() {
        // With no callbacks set and no exception handler in this client, bob's denial on
        // /admin/panel ends as a 5xx error rather than 403.
        String bob = login("bob");
        get(bob, "/admin/panel").expectStatus().is5xxServerError();

        config.getAuthority().setIncludes(List.of("/orders/**"));
        client.get().uri("/admin/panel").exchange().expectStatus().isOk();

        config.getAuthority().setIncludes(List.of("/**"));
        config.getAuthority().setEnabled(false);
        // Turning checks off lets the request through even though includes cover every path.
        client.get().uri("/admin/panel").exchange().expectStatus().isOk();
    }
}
