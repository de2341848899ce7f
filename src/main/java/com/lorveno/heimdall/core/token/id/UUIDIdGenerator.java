/*
 * Each call returns a new random version 4 UUID in its 36-character hyphenated form.
 */
package com.lorveno.heimdall.core.token.id;

import java.util.UUID;

/**
 * Random UUID token ids
 */
public class UUIDIdGenerator implements IdGenerator {

    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
