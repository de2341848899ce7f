/*
 * Exception for a token whose signature is valid but whose expiry has passed; the verify method of
 * each processor throws it after reading the payload.
 */
package com.lorveno.heimdall.plugins.jwt.exception;

public class HeimdallExpiredJwtException extends HeimdallJwtException {
    private static final long serialVersionUID = -205054632492095187L;
    public static final String DEFAULT_MESSAGE = "The token has expired";

    /**
     * The no-arg form uses DEFAULT_MESSAGE, so callers can throw it without building a message.
     */
    public HeimdallExpiredJwtException(){
        super(DEFAULT_MESSAGE);
    }

    public HeimdallExpiredJwtException(String message) {
        super(message);
    }

    public HeimdallExpiredJwtException(Throwable cause) {
        super(cause);
    }

    public HeimdallExpiredJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
