package com.lorveno.heimdall.boot.configurer;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

public class ConfigInjectConfiguration {

    /**
     * Heimdall properties bound from the "lorveno.heimdall" configuration prefix.
     *
     * @return the properties
     */
    @Bean
    @ConfigurationProperties(prefix = "lorveno.heimdall")
    public HeimdallProperties heimdallProperties() {
        // Spring fills this instance from lorveno.heimdall.* settings after return; absent keys keep
        // constructor values. ConfigManager serves the same instance to every part.
        HeimdallProperties properties = new HeimdallProperties();
        ConfigManager.setConfig(properties);
        return properties;
    }
}
