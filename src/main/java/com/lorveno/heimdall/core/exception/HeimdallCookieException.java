package com.lorveno.heimdall.core.exception;

/**
 * <p>
 *     This exception is an Cookie processing exception, mainly for internal exception handling.
 * </p>
 *
 */
public class HeimdallCookieException extends HeimdallException {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances of this class readable after
	 * recompiling. Change it only to break that compatibility on purpose.
	 */
	private static final long serialVersionUID = 7030252136847396304L;
	
	/**
	 * This hides the base DEFAULT_MESSAGE. The base constructor adds its prefix, so the text
	 * becomes "[Heimdall]:Cookie Error".
	 */
	public static final String DEFAULT_MESSAGE ="Cookie Error";

	/**
	 * <p>Constructs a new <code>HeimdallCookieException</code>.
	 */
	public HeimdallCookieException() {
		super(DEFAULT_MESSAGE);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCookieException</code> with the
	 * given message.
	 * 
	 * @param message the reason for the exception
	 */
	public HeimdallCookieException(String message) {
		super(message);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCookieException</code> with the specified
	 * cause and a detail message of <code>(cause==null ? null : cause.toString())</code>
	 * (which typically contains the class and detail message of cause).
	 * 
	 * @param cause the underlying Throwable that caused this exception to be thrown.
	 */
	public HeimdallCookieException(Throwable cause) {
		// No "[Heimdall]:" prefix is added here. The message comes from cause.toString().
		super(cause);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCookieException</code> with the specified
	 * detail message and cause.
	 * 
	 * @param message the reason for the exception
	 * @param cause   the underlying Throwable that caused this exception to be thrown.
	 */
	public HeimdallCookieException(String message, Throwable cause) {
		super(message, cause);
	}


}
