package org.jalnetro.exception;

/**
 * 
 * Raised if CoAP version not supported (not implemented) in the server.
 *
 */
public class VersionNotSupportedException extends RuntimeException {
	
	/**
	 * Unchecked, so a catch of InvalidMessageException alone does not stop it.
	 */
	private static final long serialVersionUID = 6694960421774895107L;

	public VersionNotSupportedException(String exception) {
        super(exception);
    }
	

}
