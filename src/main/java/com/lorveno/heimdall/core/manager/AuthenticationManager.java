package com.lorveno.heimdall.core.manager;

import com.lorveno.heimdall.core.context.WebContextHolder;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.jwt.JwtProcessor;
import com.lorveno.heimdall.core.listener.AuthEventListener;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.id.IdGenerator;
import com.lorveno.heimdall.core.token.store.TokenStore;

import java.time.Duration;
import java.util.Collection;

/**
 * AuthenticationManager
 **/
public interface AuthenticationManager {

    /**
     * Signing in
     *
     * @param userDetails
     */
    String login(UserDetails userDetails);

    /**
     * Signing in
     *
     * @param userDetails
     */
    String login(UserDetails userDetails,Duration timeout);

    /**
     * Get the currently logged in user data
     *
     * @param throwEx
     */
    UserDetails getCurrentUser(boolean throwEx);

    /**
     * Get current user token
     *
     * @param throwEx
     */
    SimpleToken getCurrentToken(boolean throwEx);

    /**
     * Judge the login status, if it has not thrown an exception, may throw inactivation, not login exception
     *
     * @param throwEx
     */
    boolean isAuthenticated(boolean throwEx);

    /**
     * Signing out
     *
     * @return SimpleToken Logged out of the Token
     */
    SimpleToken logout();

    /**
     * Kick out Token
     *
     * @return SimpleToken kicked of the Token
     */
    SimpleToken kickToken(String id);

    /**
     * Kick out users from the specified account
     *
     * @param userDetails
     */
    int kickPrincipalTokens(UserDetails userDetails);

    /**
     * Kick out all active tokens of the specified app
     *
     */
    int kickAppActiveTokens(String app);

    /**
     * Get all the Tokens of the specified user
     *
     * @param userDetails
     */
    Collection<SimpleToken> getPrincipalTokens(UserDetails userDetails);

    /**
     * Get all active tokens of the specified app
     *
     * @param app app
     */
    Collection<SimpleToken> getActiveTokens(String app);

    /**
     * Get all active tokens
     */
    Collection<SimpleToken> getActiveTokens();

    /**
     * Get listeners
     */
    Collection<AuthEventListener> getListeners();

    /**
     * Get token store
     */
    TokenStore getTokenStore();

    /**
     * Acquisition context
     */
    WebContextHolder getWebContextHolder();

    /**
     * Get id generator
     */
    IdGenerator getIdGenerator();

    /**
     * Get JWT processor
     */
    JwtProcessor getJwtProcessor();

}
