package com.lorveno.heimdall.core.listener;

import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.token.SimpleToken;

import java.util.Collection;

/**
 * Listens to authentication and authorization events such as login, logout,
 * token kicks and resource authorization results.
 */
public interface AuthEventListener {

    /**
     * These are the outcome kinds passed to onResourceAuthorized.
     */
    enum ResourceAuthorizedResultType{
        /** App rule set is empty */
        APP_RULE_EMPTY,
        /** User rule set is empty */
        USER_RULE_EMPTY,
        /** Denied */
        DENIED,
        /** Accepted */
        ACCEPTED
    }

    /**
     * Listener name
     *
     * @return name default isBlank
     */
    default String name() {
        // The default empty name is used as a registration key. Only one unnamed listener can be
        // added, and it can't be removed by name.
        return "";
    }

    /**
     * Has logged in
     *
     * @param token
     */
    default void onLogin(SimpleToken token) {

    }

    /**
     * Has logged out
     *
     * @param token
     */
    default void onLogout(SimpleToken token) {

    }


    /**
     * A token was kicked out
     *
     * @param token SimpleToken
     */
    default void onTokenKick(SimpleToken token) {

    }

    /**
     * Tokens of a principal were kicked out
     */
    default void onPrincipalKick(UserDetails userDetails,int count) {

    }

    /**
     * On resource authorized
     *
     * @param result
     * @param userDetails
     * @param method
     * @param url
     * @param isThrowEx
     */
    default void onResourceAuthorized(ResourceAuthorizedResultType result, UserDetails userDetails, String method, String url, boolean isThrowEx){

    }

    /**
     * Get listeners
     *
     * @return listeners
     */
    Collection<AuthEventListener> getListeners();
}
