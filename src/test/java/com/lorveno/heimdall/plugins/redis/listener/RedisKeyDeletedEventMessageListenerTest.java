/*
 * Starts a small Spring context with Redis auto-configuration and checks that deleting a Redis key
 * reaches the application as a RedisKeyExpiredEvent. App registers a listener container, the
 * key-deleted listener built on it, and an event method that records each key name. The key is set
 * and deleted repeatedly because the listener may not be subscribed yet when the first deletion
 * happens.
 */
package com.lorveno.heimdall.plugins.redis.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisKeyExpiredEvent;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

class RedisKeyDeletedEventMessageListenerTest {

    static class App {
        /**
         * The listener writes to this list while the test thread reads it, so the list must be
         * safe for concurrent use.
         */
        final List<String> deleted = new CopyOnWriteArrayList<>();

        @Bean
        RedisMessageListenerContainer container(RedisConnectionFactory connectionFactory) {
            RedisMessageListenerContainer container = new RedisMessageListenerContainer();
            container.setConnectionFactory(connectionFactory);
            return container;
        }

        @Bean
        RedisKeyDeletedEventMessageListener keyDeletedListener(RedisMessageListenerContainer container) {
            return new RedisKeyDeletedEventMessageListener(container);
        }

        @EventListener
        void onDeleted(RedisKeyExpiredEvent<?> event) {
            // The event source is the key as bytes, so it is decoded to compare with the key name.
            deleted.add(new String(event.getSource(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void keyDeletionsArePublishedAsEvents() {
        // The Redis host and port come from system properties, with localhost and 6379 as
        // fallbacks.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withUserConfiguration(App.class)
                .withPropertyValues("spring.redis.host=" + System.getProperty("redis.host", "localhost"),
                        "spring.redis.port=" + Integer.getInteger("redis.port", 6379))
                .run(context -> {
                    StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
                    App app = context.getBean(App.class);
                    // The test retries for up to five seconds, pausing 100 ms between rounds,
                    // until the deletion is seen.
                    long until = System.currentTimeMillis() + 5000;
                    while (!app.deleted.contains("heimdall:test:deleted") && System.currentTimeMillis() < until) {
                        redis.opsForValue().set("heimdall:test:deleted", "1");
                        redis.delete("heimdall:test:deleted");
                        Thread.sleep(100);
                    }
                    assertThat(app.deleted).contains("heimdall:test:deleted");
                });
    }
}
