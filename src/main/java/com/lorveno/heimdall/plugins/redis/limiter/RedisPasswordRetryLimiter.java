package com.lorveno.heimdall.plugins.redis.limiter;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.exception.HeimdallCacheException;
import com.lorveno.heimdall.core.limiter.PasswordRetryLimiter;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis implementation of {@link PasswordRetryLimiter}
 *
 */
@Data
@Accessors(fluent = true)
public class RedisPasswordRetryLimiter implements PasswordRetryLimiter {

    private static final Logger log = LoggerFactory.getLogger(RedisPasswordRetryLimiter.class);

    /**
     * Cache Client for Retry Limiter
     */
    private StringRedisTemplate retryCache;

    /**
     * The template must be given at construction; a null one fails here and not on first use.
     */
    public RedisPasswordRetryLimiter(StringRedisTemplate retryCache) {
        if (null == retryCache) {
            throw new HeimdallCacheException("String RedisTemplate can not be null ");
        }
        this.retryCache = retryCache;
    }

    /**
     * First of all, determine whether to turn on the retry authentication limiter.
     * 1. If not enabled, the increment will not be performed, and then exit early;
     * 2. Enable the retry authentication limiter, determine whether exceeds the maximum number of retries
     * - (1) If the maximum number of attempts has not been exceeded, perform an incrementing operation and update the count;
     * You need to determine whether exceeds the maximum number of retries;
     * - (2) Otherwise the count is not updated and true is returned
     *
     * @param key identifies the unique market
     * @return Whether it is exceeds the maximum number of attempts
     * - <b>true </b>: the maximum limit is exceeded and needs to be locked
     * - <b>false </b>: the maximum limit is not exceeded and does not need to be locked
     */
    @Override
    public boolean overLimitWhenIncremented(String key) {
        // Configuration is read on every call, so changes to attempts, duration or prefix take
        // effect on the next call.
        HeimdallProperties config = ConfigManager.getConfig();
        int attempts = config.getLimiter().getAttempts();
        long lockedDuration = config.getLimiter().getLockedDuration();
        log.debug("[overLimitWhenIncremented]::key = [{}]", key);
        String cacheKey = config.getLimiter().getCachePrefix() + key;
        log.debug("[overLimitWhenIncremented]::cacheKey = [{}]", cacheKey);

        //Determine whether the retry limiter is open
        if (config.getLimiter().isEnabled()) {
            log.info("[overLimitWhenIncremented]:: The Retry Limiter is enabled, key = [{}],cacheKey = [{}]",
                    key, cacheKey);
            //Increment the retrieval times in the cache in one step, so concurrent failures all count
            Long retryCount = retryCache.opsForValue().increment(cacheKey);
            // A missing key counts from 0, so the first failure gives 1.
            if (1 == retryCount) {
                //The first retry: the count is 1, expiring after the locked duration (hours)
                log.debug("[overLimitWhenIncremented]:: First retry ,Initialize and set to 0, key = [{}],cacheKey = [{}]",
                        key, cacheKey);
                // The count starts at 1, not 0, so this failure is already counted; the key
                // expires after lockedDuration hours, which is also how long a lock lasts.
                retryCache.expire(cacheKey,lockedDuration, TimeUnit.HOURS);
            } else {
                //如果数据已经存在，则重试次数+1 判断是否超过限制的错误次数
                log.info("[overLimitWhenIncremented]::  key = [{}],cacheKey = [{}],retry times = [{}] ",
                        key, cacheKey, retryCount);
                // With attempts = 5, stored values 1 to 4 become 2 to 5 and are kept; a stored 5
                // becomes 6, returns true and is taken back, so the count stays at 5 and the
                // expiry is not refreshed.
                if (retryCount > attempts) {
                    log.error("[overLimitWhenIncremented]:: CacheKey: [{}] retry times: [{}], exceeding the maximum number limit: [{}], lock the account",
                            cacheKey, retryCount, attempts);
                    retryCache.opsForValue().decrement(cacheKey);
                    //The maximum number of attempts is exceeded, the account needs to be locked
                    return true;
                } else {
                    // Each saved failure resets the expiry to the full lockedDuration, so the
                    // window restarts from the most recent failure.
                    retryCache.expire(cacheKey,lockedDuration,TimeUnit.HOURS);
                }
            }
        } else {
            log.debug("[increase]::  The Retry Limiter is Disabled.  key = [{}]", key);
        }
        // When the limiter is disabled, nothing is counted and the result is always false.
        return false;
    }

    /**
     * Release all cached information used to retry limiter.
     *
     * @param key identifies the unique market
     */
    @Override
    public void release(String key) {
        HeimdallProperties config = ConfigManager.getConfig();
        // Deleting the key clears the count and any lock at the same moment.
        retryCache.delete(config.getLimiter().getCachePrefix()+key);
    }

    /**
     * Get the number of retrieval limiters used by the current key.
     *
     * @param key identifies the unique market
     * @return number of current retry restrictions
     */
    @Override
    public int count(String key) {
        HeimdallProperties config = ConfigManager.getConfig();

        String retryCount = retryCache.opsForValue().get(config.getLimiter().getCachePrefix()+key);
        // Only a missing key gives 0; a value that is not a number throws NumberFormatException
        // from parseInt.
        if (null != retryCount) {
            return Integer.parseInt(retryCount);
        } else {
            return 0;
        }
    }

    /**
     * Get the number of remaining available retries of the cache used by the current key.
     *
     * @param key identifies the unique market
     * @return Number of remaining available retries in current cache
     */
    @Override
    public int availableTimes(String key) {
        HeimdallProperties config = ConfigManager.getConfig();
        // This is not clamped, so it can be 0 after lockout or negative if attempts was lowered
        // while older counts remain.
        return config.getLimiter().getAttempts() - count(key);
    }

    /**
     * Get the deadline for the currently cached used cache to unlock retry authentication limiter
     * @param key identifies the unique market
     *
     * @return Retry authentication limiter unlocks deadline, unit: seconds
     */
    @Override
    public Long getExpiredTime(String key) {
        HeimdallProperties config = ConfigManager.getConfig();
        // The value is the key's remaining time to live in seconds as reported by Redis, which
        // also uses special negative values for a missing key or one with no expiry.
        return retryCache.getExpire(config.getLimiter().getCachePrefix()+key);
    }

}
