/* Stand-in for IBR-DTN's ibrdtn.api.object.PayloadBlock: the bytes that a bundle carries. */
package ibrdtn.api.object;

public class PayloadBlock {

	final byte[] data;

	public PayloadBlock(byte[] data) {
		this.data = data;
	}
}
