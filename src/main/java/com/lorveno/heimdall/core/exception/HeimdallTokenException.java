package com.lorveno.heimdall.core.exception;

/**
 * <p> A <code>HeimdallTokenException</code> exception indicates that any token process exception.
 *
 */
public class HeimdallTokenException extends HeimdallException {

	private static final long serialVersionUID = -7321729955818170784L;

	/**
	 * This hides the base default. Subclasses pass their own DEFAULT_MESSAGE, so "Token Error"
	 * appears only when this class is built with the no-arg constructor.
	 */
	public static final String DEFAULT_MESSAGE ="Token Error";

    /**
     * <p>Constructs a new <code>HeimdallTokenException</code>.
     */
    public HeimdallTokenException() {
        super(DEFAULT_MESSAGE);
    }

    /**
     * <p>Constructs a new <code>HeimdallTokenException</code> with the
     * given message.
     *
     * @param message the reason for the exception
     */
    public HeimdallTokenException(String message) {
        super(message);
    }

    /**
     * <p>Constructs a new <code>HeimdallTokenException</code> with the specified
     * cause and a detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of cause).
     *
     * @param cause the underlying Throwable that caused this exception to be thrown.
     */
    public HeimdallTokenException(Throwable cause) {
        // No "[Heimdall]:" prefix is added here. The message is cause.toString(), or null when
        // cause is null.
        super(cause);
    }

    /**
     * <p>Constructs a new <code>HeimdallTokenException</code> with the specified
     * detail message and cause.
     *
     * @param message the reason for the exception
     * @param cause   the underlying Throwable that caused this exception to be thrown.
     */
    public HeimdallTokenException(String message, Throwable cause) {
        // The prefix is added to message only. The cause stays reachable through getCause().
        super(message, cause);
    }
}
