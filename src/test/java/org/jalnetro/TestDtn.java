package org.jalnetro;

import ibrdtn.dtnd.Dtnd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * A dtnd of the tests' own, on a free port, and the output of the programs that use it.
 */
public class TestDtn {

	public static final String NODE = "dtn://node1";

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public static void startDaemon() throws Exception {
		final int port;
		// The probe is closed before dtnd binds the port, and the property is set before dtnd and
		// any client read it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		System.setProperty("ibrdtn.api.port", "" + port);
		Thread daemon = new Thread(() -> {
			try {
				Dtnd.main(new String[] { "node1" });
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so dtnd's endless accept loop does not keep the JVM alive after the
		// tests.
		daemon.setDaemon(true);
		daemon.start();
		// Polls every 50 ms; after 101 failed connects, about 5 seconds, the last error is thrown.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	public static void captureOutput() {
		// Autoflush, with both streams sharing it, so printed searches everything written to
		// either.
		PrintStream printer = new PrintStream(output, true, StandardCharsets.UTF_8);
		System.setOut(printer);
		System.setErr(printer);
	}

	/**
	 * Waits until what was printed holds the regular expression, for at most the given time.
	 */
	public static boolean printed(String regex, long millis) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		// The pattern is always checked at least once, so millis 0 means a single check.
		long end = System.currentTimeMillis() + millis;
		do {
			// The whole output since capture is searched each time, not only what was printed
			// since the call.
			if (pattern.matcher(output.toString(StandardCharsets.UTF_8)).find())
				return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/**
	 * Leaves the daemon the time to register the endpoints of the clients just started.
	 */
	public static void settle() throws InterruptedException {
		// A fixed pause, not a check: if registration takes longer, the next bundle goes to an
		// endpoint not yet registered and is dropped.
		Thread.sleep(300);
	}
}
