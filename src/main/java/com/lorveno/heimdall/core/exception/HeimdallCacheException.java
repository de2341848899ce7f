package com.lorveno.heimdall.core.exception;

/**
 * <p>
 *     This exception is an Cache processing exception, mainly for internal exception handling.
 * </p>
 *
 */
public class HeimdallCacheException extends HeimdallException {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances of this class readable after
	 * recompiling. Change it only to break that compatibility on purpose.
	 */
	private static final long serialVersionUID = 8671896411486549933L;
	
	/**
	 * This hides HeimdallException.DEFAULT_MESSAGE. The base constructor still adds its prefix, so
	 * the text becomes "[Heimdall]:Cache Error Happens".
	 */
	public static final String DEFAULT_MESSAGE ="Cache Error Happens";

	/**
	 * <p>Constructs a new <code>HeimdallCacheException</code>.
	 */
	public HeimdallCacheException() {
		super(DEFAULT_MESSAGE);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCacheException</code> with the
	 * given message.
	 * 
	 * @param message the reason for the exception
	 */
	public HeimdallCacheException(String message) {
		super(message);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCacheException</code> with the specified
	 * cause and a detail message of <code>(cause==null ? null : cause.toString())</code>
	 * (which typically contains the class and detail message of cause).
	 * 
	 * @param cause the underlying Throwable that caused this exception to be thrown.
	 */
	public HeimdallCacheException(Throwable cause) {
		// No "[Heimdall]:" prefix is added here. The message comes from cause.toString().
		super(cause);
	}

	/**
	 * <p>Constructs a new <code>HeimdallCacheException</code> with the specified
	 * detail message and cause.
	 * 
	 * @param message the reason for the exception
	 * @param cause   the underlying Throwable that caused this exception to be thrown.
	 */
	public HeimdallCacheException(String message, Throwable cause) {
		super(message, cause);
	}


}
