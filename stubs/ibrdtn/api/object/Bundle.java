/* Stand-in for IBR-DTN's ibrdtn.api.object.Bundle: destination, source, lifetime and payload blocks, written the same way between ExtendedClient and the stand-in dtnd. */
package ibrdtn.api.object;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Bundle {

	private final EID destination;
	private EID source;
	private final long lifetime;
	private final List<byte[]> blocks = new ArrayList<byte[]>();

	public Bundle(EID destination, long lifetime) {
		this.destination = destination;
		this.lifetime = lifetime;
	}

	public void appendBlock(PayloadBlock block) {
		blocks.add(block.data);
	}

	public EID getDestination() {
		return destination;
	}

	public EID getSource() {
		return source;
	}

	public void setSource(EID source) {
		this.source = source;
	}

	public List<byte[]> getDecodedBlocks() {
		return blocks;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(destination.toString());
		out.writeUTF(source == null ? "" : source.toString());
		out.writeLong(lifetime);
		out.writeInt(blocks.size());
		for (byte[] block : blocks) {
			out.writeInt(block.length);
			out.write(block);
		}
		out.flush();
	}

	public static Bundle readFrom(DataInputStream in) throws IOException {
		EID destination = new SingletonEndpoint(in.readUTF());
		String source = in.readUTF();
		Bundle bundle = new Bundle(destination, in.readLong());
		bundle.source = source.isEmpty() ? null : new SingletonEndpoint(source);
		for (int count = in.readInt(); count > 0; count--) {
			byte[] block = new byte[in.readInt()];
			in.readFully(block);
			bundle.blocks.add(block);
		}
		return bundle;
	}
}
