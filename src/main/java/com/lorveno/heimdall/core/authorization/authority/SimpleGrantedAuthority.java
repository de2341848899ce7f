package com.lorveno.heimdall.core.authorization.authority;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A named authority, such as a role or a permission
 */
@Data
@AllArgsConstructor
public class SimpleGrantedAuthority implements GrantedAuthority {

    private static final long serialVersionUID = -2519645384106378617L;

    /**
     * Matched by exact, case-sensitive equality against Requires* values.
     */
    private String authority;
}
