/*
 * Starts a Spring Boot app and wires Heimdall into it. The authentication manager keeps tokens in
 * memory and reaches the servlet request and response. The authorization store is backed by Redis
 * and fed by ExampleAuthorityDataProvider. The authorization manager is built from both, and
 * Spring creates those two beans first because they are its method parameters.
 */
package com.lorveno.heimdall.example;

import com.lorveno.heimdall.boot.web.context.ServletWebContextHolder;
import com.lorveno.heimdall.core.manager.HeimdallAuthenticationManager;
import com.lorveno.heimdall.core.manager.HeimdallAuthorizationManager;
import com.lorveno.heimdall.core.token.store.MemoryCachedTokenStore;
import com.lorveno.heimdall.plugins.redis.store.RedisAuthorizationStore;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Joins Heimdall to a Spring MVC app: tokens in memory, authorities cached in Redis.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public HeimdallAuthenticationManager authenticationManager() {
        // The servlet context holder reads Spring's request context, so token reads and cookie
        // writes work only on threads that are handling a request.
        return new HeimdallAuthenticationManager(new MemoryCachedTokenStore(), new ServletWebContextHolder());
    }

    @Bean
    public RedisAuthorizationStore authorizationStore(RedisConnectionFactory connectionFactory) {
        // Two separate templates are built on the same connection factory, and the store's
        // constructor decides each one's value type.
        return new RedisAuthorizationStore(template(connectionFactory), template(connectionFactory),
                new ExampleAuthorityDataProvider());
    }

    @Bean
    public HeimdallAuthorizationManager authorizationManager(RedisAuthorizationStore authorizationStore,
                                                             HeimdallAuthenticationManager authenticationManager) {
        return new HeimdallAuthorizationManager(authorizationStore, authenticationManager);
    }

    private static <V> RedisTemplate<String, V> template(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, V> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        // This call is needed because the template is not a Spring bean here. It fills in the
        // default value serializers and marks the template ready; without it RedisTemplate refuses
        // to run commands.
        template.afterPropertiesSet();
        return template;
    }
}
