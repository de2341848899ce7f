/*
 * Checks the in-memory password retry limiter against the settings from TestSupport.resetConfig.
 * Under those settings a third failed attempt is still allowed and the fourth reports over the
 * limit. Counts are kept per name, release clears a name, and a disabled limiter counts nothing.
 */
package com.lorveno.heimdall.core.limiter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.HeimdallProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryCachedPasswordRetryLimiterTest {

    private HeimdallProperties config;
    private final PasswordRetryLimiter limiter = new MemoryCachedPasswordRetryLimiter();

    @BeforeEach
    void setUp() {
        // The limiter is built once as a field, yet the second test switches it off afterwards and
        // it obeys. So it reads the enabled flag and the attempt limit from this shared
        // configuration on every call, which is why the configuration is reset before each test.
        config = TestSupport.resetConfig();
    }

    @Test
    void locksPastTheAttemptsUntilReleased() {
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        // After two failures one attempt remains, so the limit is three. The third call still
        // returns false and the fourth is the first to return true.
        assertThat(limiter.availableTimes("alice")).isEqualTo(1);
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
        assertThat(limiter.overLimitWhenIncremented("alice")).isTrue();
        assertThat(limiter.overLimitWhenIncremented("alice")).isTrue();
        // Failures recorded for alice leave bob at zero.
        assertThat(limiter.count("bob")).isZero();

        limiter.release("alice");
        assertThat(limiter.count("alice")).isZero();
        assertThat(limiter.overLimitWhenIncremented("alice")).isFalse();
    }

    @Test
    void disabledLimiterCountsNothing() {
        config.getLimiter().setEnabled(false);
        for (int i = 0; i < 5; i++) {
            assertThat(limiter.overLimitWhenIncremented("carol")).isFalse();
        }
        assertThat(limiter.count("carol")).isZero();
    }
}
