/*
 * Checks the Redis-backed authorization store from TestSupport, with Redis flushed before each
 * test. On a miss, authorities are loaded from the data provider and cached under
 * heimdall:userperms:<app>:<principal> and heimdall:appperms:<app>, each with its own lifetime.
 * Put and remove calls change that cache, and each remove-all call deletes only its own kind of
 * key.
 */
package com.lorveno.heimdall.plugins.redis.store;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.authorization.authority.SimpleGrantedAuthority;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.plugins.redis.limiter.RedisPasswordRetryLimiter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedisAuthorizationStoreTest {

    private final RedisTemplate<String, Object> redis = TestSupport.template();
    private RedisAuthorizationStore store;

    @BeforeEach
    void setUp() {
        TestSupport.resetConfig();
        TestSupport.flushRedis();
        store = TestSupport.authorizationStore();
    }

    @Test
    void authoritiesAreLoadedFromTheProviderAndCachedWithTheirTtl() {
        // The double cast lets the returned list be compared with a SimpleGrantedAuthority.
        assertThat((List<Object>) (List<?>) store.getUserAuthorities(BOB)).containsExactly(new SimpleGrantedAuthority("USER"));
        assertThat(store.getAppAuthorities(ALICE)).containsEntry("/admin/**", List.of("ADMIN"));

        // User authorities are cached for 43200 seconds (12 hours) and app rules for 86400 seconds
        // (a day); the ten-second band allows for elapsed time.
        assertThat(redis.getExpire("heimdall:userperms:shop:bob", TimeUnit.SECONDS)).isBetween(43190L, 43200L);
        assertThat(redis.getExpire("heimdall:appperms:shop", TimeUnit.SECONDS)).isBetween(86390L, 86400L);

        // With the provider removed, the results below can only come from the Redis cache.
        store.dataProvider(null);
        assertThat((List<Object>) (List<?>) store.getUserAuthorities(BOB)).containsExactly(new SimpleGrantedAuthority("USER"));
        // Reading by app name finds the same shop rules that were cached through alice, two
        // entries.
        assertThat(store.getAppAuthorities("shop")).hasSize(2);
    }

    @Test
    void putAndRemoveChangeTheCache() {
        // With no provider, reads see only what was put into the cache.
        store.dataProvider(null);
        store.putUserAuthorities(BOB.getPrincipal(), List.of(new SimpleGrantedAuthority("AUDITOR")));
        store.putAppAuthorities("books", Map.of("/books/**", List.of("AUDITOR")));
        assertThat((List<Object>) (List<?>) store.getUserAuthorities(BOB)).containsExactly(new SimpleGrantedAuthority("AUDITOR"));
        assertThat(store.getAppAuthorities("books")).containsOnlyKeys("/books/**");

        // Removal works by app name and principal, or by the user object. Afterwards reads return
        // null, because there is no provider to refill them.
        store.removeUserAuthorities("shop", "bob");
        store.removeAppAuthorities("books");
        assertThat(store.getUserAuthorities(BOB)).isNull();
        assertThat(store.getAppAuthorities("books")).isNull();

        store.putUserAuthorities(ALICE.getPrincipal(), List.of(new SimpleGrantedAuthority("ADMIN")));
        store.removeUserAuthorities(ALICE);
        assertThat(store.getUserAuthorities(ALICE)).isNull();
    }

    @Test
    void removeAllDeletesOnlyItsOwnCache() {
        // Token and limiter keys are created too, so the remove-all calls can be shown to leave
        // them alone.
        new RedisTokenStore(TestSupport.template()).saveToken(SimpleToken.build("t1", 60, BOB));
        new RedisPasswordRetryLimiter(new StringRedisTemplate(TestSupport.redis())).overLimitWhenIncremented("bob");
        store.getUserAuthorities(BOB);
        store.getAppAuthorities("shop");
        // Each removal below takes its key out of this snapshot, and the remaining Redis keys must
        // then match it exactly.
        Set<String> keys = redis.keys("*");

        store.removeAllUserAuthorities();
        keys.remove("heimdall:userperms:shop:bob");
        assertThat(redis.keys("*")).isEqualTo(keys).contains("heimdall:appperms:shop");

        store.removeAllAppAuthorities();
        keys.remove("heimdall:appperms:shop");
        // Token and limiter keys survive both removals.
        assertThat(redis.keys("*")).isEqualTo(keys).anyMatch(k -> k.startsWith("heimdall:tokens:"))
                .anyMatch(k -> k.startsWith("heimdall:limiter:"));
    }
}
