/*
 * Answers a GET with a separate confirmable VALID message whose source and destination are the
 * request's swapped. The reply is sent from a new thread through ResponseSender, so the handler
 * returns without waiting for the send. PUT, POST and DELETE only print their verb, and the four
 * message-type callbacks do nothing.
 */
package org.jalnetro.example.deadlockDebug;

import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.EID;
import ibrdtn.example.api.PayloadType;

import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.ResponseSender;

public class DeadLockHandler extends BoapEndpointCommunicator {

	public DeadLockHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
		
	}

	@Override
	public void GETMethod(Message msg) {
		System.out.println("GET : "+msg);
		
		// Swapping the endpoints addresses the reply back to the requester.
		EID destination = msg.getSource();
		EID source = msg.getDestination();
		
		// The token and MID are constants, not taken from the request, so every reply carries the
		// same values whichever request it answers.
		byte[] token = {0x01, 0x02, 0x03, 0x04};
		MID mid = new MID("12");
		// we respond with a CON to force a expected deadlock
		Message message = new Message(CoAP.Type.CON, CoAP.Code.VALID, mid, token, null, null, destination, source);
		
		message.setPayload("noAck".getBytes());
		//Response is made asynchronously!
		new Thread(new ResponseSender(message, this.client)).start();
		
		// Runs on the handler thread, so this can print before the sending thread has run.
		System.out.println("DeadLockHandler::GETMethod - Thread: "+Thread.currentThread().getName()+", sent: "+message);
		
	}

	@Override
	public void PUTMethod(Message msg) {
		System.out.println("PUT");
		
		
	}

	@Override
	public void POSTMethod(Message msg) {
		System.out.println("POST");
		
		
	}

	@Override
	public void DELETEMethod(Message msg) {
		System.out.println("DELETE");
		
		
	}

	@Override
	public void ACK(Message msg) {
		

	}

	@Override
	public void CON(Message msg) {
		

	}

	@Override
	public void NON(Message msg) {
		

	}

	@Override
	public void RST(Message msg) {
		

	}

}
