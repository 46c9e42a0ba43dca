/*
 * Handles requests that reach a single simulated sensor endpoint. A GET is answered with a random
 * temperature reading. PUT, POST and DELETE receive 501 Not Implemented, and any other message
 * types are just printed.
 */
package org.jalnetro.test;

import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.EID;
import ibrdtn.example.api.PayloadType;

import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.ResponseSender;

public class SensorTestHandler extends BoapEndpointCommunicator {
	public SensorTestHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
	}

	/**
	 * Builds the 501 reply the same way as CommonMethodsTest.notImplemented but sends it through
	 * this handler's own client.
	 */
	private void notImplemented(Message msg) {
		System.out.println(msg.getDestination() + " replies a 501 to" + msg.getSource()+" ("+msg.getType()+','+msg.getCode()+')');
		EID destination = msg.getSource();
		EID source 		= msg.getDestination();
		Message message = new Message(
				(msg.getType() == CoAP.Type.NON)?CoAP.Type.NON:CoAP.Type.ACK,
				CoAP.Code.NOT_IMPLEMENTED, msg.getMid(), msg.getToken(), null, null, destination, source);
		new Thread(new ResponseSender(message,client)).start();
	}

	private void prettyPrint(Message msg) {
		System.out.print(msg.getSource() + " sent a ("+msg.getType()+','+msg.getCode()+  ") to " + msg.getDestination());
		if(msg.getPayload() == null)
			System.out.println();
		else
			System.out.println("with payload:"+new String(msg.getPayload()));
	}

	/**
	 * Replies 2.05 Content with the reading as the payload, sent on its own thread so the handler
	 * does not block.
	 */
	@Override
	public void GETMethod(Message msg) {
		System.out.println(msg.getDestination() + " replies a 205 to" + msg.getSource()+" ("+msg.getType()+','+msg.getCode()+')');
		Message response = BoapClient.CreateResponse(msg, 0, CoAP.Code.CONTENT);
		// nextInt(32) yields 0 to 31, so a reading looks like "17°C".
		String measure =  new Random().nextInt(32)+"\u00B0C";
		// getBytes uses the platform's default charset, which determines how the degree sign is
		// encoded.
		byte[] temp = measure.getBytes();
		response.setPayload(temp);
		new Thread(new ResponseSender(response,client)).start();
	}

	@Override
	public void PUTMethod(Message msg) {
		notImplemented(msg);
	}

	@Override
	public void POSTMethod(Message msg) {
		notImplemented(msg);
	}

	@Override
	public void DELETEMethod(Message msg) {
		notImplemented(msg);
	}

	/**
	 * ACK, CON and NON messages are only printed; none of them produces a reply.
	 */
	@Override
	public void ACK(Message msg) {
		prettyPrint(msg);
	}

	@Override
	public void CON(Message msg) {
		prettyPrint(msg);
	}

	@Override
	public void NON(Message msg) {
		prettyPrint(msg);
	}

	@Override
	public void RST(Message msg) {
		System.out.println(msg.getSource() + " sent a RST to " + msg.getDestination());
	}
}
