/*
 * Checks the in-memory token store, built anew with the configuration reset before each test.
 * Saving enforces the per-principal maximum, either by removing the user's tokens or by refusing
 * the save. Queries skip expired tokens until they are cleared, and token events reach a
 * registered listener. The save helper builds a token with a random id and a lifetime in seconds,
 * so a negative lifetime gives a token that has already expired.
 */
package com.lorveno.heimdall.core.token.store;

import static com.lorveno.heimdall.TestSupport.ALICE;
import static com.lorveno.heimdall.TestSupport.BOB;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallExceededTokenException;
import com.lorveno.heimdall.core.exception.HeimdallTokenException;
import com.lorveno.heimdall.core.listener.TokenEventListener;
import com.lorveno.heimdall.core.token.SimpleToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryCachedTokenStoreTest {

    private HeimdallProperties config;
    private MemoryCachedTokenStore store;

    @BeforeEach
    void setUp() {
        config = TestSupport.resetConfig();
        store = new MemoryCachedTokenStore();
    }

    private SimpleToken save(com.lorveno.heimdall.core.details.UserDetails user, long seconds) {
        return store.saveToken(SimpleToken.build(UUID.randomUUID().toString(), seconds, user));
    }

    @Test
    void maximumTokensKicksTheFullUserOrRefusesTheLogin() {
        config.getToken().setMaximumTokens(2);
        SimpleToken first = save(ALICE, 60);
        SimpleToken second = save(ALICE, 60);
        SimpleToken bobs = save(BOB, 60);

        // With a limit of two, alice's third save finds her full. Both of her earlier tokens are
        // removed, not just the oldest, and bob's token is untouched.
        SimpleToken third = save(ALICE, 60);
        assertThat(store.getToken(first.getId())).isNull();
        assertThat(store.getToken(second.getId())).isNull();
        assertThat(store.getPrincipalTokens(ALICE.getPrincipal())).containsExactly(third);
        assertThat(store.getToken(bobs.getId())).isNotNull();

        // With this switch the store refuses the save instead of evicting. Alice holds third plus
        // one more, so the next save throws and she keeps two.
        config.getToken().setMaxTokensPreventLogin(true);
        save(ALICE, 60);
        assertThatThrownBy(() -> save(ALICE, 60)).isInstanceOf(HeimdallExceededTokenException.class);
        assertThat(store.getPrincipalTokens(ALICE.getPrincipal())).hasSize(2);
    }

    @Test
    void zeroMaximumTokensRefusesEveryLogin() {
        config.getToken().setMaximumTokens(0);
        // A limit of zero leaves room for no token, so the first save throws and nothing is
        // stored.
        assertThatThrownBy(() -> save(ALICE, 60)).isInstanceOf(HeimdallTokenException.class);
        assertThat(store.getActiveTokensCount()).isZero();
    }

    @Test
    void expiredTokensAreLeftOutOfQueriesUntilCleared() {
        // Expired tokens do not count toward the limit of one. Saving live therefore leaves
        // expired in the store, which is why clearing later removes two: expired and bob's.
        config.getToken().setMaximumTokens(1);
        SimpleToken expired = save(ALICE, -10);
        SimpleToken live = save(ALICE, 60);
        SimpleToken bobs = save(BOB, -10);

        // Queries return only unexpired tokens even before clearing.
        assertThat(store.getActiveTokens()).containsExactly(live);
        assertThat(store.getActiveTokensCount()).isEqualTo(1);
        // clearExpiredTokens returns how many tokens it removed.
        assertThat(store.clearExpiredTokens()).isEqualTo(2);
        assertThat(store.getToken(expired.getId())).isNull();
        assertThat(store.getToken(bobs.getId())).isNull();
        assertThat(store.getActiveTokensCount()).isEqualTo(1);
    }

    @Test
    void tokenEventsReachTheListeners() {
        List<String> events = new ArrayList<>();
        store.addListener(new TokenEventListener() {
            @Override
            public void onCreated(SimpleToken token) {
                events.add("created");
            }

            @Override
            public void onRead(SimpleToken token) {
                events.add("read:" + (null != token));
            }

            @Override
            public void onUpdated(SimpleToken token) {
                events.add("updated");
            }

            @Override
            public void onDeleted(SimpleToken token) {
                events.add("deleted");
            }

            @Override
            public Collection<TokenEventListener> getListeners() {
                return List.of();
            }
        });
        // Of the two updates before deletion exactly one fires updated, and the update after
        // deletion fires nothing. Each getToken fires read, with null once the token is gone.
        SimpleToken token = save(ALICE, 60);
        store.getToken(token.getId());
        store.update(token);
        config.getToken().setRenewal(true);
        store.update(token);
        store.deleteToken(token.getId());
        store.getToken(token.getId());
        store.update(token);
        store.getToken(token.getId());

        assertThat(events).containsExactly("created", "read:true", "updated", "deleted", "read:false", "read:false");
    }
}
