/* Stand-in for IBR-DTN's ibrdtn.api.object.EID: an endpoint identifier, equal to another when their URIs are. */
package ibrdtn.api.object;

public abstract class EID {

	private final String uri;

	protected EID(String uri) {
		this.uri = uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EID && uri.equals(((EID) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
