/*
 * Base token-processing exception under HeimdallException, so callers can catch the expired and
 * invalid cases together with any other token failure.
 */
package com.lorveno.heimdall.plugins.jwt.exception;

import com.lorveno.heimdall.core.exception.HeimdallException;

public class HeimdallJwtException extends HeimdallException {

    private static final long serialVersionUID = 3788027825646221311L;
    public static final String DEFAULT_MESSAGE = "Error occurred while processing token";

    public HeimdallJwtException(){
        super(DEFAULT_MESSAGE);
    }

    public HeimdallJwtException(String message) {
        super(message);
    }

    public HeimdallJwtException(Throwable cause) {
        super(cause);
    }

    /**
     * Both processors use this form to wrap library exceptions and keep the cause for diagnosis.
     */
    public HeimdallJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
