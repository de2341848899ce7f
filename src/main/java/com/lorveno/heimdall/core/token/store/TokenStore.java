package com.lorveno.heimdall.core.token.store;

import com.lorveno.heimdall.core.listener.TokenEventListener;
import com.lorveno.heimdall.core.token.PageModel;
import com.lorveno.heimdall.core.token.SimpleToken;

import java.util.Collection;

/**
 * token store
 **/
public interface TokenStore {
    /**
     * Whether the store expires its tokens by itself.
     *
     * @return boolean true :yes false:no
     */
    boolean isSelfExpired();

    /**
     * Save a token
     *
     * @param token new token object
     * @return the saved token
     */
    SimpleToken saveToken(SimpleToken token);

    /**
     * Get token by tokenId
     *
     * @param tokenId token id
     * @return the token
     */
    SimpleToken getToken(String tokenId);

    /**
     * update token
     *
     * @param simpleToken the token
     * @return the updated token
     */
    SimpleToken update(SimpleToken simpleToken);


    /**
     * Renew a token when it is due
     *
     * @param token the token
     * @return the renewed token
     */
    default SimpleToken renewToken(SimpleToken token) {
        // By default, this method is not supported
        throw new UnsupportedOperationException("Unsupported operation");
    }

    /**
     * Get all tokens of a principal via principle
     *
     * @param principal Session Initiator
     * @return List of associated tokens
     */
    Collection<SimpleToken> getPrincipalTokens(String principal);


    /**
     * Get all active tokens
     *
     * @return List of active tokens
     */
    Collection<SimpleToken> getActiveTokens();

    /**
     * Get all active tokens Page data
     *
     * @param pageNumber  page number
     * @param pageSize    Number of data displayed per page
     * @return Page data
     */
    default PageModel<SimpleToken> getActiveTokensPage(int pageNumber, int pageSize) {
        // By default, this method is not supported
        throw new UnsupportedOperationException("Unsupported operation");
    }

    /**
     * Obtain all active tokens of the application by appId
     *
     * @param appId appId
     * @return List of active tokens
     */
    Collection<SimpleToken> getActiveTokens(String appId);


    /**
     * Obtain all active tokens page data of the application by appId
     *
     * @param appId appId
     * @param pageNumber  page number
     * @param pageSize    Number of data displayed per page
     * @return Page data
     */
    default PageModel<SimpleToken> getActiveTokensPage(String appId, int pageNumber, int pageSize) {
        // By default, this method is not supported
        throw new UnsupportedOperationException("Unsupported operation");
    }

    /**
     * Delete token by tokenId
     *
     * @param id Session ID
     * @return The deleted object
     */
    SimpleToken deleteToken(String id);

    /**
     * Delete all tokens of a user based on their principal
     *
     * @param principal Session Initiator
     * @return Number of tokens deleted
     */
    int deletePrincipalTokens(String principal);

    /**
     * Delete all tokens of the application via appId
     *
     * @param appId appId
     * @return Number of sessions deleted
     */
    int deleteAppTokens(String appId);

    /**
     * Clear invalid tokens
     *
     * @return 清理的数量
     */
    int clearExpiredTokens();

    /**
     * Get a count of activeTokens
     *
     * @return The number of activeTokens
     */
    long getActiveTokensCount();


    /**
     * Get all delegate events
     *
     * @return Collection delegate collection of events
     */
    Collection<TokenEventListener> getListeners();

}
