/*
 * Signals that the caller is not authorized for the resource. It extends HeimdallException
 * directly, whose message constructors prefix "[Heimdall]:". The cause-only constructor instead
 * keeps the message RuntimeException derives from the cause.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallUnauthorizedException extends HeimdallException {

    private static final long serialVersionUID = -6137337625342366734L;

    public static final String DEFAULT_MESSAGE = "You are not authorized to access the resource. Access is denied.";

    public HeimdallUnauthorizedException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallUnauthorizedException(String message) {
        super(message);
    }

    public HeimdallUnauthorizedException(Throwable cause) {
        super(cause);
    }

    public HeimdallUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

}
