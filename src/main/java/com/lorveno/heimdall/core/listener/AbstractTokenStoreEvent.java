/*
 * Forwards token store events (creation, read, update, deletion) to each registered
 * TokenEventListener, acting itself as one composite listener. Each callback loops over the shared
 * listeners collection, forwarding the token and logging a failure per listener without stopping
 * the loop. addListener enforces unique listener names, and deleteListener removes listeners by
 * name.
 */
package com.lorveno.heimdall.core.listener;

import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.StrUtils;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenStoreEventListener
 **/
public abstract class AbstractTokenStoreEvent implements TokenEventListener {

    private static final transient Logger log = LoggerFactory.getLogger(AbstractTokenStoreEvent.class);

    private Collection<TokenEventListener> listeners;

    public AbstractTokenStoreEvent(){
        // Copy-on-write storage lets token operations iterate while listeners are added or removed
        // concurrently. Each add or remove copies the array, which suits a list that is rarely
        // changed.
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public String name() {
        return "";
    }

    @Override
    public void onCreated(SimpleToken token) {
        log.debug("[onTokenCreated]::token = [{}]", token);
        // Listeners run one after another on the thread that triggered the token operation.
        for (TokenEventListener listener : this.listeners) {
            try {
                listener.onCreated(token);
                // audit
                log.warn("[onTokenCreated:({})]:: token = [{}]", listener.name(), token);
            } catch (Exception e) {
                // A throwing listener is logged with its name and skipped, so the remaining
                // listeners still receive the created token.
                log.error("[onTokenCreated:({})]::Listening processing error. token = [{}],exception= {}", listener.name(), token, e);
            }
        }

    }

    @Override
    public void onRead(SimpleToken token) {
        log.debug("[onTokenRead]::token = [{}]", token);
        for (TokenEventListener listener : this.listeners) {
            try {
                listener.onRead(token);
                // audit
                log.debug("[onTokenRead:({})]:: token = [{}]", listener.name(), token);
            } catch (Exception e) {
                log.error("[onTokenRead:({})]::Listening processing error. token = [{}],exception= {}", listener.name(), token, e);
            }
        }

    }

    @Override
    public void onUpdated(SimpleToken token) {
        log.debug("[onTokenUpdated]::token = [{}]", token);
        for (TokenEventListener listener : this.listeners) {
            try {
                listener.onUpdated(token);
                // audit
                log.debug("[onTokenUpdated:({})]:: token = [{}]", listener.name(), token);
            } catch (Exception e) {
                log.error("[onTokenUpdated:({})]::Listening processing error. token = [{}],exception= {}", listener.name(), token, e);
            }
        }

    }

    @Override
    public void onDeleted(SimpleToken token) {
        log.debug("[onTokenDeleted]::token = [{}]", token);
        for (TokenEventListener listener : this.listeners) {
            try {
                listener.onDeleted(token);
                // audit
                log.debug("[onTokenDeleted:({})]::  token = [{}]", listener.name(), token);
            } catch (Exception e) {
                log.error("[onTokenDeleted:({})]::Listening processing error. token = [{}],exception= {}", listener.name(), token, e);
            }
        }

    }

    public void addListener(TokenEventListener eventListener){
        // Uniqueness is by name(): a second listener that keeps the default "" name is rejected
        // with HeimdallException.
        boolean present = listeners.stream().anyMatch(listener -> listener.name().equals(eventListener.name()));
        if(present){
            throw new HeimdallException(
                    "A TokenEventListener named [ " +
                            eventListener.name() +
                            " ]  already exists .  Failed to add TokenEventListener. Please set a different name and try again."
            );
        }
        log.info("[addListener]:: new  eventListener added,name  = [{}]", eventListener.name());
        this.getListeners().add(eventListener);
    }

    public void deleteListener(String name) {
        if(StrUtils.isNotBlank(name)){
            // This call is made on each listener's name, and every listener whose name matches is
            // removed; removed is true if at least one matched.
            boolean removed = listeners.removeIf(listener -> listener.name().equals(name));
            log.info("[deleteListener]:: delete Listener, name = [{}], result = [{}]", name, removed);
        }else{
            log.warn("[deleteListener]:: The listener is null, ignored.  name = [{}]", name);
        }
    }

    public int getSize() {
        // The count comes from getListeners(), so it reflects any collection installed with
        // setListeners.
        return this.getListeners().size();
    }

    @Override
    public Collection<TokenEventListener> getListeners() {
        // Exposes the live collection. Adding to it directly skips the duplicate-name check.
        return listeners;
    }

    public void setListeners(Collection<TokenEventListener> listeners) {
        // Swapping in a collection that is not thread-safe removes the concurrent-iteration
        // guarantee the constructor's list provides.
        this.listeners = listeners;
    }
}
