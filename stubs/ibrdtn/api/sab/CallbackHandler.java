/* Stand-in for IBR-DTN's ibrdtn.api.sab.CallbackHandler: is handed each bundle that the daemon delivers to an ExtendedClient. */
package ibrdtn.api.sab;

import ibrdtn.api.object.Bundle;

public interface CallbackHandler {

	void bundleReceived(Bundle bundle);
}
