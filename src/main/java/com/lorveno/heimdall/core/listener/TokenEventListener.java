package com.lorveno.heimdall.core.listener;

import com.lorveno.heimdall.core.token.SimpleToken;

import java.util.Collection;

/**
 * Used to monitor TokenStore ,complete some business processing of Token creation, acquisition, deletion and other operations
 *
 * <p>
 *     Listeners may be called from multiple threads; keep their work simple to prevent Token stacks from waiting
 * </p>
 */
public interface TokenEventListener {

    /**
     * Listener name
     *
     * @return name
     */
    default String name(){
        // The empty default name is also the uniqueness key on registration, so listeners that
        // share it collide, and a blank name can't be used to remove one.
        return "";
    };

    /**
     * Handle token creation operations
     *
     * @param simpleToken
     */
    default void onCreated(SimpleToken simpleToken) {};

    /**
     * Handles token read operations
     *
     * @param simpleToken
     */
    default void onRead(SimpleToken simpleToken) {}

    /**
     * Handles token update operations
     *
     * @param simpleToken
     */
    default void onUpdated(SimpleToken simpleToken){}

    /**
     * Handles token delete operations
     *
     * @param simpleToken
     */
    default void onDeleted(SimpleToken simpleToken) {};

    /**
     * Get listeners
     */
    Collection<TokenEventListener> getListeners();

}
