package com.lorveno.heimdall.plugins.redis.limiter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.limiter.PasswordRetryLimiter;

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
        assertThat(limiter.availableTimes("alice")).isZero();
        assertThat(limiter.overLimitWhenIncremented("alice")).isTrue();
        assertThat(limiter.getExpiredTime("alice")).isBetween(7190L, 7200L);

        limiter.release("alice");
        assertThat(limiter.count("alice")).isZero();
        assertThat(limiter.getExpiredTime("alice")).isEqualTo(-2L);
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
    }
}
