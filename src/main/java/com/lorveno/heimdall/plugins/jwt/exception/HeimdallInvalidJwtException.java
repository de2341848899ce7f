/*
 * Signals a token that failed signature verification; the HMAC processor also throws it when
 * parsing or key setup fails, and does not keep the cause.
 */
package com.lorveno.heimdall.plugins.jwt.exception;

public class HeimdallInvalidJwtException extends HeimdallJwtException {

    private static final long serialVersionUID = -6340342712695288855L;
    public static final String DEFAULT_MESSAGE = "Failed to verify token.Invalid token";

    /**
     * Both processors throw this no-arg form, which carries DEFAULT_MESSAGE.
     */
    public HeimdallInvalidJwtException(){
        super(DEFAULT_MESSAGE);
    }
    public HeimdallInvalidJwtException(String message) {
        super(message);
    }

    public HeimdallInvalidJwtException(Throwable cause) {
        super(cause);
    }

    public HeimdallInvalidJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
