/*
 * Holds static helpers the tests share: fresh global settings, a mock servlet request bound to
 * Spring's RequestContextHolder, and managers wired the way apps wire them. It also gives Redis
 * templates and stores that all go through one lazily made connection factory. The authorization
 * store pairs two such templates with ShopAuthorities, and RecordingListener turns events into
 * strings that assertions can compare.
 */
package com.lorveno.heimdall;

import com.lorveno.heimdall.boot.web.context.ServletWebContextHolder;
import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.MethodAndUrlGrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.SimpleGrantedAuthority;
import com.lorveno.heimdall.core.authorization.provider.AuthorityDataProvider;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.listener.AuthEventListener;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.store.MemoryCachedTokenStore;
import com.lorveno.heimdall.plugins.redis.store.RedisAuthorizationStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Shared test wiring: default settings, a bound servlet request, the test redis-server and a small set of
 * authorities (app "shop": /admin/** for ADMIN, /orders/** for USER or ADMIN; alice is ADMIN, bob is USER,
 * carol may GET /orders/**, dave has none).
 */
public final class TestSupport {

    /**
     * All four users belong to app "shop", the only app for which ShopAuthorities returns path
     * rules.
     */
    public static final UserDetails ALICE = new UserDetails("shop", "alice");
    public static final UserDetails BOB = new UserDetails("shop", "bob");
    public static final UserDetails CAROL = new UserDetails("shop", "carol");
    public static final UserDetails DAVE = new UserDetails("shop", "dave");

    /**
     * Made on the first call to redis() and then reused by every template for the rest of the JVM.
     */
    private static LettuceConnectionFactory connectionFactory;

    private TestSupport() {
    }

    /** Default settings, with the changes the test makes afterwards. */
    public static HeimdallProperties resetConfig() {
        // Replaces the global settings held by ConfigManager with a new default object; the
        // changes a test makes to the returned object are then seen wherever
        // ConfigManager.getConfig() is read, until the next reset.
        HeimdallProperties config = new HeimdallProperties();
        ConfigManager.setConfig(config);
        return config;
    }

    /** Binds a new request, carrying the token in the header when one is given, as Spring MVC does. */
    public static MockHttpServletResponse bind(String headerToken) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (null != headerToken) {
            // The header name is read from the current settings, so a test that renames the token
            // must rename it before calling this.
            request.addHeader(ConfigManager.getConfig().getToken().getName(), headerToken);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // RequestContextHolder keeps this request and response for the calling thread only, and
        // they stay bound until something replaces or resets them.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        return response;
    }

    /** A session manager over a memory store, as a Spring MVC app joins it. */
    public static HeimdallAuthenticationManager sessionManager() {
        // Each call gives a new manager with its own new memory store, so tokens from one manager
        // are not seen by another.
        return new HeimdallAuthenticationManager(new MemoryCachedTokenStore(), new ServletWebContextHolder());
    }

    /**
     * Synchronized so that concurrent callers create a single factory; host and port come from the
     * redis.host and redis.port system properties, defaulting to localhost and 6379.
     */
    public static synchronized LettuceConnectionFactory redis() {
        if (null == connectionFactory) {
            connectionFactory = new LettuceConnectionFactory(System.getProperty("redis.host", "localhost"),
                    Integer.getInteger("redis.port", 6379));
            // afterPropertiesSet must run before the factory hands out connections.
            connectionFactory.afterPropertiesSet();
        }
        return connectionFactory;
    }

    public static void flushRedis() {
        // Removes every key in the selected database, including any that these tests did not
        // write.
        redis().getConnection().serverCommands().flushDb();
    }

    public static <V> RedisTemplate<String, V> template() {
        // Only keys get a string serializer; values keep RedisTemplate's default JDK
        // serialization, and afterPropertiesSet completes the setup before the template is used.
        RedisTemplate<String, V> template = new RedisTemplate<>();
        template.setConnectionFactory(redis());
        template.setKeySerializer(new StringRedisSerializer());
        template.afterPropertiesSet();
        return template;
    }

    public static RedisAuthorizationStore authorizationStore() {
        // Two separate templates are built, each with its value type inferred from the parameter
        // of the store's constructor it fills.
        return new RedisAuthorizationStore(template(), template(), new ShopAuthorities());
    }

    /** The authorities of the test app. */
    public static class ShopAuthorities implements AuthorityDataProvider {

        @Override
        public List<? extends GrantedAuthority> loadUserAuthorities(UserDetails userDetails) {
            // A switch on a string throws NullPointerException for a null user id; any other
            // unknown user, such as dave, falls to the empty list.
            switch (userDetails.getUserId()) {
                case "alice":
                    return List.of(new SimpleGrantedAuthority("ADMIN"), new SimpleGrantedAuthority("USER"));
                case "bob":
                    return List.of(new SimpleGrantedAuthority("USER"));
                case "carol":
                    return List.of(new MethodAndUrlGrantedAuthority("GET", "/orders/**"));
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public Map<String, List<String>> loadAppAuthorities(String appId) {
            // Each path pattern maps to the roles allowed to reach it; any other app id gets an
            // empty map.
            return "shop".equals(appId)
                    ? Map.of("/admin/**", List.of("ADMIN"), "/orders/**", List.of("USER", "ADMIN"))
                    : Map.of();
        }
    }

    /** Records every auth event it hears as a line of text. */
    public static class RecordingListener implements AuthEventListener {

        /**
         * CopyOnWriteArrayList lets request threads add events while the test thread reads them
         * without extra locking.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        private final String name;

        public RecordingListener(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public void onLogin(SimpleToken token) {
            events.add("login:" + token.getDetails().getUserId());
        }

        @Override
        public void onLogout(SimpleToken token) {
            events.add("logout:" + token.getDetails().getUserId());
        }

        @Override
        public void onTokenKick(SimpleToken token) {
            events.add("kick:" + token.getDetails().getUserId());
        }

        @Override
        public void onPrincipalKick(UserDetails userDetails, int count) {
            events.add("principalKick:" + userDetails.getUserId() + ":" + count);
        }

        @Override
        public void onResourceAuthorized(ResourceAuthorizedResultType result, UserDetails userDetails,
                                         String method, String url, boolean isThrowEx) {
            // The result type is printed through its toString, giving lines such as
            // "<result>:bob:GET /orders/1"; isThrowEx is not recorded.
            events.add(result + ":" + userDetails.getUserId() + ":" + method + " " + url);
        }

        @Override
        public Collection<AuthEventListener> getListeners() {
            // Returns no nested listeners.
            return List.of();
        }
    }
}
