package com.lorveno.heimdall.core.utils.crypto;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 digests
 */
public abstract class Md5Util {

    private Md5Util() {
    }

    /**
     * @param str text
     * @return the MD5 digest of the UTF-8 text as 32 lowercase hex characters
     */
    public static String encrypt(String str) {
        // UTF-8 is fixed so the digest does not depend on the platform charset. A null str throws
        // NullPointerException.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
