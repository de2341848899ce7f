package com.lorveno.heimdall.core.authorization.store;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.details.UserDetails;

import java.util.List;
import java.util.Map;

/**
 * Keeps the authorities of apps and users
 */
public interface AuthorizationStore {

    /**
     * Whether the store expires its entries by itself.
     *
     * @return boolean true :yes false:no
     */
    boolean isSelfExpired();

    /**
     * Get the authorities of a user
     *
     * @param userDetails user
     * @return the user's authorities
     */
    List<? extends GrantedAuthority> getUserAuthorities(UserDetails userDetails);

    /**
     * Store the authorities of a user
     *
     * @param principal   user principal
     * @param authorities the user's authorities
     */
    void putUserAuthorities(String principal, List<? extends GrantedAuthority> authorities);

    /**
     * Remove the authorities of a user
     *
     * @param userDetails user
     */
    void removeUserAuthorities(UserDetails userDetails);

    /**
     * Remove the authorities of a user
     *
     * @param appId  appId
     * @param userId userId
     */
    void removeUserAuthorities(String appId, String userId);

    /**
     * Remove the authorities of every user
     */
    void removeAllUserAuthorities();

    /**
     * Get the rules of an app
     *
     * @param appId appId
     * @return path pattern -> authorities
     */
    Map<String, List<String>> getAppAuthorities(String appId);

    /**
     * Get the rules of the user's app
     *
     * @param userDetails user
     * @return path pattern -> authorities
     */
    Map<String, List<String>> getAppAuthorities(UserDetails userDetails);

    /**
     * Store the rules of an app
     *
     * @param appId       appId
     * @param authorities path pattern -> authorities
     */
    void putAppAuthorities(String appId, Map<String, List<String>> authorities);

    /**
     * Remove the rules of an app
     *
     * @param appId appId
     */
    void removeAppAuthorities(String appId);

    /**
     * Remove the rules of the user's app
     *
     * @param userDetails user
     */
    void removeAppAuthorities(UserDetails userDetails);

    /**
     * Remove the rules of every app
     */
    void removeAllAppAuthorities();
}
