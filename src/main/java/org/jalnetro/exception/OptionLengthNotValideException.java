package org.jalnetro.exception;

/**
 * Raised if OptionLength is not valid in an incoming message.
 *
 */
public class OptionLengthNotValideException extends RuntimeException {
	
	/**
	 * Unchecked, so a catch of InvalidMessageException alone does not stop it.
	 */
	private static final long serialVersionUID = -3003769140330331685L;

	public OptionLengthNotValideException(String exception) {
        super(exception);
    }
	

}
