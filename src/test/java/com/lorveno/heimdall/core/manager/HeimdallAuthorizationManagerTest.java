/*
 * Checks the authorization manager built from the Redis-backed authorization store and the session
 * authentication manager from TestSupport. Redis is flushed first so authorities cached by earlier
 * tests do not leak in. Each check is reported to the listener as outcome, principal, method and
 * path. The boolean argument decides whether a refusal throws HeimdallUnauthorizedException or
 * returns false.
 */
package com.lorveno.heimdall.core.manager;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static com.lorveno.heimdall.TestSupport.CAROL;
import static com.lorveno.heimdall.TestSupport.DAVE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;

class HeimdallAuthorizationManagerTest {

    private HeimdallAuthorizationManager manager;
    private TestSupport.RecordingListener listener;

    @BeforeEach
    void setUp() {
        TestSupport.resetConfig();
        TestSupport.flushRedis();
        manager = new HeimdallAuthorizationManager(TestSupport.authorizationStore(), TestSupport.sessionManager());
        listener = new TestSupport.RecordingListener("rec");
        manager.getListeners().add(listener);
    }

    @AfterEach
    void tearDown() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void currentUserIsAuthorizedByTheAppRules() {
        TestSupport.bind(null);
        String id = manager.getAuthenticationManager().login(BOB);
        TestSupport.bind(id);

        // With no user argument the manager checks the user of the bound request, here bob.
        assertThat(manager.isAuthorized("GET", "/orders/7", true)).isTrue();
        assertThat(manager.isAuthorized("GET", "/admin/users", false)).isFalse();
        assertThat(listener.events).containsExactly("ACCEPTED:bob:GET /orders/7", "DENIED:bob:GET /admin/users");
    }

    @Test
    void eachOutcomeIsReportedAndThrownOrReturned() {
        // The expected rules: alice may DELETE under /admin, carol may GET but not POST /orders/7,
        // and bob may not reach /admin.
        assertThat(manager.isAuthorized(ALICE, "DELETE", "/admin/users", true)).isTrue();
        assertThat(manager.isAuthorized(CAROL, "GET", "/orders/7", true)).isTrue();
        assertThat(manager.isAuthorized(CAROL, "POST", "/orders/7", false)).isFalse();
        assertThatThrownBy(() -> manager.isAuthorized(BOB, "GET", "/admin/users", true))
                .isInstanceOf(HeimdallUnauthorizedException.class);
        // Dave has no authorities of his own. This is reported as USER_RULE_EMPTY and refused, so
        // with true it throws.
        assertThatThrownBy(() -> manager.isAuthorized(DAVE, "GET", "/orders/7", true))
                .isInstanceOf(HeimdallUnauthorizedException.class);
        // Erin's app, open, has no rules at all. This is reported as APP_RULE_EMPTY and the
        // request is allowed.
        assertThat(manager.isAuthorized(new UserDetails("open", "erin"), "GET", "/anything", true)).isTrue();

        assertThat(listener.events).containsExactly(
                "ACCEPTED:alice:DELETE /admin/users",
                "ACCEPTED:carol:GET /orders/7",
                "DENIED:carol:POST /orders/7",
                "DENIED:bob:GET /admin/users",
                "USER_RULE_EMPTY:dave:GET /orders/7",
                "APP_RULE_EMPTY:erin:GET /anything");
    }
}
