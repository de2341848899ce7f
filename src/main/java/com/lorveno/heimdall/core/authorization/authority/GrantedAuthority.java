package com.lorveno.heimdall.core.authorization.authority;

import java.io.Serializable;

/**
 * An authority granted to a user
 */
public interface GrantedAuthority extends Serializable {
}
