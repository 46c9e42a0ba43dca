package org.jalnetro.exception;

/**
 * Raised if OptionDelta is not valid in an incoming message.
 *
 */
public class OptionDeltaNotValideException extends RuntimeException {
	
	/**
	 * Unchecked, so a catch of InvalidMessageException alone does not stop it.
	 */
	private static final long serialVersionUID = 2927489768415729036L;

	public OptionDeltaNotValideException(String exception) {
        super(exception);
    }
	

}
