package com.lorveno.heimdall.core.config;

/**
 * Holds the Heimdall settings that every part reads.
 * <p>Until settings are set, a default {@link HeimdallProperties} is served.</p>
 */
public abstract class ConfigManager {

    /**
     * volatile makes a replaced settings object visible to every thread on its next getConfig
     * call.
     */
    private static volatile HeimdallProperties config = new HeimdallProperties();

    private ConfigManager() {
    }

    /**
     * Get the current settings
     *
     * @return the settings, never null
     */
    public static HeimdallProperties getConfig() {
        return config;
    }

    /**
     * Replace the current settings
     *
     * @param heimdallProperties the settings; null restores the defaults
     */
    public static void setConfig(HeimdallProperties heimdallProperties) {
        // Null becomes fresh defaults so getConfig never returns null; each new HeimdallProperties
        // draws a new random jwt secret.
        config = null != heimdallProperties ? heimdallProperties : new HeimdallProperties();
    }
}
