/*
 * Signals an expired token. Being a HeimdallTokenException subtype, it is handled by a catch on
 * that type. Message constructors get HeimdallException's "[Heimdall]:" prefix; the cause-only one
 * does not.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallExpiredTokenException extends HeimdallTokenException {
    private static final long serialVersionUID = 7298585327401903604L;

    public static final String DEFAULT_MESSAGE = "Token is expired";

    public HeimdallExpiredTokenException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallExpiredTokenException(String message) {
        super(message);
    }

    public HeimdallExpiredTokenException(Throwable cause) {
        super(cause);
    }

    public HeimdallExpiredTokenException(String message, Throwable cause) {
        super(message, cause);
    }

}
