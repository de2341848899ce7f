/*
 * Builds a response cookie by copying the cookie settings once, at construction. Later changes
 * made through ConfigManager do not reach cookies already built.
 */
package com.lorveno.heimdall.core.cookie;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.SameSiteOptions;

import java.time.Duration;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A cookie to write to the response. Its attributes come from the cookie settings.
 */
@Data
@Accessors(chain = true)
public class SimpleCookie {

    private String name;

    private String value;

    private String domain;

    private String path;

    /**
     * The settings give seconds; for example, a configured 3600 becomes a one-hour Duration.
     */
    private Duration maxAge;

    private boolean secure;

    private boolean httpOnly;

    private SameSiteOptions sameSite;

    /**
     * The setters return this, so a caller can override a copied attribute, for example new
     * SimpleCookie(name, value).setMaxAge(Duration.ZERO).
     */
    public SimpleCookie(String name, String value) {
        HeimdallProperties.CookieProperty config = ConfigManager.getConfig().getCookie();
        this.name = name;
        this.value = value;
        this.domain = config.getDomain();
        this.path = config.getPath();
        this.maxAge = Duration.ofSeconds(config.getMaxAge());
        // Boolean.TRUE.equals treats an unset (null) setting as false.
        this.secure = Boolean.TRUE.equals(config.getSecure());
        this.httpOnly = Boolean.TRUE.equals(config.getHttpOnly());
        this.sameSite = config.getSameSite();
    }
}
