package com.lorveno.heimdall.plugins.redis.store;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.authorization.provider.AuthorityDataProvider;
import com.lorveno.heimdall.core.authorization.provider.NoneAuthoritiesDataProvider;
import com.lorveno.heimdall.core.authorization.store.AuthorizationStore;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * User Permission Cache Implement a permission data storage by themselves.
 * For example: an authorization store based on custom RedisTemplate
 *
 *
 * Key is used as user's unique ID
 */
@Data
@NoArgsConstructor
@Accessors(fluent = true)
public class RedisAuthorizationStore implements AuthorizationStore {

    private static final Logger log = LoggerFactory.getLogger(RedisAuthorizationStore.class);

    /**
     * Application data cache
     */
    private RedisTemplate<String, Map<String, List<String>>> appCache;

    /**
     * User data cache
     */
    private RedisTemplate<String, List<? extends GrantedAuthority>> userCache;

    /**
     * Permission Metadata Service Provider
     */
    private AuthorityDataProvider dataProvider;

    public RedisAuthorizationStore(RedisTemplate<String, Map<String, List<String>>> appCache,
                                   RedisTemplate<String, List<? extends GrantedAuthority>> userCache) {
        // The default provider is replaced by the three-argument constructor. With the no-args
        // constructor the provider stays null until it is set, so cache misses only log an error.
        this.dataProvider = new NoneAuthoritiesDataProvider();
        this.appCache = appCache;
        this.userCache = userCache;
    }

    public RedisAuthorizationStore(RedisTemplate<String, Map<String, List<String>>> appCache,
                                   RedisTemplate<String, List<? extends GrantedAuthority>> userCache,
                                   AuthorityDataProvider dataProvider) {
        this(appCache, userCache);
        this.dataProvider = dataProvider;
    }

    /**
     * Returning true means entries expire through the Redis TTLs set below, not through the
     * caller.
     */
    @Override
    public boolean isSelfExpired() {
        return true;
    }

    @Override
    public List<? extends GrantedAuthority> getUserAuthorities(UserDetails userDetails) {
        HeimdallProperties config = ConfigManager.getConfig();
        if (null != userDetails && !StrUtils.isBlank(userDetails.getPrincipal())) {
            log.debug("[getUserAuthorities]::userDetails = [{}]", userDetails);
            //Generate the key value to be loaded from the cache
            String cacheKey = this.generateUserCacheKey(userDetails.getPrincipal());
            //Load the permission data in the cache first
            List<? extends GrantedAuthority> cachedPerms = this.userCache.opsForValue().get(cacheKey);
            // An empty cached list counts as a miss, so users with no authorities go to the
            // provider on every call.
            if (null == cachedPerms || cachedPerms.isEmpty()) {
                if (null != dataProvider) {
                    //Load user-owned permission data from the metadata service
                    cachedPerms = dataProvider.loadUserAuthorities(userDetails);
                    // Empty provider results are never cached, so the cache only ever holds
                    // non-empty lists.
                    if (null != cachedPerms && !cachedPerms.isEmpty()) {
                        //Use setIfAbsent to avoid overwriting problems caused by concurrency
                        this.userCache.opsForValue().setIfAbsent(cacheKey, cachedPerms,
                                config.getAuthority().getUserCacheExpire(), TimeUnit.SECONDS);
                        log.debug("The user authorities  is successfully loaded from the MetaDataService  and stored in the cache\u3002user:[{}],authorities:[{}]",
                                userDetails, cachedPerms);
                    } else {
                        log.warn("The authorities of User:[{}] loaded from meta data service is empty",
                                userDetails.getPrincipal());
                    }
                } else {
                    log.error("Authorization Metadata Service is not implemented. Failed to obtain user authorities");
                }
            }
            log.debug("The obtained User authorization data is: [{}]", cachedPerms);

            // This can return null when the provider is null or returns null; only a null
            // userDetails or a blank principal gets an empty list.
            return cachedPerms;
        }
        return new ArrayList<>() ;
    }


    /**
     * Store user permission data into the cache。
     * Users will regularly update user permission data status by cleaning up the cache.
     *
     * @param principal      principal
     * @param authorities Cache the specified user's own permission data into the cache。
     */
    @Override
    public void putUserAuthorities(String principal, List<? extends GrantedAuthority> authorities) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[putUserAuthorities]::principal = [{}], authorities = [{}]", principal, authorities);
        if (StrUtils.isBlank(principal)) {
            throw new IllegalArgumentException("The User principal can not be null ");
        }
        if (null != authorities && !authorities.isEmpty()) {
            //Register into the cache only when there is permission data
            log.debug("[putUserAuthorities]::principal = [{}], authorities = [{}]", principal, authorities);
            // Because setIfAbsent is used, this never replaces existing authorities; to refresh
            // them, remove the entry first.
            this.userCache.opsForValue().setIfAbsent(generateUserCacheKey(principal), authorities,
                    config.getAuthority().getUserCacheExpire(), TimeUnit.SECONDS);
        } else {
            log.warn("The authorities of principal:[{}] is empty and will not be cached", principal);
        }
    }

    /**
     * Remove the user authority data corresponding to the user principal from the cache
     * @param userDetails，the unique identifier of the user:
     */
    @Override
    public void removeUserAuthorities(UserDetails userDetails) {
        // Only the principal is used for the key, but appId and userId are also required here, so
        // a principal-only UserDetails throws.
        if(null==userDetails|| StrUtils.isBlank(userDetails.getPrincipal())){
            throw new HeimdallUnauthorizedException("The User detail info can not be null");
        }
        if(StrUtils.isBlank(userDetails.getAppId())){
            throw new IllegalArgumentException("appId can not be null");
        }
        if(StrUtils.isBlank(userDetails.getUserId())){
            throw new IllegalArgumentException("userId can not be null");
        }
        log.debug("[removeUserAuthorities]::userDetails = [{}]", userDetails);
        Boolean delete = this.userCache.delete(generateUserCacheKey(userDetails.getPrincipal()));
        log.info("[removeUserAuthorities]:: userDetails:[{}] userAuthorities = [{}]", userDetails,delete);
    }

    /**
     * Remove the user authority data corresponding to the specified App appId and UserId  from the cache
     */
    @Override
    public void removeUserAuthorities(String appId, String userId) {
        // The key comes from the principal that UserDetails derives from appId and userId; how it
        // is built is defined in UserDetails.
        this.removeUserAuthorities(new UserDetails(appId, userId));
    }

    /**
     * Remove all user permission data from the cache
     */
    @Override
    public void removeAllUserAuthorities() {
        Set<String> keys = this.userCache.keys(this.generateUserCacheKey("*"));
        if (null != keys && !keys.isEmpty()) {
            this.userCache.delete(keys);
        }
    }

    /**
     * Get permission data owned by App
     */
    @Override
    public Map<String, List<String>> getAppAuthorities(String appId) {
        if (StrUtils.isBlank(appId)) {
            throw new IllegalArgumentException("The AppId can not be null");
        }
        log.debug("[getAppAuthorities]::appId = [{}]", appId);
        //Generate the key value to be loaded from the cache
        String cacheKey = this.generateAppCacheKey(appId);
        //Load the permission data in the cache first
        Map<String, List<String>> appPerms = this.appCache.opsForValue().get(cacheKey);
        // As with users, empty maps count as a miss and are never stored, so an app with no
        // authorities queries the provider each time.
        if (null == appPerms || appPerms.isEmpty()) {
            if (null != dataProvider) {
                //If the data to be loaded is not within the cache, go to the metadata service to load it
                appPerms = dataProvider.loadAppAuthorities(appId);
                if (null != appPerms && !appPerms.isEmpty()) {
                    HeimdallProperties config = ConfigManager.getConfig();
                    //Use setIfAbsent to avoid overwriting problems caused by concurrency
                    this.appCache.opsForValue().setIfAbsent(cacheKey, appPerms,
                            config.getAuthority().getAppCacheExpire(), TimeUnit.SECONDS);
                } else {
                    log.warn("Authorities of appId:[{}] loaded from meta data service is empty", appId);
                }
            } else {
                log.error("Authorization Metadata Service is not implemented. Failed to obtain system authorities");
            }
        }
        log.debug("Obtained App authorization data is: [{}]", appPerms);
        // The result may be null when the provider is null or has no data for the app.
        return appPerms;
    }

    /**
     * Get App's permission data
     */
    @Override
    public Map<String, List<String>> getAppAuthorities(UserDetails userDetails) {
        if (null != userDetails && !StrUtils.isBlank(userDetails.getAppId())) {
            log.debug("[getAppAuthorities]::userDetails = [{}]", userDetails);
            return this.getAppAuthorities(userDetails.getAppId());
        }
        throw new HeimdallUnauthorizedException("The UserDetails or appId can not be null");
    }

    /**
     * Store the App's permission data into the cache.
     */
    @Override
    public void putAppAuthorities(String appId, Map<String, List<String>> authorities) {
        HeimdallProperties config = ConfigManager.getConfig();
        if (StrUtils.isBlank(appId)) {
            throw new IllegalArgumentException(" The AppId can not be null ");
        }
        log.debug("[putAppAuthorities]::appId = [{}], authorities = [{}]", appId, authorities);
        if (null != authorities && !authorities.isEmpty()) {
            // setIfAbsent leaves existing app data unchanged; remove the entry first before
            // putting new data.
            this.appCache.opsForValue().setIfAbsent(this.generateAppCacheKey(appId), authorities,
                    config.getAuthority().getAppCacheExpire(), TimeUnit.SECONDS);
        } else {
            log.warn("The authorities of appId:[{}] is empty and will not be cached", appId);
        }
    }

    /**
     * Remove the specified App permission data from the cache
     */
    @Override
    public void removeAppAuthorities(String appId) {
        log.debug("[removeAppAuthorities]::appId = [{}]", appId);
        if (StrUtils.isBlank(appId)) {
            throw new IllegalArgumentException(" The AppId can not be null ");
        }
        this.appCache.delete(this.generateAppCacheKey(appId));
    }

    /**
     * @param userDetails User details object contains information in the user column.
     */
    @Override
    public void removeAppAuthorities(UserDetails userDetails) {
        // A null userDetails causes a NullPointerException here, and a blank appId throws
        // IllegalArgumentException in the called method.
        this.removeAppAuthorities(userDetails.getAppId());
    }

    /**
     * Remove all App permission data from the cache
     */
    @Override
    public void removeAllAppAuthorities() {
        Set<String> keys = this.appCache.keys(this.generateAppCacheKey("*"));
        if (null != keys && !keys.isEmpty()) {
            this.appCache.delete(keys);
        }
    }

    /**
     * Based on the configured user cache key prefix and id, generate the cache key, if the id is empty, an exception will be thrown.
     *
     * @param id The user principal to be cached
     */
    private String generateUserCacheKey(String id) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[generateUserCacheKey]::id = [{}]", id);
        return this.generateCacheKey(config.getAuthority().getUserCacheKeyPrefix(), id);
    }

    /**
     * Based on the configured AppId prefix and appId, generate the cache key, if the id is empty, an exception will be thrown.
     *
     * @param id The endpoint appId to be cached
     */
    private String generateAppCacheKey(String id) {
        HeimdallProperties config = ConfigManager.getConfig();
        log.debug("[generateAppCacheKey]::id = [{}]", id);
        return this.generateCacheKey(config.getAuthority().getAppCacheKeyPrefix(), id);
    }

    /**
     * Based on the given orgPrefix and id, generate cache key.
     */
    private String generateCacheKey(String orgPrefix, String id) {
        // The id is checked before the prefix, so a blank id is reported even when the prefix is
        // also blank.
        if (StrUtils.isBlank(id)) {
            throw new IllegalArgumentException("The id can not be null");
        }
        if (StrUtils.isBlank(orgPrefix)) {
            throw new IllegalArgumentException("The prefix can not be null");
        }
        log.debug("[generateCacheKey]::orgPrefix = [{}], id = [{}]", orgPrefix, id);
        // The prefix is normalised to have exactly one leading-free trailing colon: " :auth "
        // gives "auth:", "auth" gives "auth:", and "auth:" stays as it is.
        String prefix = orgPrefix.trim();
        // replaceFirst takes a regex, but ":" has no special meaning in a regex, so only the first
        // colon is removed.
        prefix = prefix.startsWith(":") ? prefix.replaceFirst(":", "") : prefix;
        prefix = prefix.endsWith(":") ? prefix : prefix + ":";
        return prefix + id;
    }
}
