/* Stand-in for IBR-DTN's ibrdtn.api.object.SingletonEndpoint: the EID of one application, such as dtn://node/app. */
package ibrdtn.api.object;

public class SingletonEndpoint extends EID {

	public SingletonEndpoint(String uri) {
		super(uri);
	}
}
