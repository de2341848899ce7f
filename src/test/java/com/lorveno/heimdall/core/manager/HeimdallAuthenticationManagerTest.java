/*
 * Drives the authentication manager through a mock servlet request bound to the current thread.
 * TestSupport.bind installs a request whose header carries a token id, or none, and returns the
 * mock response. The manager reads that request to find the current token and writes its cookie to
 * the response. The tests cover login, where the token is read from, expiry and renewal, logout
 * and the kick calls, listing and paging, and listener dispatch. The configuration is shared with
 * the manager, so it is reset before each test and changed inside tests to switch behaviour.
 */
package com.lorveno.heimdall.core.manager;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static com.lorveno.heimdall.TestSupport.bind;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.ResolveTokenOptions;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.listener.AuthEventListener;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.store.TokenStore;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class HeimdallAuthenticationManagerTest {

    private HeimdallProperties config;
    private HeimdallAuthenticationManager manager;
    private TokenStore store;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        manager = TestSupport.sessionManager();
        store = manager.getTokenStore();
    }

    @AfterEach
    void tearDown() {
        // RequestContextHolder keeps the request per thread, so without this reset a bound request
        // would carry into the next test on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void loginStoresTheTokenSetsTheCookieAndFiresOnLogin() {
        TestSupport.RecordingListener listener = new TestSupport.RecordingListener("rec");
        manager.getListeners().add(listener);
        // Binding an empty request gives login a response to write the cookie to.
        MockHttpServletResponse response = bind(null);

        String id = manager.login(ALICE, Duration.ofMinutes(5));

        SimpleToken stored = store.getToken(id);
        assertThat(stored.getDetails()).isEqualTo(ALICE);
        // The lifetime passed to login becomes exp minus iat in milliseconds: five minutes gives
        // 300000.
        assertThat(stored.getExp() - stored.getIat()).isEqualTo(Duration.ofMinutes(5).toMillis());
        // The HeToken cookie carries the id, and its Max-Age is the same five minutes in seconds,
        // 300.
        assertThat(response.getHeader("Set-Cookie"))
                .startsWith("HeToken=" + id).contains("Path=/", "Max-Age=300", "HttpOnly", "SameSite=Lax");
        assertThat(listener.events).containsExactly("login:alice");
    }

    @Test
    void currentTokenIsReadFromHeaderCookieAndPrefix() {
        bind(null);
        String id = manager.login(ALICE);

        bind(id);
        // With true a missing user throws, and with false the call returns null or false instead,
        // as the next test shows.
        assertThat(manager.getCurrentUser(true)).isEqualTo(ALICE);
        assertThat(manager.isAuthenticated(true)).isTrue();

        // the cookie is read when the header is absent
        bindCookie(id);
        assertThat(manager.getCurrentToken(true).getId()).isEqualTo(id);

        // HEADER alone ignores the cookie, COOKIE alone ignores the header
        config.getToken().setTokenFrom(ResolveTokenOptions.HEADER);
        // The request bound by bindCookie is still in place, so HEADER finds nothing and false
        // yields null rather than an exception.
        assertThat(manager.getCurrentToken(false)).isNull();
        config.getToken().setTokenFrom(ResolveTokenOptions.COOKIE);
        bind(id);
        assertThat(manager.getCurrentToken(false)).isNull();

        config.getToken().setTokenFrom(ResolveTokenOptions.ALL);
        // With a prefix set, the header holds the prefix, a space and the id, and lookup still
        // finds the token by its id.
        config.getToken().setTokenPrefix("Bearer");
        bind("Bearer " + id);
        assertThat(manager.getCurrentToken(true).getId()).isEqualTo(id);
    }

    @Test
    void missingUnknownOrExpiredTokenIsUnauthenticated() {
        bind(null);
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallUnauthenticatedException.class);
        assertThat(manager.isAuthenticated(false)).isFalse();

        bind("no-such-token");
        assertThatThrownBy(() -> manager.getCurrentUser(true)).isInstanceOf(HeimdallUnauthenticatedException.class);

        bind(null);
        String id = manager.login(ALICE);
        // Moving exp into the past on the stored token expires it without waiting, and the manager
        // then treats it as absent.
        store.getToken(id).setExp(System.currentTimeMillis() - 1);
        bind(id);
        assertThat(manager.getCurrentUser(false)).isNull();
        assertThatThrownBy(() -> manager.getCurrentToken(true)).isInstanceOf(HeimdallUnauthenticatedException.class);
    }

    @Test
    void renewalMovesExpiryOnlyWhenSwitchedOn() {
        bind(null);
        String id = manager.login(ALICE, Duration.ofSeconds(10));
        bind(id);

        long exp = manager.getCurrentToken(true).getExp();
        // Without renewal the expiry stays where login set it, at most ten seconds from now.
        assertThat(exp).isLessThanOrEqualTo(System.currentTimeMillis() + 10_000);

        config.getToken().setRenewal(true);
        // With renewal on, reading the token pushes exp to the configured timeout, in seconds,
        // from now. The 5000 ms margin allows for time spent during the test.
        assertThat(manager.getCurrentToken(true).getExp())
                .isGreaterThan(System.currentTimeMillis() + config.getToken().getTimeout() * 1000 - 5_000);
    }

    @Test
    void logoutAndKicksRemoveTokensAndFireEvents() {
        // Five tokens per principal lets alice's three logins below exist side by side.
        config.getToken().setMaximumTokens(5);
        TestSupport.RecordingListener listener = new TestSupport.RecordingListener("rec");
        manager.addListener(listener);
        bind(null);
        String first = manager.login(ALICE);
        String second = manager.login(ALICE);
        String third = manager.login(ALICE);
        String bobs = manager.login(BOB);
        // The login events are dropped so only logout and kick events are asserted.
        listener.events.clear();

        bind(first);
        assertThat(manager.logout().getId()).isEqualTo(first);
        assertThat(store.getToken(first)).isNull();
        assertThat(manager.kickToken(second).getId()).isEqualTo(second);
        // A second kick of the same id finds nothing, returns null and fires no event.
        assertThat(manager.kickToken(second)).isNull();
        // Only third is left for alice at this point, so the count is one.
        assertThat(manager.kickPrincipalTokens(ALICE)).isEqualTo(1);
        assertThat(store.getToken(third)).isNull();
        // Only bob's token remains in the shop app, so one token is kicked.
        assertThat(manager.kickAppActiveTokens("shop")).isEqualTo(1);
        assertThat(store.getToken(bobs)).isNull();

        // Logout fires a kick before the logout event. kickPrincipalTokens fires one principalKick
        // carrying the count, and kickAppActiveTokens fires nothing.
        assertThat(listener.events).containsExactly("kick:alice", "logout:alice", "kick:alice", "principalKick:alice:1");
    }

    @Test
    void tokenQueriesListCountAndPage() throws InterruptedException {
        config.getToken().setMaximumTokens(5);
        bind(null);
        String first = manager.login(ALICE);
        // The pauses give each login its own issue time, so the newest-first order asserted below
        // is fixed.
        Thread.sleep(2);
        String second = manager.login(ALICE);
        Thread.sleep(2);
        String bobs = manager.login(BOB);
        manager.login(new UserDetails("other", "erin"));

        assertThat(ids(manager.getPrincipalTokens(ALICE))).containsExactlyInAnyOrder(first, second);
        assertThat(manager.getActiveTokens()).hasSize(4);
        // Erin's token belongs to the other app and is left out. The shop tokens come newest
        // first: bobs, then second, then first.
        assertThat(ids(manager.getActiveTokens("shop"))).containsExactly(bobs, second, first);
        assertThat(store.getActiveTokensCount()).isEqualTo(4);

        // With 2 and 2, the three shop tokens split into pages of two. The second page holds only
        // the oldest, first, while the total still counts all three.
        var page = store.getActiveTokensPage("shop", 2, 2);
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(ids(page.getItems())).containsExactly(first);
        assertThat(store.getActiveTokensPage(1, 10).getItems()).hasSize(4);
        assertThat(store.getActiveTokensPage("none", 1, 10).getItems()).isEmpty();
    }

    @Test
    void everyListenerHearsTheEventsEvenWhenOneFails() {
        // The listener added first throws on login, and the one added after it must still receive
        // every event.
        AuthEventListener failing = new TestSupport.RecordingListener("failing") {
            @Override
            public void onLogin(SimpleToken token) {
                throw new IllegalStateException("listener failed");
            }
        };
        TestSupport.RecordingListener listener = new TestSupport.RecordingListener("rec");
        manager.getListeners().add(failing);
        manager.getListeners().add(listener);
        bind(null);

        String id = manager.login(BOB);
        manager.kickToken(id);
        manager.login(BOB);
        manager.kickPrincipalTokens(BOB);

        assertThat(listener.events).containsExactly("login:bob", "kick:bob", "login:bob", "principalKick:bob:1");
    }

    /**
     * Puts the id only in the HeToken cookie, with no header, and binds that request to the
     * thread.
     */
    private static void bindCookie(String id) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("HeToken", id));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
    }

    private static List<String> ids(Collection<SimpleToken> tokens) {
        return tokens.stream().map(SimpleToken::getId).toList();
    }
}
