/*
 * Unchecked exception whose single constructor forwards a message to RuntimeException; callers
 * need not declare it.
 */
package org.jalnetro.exception;

public class MessageFormatException extends RuntimeException {
	
	private static final long serialVersionUID = 8616755536627252279L;

	public MessageFormatException(String exception) {
        super(exception);
    }
	

}
