/*
 * Unchecked exception that only forwards its message string to RuntimeException.
 */
package org.jalnetro.exception;

public class CodeUnkownException extends RuntimeException {
	
	private static final long serialVersionUID = 7964323008857723524L;

	public CodeUnkownException(String exception) {
        super(exception);
    }
	

}
