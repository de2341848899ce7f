/*
 * Base unchecked exception for Heimdall errors. Each constructor that takes a message prepends
 * "[Heimdall]:". The cause-only constructor does not, so RuntimeException builds the message from
 * the cause.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallException extends RuntimeException {
    private static final long serialVersionUID = 1073257005190927785L;

    public static final String DEFAULT_MESSAGE = "An error occurred during processing. Please check the log for more information";

    public HeimdallException() {
        super("[Heimdall]:" + DEFAULT_MESSAGE);
    }

    public HeimdallException(String message) {
        super("[Heimdall]:" + message);
    }

    public HeimdallException(Throwable cause) {
        super(cause);
    }

    public HeimdallException(String message, Throwable cause) {
        super("[Heimdall]:" + message, cause);
    }

}
