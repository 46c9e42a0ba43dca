/*
 * Checks the message-layer rules of a BoapClient against a Peer, a bare ExtendedClient that sends
 * hand-built CoAP messages as bundle payloads and queues each message it receives. Every test
 * registers its own client and peer endpoints on the shared daemon, waiting with settle after
 * each, and reads the peer's queue with a timeout, so a missing reply comes back as null.
 */
package org.jalnetro.entities;

import static org.jalnetro.TestDtn.NODE;
import static org.jalnetro.TestDtn.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.Bundle;
import ibrdtn.api.object.PayloadBlock;
import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.api.sab.CallbackHandler;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalnetro.TestDtn;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the exchange between a BoapClient and a peer that speaks raw CoAP through dtnd.
 */
public class ExchangeRulesTest {

	private static class Peer implements CallbackHandler {
		private final ExtendedClient ec = new ExtendedClient();
		/**
		 * Filled by the ExtendedClient's reader thread and drained by the test thread, hence a
		 * blocking, thread-safe queue.
		 */
		private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		private final SingletonEndpoint self;

		Peer(String appName) throws Exception {
			self = new SingletonEndpoint(NODE + "/" + appName);
			// Set before open, which starts handing received bundles to it.
			ec.setHandler(this);
			ec.open();
			ec.setEndpoint(appName);
			settle();
		}

		@Override
		public void bundleReceived(Bundle bundle) {
			// Each payload block is parsed as one message, addressed as its bundle was.
			for (byte[] raw : bundle.getDecodedBlocks())
				received.add(new Message(bundle.getDestination(), bundle.getSource(), raw));
		}

		void send(CoAP.Type type, CoAP.Code code, MID mid, byte[] token, String to) throws Exception {
			Message m = new Message(type, code, mid, token, null, null, new SingletonEndpoint(NODE + "/" + to), self);
			// Lifetime 60; no source is set, as dtnd stamps the peer's registered endpoint on the
			// bundle.
			Bundle bundle = new Bundle(m.getDestination(), 60);
			bundle.appendBlock(new PayloadBlock(m.serialize()));
			ec.send(bundle);
		}

		Message next(long seconds) throws InterruptedException {
			return received.poll(seconds, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		TestDtn.startDaemon();
	}

	private static BoapClient client(String appName, APIHandlerType type) throws InterruptedException {
		BoapClient client = new BoapClient(appName, PayloadType.BYTE, type, NODE);
		settle();
		return client;
	}

	private static Message get(Peer to, String from) {
		return new Message(CoAP.Type.CON, CoAP.Code.GET, CoAP.getMid(), CoAP.getToken(), null, null, to.self,
				new SingletonEndpoint(NODE + "/" + from));
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, for the message to leave the client's MRR, then
	 * reports whether it did.
	 */
	private static boolean cancelled(BoapClient client, Message m) throws InterruptedException {
		for (int i = 0; i < 100 && client.getMRR().contains(m); i++)
			Thread.sleep(50);
		return !client.getMRR().contains(m);
	}

	@Test
	public void duplicateMidIsDropped() throws Exception {
		client("hello-rules", APIHandlerType.BO_APP_HELLO);
		Peer peer = new Peer("peer-duplicate");
		MID first = new MID("100");
		MID second = new MID("101");
		// equals must give false, not throw, for null and for a String of the same digits.
		assertFalse(first.equals(null));
		assertFalse(first.equals("100"));
		// MID 100 arrives twice and 101 once: the hello handler answers each MID once, so the two
		// answers hold 100 and 101 in either order, and nothing else comes within 1 s.
		peer.send(CoAP.Type.NON, CoAP.Code.GET, first, null, "hello-rules");
		peer.send(CoAP.Type.NON, CoAP.Code.GET, first, null, "hello-rules");
		peer.send(CoAP.Type.NON, CoAP.Code.GET, second, null, "hello-rules");
		HashSet<String> answered = new HashSet<String>();
		answered.add(peer.next(5).getMid().toString());
		answered.add(peer.next(5).getMid().toString());
		assertEquals(new HashSet<String>(Arrays.asList("100", "101")), answered);
		assertNull(peer.next(1));
	}

	@Test
	public void conResponseIsAcknowledgedWhenAwaitedAndResetOtherwise() throws Exception {
		BoapClient client = client("con-rules", APIHandlerType.BO_APP_EXAMPLE);
		Peer peer = new Peer("peer-con");

		// A CON response whose token matches no request of the client is answered with an RST
		// carrying its MID 200.
		peer.send(CoAP.Type.CON, CoAP.Code.CONTENT, new MID("200"), CoAP.getToken(), "con-rules");
		Message reset = peer.next(5);
		assertEquals(CoAP.Type.RST, reset.getType());
		assertEquals("200", reset.getMid().toString());

		Message request = get(peer, "con-rules");
		client.send(request);
		assertArrayEquals(request.getToken(), peer.next(5).getToken());
		// The same kind of CON now carries the pending GET's token, so it gets an ACK with its MID
		// 201 and the GET's retransmission ends.
		peer.send(CoAP.Type.CON, CoAP.Code.CONTENT, new MID("201"), request.getToken(), "con-rules");
		Message ack = peer.next(5);
		assertEquals(CoAP.Type.ACK, ack.getType());
		assertEquals("201", ack.getMid().toString());
		assertTrue(cancelled(client, request));

		Message separate = get(peer, "con-rules");
		client.send(separate);
		peer.next(5);
		// An empty ACK first turns the exchange into a separate response; the CON 202 that follows
		// must still be acknowledged.
		peer.send(CoAP.Type.ACK, CoAP.Code.EMPTY, separate.getMid(), null, "con-rules");
		peer.send(CoAP.Type.CON, CoAP.Code.CONTENT, new MID("202"), separate.getToken(), "con-rules");
		assertEquals(CoAP.Type.ACK, peer.next(5).getType());
	}

	@Test
	public void ackOrRstCancelsTheRetransmissionOfItsMid() throws Exception {
		BoapClient client = client("cancel-rules", APIHandlerType.BO_APP_EXAMPLE);
		Peer peer = new Peer("peer-cancel");
		Message acknowledged = get(peer, "cancel-rules");
		Message reset = get(peer, "cancel-rules");
		Message unanswered = get(peer, "cancel-rules");
		client.send(acknowledged);
		client.send(reset);
		client.send(unanswered);
		// Waits for all three GETs to reach the peer before answering two of them.
		for (int i = 0; i < 3; i++)
			peer.next(5);
		peer.send(CoAP.Type.ACK, CoAP.Code.EMPTY, acknowledged.getMid(), null, "cancel-rules");
		peer.send(CoAP.Type.RST, CoAP.Code.EMPTY, reset.getMid(), null, "cancel-rules");
		assertTrue(cancelled(client, acknowledged));
		assertTrue(cancelled(client, reset));
		assertTrue(client.getMRR().contains(unanswered));
	}

	@Test
	public void unansweredConIsSentAgain() throws Exception {
		BoapClient client = client("resend-rules", APIHandlerType.BO_APP_EXAMPLE);
		Peer peer = new Peer("peer-resend");
		Message request = get(peer, "resend-rules");
		client.send(request);
		assertEquals(request.getMid().toString(), peer.next(5).getMid().toString());
		// Waits one retransmission timeout plus 5 s; CoAP.TIMEOUT is in milliseconds, so 2000
		// would give 2 + 5 = 7 s.
		Message again = peer.next(CoAP.TIMEOUT / 1000 + 5);
		assertEquals(request.getMid().toString(), again.getMid().toString());
		// The resend keeps the MID and the token of the original.
		assertArrayEquals(request.getToken(), again.getToken());
	}
}
