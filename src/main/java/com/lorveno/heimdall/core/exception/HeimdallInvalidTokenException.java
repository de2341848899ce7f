/*
 * Signals an invalid token. Being a HeimdallTokenException subtype, it is handled by a catch on
 * that type. Message constructors get HeimdallException's "[Heimdall]:" prefix; the cause-only one
 * does not.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallInvalidTokenException extends HeimdallTokenException {
    private static final long serialVersionUID = 2211353876595199838L;

    public static final String DEFAULT_MESSAGE = "Invalid Token";

    public HeimdallInvalidTokenException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallInvalidTokenException(String message) {
        super(message);
    }

    public HeimdallInvalidTokenException(Throwable cause) {
        super(cause);
    }

    public HeimdallInvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }

}
