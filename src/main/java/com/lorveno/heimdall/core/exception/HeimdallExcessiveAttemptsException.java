/*
 * Signals too many incorrect authentication attempts. It extends HeimdallException directly rather
 * than the token branch, and it has no cause-only constructor, so every instance has a
 * "[Heimdall]:"-prefixed message.
 */
package com.lorveno.heimdall.core.exception;

public class HeimdallExcessiveAttemptsException extends HeimdallException {

    private static final long serialVersionUID = -7827912661347922907L;

    public static final String DEFAULT_MESSAGE = "Too many incorrect authentication attempts, your account will be disabled for a while.";

    public HeimdallExcessiveAttemptsException() {
        super(DEFAULT_MESSAGE);
    }

    public HeimdallExcessiveAttemptsException(String message, Throwable cause) {
        super(message, cause);
    }

    public HeimdallExcessiveAttemptsException(String message) {
        super(message);
    }

}
