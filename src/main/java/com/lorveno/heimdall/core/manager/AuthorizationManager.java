package com.lorveno.heimdall.core.manager;

import com.lorveno.heimdall.core.authorization.store.AuthorizationStore;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.listener.AuthEventListener;

import java.util.Collection;

/**
 * Authorization related operations
 */
public interface AuthorizationManager {

    /** Method all name */
    String ALL_METHOD_NAME = "ALL";

    /**
     * Whether have access to the current resource permission
     *
     * @param url
     * @param isThrowEx Whether an exception is thrown
     * @return Whether you have permission
     */
    boolean isAuthorized(String method, String url, boolean isThrowEx);

    /**
     * Whether have access to the current resource permission
     *
     * @param url
     * @param isThrowEx Whether an exception is thrown
     * @return Whether you have permission
     */
    boolean isAuthorized(UserDetails userDetails, String method, String url, boolean isThrowEx);

    /**
     * Get AuthorizationStore
     *
     * @return AuthorizationStore
     */
    AuthorizationStore getAuthorizationStore();

    /**
     * Get AuthenticationManager
     *
     * @return AuthenticationManager
     */
    AuthenticationManager getAuthenticationManager();

    /**
     * Get listeners
     */
    Collection<AuthEventListener> getListeners();

}
