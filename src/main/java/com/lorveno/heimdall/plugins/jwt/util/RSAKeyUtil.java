package com.lorveno.heimdall.plugins.jwt.util;

import com.lorveno.heimdall.plugins.jwt.exception.HeimdallJwtException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

/**
 * The RSA key pair that signs and verifies JWTs. It is made on first use and kept for the life of the JVM.
 */
public abstract class RSAKeyUtil {

    /**
     * volatile makes a fully built key visible to threads that read it outside the lock.
     */
    private static volatile RSAKey rsaKey;

    private RSAKeyUtil() {
    }

    /**
     * @return the same key pair on every call
     */
    public static RSAKey generateRSAKey() {
        if (null == rsaKey) {
            synchronized (RSAKeyUtil.class) {
                // Checked again inside the lock, so two threads that both saw null still generate
                // only one key.
                if (null == rsaKey) {
                    try {
                        rsaKey = new RSAKeyGenerator(RSAKeyGenerator.MIN_KEY_SIZE_BITS).generate();
                    } catch (JOSEException e) {
                        throw new HeimdallJwtException("RSA key generate failed", e);
                    }
                }
            }
        }
        return rsaKey;
    }
}
