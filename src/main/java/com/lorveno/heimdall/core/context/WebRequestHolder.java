package com.lorveno.heimdall.core.context;

import com.lorveno.heimdall.core.config.ConfigManager;
import com.lorveno.heimdall.core.config.HeimdallProperties;
import com.lorveno.heimdall.core.config.options.ResolveTokenOptions;
import com.lorveno.heimdall.core.utils.StrUtils;

/**
 * The current request of a web framework.
 */
public interface WebRequestHolder {

    /**
     * Get the address of the client
     *
     * @return remote ip
     */
    String getRemoteIp();

    /**
     * Get the first value of a header
     *
     * @param name header name
     * @return the value, null when absent
     */
    String getHeader(String name);

    /**
     * Get the value of a cookie
     *
     * @param name cookie name
     * @return the value, null when absent
     */
    String getCookieValue(String name);

    /**
     * Read the token named {@code token.name} from the header and/or the cookie as {@code token.tokenFrom}
     * says (ALL: header first, then cookie), and strip {@code token.tokenPrefix} when one is set.
     *
     * @return the token, null when there is none
     */
    default String resolveToken() {
        // Settings are read on every call, so a setConfig takes effect on the next resolve.
        HeimdallProperties.TokenProperty config = ConfigManager.getConfig().getToken();
        ResolveTokenOptions from = config.getTokenFrom();
        String token = null;
        if (ResolveTokenOptions.ALL == from || ResolveTokenOptions.HEADER == from) {
            token = getHeader(config.getName());
        }
        // In ALL mode the cookie is read only when the header is missing or blank.
        if (StrUtils.isBlank(token) && (ResolveTokenOptions.ALL == from || ResolveTokenOptions.COOKIE == from)) {
            token = getCookieValue(config.getName());
        }
        if (StrUtils.isBlank(token)) {
            return null;
        }
        String prefix = config.getTokenPrefix();
        // A token without the prefix is kept as is rather than rejected; prefix "token " and
        // header "token abc" give "abc".
        if (StrUtils.isNotBlank(prefix) && token.startsWith(prefix)) {
            token = token.substring(prefix.length());
        }
        // Checked again because a header holding only the prefix leaves nothing; trim drops spaces
        // left between prefix and token.
        return StrUtils.isBlank(token) ? null : token.trim();
    }
}
