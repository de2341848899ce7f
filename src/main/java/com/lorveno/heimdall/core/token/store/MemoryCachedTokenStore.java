/*
 * Keeps tokens in a MemoryCache under keys built from the configured cache prefix and the token
 * id, and runs each change through the AbstractTokenStoreEvent hooks (onCreated, onRead,
 * onUpdated, onDeleted). Saving first passes resolveMaxTokens, which enforces the per-principal
 * token limit and may reject the login or evict that principal's older tokens. Deleting tokens
 * also clears the user's authorities in the optional AuthorizationStore. Entries never expire by
 * themselves, so clearExpiredTokens must be called from outside to purge them, while the listing
 * methods only hide expired tokens. Configuration is fetched from ConfigManager on every call, so
 * changes to it apply at once.
 */
package com.lorveno.heimdall.core.token.store;

import com.lorveno.heimdall.core.authorization.store.AuthorizationStore;
import com.lorveno.heimdall.core.cache.MapMemoryCache;
import com.lorveno.heimdall.core.cache.MemoryCache;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallCacheException;
import com.lorveno.heimdall.core.exception.HeimdallExceededTokenException;
import com.lorveno.heimdall.core.exception.HeimdallTokenException;
import com.lorveno.heimdall.core.listener.AbstractTokenStoreEvent;
import com.lorveno.heimdall.core.token.PageModel;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.StrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class is the most basic use method, which is to use a space in memory to manage all tokens.
 * By default, a thread safe Map is used to store tokens. Users can also customize the cache . </p>
 **/
@EqualsAndHashCode(callSuper = true)
@ToString
@Data
@Accessors(fluent = true, chain = true)
public class MemoryCachedTokenStore extends AbstractTokenStoreEvent implements TokenStore {
    /**
     * With Lombok's fluent accessors, the fields below are read and set through methods named like
     * the fields, for example tokenCache() and tokenCache(cache), and the setters return this.
     */
    private static final transient Logger log = LoggerFactory.getLogger(MemoryCachedTokenStore.class);

    /**
     * token cache
     */
    private MemoryCache<String, SimpleToken> tokenCache = new MapMemoryCache<>(new ConcurrentHashMap<>(),
            "DEFAULT_MAP_TOKEN_STORE");

    /**
     * Optional; when null, deleting or clearing tokens leaves user authorities untouched.
     */
    private AuthorizationStore authorizationStore;

    /**
     * Construction a MemoryTokenStore ,default token cache is Map.
     */
    public MemoryCachedTokenStore() {
    }

    /**
     * Construction a MemoryTokenStore ,token cache is custom.
     *
     * @param tokenCache token cache
     */
    public MemoryCachedTokenStore(MemoryCache<String, SimpleToken> tokenCache) {
        this();
        this.tokenCache = tokenCache;
    }

    /**
     * Construction a MemoryTokenStore ,token cache is custom.
     *
     * @param tokenCache         token cache
     * @param authorizationStore clean all authorizationStore after deletion of token
     */
    public MemoryCachedTokenStore(MemoryCache<String, SimpleToken> tokenCache, AuthorizationStore authorizationStore) {
        // Replaces the default ConcurrentHashMap cache set in the field initializer and enables
        // authority cleanup on deletion.
        this();
        this.tokenCache = tokenCache;
        this.authorizationStore = authorizationStore;
    }

    /**
     * The Token cache implementation described in this class cannot be self expiring
     *
     * @return false
     */

    @Override
    public boolean isSelfExpired() {
        // Because the cache never drops entries on its own, callers must run clearExpiredTokens
        // periodically, or expired tokens stay in memory.
        return false;
    }

    @Override
    public SimpleToken saveToken(SimpleToken token) {
        log.debug("[saveToken]::token = [{}]", token);
        return cacheToken(token);
    }

    /**
     * put token to cache.
     *
     * @param token token
     * @return SimpleToken
     */
    protected SimpleToken cacheToken(SimpleToken token) {
        // Runs before the put so that a rejected login throws before anything is stored, and
        // evicted tokens are gone before the new one is counted.
        this.resolveMaxTokens(token.getDetails());
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[cacheToken]::token = [{}]", token);
        SimpleToken putToken = tokenCache.put(generateCacheKey(token.getId()), token);
        if (config.getToken().getMaximumTokens() > 1 && null!=authorizationStore) {
            authorizationStore.removeUserAuthorities(putToken.getDetails());
        }
        onCreated(putToken);
        return putToken;
    }

    @Override
    public SimpleToken getToken(String tokenId) {
        log.debug("[getToken]::tokenId = [{}]", tokenId);
        if (StrUtils.isBlank(tokenId)) {
            return null;
        }
        // Reads hit the cache directly without an expiry check, so an expired but not yet cleared
        // token is still returned; callers need hasExpired. onRead is fired even when nothing is
        // found.
        SimpleToken simpleToken = tokenCache.get(generateCacheKey(tokenId));
        log.debug("[getToken]::tokenId = [{}],token = [{}]", tokenId, simpleToken);
        onRead(simpleToken);
        return simpleToken;
    }

    @Override
    public SimpleToken update(SimpleToken token) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[update]::token = [{}]", token);
        // Without renewal the token is returned unchanged and nothing is written or announced.
        if (config.getToken().isRenewal()) {
            // A token deleted since it was read is not written back.
            if (null == tokenCache.get(generateCacheKey(token.getId()))) {
                return token;
            }
            // renewalToken changes the given token in place, so newToken is the same object with
            // exp reset to now plus timeout seconds, for example a timeout of 1800 moves exp
            // 1,800,000 ms past the current time; iat is kept.
            SimpleToken newToken = token.renewalToken(token, config.getToken().getTimeout());
            tokenCache.put(generateCacheKey(token.getId()), newToken);
            log.debug("[update]::token = [{}],newToken = [{}]", token, newToken);
            onUpdated(newToken);
            return newToken;
        }
        return token;
    }

    @Override
    public Collection<SimpleToken> getPrincipalTokens(String principal) {
        log.debug("[getPrincipalTokens]::principal = [{}]", principal);
        // A blank principal yields an empty list rather than an exception.
        if (StrUtils.isBlank(principal)) return new ArrayList<>();
        Collection<SimpleToken> tokens = new ArrayList<>();
        // Built from getActiveTokens, so expired tokens are not counted; this is what makes the
        // limit in resolveMaxTokens ignore stale sessions.
        Collection<SimpleToken> activeTokens = this.getActiveTokens();
        for (SimpleToken activeToken : activeTokens) {
            if (principal.equals(activeToken.getDetails().getPrincipal())) {
                tokens.add(activeToken);
            }
        }
        log.debug("[getPrincipalTokens]::principal = [{}],tokens = [{}]", principal, tokens);
        return tokens;
    }

    @Override
    public Collection<SimpleToken> getActiveTokens() {
        log.debug("[getActiveTokens]::");
        Collection<SimpleToken> values = tokenCache.values();

        // Scans the whole cache on every call and returns a new list, newest iat first, with
        // expired tokens filtered out.
        List<SimpleToken> simpleTokens = values
                .stream()
                .sorted(Comparator.comparing(SimpleToken::getIat).reversed())
                .filter(v -> !v.hasExpired())
                .collect(Collectors.toList());
        log.debug("[getActiveTokens]::count = [{}]", simpleTokens.size());

        return simpleTokens;
    }

    @Override
    public Collection<SimpleToken> getActiveTokens(String appId) {
        log.debug("[getActiveTokens]::appId = [{}]", appId);
        // Unlike getPrincipalTokens, a blank appId is an error and throws HeimdallCacheException
        // instead of returning an empty list.
        if (StrUtils.isNotBlank(appId)) {
            Collection<SimpleToken> activeTokens = this.getActiveTokens();
            List<SimpleToken> simpleTokens = activeTokens
                    .stream()
                    .sorted(Comparator.comparing(SimpleToken::getIat).reversed())
                    .filter(d -> d.getDetails().getAppId().equals(appId))
                    .collect(Collectors.toList());
            log.debug("[getActiveTokens]::appId = [{}],count = [{}]", appId, simpleTokens.size());
            return simpleTokens;
        }
        throw new HeimdallCacheException("Illegal Argument,appId can not be null.");

    }

    @Override
    public SimpleToken deleteToken(String tokenId) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[deleteToken]::tokenId = [{}]", tokenId);
        // A blank id is rejected here, before key building, with its own message.
        if (StrUtils.isBlank(tokenId)) {
            throw new HeimdallCacheException("tokenId can not be null");
        }
        SimpleToken remove = tokenCache.remove(generateCacheKey(config.getToken().getCachePrefix(), tokenId));
        log.debug("[deleteToken]::tokenId = [{}], remove token = [{}]", tokenId, remove);

        // Fired even when no token matched, in which case the listeners receive null.
        onDeleted(remove);
        // Authorities are cleared only when a token was actually removed.
        if (null != authorizationStore && null != remove) {
            log.debug("[deleteToken]:: clear the UserAuthorities at the same time after remove token, tokenId = [{}]", tokenId);
            authorizationStore.removeUserAuthorities(remove.getDetails());
        }
        return remove;
    }

    @Override
    public int deletePrincipalTokens(String principal) {
        HeimdallProperties config = ConfigManager.getConfig();
        int count = 0;
        log.debug("[deletePrincipalTokens]::principal = [{}]", principal);
        // A blank principal deletes nothing and returns 0.
        if (StrUtils.isNotBlank(principal)) {
            // Reads all cached values, expired ones included, so this also removes stale tokens of
            // the principal; count reflects every removed token.
            Collection<SimpleToken> activeTokens = tokenCache.values();

            for (SimpleToken token : activeTokens) {
                if (principal.equals(token.getDetails().getPrincipal())) {
                    // remove this principal tokens
                    tokenCache.remove(generateCacheKey(config.getToken().getCachePrefix(), token.getId()));
                    if (null != authorizationStore) {
                        authorizationStore.removeUserAuthorities(token.getDetails());
                    }
                    count += 1;
                }
            }
        }
        log.debug("[deletePrincipalTokens]::principal = [{}],count = [{}]", principal, count);
        return count;

    }

    @Override
    public int deleteAppTokens(String appId) {
        int count = 0;
        log.debug("[deleteAppTokens]::appId = [{}]", appId);
        if (StrUtils.isNotBlank(appId)) {
            // Only active tokens are considered, so expired tokens of the app remain in the cache
            // until clearExpiredTokens runs.
            Collection<SimpleToken> tokens = this.getActiveTokens();
            for (SimpleToken token : tokens) {
                if (token.getDetails().getAppId().equals(appId)) {
                    // remove this app tokens
                    tokenCache.remove(generateCacheKey(token.getId()));
                    if (null != authorizationStore) {
                        authorizationStore.removeUserAuthorities(token.getDetails());
                    }
                    count += 1;
                }
            }
        }
        log.debug("[deleteAppTokens]::appId = [{}],count = [{}]", appId, count);
        return count;
    }

    @Override
    public int clearExpiredTokens() {
        int count = 0;
        log.debug("[clearExpiredTokens]::Start invalid token cleanup task now");
        // 获取所有token的key
        Set<String> keys = tokenCache.keys();
        for (String key : keys) {
            SimpleToken token = tokenCache.get(key);
            if (null != token && token.hasExpired()) {
                // 从缓存中删掉这些过期数据
                tokenCache.remove(key);
                if (null != authorizationStore) {
                    authorizationStore.removeUserAuthorities(token.getDetails());
                }
                count += 1;
                log.debug("[clearExpiredTokens]::Expired token with key: [ {} ] has been cleared", key);
            }
        }
        // The info line is written only when something was removed, which keeps routine empty runs
        // at debug level.
        if (count > 0) {
            log.info("[clearExpiredTokens]::The invalid token cleaning task ended, and [ {} ] tokens were cleaned up", count);
        }
        log.debug("[clearExpiredTokens]::count = [{}]", count);
        return count;
    }

    @Override
    public long getActiveTokensCount() {
        // Builds and sorts the full active list just to count it, so the cost grows with the cache
        // size.
        return this.getActiveTokens().size();
    }

    @Override
    public PageModel<SimpleToken> getActiveTokensPage(int pageNumber, int pageSize) {
        Collection<SimpleToken> activeTokens = this.getActiveTokens();
        // An empty result gives a default PageModel; otherwise the page is cut from the
        // newest-first list, so page contents shift as tokens are created.
        if (null == activeTokens || activeTokens.isEmpty()) {
            return new PageModel<>();
        }
        return new PageModel<>(activeTokens, pageNumber, pageSize);
    }

    @Override
    public PageModel<SimpleToken> getActiveTokensPage(String appId, int pageNumber, int pageSize) {
        Collection<SimpleToken> activeTokens = this.getActiveTokens(appId);
        if (null == activeTokens || activeTokens.isEmpty()) {
            return new PageModel<>();
        }
        return new PageModel<>(activeTokens, pageNumber, pageSize);
    }

    private String generateCacheKey(String id) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[generateCacheKey]::id = [{}]", id);
        return generateCacheKey(config.getToken().getCachePrefix(), id);
    }

    /**
     * Both parts must be non-blank. Example: prefix " :heimdall " is trimmed to ":heimdall", its
     * leading colon is dropped to give "heimdall", and since it lacks a trailing colon one is
     * added, so id "abc" becomes "heimdall:abc"; prefix "heimdall:" gives the same key.
     */
    private String generateCacheKey(String orgPrefix, String id) {
        if (StrUtils.isBlank(id)) {
            throw new HeimdallCacheException("id can not be null");
        }
        if (StrUtils.isBlank(orgPrefix)) {
            throw new HeimdallCacheException("prefix can not be null");
        }
        log.debug("[generateCacheKey]::orgPrefix = [{}], id = [{}]", orgPrefix, id);


        String prefix = orgPrefix.trim();
        // if start with ':' ,need remove first ':' char
        prefix = (prefix.startsWith(":") ? prefix.replaceFirst(":", "") : prefix);
        // if end with ":" ,no need add
        return prefix.endsWith(":") ? prefix + id : prefix + ":" + id;
    }

    /**
     * 处理最大token限制
     *
     * @param userDetails 用户信息
     */
    private void resolveMaxTokens(UserDetails userDetails) {
        HeimdallProperties config = ConfigManager.getConfig();
        int maximumTokens = config.getToken().getMaximumTokens();
        log.debug("[resolveMaxTokens]::userDetails = [{}]", userDetails);
        // A negative limit only logs a warning; the checks below skip it, so logins are unlimited.
        if (maximumTokens < 0) {
            log.warn("[resolveMaxTokens]::Bad parameter settings .maximum tokens is set to {}, The concurrent authentication restriction function will disabled。", maximumTokens);
        }
        // 如果设置为0，禁止认证操作
        if (0 == maximumTokens) {
            log.warn("[resolveMaxTokens]::maximum tokens is set to {}, The  authentication  function will disabled。", maximumTokens);
            throw new HeimdallTokenException("authentication has been disabled");
        }
        if (maximumTokens > 0) {
            Collection<SimpleToken> principalTokens = this.getPrincipalTokens(userDetails.getPrincipal());
            // The limit applies when the principal already holds at least maximumTokens active
            // tokens. Example: with a limit of 2 and two live tokens, a third login triggers the
            // branch below.
            if (null != principalTokens && principalTokens.size() >= maximumTokens) {

                // Depending on configuration the new login is rejected with
                // HeimdallExceededTokenException, or every token of the principal is deleted, not
                // just the oldest, and the new token is then stored.
                if (config.getToken().isMaxTokensPreventLogin()) {
                    log.warn("[resolveMaxTokens]::userDetails:[{}],   exceeded the maximum Tokens limit of [{}] times . request rejected", userDetails, maximumTokens);
                    throw new HeimdallExceededTokenException();
                } else {
                    int deletePrincipalTokens = this.deletePrincipalTokens(userDetails.getPrincipal());
                    log.warn("[resolveMaxTokens]:: Remove all previously authenticated tokens of the User:  userDetails = [{}],count = [{}]", userDetails, deletePrincipalTokens);

                }
            }
        }
    }
}
