/*
 * Unchecked exception that only forwards its message string to RuntimeException.
 */
package org.jalnetro.exception;

public class NotAValueException extends RuntimeException {
	
	private static final long serialVersionUID = 7225268230606798974L;

	public NotAValueException(String exception) {
        super(exception);
    }
	

}
