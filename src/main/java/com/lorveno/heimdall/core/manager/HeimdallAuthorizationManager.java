package com.lorveno.heimdall.core.manager;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.MethodAndUrlGrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.SimpleGrantedAuthority;
import com.lorveno.heimdall.core.authorization.store.AuthorizationStore;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.listener.AbstractAuthEvent;
import com.lorveno.heimdall.core.listener.AuthEventListener;
import com.lorveno.heimdall.core.utils.PathUtil;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grants access when an app rule matches the URL and one of the user's authorities satisfies it.
 * Every outcome is reported through onResourceAuthorized before the method returns or throws.
 */
@Accessors(fluent = true, chain = true)
@Data
@EqualsAndHashCode(callSuper = true)
public class HeimdallAuthorizationManager extends AbstractAuthEvent implements AuthorizationManager {
    private static final transient Logger log = LoggerFactory.getLogger(HeimdallAuthorizationManager.class);
    private static final PathUtil PATH_UTIL = new PathUtil();

    /**
     * Authorization Store.
     * You can dynamically and flexibly control the app resource permission settings through the authorization store
     */
    private AuthorizationStore authorizationStore;

    /**
     * Authentication Manager
     */
    private AuthenticationManager authenticationManager;

    public HeimdallAuthorizationManager(AuthorizationStore authorizationStore, AuthenticationManager authenticationManager) {
        if (null == authorizationStore) {
            throw new IllegalArgumentException("AuthorizationStore must not be null");
        }
        if (null == authenticationManager) {
            throw new IllegalArgumentException("AuthenticationManager must not be null");
        }

        this.authorizationStore = authorizationStore;
        this.authenticationManager = authenticationManager;
    }

    /**
     * Check if you have the permission to access this resource
     *
     * @param method    request method
     * @param url       request url
     * @param isThrowEx Whether to throw an exception or not.
     *                  If true, you will throw an exception [HeimdallUnauthorizedException] to indicate that
     *                  you do not have permission to access the resource
     *                  false will not throw an exception
     *                  but will return the authentication result in a Boolean format
     * @return boolean
     */
    public boolean isAuthorized(String method, String url, boolean isThrowEx) {

        log.debug("[isAuthorized]::method = [{}], url = [{}], isThrowEx = [{}]", method, url, isThrowEx);
        // isThrowEx is passed to authentication too, so an unauthenticated caller can fail there
        // before any rule is checked.
        UserDetails user = this.authenticationManager.getCurrentUser(isThrowEx);
        return isAuthorized(user, method, url, isThrowEx);
    }

    /**
     * Check if you have the permission to access this resource
     *
     * @param userDetails UserDetails for user
     * @param method      request method
     * @param url         request url
     * @param isThrowEx   Whether to throw an exception or not.
     *                    If true, you will throw an exception [HeimdallUnauthorizedException] to indicate that
     *                    you do not have permission to access the resource
     *                    false will not throw an exception
     *                    but will return the authentication result in a Boolean format
     * @return boolean
     */
    @Override
    public boolean isAuthorized(UserDetails userDetails, String method, String url, boolean isThrowEx) {

        Map<String, List<String>> appAuthorities = this.getAuthorizationStore().getAppAuthorities(userDetails);
        // App resource rules: if the app has none, every request is passed
        if (null == appAuthorities || appAuthorities.isEmpty()) {
            log.error("[isAuthorized]:: ATTENTION==> The Authorities of this app [{}] is empty.and all of resources access will be passed\u3002userDetails = [{}], method = [{}], url = [{}], isThrowEx = [{}]", userDetails.getAppId(), userDetails, method, url, isThrowEx);
            onResourceAuthorized(AuthEventListener.ResourceAuthorizedResultType.APP_RULE_EMPTY, userDetails, method, url, isThrowEx);
            return true;
        }
        List<? extends GrantedAuthority> userAuthorities = this.getAuthorizationStore().getUserAuthorities(userDetails);

        // If no rules have been set
        if (null == userAuthorities || userAuthorities.isEmpty()) {
            // The event fires before the throw, so listeners see the denial in both modes.
            onResourceAuthorized(AuthEventListener.ResourceAuthorizedResultType.USER_RULE_EMPTY, userDetails, method, url, isThrowEx);
            if (isThrowEx) {
                throw new HeimdallUnauthorizedException("You are not authorized to access the resource: [" + method + ":" + url + "] , Access is denied.");
            }
            return false;
        }

        // User Authorization Strategy
        for (Map.Entry<String, List<String>> entry : appAuthorities.entrySet()) {

            String filterUrl = entry.getKey();
            List<String> filterPerm = entry.getValue();

            if (PATH_UTIL.match(filterUrl, url)) {
                for (GrantedAuthority userAuthority : userAuthorities) {

                    if (userAuthority instanceof MethodAndUrlGrantedAuthority) {
                        MethodAndUrlGrantedAuthority mga = (MethodAndUrlGrantedAuthority) userAuthority;
                        // Checked against the request URL, not filterUrl. The method compares
                        // case-insensitively, and "ALL" matches any method; for example, "all"
                        // grants a POST.
                        if (PATH_UTIL.match(mga.getUrl(), url) && (method.equalsIgnoreCase(mga.getMethod())
                                || ALL_METHOD_NAME.equalsIgnoreCase(mga.getMethod()))) {
                            log.info("[isAuthorized|MethodAndUrlGrantedAuthority]:: Access permitted. userDetails = [{}],  method = [{}], url = [{}], isThrowEx = [{}]", userDetails, method, url, isThrowEx);
                            onResourceAuthorized(AuthEventListener.ResourceAuthorizedResultType.ACCEPTED, userDetails, method, url, isThrowEx);
                            return true;
                        }
                    } else if (userAuthority instanceof SimpleGrantedAuthority) {

                        SimpleGrantedAuthority sga = (SimpleGrantedAuthority) userAuthority;
                        // Grants only if the matched rule's permission list holds this exact
                        // authority string. An empty list grants nothing.
                        if (filterPerm.size() > 0 && filterPerm.contains(sga.getAuthority())) {
                            log.info("[isAuthorized|SimpleGrantedAuthority]:: Access permitted. userDetails = [{}],  method = [{}], url = [{}], isThrowEx = [{}]", userDetails, method, url, isThrowEx);
                            onResourceAuthorized(AuthEventListener.ResourceAuthorizedResultType.ACCEPTED, userDetails, method, url, isThrowEx);
                            return true;
                        }
                    } else {
                        // Any other authority type is only logged and skipped; it never grants
                        // access on its own.
                        log.error("[isAuthorized]::Unsupported authorization grant type. All requests will be passed by default. userDetails = [{}],   method = [{}], url = [{}], isThrowEx = [{}]", userDetails, method, url, isThrowEx);
                    }

                }
            }
        }
        // Reached when no app rule matched the URL or no authority satisfied a matching rule. An
        // unmatched URL is denied, unlike the empty-rules case.
        onResourceAuthorized(AuthEventListener.ResourceAuthorizedResultType.DENIED, userDetails, method, url, isThrowEx);
        if (isThrowEx) {
            throw new HeimdallUnauthorizedException("You are not authorized to access the resource: [" + method + ":" + url + "] , Access is denied.");
        }
        return false;
    }

    @Override
    public AuthorizationStore getAuthorizationStore() {
        return authorizationStore;
    }

    @Override
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }
}
