/*
 * Gives nothing for any argument, including null: a user's list and an app's rules are always
 * empty. A user whose authorities come from here therefore lacks any required role or permission.
 */
package com.lorveno.heimdall.core.authorization.provider;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.details.UserDetails;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A provider that has no authorities
 */
public class NoneAuthoritiesDataProvider implements AuthorityDataProvider {

    @Override
    public List<? extends GrantedAuthority> loadUserAuthorities(UserDetails userDetails) {
        // Collections.emptyList is immutable, so callers cannot add to the result.
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<String>> loadAppAuthorities(String appId) {
        return Collections.emptyMap();
    }
}
