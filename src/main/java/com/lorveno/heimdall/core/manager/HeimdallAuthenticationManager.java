package com.lorveno.heimdall.core.manager;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.TokenTypeOptions;
import com.lorveno.heimdall.core.context.WebContextHolder;
import com.lorveno.heimdall.core.cookie.SimpleCookie;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException;
import com.lorveno.heimdall.core.jwt.JwtProcessor;
import com.lorveno.heimdall.core.listener.AbstractAuthEvent;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.token.id.IdGenerator;
import com.lorveno.heimdall.core.token.id.UUIDIdGenerator;
import com.lorveno.heimdall.core.token.store.TokenStore;
import com.lorveno.heimdall.core.utils.StrUtils;
import com.lorveno.heimdall.core.utils.crypto.Md5Util;

import java.time.Duration;
import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication Manager.
 */
@Accessors(fluent = true, chain = true)
@Data
@EqualsAndHashCode(callSuper = true)
public class HeimdallAuthenticationManager extends AbstractAuthEvent implements AuthenticationManager {
    /**
     * Only webContextHolder is required at construction. tokenStore and jwtProcessor are checked
     * later, and only by the paths whose configured token type needs them.
     */
    private static final transient Logger log = LoggerFactory.getLogger(HeimdallAuthenticationManager.class);
    /**
     * The container for the token.
     */
    private TokenStore tokenStore;
    /**
     * Common web information
     */
    private WebContextHolder webContextHolder;
    /**
     * JWT Service
     */
    private JwtProcessor jwtProcessor;
    /**
     * Generator for TokenId
     */
    private IdGenerator idGenerator = new UUIDIdGenerator();

    public HeimdallAuthenticationManager(WebContextHolder webContextHolder) {
        if (null == webContextHolder) {
            throw new IllegalArgumentException("WebContextHolder must not be null");
        }
        this.webContextHolder = webContextHolder;
    }

    public HeimdallAuthenticationManager(TokenStore tokenStore, WebContextHolder webContextHolder) {
        this(webContextHolder);
        this.tokenStore = tokenStore;
    }

    /**
     * @param userDetails UserDetails for user
     * @return token
     */
    public String login(UserDetails userDetails) {
        // The timeout is read in seconds from the current config on every call, so a config change
        // applies to the next login.
        HeimdallProperties config = ConfigManager.getConfig();
        return login(userDetails, Duration.ofSeconds(config.getToken().getTimeout()));
    }

    /**
     * @param userDetails UserDetails for user
     * @param maxAge      The maximum time the token can survive in the Cookie
     * @return token
     */
    public String login(UserDetails userDetails, Duration maxAge) {
        // Checked again because the generated fluent setter can replace webContextHolder with null
        // after construction.
        if (null == this.webContextHolder) {
            throw new IllegalArgumentException("webContextHolder must not be null");
        }
        HeimdallProperties config = ConfigManager.getConfig();
        String tokenId = this.idGenerator.generate();
        // maxAge.getSeconds() drops any sub-second part; for example, 1500 ms becomes a 1-second
        // token while the cookie still gets the full Duration.
        SimpleToken simpleToken = SimpleToken.build(tokenId, maxAge.getSeconds(), userDetails);

        String remoteIp = this.webContextHolder.getRequest().getRemoteIp();

        simpleToken.setRia(Md5Util.encrypt(remoteIp));
        // In SESSION mode the token id is the credential. It is returned and used as the cookie
        // value, and the store is the only place the user data lives.
        if (config.getToken().getType().equals(TokenTypeOptions.SESSION)) {
            if (null == this.tokenStore) {
                throw new HeimdallException("TokenStore must not be null");
            }
            this.tokenStore.saveToken(simpleToken);
            if (config.getCookie().isEnabled()) {
                SimpleCookie cookie = new SimpleCookie(config.getToken().getName(), tokenId).setMaxAge(maxAge);
                this.webContextHolder.getResponse().addCookie(cookie);
            }
            // onLogin fires only after saveToken returns, so a store failure produces no login
            // event.
            onLogin(simpleToken);
            return simpleToken.getId();
        }
        // In JWT mode the signed JWT is returned, not the id. The store is used only with the
        // white list, where it keys the token by id so it can later be revoked.
        if (config.getToken().getType().equals(TokenTypeOptions.JWT)) {

            if (null == jwtProcessor) {
                throw new HeimdallException("Jwt Service must not be null");
            }

            // The JWT is generated before anything is stored, so a generation failure leaves no
            // stored token.
            String generate = jwtProcessor.generate(simpleToken);
            if (config.getJwt().isWhiteList()) {
                if (null == tokenStore) {
                    throw new HeimdallException(" Jwt White List is enabled,  TokenStore must not be null");

                }
                this.tokenStore.saveToken(simpleToken);
            }
            onLogin(simpleToken);
            return generate;
        }
        // Any type other than SESSION or JWT fails here, and nothing has been stored.
        throw new HeimdallException("Unsupported Token Type");

    }

    /**
     * Get UserDetails from the token.
     *
     * @param isThrowEx Whether to throw an exception, if an exception is thrown when a token is obtained
     *                  Throws [HeimdallUnauthenticatedException] otherwise null will be returned
     * @return Return the authenticated user
     */
    public UserDetails getCurrentUser(boolean isThrowEx) {
        SimpleToken currentToken = getCurrentToken(isThrowEx);
        return null != currentToken ? currentToken.getDetails() : null;
    }

    /**
     * Get the token from the request and get UserDetails from the token
     *
     * @param isThrowEx Whether to throw an exception, if an exception is thrown when a token is obtained
     *                  Throws [HeimdallUnauthenticatedException] otherwise null will be returned
     * @return SimpleToken
     */
    public SimpleToken getCurrentToken(boolean isThrowEx) {
        HeimdallProperties config = ConfigManager.getConfig();

        if (null == this.webContextHolder) {
            throw new IllegalArgumentException("webContextHolder must not be null");
        }
        String requestToken = this.webContextHolder.getRequest().resolveToken();
        // A blank token fails before any store or JWT lookup.
        if (StrUtils.isBlank(requestToken)) {
            log.warn("[getCurrentToken]:: No valid token was resolved from request. isThrowEx = [{}]", isThrowEx);

            if (isThrowEx) {
                throw new HeimdallUnauthenticatedException();
            }
            return null;
        }


        // Get Login UserDetails
        if (config.getToken().getType().equals(TokenTypeOptions.SESSION)) {

            SimpleToken currentToken = this.tokenStore.getToken(requestToken);

            // An expired token that is still in the store is treated as absent. It is not deleted
            // here.
            if (null != currentToken && !currentToken.hasExpired()) {
                log.trace("[getCurrentToken]::isThrowEx = [{}],currentToken = [{}]", isThrowEx, currentToken);
                // Every successful SESSION read calls update, which the next log records as
                // renewing the expiry, so an active session keeps extending.
                this.tokenStore.update(currentToken);
                log.debug("[getCurrentToken]:: renew token expire time,isThrowEx = [{}],currentToken = [{}]", isThrowEx, currentToken);
                return currentToken;
            }

            if (isThrowEx) {
                throw new HeimdallUnauthenticatedException();
            }
            return null;
        }
        if (config.getToken().getType().equals(TokenTypeOptions.JWT)) {
            if (null == jwtProcessor) {
                throw new HeimdallException("Jwt Service must not be null");
            }
            // Without the white list, this verified token is returned as is; this method adds no
            // hasExpired check or renewal for it.
            SimpleToken verifyToken = jwtProcessor.verify(requestToken);

            if (config.getJwt().isWhiteList()) {
                if (null == this.tokenStore) {
                    throw new HeimdallException(" Jwt White List is enabled,  TokenStore must not be null");
                }
                // With the white list, the stored token is returned instead of the decoded one,
                // and unlike SESSION it is not renewed.
                SimpleToken token = this.tokenStore.getToken(verifyToken.getId());

                if (null != token && !token.hasExpired()) {
                    return token;
                }

                if (isThrowEx) {
                    throw new HeimdallUnauthenticatedException();
                }
                return null;
            }
            return verifyToken;
        }
        throw new HeimdallException("Unsupported Token Type");
    }

    /**
     * Determine whether you are authenticated or not
     *
     * @return boolean
     */
    public boolean isAuthenticated(boolean isThrowEx) {
        log.trace("[isAuthenticated]::isThrowEx = [{}]", isThrowEx);
        SimpleToken token = this.getCurrentToken(isThrowEx);
        log.debug("[isAuthenticated]::token = [{}] ,isThrowEx = [{}]", token, isThrowEx);
        // With isThrowEx false, false covers a missing, unknown or expired token alike.
        return null != token;
    }

    /**
     * Let the current token be invalid
     *
     * @return If a valid token is resolved and will be destroyed,
     * SimpleToken will be returned otherwise null will be returned
     */
    public SimpleToken logout() {
        if (null == this.webContextHolder) {
            throw new IllegalArgumentException("webContextHolder must not be null");
        }

        String requestToken = this.webContextHolder.getRequest().resolveToken();
        if (StrUtils.isBlank(requestToken)) {
            // A blank token raises HeimdallException here, not HeimdallUnauthenticatedException.
            throw new HeimdallException("Error : Token cannot be empty");
        }
        // JWT without the white list stores nothing to delete, so logout ends in the "Unsupported
        // Token Type" exception below.
        if (isTokenStored()) {
            // A JWT is stored under its token id, not under the JWT itself
            if (ConfigManager.getConfig().getToken().getType().equals(TokenTypeOptions.JWT)) {
                requestToken = jwtProcessor.verify(requestToken).getId();
            }
            // kickSimpleToken fires onTokenKick first, so a logout raises both events, kick before
            // logout. Neither fires when the token isn't stored.
            SimpleToken simpleToken = kickSimpleToken(requestToken);
            if (null != simpleToken) {
                onLogout(simpleToken);
            }
            return simpleToken;
        }

        throw new HeimdallException("Unsupported Token Type");
    }

    /**
     * Let this tokenId invalid
     * The function can only be used when used in conjunction with the tokenStore factory.
     *
     * @param tokenId tokenId
     */
    public SimpleToken kickToken(String tokenId) {
        log.debug("[HeimdallAuthenticationManager->kickToken]::tokenId = [{}]", tokenId);
        if (isTokenStored()) {
            log.debug("[HeimdallAuthenticationManager->kickToken]::tokenId = [{}]", tokenId);
            // tokenId is the store key. For JWT with the white list that is the token id, not the
            // JWT string.
            return kickSimpleToken(tokenId);
        }

        throw new HeimdallException("Unsupported Token Type");
    }

    /**
     * Destroy all tokens under  this PrincipalId
     * The function can only be used when used in conjunction with the tokenStore factory.
     *
     * @param userDetails user
     * @return The number of sessions that were deleted
     */
    public int kickPrincipalTokens(UserDetails userDetails) {

        log.debug("[HeimdallAuthenticationManager->kickPrincipalTokens]::userDetails = [{}]", userDetails);

        // A null user, a blank principal or no token storage returns 0 with no deletion and no
        // event.
        if (isTokenStored() && null != userDetails && StrUtils.isNotBlank(userDetails.getPrincipal())) {

            log.debug("[HeimdallAuthenticationManager->kickPrincipalTokens]::userDetails = [{}]", userDetails);
            int count = this.tokenStore.deletePrincipalTokens(userDetails.getPrincipal());
            log.info("[kickPrincipalTokens]::userDetails = [{}],count = [{}]", userDetails, count);
            // onPrincipalKick fires even when count is 0.
            onPrincipalKick(userDetails, count);
            return count;
        }

        return 0;
    }

    /**
     * Destroy all sessions under this AppId
     * The function can only be used when used in conjunction with the tokenStore factory.
     *
     * @param appId AppId
     * @return The number of sessions that were deleted
     */
    public int kickAppActiveTokens(String appId) {

        if (isTokenStored()) {
            // Unlike kickPrincipalTokens, this fires no event and passes appId through unchecked.
            return this.tokenStore.deleteAppTokens(appId);
        }

        return 0;
    }

    /**
     * get token under this PrincipalId
     *
     * @param userDetails UserDetails user
     * @return Collection<SimpleToken>
     */
    public Collection<SimpleToken> getPrincipalTokens(UserDetails userDetails) {
        if (isTokenStored()) {
            return this.tokenStore.getPrincipalTokens(userDetails.getPrincipal());
        }
        // Returns null rather than an empty collection when tokens aren't stored; the two
        // getActiveTokens methods do the same.
        return null;
    }

    /**
     * Get all active tokens under this AppId
     * The function can only be used when used in conjunction with the tokenStore factory.
     *
     * @param appId AppId
     * @return Collection<SimpleToken>
     */
    public Collection<SimpleToken> getActiveTokens(String appId) {
        log.info("[getActiveTokens]::appId = [{}]", appId);
        if (isTokenStored()) {
            return this.tokenStore.getActiveTokens(appId);
        }
        return null;
    }

    /**
     * Get all active tokens under this App
     * The function can only be used when used in conjunction with the tokenStore factory.
     *
     * @return Collection<SimpleToken>
     */
    public Collection<SimpleToken> getActiveTokens() {
        log.info("[getActiveTokens]");

        if (isTokenStored()) {
            return this.tokenStore.getActiveTokens();
        }
        return null;
    }

    /**
     * If the tokens persistence is allowed, returns true if tokens persistence is allowed
     * The token will not be stored in the following scenarios.
     * 1. JWT mode without the white list
     *
     * @return boolean
     */
    private boolean isTokenStored() {

        HeimdallProperties config = ConfigManager.getConfig();
        boolean isSession = config.getToken().getType().equals(TokenTypeOptions.SESSION);
        boolean isJwt = config.getToken().getType().equals(TokenTypeOptions.JWT);
        boolean enableWhiteList = config.getJwt().isWhiteList();
        // SESSION always stores tokens whatever the white-list flag says. JWT stores them only
        // with the white list.
        return isSession || (isJwt && enableWhiteList);
    }

    /**
     * Destroy the specified token
     *
     * @return Return the deleted token
     */
    private SimpleToken kickSimpleToken(String tokenId) {

        // A missing id is logged and returns null without firing onTokenKick.
        SimpleToken simpleToken = this.tokenStore.deleteToken(tokenId);
        if (null != simpleToken) {
            log.info("[kickToken]::tokenId = [{}],simpleToken:[{}]", tokenId, simpleToken);
            onTokenKick(simpleToken);
            log.info("[kickToken]:: token was deleted . tokenId = [{}],simpleToken:[{}]", tokenId, simpleToken);
            return simpleToken;
        } else {
            log.warn("[kickToken]:: TokenId does not exist in the cache, tokenId = [{}]", tokenId);
        }
        return null;
    }

    /**
     * These bean-style getters satisfy AuthenticationManager. The fluent accessors such as
     * tokenStore() exist alongside them.
     */
    @Override
    public TokenStore getTokenStore() {
        return tokenStore;
    }

    @Override
    public WebContextHolder getWebContextHolder() {
        return webContextHolder;
    }

    @Override
    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    @Override
    public JwtProcessor getJwtProcessor() {
        return jwtProcessor;
    }

}
