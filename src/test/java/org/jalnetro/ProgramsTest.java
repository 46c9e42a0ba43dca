/*
 * Runs the example programs end to end on one dtnd started for the whole class and checks their
 * captured output. Each test starts the receiving program, waits with settle for its endpoint to
 * register, starts the sender, then searches the output with a regular expression for up to a
 * timeout. The output is never cleared, so each test uses its own endpoint names to match only its
 * own lines.
 */
package org.jalnetro;

import static org.jalnetro.TestDtn.NODE;
import static org.jalnetro.TestDtn.printed;
import static org.jalnetro.TestDtn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.net.ServerSocket;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.example.BoapExample;
import org.jalnetro.example.deadlockDebug.DeadLockTest;
import org.jalnetro.example.logger.ReceivedMessagesLoggerExample;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.jalnetro.test.ClientTest;
import org.jalnetro.test.SensorServerTest;
import org.jalnetro.test.helloworld.HelloClientTest;
import org.jalnetro.test.helloworld.HelloServerTest;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramsTest {

	@BeforeClass
	public static void startDaemon() throws Exception {
		TestDtn.startDaemon();
		TestDtn.captureOutput();
	}

	@Test
	public void helloServerAnswersTheClientWhichPrintsItsTokenBack() throws Exception {
		HelloServerTest.main(new String[] { "node1", "hello", "node1", "hello" });
		settle();
		HelloClientTest.main(new String[] { "node1", "hello-client", "node1", "hello" });
		// Group 1 captures a 16-digit hex token printed with a number; a later line must start
		// with the same token, a number and back. (?m) anchors ^ and $ at line ends, and (?s:.*)
		// spans the lines in between.
		assertTrue(printed("(?m)^([0-9A-F]{16}) \\d+\\n(?s:.*)^\\1 \\d+ back$", 5000));
	}

	@Test
	public void helloServerSaysSoWhenDtndIsDown() throws Exception {
		String port = System.getProperty("ibrdtn.api.port");
		// A port that was bound and then closed at once has nothing listening, so the connection
		// is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("ibrdtn.api.port", "" + closed.getLocalPort());
		}
		try {
			HelloServerTest.main(new String[] { "node1", "hello-down", "node1", "hello" });
		} finally {
			// Restores the daemon's port for the tests that follow.
			System.setProperty("ibrdtn.api.port", port);
		}
		// A timeout of 0 checks the output once.
		assertTrue(printed("oops, dtnd went wrong!", 0));
	}

	@Test
	public void clientTestSwitchesSensorsOnReadsThemAndSwitchesThemOff() throws Exception {
		SensorServerTest.main(new String[] { "node1", "server" });
		settle();
		ClientTest.main(new String[] { "node1", "client", "node1", "server" });
		// the programs share one output: other threads may print between the pieces of a line
		String rest = "(?s:(?:(?!-->).)*?)";
		for (int i = 0; i < 5; i++) {
			assertTrue(printed("dtn://node1/server--\\(ACK,2\\.01\\)-->dtn://node1/client" + rest + "\\(L-P:sensor" + i + "\\)", 0));
			assertTrue(printed("dtn://node1/sensor" + i + "--\\(NON,2\\.05\\)-->dtn://node1/client" + rest + "\\(\\d+°C\\)", 0));
			// Only this check waits; the two before it look once and rely on the wait of the
			// previous round, or on ClientTest.main having returned, to have let their lines
			// appear.
			assertTrue(printed("dtn://node1/server--\\(ACK,2\\.02\\)-->dtn://node1/client" + rest + "\\(L-P:sensor" + i + "\\)", 5000));
		}
	}

	@Test
	public void boapExampleGetIsPrintedByTheLogger() throws Exception {
		ReceivedMessagesLoggerExample.main(new String[] { "node1", "logger" });
		settle();
		BoapExample.main(new String[] { "node1", "example", "node1", "logger" });
		assertTrue(printed("MsgLoggerHandler::GET\tdtn://node1/example -> dtn://node1/logger:\\w+:\\{\\(CON,4,GET,0C\\)\\(01020304\\)", 5000));
	}

	@Test
	public void separateResponseIsAcknowledgedWhichEndsBothRetransmissions() throws Exception {
		BoapClient noAck = new BoapClient("noack", PayloadType.BYTE, APIHandlerType.BO_APP_NO_ACK, NODE);
		BoapClient example = new BoapClient("example-noack", PayloadType.BYTE, APIHandlerType.BO_APP_EXAMPLE, NODE);
		settle();
		byte[] token = { 0x01, 0x02, 0x03, 0x04 };
		Message get = new Message(CoAP.Type.CON, CoAP.Code.GET, new MID("12"), token, null, null,
				new SingletonEndpoint(NODE + "/noack"), new SingletonEndpoint(NODE + "/example-noack"));
		example.send(get);
		assertTrue(printed("MsgLoggerHandler::CON\tdtn://node1/noack -> dtn://node1/example-noack:\\w+:\\{\\(CON,4,2\\.03,", 5000));
		settle();
		// The acknowledged separate response leaves no retransmission on either side: the GET is
		// out of example's MRR and noAck's cancelRetransmission returns 0 for the token.
		assertFalse(example.getMRR().contains(get));
		assertEquals(0, noAck.cancelRetransmission(token));
	}

	@Test
	public void deadLockAnswersGetWithItsCon() throws Exception {
		DeadLockTest.main(new String[] { "node1", "deadlock" });
		settle();
		BoapExample.main(new String[] { "node1", "example-deadlock", "node1", "deadlock" });
		assertTrue(printed("MsgLoggerHandler::CON\tdtn://node1/deadlock -> dtn://node1/example-deadlock:\\w+:\\{\\(CON,4,2\\.03,0C\\)\\(01020304\\)\\(\\)Payload\\(noAck\\)", 5000));
	}
}
