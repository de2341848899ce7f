/*
 * Gathers the names from the four role and permission annotations into one list. If any Requires*
 * annotation is present, it resolves the current user, loads that user's authorities from the
 * authorization store and demands that every gathered name be among them. Roles and permissions
 * are not told apart: both are matched against the same set of SimpleGrantedAuthority names. The
 * method never returns false, so a denial always comes as an exception.
 */
package com.lorveno.heimdall.core.authorization.handler;

import com.lorveno.heimdall.core.annotation.RequiresPermission;
import com.lorveno.heimdall.core.annotation.RequiresPermissions;
import com.lorveno.heimdall.core.annotation.RequiresRole;
import com.lorveno.heimdall.core.annotation.RequiresRoles;
import com.lorveno.heimdall.core.annotation.RequiresUser;
import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.SimpleGrantedAuthority;
import com.lorveno.heimdall.core.details.UserDetails;
import com.lorveno.heimdall.core.exception.HeimdallUnauthorizedException;
import com.lorveno.heimdall.core.manager.AuthorizationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the Requires* annotations of a handler method before it runs.
 */
public abstract class HeimdallMethodAuthorizationHandler {

    private static final Logger log = LoggerFactory.getLogger(HeimdallMethodAuthorizationHandler.class);

    /**
     * The class is abstract with a private constructor, so only its static method is used and it
     * is never instantiated.
     */
    private HeimdallMethodAuthorizationHandler() {
    }

    /**
     * A method with none of the Requires* annotations passes. {@code @RequiresUser} needs a valid token;
     * the role and permission annotations need the current user to hold every value they name.
     *
     * @param authorizationManager authorization manager
     * @param method               handler method
     * @return true when access is permitted
     * @throws com.lorveno.heimdall.core.exception.HeimdallUnauthenticatedException without a valid token
     * @throws HeimdallUnauthorizedException                                        when an authority is missing
     */
    public static boolean handleMethodAnnotation(AuthorizationManager authorizationManager, Method method) {
        // Example: @RequiresRole("ADMIN") with @RequiresPermissions({"order:read","order:write"})
        // gives [ADMIN, order:read, order:write]. Duplicates do no harm because only containsAll
        // reads the list.
        List<String> required = new ArrayList<>();
        RequiresRole role = method.getAnnotation(RequiresRole.class);
        RequiresRoles roles = method.getAnnotation(RequiresRoles.class);
        RequiresPermission permission = method.getAnnotation(RequiresPermission.class);
        RequiresPermissions permissions = method.getAnnotation(RequiresPermissions.class);
        if (null != role) {
            required.add(role.value());
        }
        if (null != roles) {
            required.addAll(Arrays.asList(roles.value()));
        }
        if (null != permission) {
            required.add(permission.value());
        }
        if (null != permissions) {
            required.addAll(Arrays.asList(permissions.value()));
        }
        // This is tracked apart from required because @RequiresRoles({}) adds no names yet still
        // counts as an annotation, and so it still demands a user.
        boolean anyAnnotation = null != role || null != roles || null != permission || null != permissions;
        if (!anyAnnotation && !method.isAnnotationPresent(RequiresUser.class)) {
            return true;
        }
        // The user is resolved before the empty check so that @RequiresUser alone, or empty
        // annotation arrays, still require an authenticated user.
        UserDetails user = authorizationManager.getAuthenticationManager().getCurrentUser(true);
        log.debug("[handleMethodAnnotation]::method = [{}], user = [{}], required = [{}]", method, user, required);
        if (required.isEmpty()) {
            return true;
        }
        List<? extends GrantedAuthority> authorities = authorizationManager.getAuthorizationStore().getUserAuthorities(user);
        // Only SimpleGrantedAuthority names count, and MethodAndUrlGrantedAuthority entries are
        // skipped. A null list becomes an empty set, so any required name then fails.
        Set<String> held = null == authorities ? Set.of() : authorities.stream()
                .filter(SimpleGrantedAuthority.class::isInstance)
                .map(authority -> ((SimpleGrantedAuthority) authority).getAuthority())
                .collect(Collectors.toSet());
        // Example: required [ADMIN] against held {USER} fails. Against held {ADMIN, USER} it
        // passes, since extra authorities are allowed.
        if (!held.containsAll(required)) {
            log.warn("[handleMethodAnnotation]:: Access Denied. method = [{}], user = [{}], required = [{}]", method, user, required);
            throw new HeimdallUnauthorizedException("You are not authorized to access the resource: [" + method.getName() + "] , Access is denied.");
        }
        return true;
    }
}
