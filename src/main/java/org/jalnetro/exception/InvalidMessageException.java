package org.jalnetro.exception;

/**
 * Raised when a message is invalid.
 *
 */
public class InvalidMessageException extends Exception {
	
	private static final long serialVersionUID = -5383184984235445397L;

	/**
	 * Checked: BoapExample and SeparateResponseNoAckHandler catch it around sending.
	 */
	public InvalidMessageException(String exception) {
        super(exception);
    }
	

}
