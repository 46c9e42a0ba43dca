/* Stand-in for IBR-DTN's ibrdtn.api.APIException: the daemon can't be reached or the connection failed. */
package ibrdtn.api;

public class APIException extends Exception {

	private static final long serialVersionUID = 1L;

	public APIException(String message) {
		super(message);
	}
}
