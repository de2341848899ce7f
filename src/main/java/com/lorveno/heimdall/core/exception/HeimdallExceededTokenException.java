/*
 * Signals that the maximum authentication limit was exceeded. As a HeimdallTokenException subtype
 * it is caught along with other token errors, and every message passed in, DEFAULT_MESSAGE
 * included, reaches HeimdallException, which prefixes it with "[Heimdall]:".
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallExceededTokenException extends HeimdallTokenException {
    private static final long serialVersionUID = 3259046196054152711L;

    public static final String DEFAULT_MESSAGE = "You have exceeded the maximum authentication limit and your request has been rejected";

    public HeimdallExceededTokenException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallExceededTokenException(String message) {
        super(message);
    }

    public HeimdallExceededTokenException(Throwable cause) {
        super(cause);
    }

    public HeimdallExceededTokenException(String message, Throwable cause) {
        super(message, cause);
    }

}
