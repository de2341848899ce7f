package com.lorveno.heimdall.core.utils;

import java.util.List;

import org.springframework.util.AntPathMatcher;

/**
 * Matches request paths against Ant-style patterns such as {@code /**}, {@code /static/**} or {@code /favicon*}.
 */
public class PathUtil {

    /**
     * One matcher is shared by all instances and calls, using the default "/" path separator.
     */
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * @param pattern Ant-style pattern
     * @param path    request path
     * @return whether the path matches the pattern
     */
    public boolean match(String pattern, String path) {
        return MATCHER.match(pattern, path);
    }

    /**
     * @param patterns Ant-style patterns
     * @param path     request path
     * @return whether the path matches any of the patterns
     */
    public boolean isMatch(List<String> patterns, String path) {
        // A null or empty pattern list gives false. Patterns are tried in order until the first
        // one matches.
        return null != patterns && patterns.stream().anyMatch(pattern -> match(pattern, path));
    }
}
