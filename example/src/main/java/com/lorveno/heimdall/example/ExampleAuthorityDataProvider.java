/*
 * Supplies fixed authorities. A user's roles are chosen by user id alone, whatever the app, and
 * every app gets the same two path rules.
 */
package com.lorveno.heimdall.example;

import com.lorveno.heimdall.core.authorization.authority.GrantedAuthority;
import com.lorveno.heimdall.core.authorization.authority.SimpleGrantedAuthority;
import com.lorveno.heimdall.core.authorization.provider.AuthorityDataProvider;
import com.lorveno.heimdall.core.details.UserDetails;

import java.util.List;
import java.util.Map;

/**
 * The app's authorities: alice is ADMIN and USER, bob is USER; /orders/** and /me are for USER or ADMIN.
 */
public class ExampleAuthorityDataProvider implements AuthorityDataProvider {

    @Override
    public List<? extends GrantedAuthority> loadUserAuthorities(UserDetails userDetails) {
        // Only userId is compared, so alice in any app gets ADMIN and USER, and any id other than
        // alice or bob falls to default.
        switch (userDetails.getUserId()) {
            case "alice":
                return List.of(new SimpleGrantedAuthority("ADMIN"), new SimpleGrantedAuthority("USER"));
            case "bob":
                return List.of(new SimpleGrantedAuthority("USER"));
            default:
                // With an empty list, every role or permission annotation check fails for that
                // user, while a check that only needs a current user still passes.
                return List.of();
        }
    }

    @Override
    public Map<String, List<String>> loadAppAuthorities(String appId) {
        return Map.of("/orders/**", List.of("USER", "ADMIN"),
                "/me", List.of("USER", "ADMIN"));
    }
}
