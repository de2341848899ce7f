package com.lorveno.heimdall.core.token.id;

/**
 * ID  generator
 **/

public interface IdGenerator {
    /**
     * generate token id
     * @return String
     */
    String generate();

}
