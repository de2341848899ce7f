/*
 * Exercises RedisTokenStore against a live Redis reached through TestSupport. Each test starts
 * from freshly reset shared properties and an emptied database. Tokens are saved through a helper,
 * then checked two ways: by reading key expiry directly through the template, and through the
 * store's query, paging, counting and deletion methods. Settings changed after the store is built,
 * such as maximum tokens, renewal and cache prefix, still change its behaviour, so the store reads
 * the shared properties at call time.
 */
package com.lorveno.heimdall.plugins.redis.store;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallExceededTokenException;
import com.lorveno.heimdall.core.exception.HeimdallTokenException;
import com.lorveno.heimdall.core.token.SimpleToken;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;

class RedisTokenStoreTest {

    private HeimdallProperties config;
    private RedisTemplate<String, SimpleToken> template;
    private RedisTokenStore store;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        // Emptying Redis keeps tokens from earlier tests out of totals such as the count of 4
        // below.
        TestSupport.flushRedis();
        template = TestSupport.template();
        store = new RedisTokenStore(template);
    }

    private SimpleToken save(UserDetails user) {
        // The expiry check below expects about 3600 seconds on the key, so the timeout Redis shows
        // is not this 60 read as seconds.
        return store.saveToken(SimpleToken.build(UUID.randomUUID().toString(), 60, user));
    }

    /**
     * Reducing to ids makes assertions compare token ids rather than whole token objects.
     */
    private static List<String> ids(Collection<SimpleToken> tokens) {
        return tokens.stream().map(SimpleToken::getId).toList();
    }

    @Test
    void savesWithTheTimeoutAndAnswersQueriesAndDeletes() throws InterruptedException {
        config.getToken().setMaximumTokens(5);
        SimpleToken first = save(ALICE);
        // The short sleeps give distinct creation times. The shop listing is expected newest first
        // (bobs, second, first), the reverse of the save order.
        Thread.sleep(2);
        SimpleToken second = save(ALICE);
        Thread.sleep(2);
        SimpleToken bobs = save(BOB);
        // This token belongs to app "other", so it counts toward the total of 4 but never shows up
        // in the "shop" listings.
        save(new UserDetails("other", "erin"));

        // Keys use the default prefix plus the id. The 3590 to 3600 range allows for seconds that
        // pass between saving and reading.
        assertThat(template.getExpire("heimdall:tokens:" + first.getId(), TimeUnit.SECONDS)).isBetween(3590L, 3600L);
        assertThat(store.getToken(first.getId()).getDetails()).isEqualTo(ALICE);
        assertThat(ids(store.getPrincipalTokens(ALICE.getPrincipal()))).containsExactlyInAnyOrder(first.getId(), second.getId());
        assertThat(ids(store.getActiveTokens("shop"))).containsExactly(bobs.getId(), second.getId(), first.getId());
        assertThat(store.getActiveTokensCount()).isEqualTo(4);
        // Page 1 of size 2 yields the first two of the newest-first list, so pages are numbered
        // from 1.
        assertThat(ids(store.getActiveTokensPage("shop", 1, 2).getItems())).containsExactly(bobs.getId(), second.getId());
        // The total stays 4 whatever page and size are asked for.
        assertThat(store.getActiveTokensPage(2, 3).getTotal()).isEqualTo(4);

        assertThat(store.deleteToken(first.getId())).isEqualTo(first);
        assertThat(store.getToken(first.getId())).isNull();
        // With first already deleted, only second remains for alice. Removing shop's tokens
        // afterwards leaves only erin's.
        assertThat(store.deletePrincipalTokens(ALICE.getPrincipal())).isEqualTo(1);
        assertThat(store.deleteAppTokens("shop")).isEqualTo(1);
        assertThat(store.getActiveTokensCount()).isEqualTo(1);
    }

    @Test
    void maximumTokensKicksPreventsOrDisables() {
        config.getToken().setMaximumTokens(1);
        SimpleToken first = save(ALICE);
        // With a limit of 1, a second save for the same principal evicts the older token rather
        // than failing.
        SimpleToken second = save(ALICE);
        assertThat(store.getToken(first.getId())).isNull();
        assertThat(store.getToken(second.getId())).isNotNull();

        config.getToken().setMaxTokensPreventLogin(true);
        // Once login prevention is on, reaching the limit makes saving throw instead of evicting.
        assertThatThrownBy(() -> save(ALICE)).isInstanceOf(HeimdallExceededTokenException.class);

        config.getToken().setMaximumTokens(0);
        assertThatThrownBy(() -> save(BOB)).isInstanceOf(HeimdallTokenException.class);
        // A count still at 1 shows that neither rejected save stored a token.
        assertThat(store.getActiveTokensCount()).isEqualTo(1);
    }

    @Test
    void renewalRestoresTheTimeoutOnlyBelowTheRatio() {
        config.getToken().setRenewal(true);
        SimpleToken token = save(ALICE);
        String key = "heimdall:tokens:" + token.getId();

        // 2000 of roughly 3600 seconds left is above the renewal threshold, so update leaves the
        // expiry alone. 1000 left is below it and restores the full timeout. The ratio therefore
        // lies between these two points.
        template.expire(key, 2000, TimeUnit.SECONDS);
        store.update(token);
        assertThat(template.getExpire(key, TimeUnit.SECONDS)).isLessThanOrEqualTo(2000L);

        template.expire(key, 1000, TimeUnit.SECONDS);
        store.update(token);
        assertThat(template.getExpire(key, TimeUnit.SECONDS)).isGreaterThan(3500L);

        config.getToken().setRenewal(false);
        template.expire(key, 1000, TimeUnit.SECONDS);
        store.update(token);
        assertThat(template.getExpire(key, TimeUnit.SECONDS)).isLessThanOrEqualTo(1000L);

        config.getToken().setRenewal(true);
        store.deleteToken(token.getId());
        // Updating a token whose key is gone must not recreate it.
        store.update(token);
        assertThat(store.getToken(token.getId())).isNull();
    }

    @Test
    void aPrefixWithALeadingColonFindsTheKeysItMade() {
        // Even with a leading colon in the prefix, principal lookup, counting and eviction must
        // still find the keys this prefix produced.
        config.getToken().setCachePrefix(":heimdall:tokens");
        config.getToken().setMaximumTokens(1);
        SimpleToken first = save(ALICE);
        assertThat(ids(store.getPrincipalTokens(ALICE.getPrincipal()))).containsExactly(first.getId());
        assertThat(store.getActiveTokensCount()).isEqualTo(1);
        save(ALICE);
        assertThat(store.getToken(first.getId())).isNull();
    }
}
