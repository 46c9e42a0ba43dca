/*
 * Stand-in for IBR-DTN's daemon dtnd: started with its node name (node1 makes dtn://node1), it accepts
 * ExtendedClients on this machine's port ibrdtn.api.port (4550 by default), registers dtn://<node>/<path>
 * for each, stamps each bundle with its sender's endpoint and delivers it to the client of its destination.
 */
package ibrdtn.dtnd;

import ibrdtn.api.object.Bundle;
import ibrdtn.api.object.EID;
import ibrdtn.api.object.SingletonEndpoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dtnd {

	private final String node;
	private final Map<EID, DataOutputStream> endpoints = new ConcurrentHashMap<EID, DataOutputStream>();

	private Dtnd(String node) {
		this.node = node;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: java ibrdtn.dtnd.Dtnd NODE_NAME [-Dibrdtn.api.port=4550] (node EID will be: dtn://NODE_NAME)");
			return;
		}
		int port = Integer.getInteger("ibrdtn.api.port", 4550);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Dtnd dtnd = new Dtnd("dtn://" + args[0]);
		System.out.println("dtnd: " + dtnd.node + " listening on port " + port);
		while (true) {
			final Socket socket = server.accept();
			new Thread("dtnd client") {
				@Override
				public void run() {
					dtnd.serve(socket);
				}
			}.start();
		}
	}

	private void serve(Socket socket) {
		EID endpoint = new SingletonEndpoint(node);
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				String command = in.readUTF();
				if (command.equals("endpoint")) {
					endpoints.remove(endpoint, out);
					endpoint = new SingletonEndpoint(node + "/" + in.readUTF());
					endpoints.put(endpoint, out);
				} else if (command.equals("bundle")) {
					Bundle bundle = Bundle.readFrom(in);
					bundle.setSource(endpoint);
					deliver(bundle);
				} else {
					throw new IOException("unknown command " + command);
				}
			}
		} catch (IOException e) {
			// the client is gone
		} finally {
			endpoints.remove(endpoint, out);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void deliver(Bundle bundle) {
		DataOutputStream out = endpoints.get(bundle.getDestination());
		// A bundle whose destination has no registered client at this moment is dropped at once
		// and its lifetime is never used, unlike IBR-DTN's dtnd, which keeps bundles in storage
		// until their lifetime expires.
		if (out == null) {
			System.out.println("dtnd: no client registered for " + bundle.getDestination() + ", bundle from " + bundle.getSource() + " dropped");
			return;
		}
		try {
			synchronized (out) {
				bundle.writeTo(out);
			}
		} catch (IOException e) {
			System.out.println("dtnd: bundle to " + bundle.getDestination() + " dropped: " + e.getMessage());
		}
	}
}
