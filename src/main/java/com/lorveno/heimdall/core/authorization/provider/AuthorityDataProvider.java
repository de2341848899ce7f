package com.lorveno.heimdall.core.authorization.provider;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.details.UserDetails;

import java.util.List;
import java.util.Map;

/**
 * Loads authorities from where the application keeps them
 */
public interface AuthorityDataProvider {

    /**
     * Load the authorities of a user
     *
     * @param userDetails user
     * @return the user's authorities
     */
    List<? extends GrantedAuthority> loadUserAuthorities(UserDetails userDetails);

    /**
     * Load the rules of an app: each path pattern with the authorities that may access it
     *
     * @param appId appId
     * @return path pattern -> authorities
     */
    Map<String, List<String>> loadAppAuthorities(String appId);
}
