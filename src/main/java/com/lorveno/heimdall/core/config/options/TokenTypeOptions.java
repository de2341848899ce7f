package com.lorveno.heimdall.core.config.options;

/**
 * The format of the token returned on login
 */
public enum TokenTypeOptions {
    /** Token id kept in a token store */
    SESSION,
    /** Signed JSON Web Token */
    JWT
}
