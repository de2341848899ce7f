package com.lorveno.heimdall.core.authorization.authority;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Access to the urls matching an Ant-style pattern with one request method, or with every method when the
 * method is "ALL"
 */
@Data
@AllArgsConstructor
public class MethodAndUrlGrantedAuthority implements GrantedAuthority {

    private static final long serialVersionUID = 5306217783459164720L;

    /**
     * HeimdallMethodAuthorizationHandler ignores this authority type; it compares only
     * SimpleGrantedAuthority names.
     */
    private String method;

    private String url;
}
