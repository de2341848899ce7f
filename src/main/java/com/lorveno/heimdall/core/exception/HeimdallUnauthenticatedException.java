/*
 * Signals that the caller is not authenticated. It extends HeimdallException directly, whose
 * message constructors prefix "[Heimdall]:". The cause-only constructor instead keeps the message
 * RuntimeException derives from the cause.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallUnauthenticatedException extends HeimdallException {

    private static final long serialVersionUID = -2997580366073962968L;

    public static final String DEFAULT_MESSAGE = "You are not authenticated. Access is denied.";

    public HeimdallUnauthenticatedException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallUnauthenticatedException(String message) {
        super(message);
    }

    public HeimdallUnauthenticatedException(Throwable cause) {
        super(cause);
    }

    public HeimdallUnauthenticatedException(String message, Throwable cause) {
        super(message, cause);
    }

}
