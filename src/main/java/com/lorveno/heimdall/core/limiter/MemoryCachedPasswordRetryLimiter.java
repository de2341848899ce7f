/*
 * Counts failed password attempts per key in a MemoryCache of AtomicInteger counters and reports
 * when a key goes over the configured limit. overLimitWhenIncremented creates and bumps the
 * counter, count and availableTimes read it, and release drops it. All four build the cache key
 * the same way, from the limiter prefix in ConfigManager's current config plus the given key, so
 * they reach the same entry only while that prefix is unchanged.
 */
package com.lorveno.heimdall.core.limiter;

import com.lorveno.heimdall.core.cache.MapMemoryCache;
import com.lorveno.heimdall.core.cache.MemoryCache;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallCacheException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * in memory cache is used to count and limit the number of password error retries.
 *
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class MemoryCachedPasswordRetryLimiter implements PasswordRetryLimiter {

    private static final transient Logger log = LoggerFactory.getLogger(MemoryCachedPasswordRetryLimiter.class);

    /**
     * In-Memory cache instance
     */
    private MemoryCache<String, AtomicInteger> retryCache;

    public MemoryCachedPasswordRetryLimiter() {

        // With no cache supplied, counters live in a MapMemoryCache backed by a ConcurrentHashMap
        // owned by this instance.
        this.retryCache = new MapMemoryCache<>(new ConcurrentHashMap<String, AtomicInteger>(), "DEFAULT_LIMITER_MAP_CACHE");

    }

    public MemoryCachedPasswordRetryLimiter(MemoryCache<String, AtomicInteger> retryCache) {

        // Null is rejected here, so the methods below use retryCache without null checks.
        if (retryCache == null) {
            throw new HeimdallCacheException("RetryCache map cannot be null");
        }

        this.retryCache = retryCache;
    }

    /**
     * record attempts
     *
     * @return true, if beyond the set number; false otherwise
     */
    public synchronized boolean overLimitWhenIncremented(String key) {

        // The config is read on every call, so changes to the prefix, the enabled flag or the
        // attempt limit apply from the next call.
        HeimdallProperties config = ConfigManager.getConfig();

        log.debug("[overLimitWhenIncremented]::key = [{}]", key);
        String cacheKey = config.getLimiter().getCachePrefix() + key;
        log.debug("[overLimitWhenIncremented]::cacheKey = [{}]", cacheKey);

        // When the limiter is disabled, nothing is counted and the method returns false.
        if (config.getLimiter().isEnabled()) {
            log.info("[overLimitWhenIncremented]:: The Retry Limiter is enabled, key = [{}],cacheKey = [{}]", key, cacheKey);

            AtomicInteger retryCount = retryCache.get(cacheKey);

            // A missing entry means no failures have been recorded yet. The zero counter is stored
            // before the increment, so the first failure counts as 1.
            if (null == retryCount) {
                log.debug("[overLimitWhenIncremented]:: first try ,Initialize and set to 0, key = [{}],cacheKey = [{}]", key, cacheKey);
                retryCount = new AtomicInteger(0);
                retryCache.put(cacheKey, retryCount);
            }
            log.info("[overLimitWhenIncremented]::  key = [{}],cacheKey = [{}],retry times = [{}] ", key, cacheKey, retryCount.get());

            // The increment comes before the compare. With attempts = 5, calls one to five reach
            // counts 1 to 5 and return false, and the sixth reaches 6 and returns true.
            if (retryCount.incrementAndGet() > config.getLimiter().getAttempts()) {
                log.error("[overLimitWhenIncremented]:: CacheKey: [{}] retry times: [{}], exceeding the maximum number limit: [{}], lock the account", cacheKey, retryCount, config.getLimiter().getAttempts());

                // The count is not reset here; only release clears it.
                return true;
            } else {
                retryCache.put(cacheKey, retryCount);
            }

        } else {
            log.debug("[overLimitWhenIncremented]::  The Retry Limiter is Disabled.  key = [{}]", key);

        }

        return false;
    }

    /**
     * release the specified key
     */
    public void release(String key) {
        retryCache.remove(ConfigManager.getConfig().getLimiter().getCachePrefix() + key);
    }

    /**
     * get current attempt times.
     *
     * @return current attempt times, 0 if none recorded
     */
    public int count(String key) {
        // The key is built the same way as in overLimitWhenIncremented, so this reads the same
        // counter.
        AtomicInteger retryCount = retryCache.get(ConfigManager.getConfig().getLimiter().getCachePrefix() + key);

        if (null != retryCount) {

            return retryCount.get();

        }

        return 0;
    }

    /**
     * get current available times.
     *
     * @return available times.
     */
    public int availableTimes(String key) {
        // The result drops below zero once the limit is passed: attempts 5 and count 6 give -1.
        // With no entry, count is 0 and the result equals attempts.
        return ConfigManager.getConfig().getLimiter().getAttempts() - count(key);
    }

}
