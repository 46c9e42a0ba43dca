/*
 * Handles each incoming message kind from BoapEndpointCommunicator by printing a timestamped line
 * to stdout, and nothing else. No ACK, RST or response is sent. Every override hands logMethod a
 * label for the method or message type.
 */
package org.jalnetro.example;

import ibrdtn.api.ExtendedClient;
import ibrdtn.example.api.PayloadType;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.Message;

/**
 * 
 * Simple handler that simply log the received message.
 *
 */
public class MsgLoggerHandler extends BoapEndpointCommunicator {

	public MsgLoggerHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
	}
	
	/**
	 * Fields are not zero-padded, so 09:05:03 prints as 9:5:3. The time is followed by the class
	 * name, "::", the label, a tab and the message's string form.
	 */
	private void logMethod(String method, Message msg) {
		System.out.println(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+":"+Calendar.getInstance().get(Calendar.MINUTE)+":"+Calendar.getInstance().get(Calendar.SECOND)+" "+MsgLoggerHandler.class.getSimpleName()+"::"+method+"\t"+msg);
	}

	@Override
	public void GETMethod(Message msg) {
		logMethod("GET",msg);

	}

	@Override
	public void PUTMethod(Message msg) {
		logMethod("PUT",msg);
	}

	@Override
	public void POSTMethod(Message msg) {
		logMethod("POST",msg);
		
	}

	@Override
	public void DELETEMethod(Message msg) {
		logMethod("DELETE",msg);
		
	}

	@Override
	public void ACK(Message msg) {
		logMethod("ACK",msg);
		
	}

	@Override
	public void CON(Message msg) {
		logMethod("CON",msg);
		
	}

	@Override
	public void NON(Message msg) {
		logMethod("NON",msg);
		
	}

	@Override
	public void RST(Message msg) {
		logMethod("RST",msg);
		
	}

}
