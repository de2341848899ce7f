/*
 * Checks the Redis password retry limiter against the Redis server from TestSupport, flushed
 * before each test. Three failures are allowed, and the fourth is over the limit and locks the
 * name for a while. Release removes the key. Concurrent failures from many threads are all
 * counted.
 */
package com.lorveno.heimdall.plugins.redis.limiter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.limiter.PasswordRetryLimiter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedisPasswordRetryLimiterTest {

    private final PasswordRetryLimiter limiter = new RedisPasswordRetryLimiter(new StringRedisTemplate(TestSupport.redis()));

    @BeforeEach
    void setUp() {
        TestSupport.resetConfig();
        TestSupport.flushRedis();
    }

    @Test
    void locksPastTheAttemptsForTheLockedDurationUntilReleased() {
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        assertThat(limiter.count("alice")).isEqualTo(3);
        // After three failures none remain, yet the third call still returned false; the next call
        // is the one over the limit.
        assertThat(limiter.availableTimes("alice")).isZero();
        assertThat(limiter.overLimitWhenIncremented("alice")).isTrue();
        // The remaining lock time is 7200 seconds, two hours, and the ten-second band allows for
        // elapsed time.
        assertThat(limiter.getExpiredTime("alice")).isBetween(7190L, 7200L);

        limiter.release("alice");
        assertThat(limiter.count("alice")).isZero();
        // -2 is what Redis reports as the time to live of a key that does not exist, so release
        // deleted the key.
        assertThat(limiter.getExpiredTime("alice")).isEqualTo(-2L);
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
    }

    @Test
    void concurrentFailuresAreAllCounted() throws InterruptedException {
        // Raising the attempts to 1000 keeps all 200 calls under the limit.
        TestSupport.resetConfig().getLimiter().setAttempts(1000);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 200; i++) {
            pool.execute(() -> limiter.overLimitWhenIncremented("bob"));
        }
        pool.shutdown();
        assertThat(pool.awaitTermination(30, TimeUnit.SECONDS)).isTrue();
        // All 200 increments must arrive; an update lost between threads would leave the count
        // lower.
        assertThat(limiter.count("bob")).isEqualTo(200);
    }
}
