/*
 * Fans each authentication event (login, logout, token kick, principal kick, resource
 * authorization) out to a set of registered AuthEventListener instances, so that the composite can
 * itself be passed around as a single listener. Every callback walks the listeners in iteration
 * order and forwards the same arguments unchanged. A failure in one listener is logged and does
 * not stop the others. Listeners are registered with addListener, which rejects duplicate names,
 * and removed by name with deleteListener. All of these methods share the one listeners
 * collection.
 */
package com.lorveno.heimdall.core.listener;

import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallException;
import com.lorveno.heimdall.core.token.SimpleToken;
import com.lorveno.heimdall.core.utils.StrUtils;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractAuthEvent
 **/
public abstract class AbstractAuthEvent implements AuthEventListener{

    private static final transient Logger log = LoggerFactory.getLogger(AbstractAuthEvent.class);

    /**
     * Listener stack
     */
    private Collection<AuthEventListener> listeners;

    public AbstractAuthEvent() {
        // A CopyOnWriteArrayList lets the event loops iterate over a snapshot while addListener or
        // deleteListener change the list from another thread, without a
        // ConcurrentModificationException.
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public String name() {
        // The composite reports a blank name, the same value the interface default gives to
        // listeners that do not override name().
        return "";
    }

    @Override
    public void onLogin(SimpleToken token) {
        log.debug("[onLogin]::token = [{}]", token);
        // Each listener is called in turn on the caller's thread, so a slow listener delays the
        // listeners after it and the caller of onLogin.
        for (AuthEventListener listener : listeners) {
            try {
                listener.onLogin(token);
                // Audit
                log.debug("[onLogin:({})]::  token = [{}]", listener.name(), token);
            }
            catch (Exception e) {
                // Only Exception is caught, so a listener that throws an Error still ends the loop
                // and reaches the caller.
                log.error("[onLogin:({})]::Listening processing error,token = [{}],Exception = [{}]", listener.name(), token,e);
            }
        }
    }

    @Override
    public void onLogout(SimpleToken token) {
        log.debug("[onLogout]::token = [{}]", token);
        for (AuthEventListener listener : listeners) {
            try {
                listener.onLogout(token);
                // Audit
                log.debug("[onLogout:({})]::, token = [{}]", listener.name(), token);
            } catch (Exception e) {
                log.error("[onLogout:({})]::Listening processing error,token = [{}],Exception = [{}]", listener.name(), token,e);
            }
        }

    }

    @Override
    public void onTokenKick(SimpleToken token) {
        log.debug("[onTokenKick]::token = [{}]", token);
        for (AuthEventListener listener : listeners) {
            try {
                listener.onTokenKick(token);
                // Audit
                log.debug("[onTokenKick:({})]:: token = [{}]", listener.name(), token);
            } catch (Exception e) {
                log.error("[onTokenKick:({})]::Listening processing error,token = [{}],Exception = [{}]", listener.name(), token,e);
            }
        }

    }

    @Override
    public void onPrincipalKick(UserDetails userDetails,int count) {
        // The count is forwarded to each listener as received; this method neither computes nor
        // checks it.
        log.debug("[onPrincipalKick]::userDetails = [{}],count = [{}]", userDetails,count);
        for (AuthEventListener listener : listeners) {
            try {
                listener.onPrincipalKick(userDetails,count);
                // Audit
                log.debug("[onPrincipalKick:({})]::userDetails = [{}], count = [{}]", listener.name(), userDetails,count);
            } catch (Exception e) {
                log.error("[onPrincipalKick:({})]::Listening processing error,userDetails = [{}],count = [{}],Exception = [{}]", listener.name(), userDetails,count,e);
            }
        }
    }

    @Override
    public void onResourceAuthorized(ResourceAuthorizedResultType result, UserDetails userDetails, String method, String url, boolean isThrowEx)  {
        log.debug("[onResourceAuthorized]::type = [{}], userDetails = [{}], method = [{}], url = [{}], isThrowEx = [{}]", result, userDetails, method, url, isThrowEx);
        for (AuthEventListener listener : listeners) {
            try {
                listener.onResourceAuthorized(result,userDetails,method,url,isThrowEx);
                // audit
                log.debug("[onResourceAuthorized::({})]::type = [{}], userDetails = [{}], method = [{}], url = [{}], isThrowEx = [{}]", listener.name(), result, userDetails, method, url, isThrowEx);
            } catch (Exception e) {
                log.error("[onResourceAuthorized::({})]::Listening processing error. type = [{}], userDetails = [{}], method = [{}], url = [{}], isThrowEx = [{}], Exception = [{}]", listener.name(), result, userDetails, method, url, isThrowEx, e);
            }
        }
    }

    public void addListener(AuthEventListener eventListener){
        // Names must be unique. For example, two listeners that both keep the default name ""
        // collide, so the second addListener call throws HeimdallException and the listener is not
        // added.
        boolean present = listeners.stream().anyMatch(listener -> listener.name().equals(eventListener.name()));
        if(present){
            throw new HeimdallException(
                    "A AuthEventListener named [ " +
                            eventListener.name() +
                            " ]  already exists . Failed to add AuthEventListener. Please set a different name and try again."
            );
        }
        log.warn("[addListener]:: new eventListener added = [{}]", eventListener.name());
        // The add goes through getListeners(), so a collection installed with setListeners
        // receives it.
        this.getListeners().add(eventListener);
    }

    public void deleteListener(String name) {
        // A null or blank name is ignored with a warning, so a listener registered under the blank
        // default name cannot be removed here.
        if(StrUtils.isNotBlank(name)){
            // removeIf drops every listener with a matching name and reports true if any were
            // removed. Because the equals call is made on the given name, a listener whose name()
            // returns null is simply skipped.
            boolean removed = listeners.removeIf(listener -> name.equals(listener.name()));
            log.info("[deleteListener]:: delete Listener, name = [{}], result = [{}]", name, removed);
        }else{
            log.warn("[deleteListener]:: The listener is null, ignored.  name = [{}]", name);
        }
    }

    @Override
    public Collection<AuthEventListener> getListeners() {
        // Returns the live collection, so changes made through it bypass the duplicate-name check
        // in addListener.
        return listeners;
    }

    public void setListeners(Collection<AuthEventListener> listeners) {
        // Replaces the collection used by every event loop and by addListener. Its thread
        // behaviour is whatever the supplied collection provides.
        this.listeners = listeners;
    }
}
