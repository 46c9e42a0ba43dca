package org.jalnetro.exception;

/**
 * Raised if option not implemented in this server
 *
 */
public class OptionNotImplementedException extends RuntimeException {
	
	/**
	 * Unchecked; a fixed serialVersionUID keeps serialized instances readable after recompiling.
	 */
	private static final long serialVersionUID = 9156362722438960101L;

	public OptionNotImplementedException(String exception) {
        super(exception);
    }

}
