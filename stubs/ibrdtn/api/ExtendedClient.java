/*
 * Stand-in for IBR-DTN's ibrdtn.api.ExtendedClient: one TCP connection to the stand-in dtnd on this machine,
 * on the port of the system property ibrdtn.api.port (4550 by default).
 */
package ibrdtn.api;

import ibrdtn.api.object.Bundle;
import ibrdtn.api.sab.CallbackHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ExtendedClient {

	private Socket socket = null;
	private DataOutputStream out = null;
	private CallbackHandler handler = null;

	public void setHandler(CallbackHandler handler) {
		this.handler = handler;
	}

	public void open() throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("ibrdtn.api.port", 4550));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// not a daemon thread: it keeps a server running after its main returns
		new Thread("ExtendedClient reader") {
			@Override
			public void run() {
				try {
					while (true) {
						handler.bundleReceived(Bundle.readFrom(in));
					}
				} catch (IOException e) {
					// the connection is closed
				}
			}
		}.start();
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	public synchronized void setEndpoint(String path) throws APIException {
		try {
			connection().writeUTF("endpoint");
			out.writeUTF(path);
			out.flush();
		} catch (IOException e) {
			throw new APIException("endpoint not set: " + e.getMessage());
		}
	}

	public synchronized void send(Bundle bundle) throws APIException {
		try {
			connection().writeUTF("bundle");
			bundle.writeTo(out);
		} catch (IOException e) {
			throw new APIException("bundle not sent: " + e.getMessage());
		}
	}

	private DataOutputStream connection() throws APIException {
		if (out == null)
			throw new APIException("not connected to dtnd");
		return out;
	}
}
