/*
 * Starts a non-web Spring Boot context with auto-configuration and checks that lorveno.heimdall.*
 * properties bind into the HeimdallProperties bean. It also checks that this very bean becomes the
 * global settings returned by ConfigManager.
 */
package com.lorveno.heimdall.boot.configurer;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorveno.heimdall.TestSupport;
import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.TokenTypeOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

class ConfigInjectConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @AfterEach
    void tearDown() {
        // ConfigManager is static, so the bean installed during the test is replaced with defaults
        // before any other test runs.
        TestSupport.resetConfig();
    }

    @Test
    void bootPropertiesReachConfigManager() {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE)
                .properties("lorveno.heimdall.token.name=X", "lorveno.heimdall.token.type=jwt",
                        "lorveno.heimdall.authority.excludes=/public/**,/health")
                .run()) {
            HeimdallProperties config = ConfigManager.getConfig();
            // isSameAs checks identity, so an equal copy of the bean would fail here.
            assertThat(config).isSameAs(context.getBean(HeimdallProperties.class));
            assertThat(config.getToken().getName()).isEqualTo("X");
            // The lowercase "jwt" reaches the JWT constant because Spring Boot binds enum values
            // without regard to case.
            assertThat(config.getToken().getType()).isEqualTo(TokenTypeOptions.JWT);
            assertThat(config.getAuthority().getExcludes()).containsExactly("/public/**", "/health");
            // A property left unset keeps its default, here a timeout of 3600.
            assertThat(config.getToken().getTimeout()).isEqualTo(3600);
        }
    }
}
