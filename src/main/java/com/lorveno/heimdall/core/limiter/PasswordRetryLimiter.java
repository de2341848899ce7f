package com.lorveno.heimdall.core.limiter;

/**
 * retry limiter
 *
 * <p>
 *     interface to restrict the number of retries
 * </p>
 *
 */
public interface PasswordRetryLimiter {

    /**
     * increment key's retry count and test retry count.
     *
     * @return true, if over the retry limit after incrementing; false otherwise
     */
    boolean overLimitWhenIncremented(String key);

    /**
     * release the specified key
     */
    void release(String key);

    /**
     * get current attempt times.
     *
     * @return current attempt times
     */
    int count(String key);

    /**
     * get current available times.
     *
     * @return available times.
     */
    int availableTimes(String key);

    /**
     * get the time left on a lock.
     *
     * @return seconds left, not supported by default
     */
    default Long getExpiredTime(String key) {
        throw new UnsupportedOperationException("Unsupported operation");
    }


}
