/*
 * Answers every incoming message, whatever its method or message type, on the handler's own
 * thread. logMethod prints the message, sendResponse builds a VALID response with
 * BoapClient.CreateResponse and sends it through the inherited client, and then the sent response
 * is printed. Each override only chooses the label.
 */
package org.jalnetro.example.noack;

import ibrdtn.api.ExtendedClient;
import ibrdtn.example.api.PayloadType;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.example.MsgLoggerHandler;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;

public class SeparateResponseNoAckHandler extends BoapEndpointCommunicator {

	public SeparateResponseNoAckHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
		

	}

	/**
	 * An InvalidMessageException from send is reported on stderr and not rethrown; the built
	 * response is returned either way.
	 */
	private Message sendResponse(Message msg) {
		Message response = BoapClient.CreateResponse(msg, 2, CoAP.Code.VALID);
		
		try {
			this.client.send(response);
		}catch(InvalidMessageException e) {
			System.err.println("The message is invalid: "+response);
		}
		
		return response;
	}
	
	private void logMethod(String verb, Message msg) {
		System.out.println(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+":"+Calendar.getInstance().get(Calendar.MINUTE)+":"+Calendar.getInstance().get(Calendar.SECOND)+" "+MsgLoggerHandler.class.getSimpleName()+"::"+verb+"\t"+msg);
		
		// The response is sent only after the incoming message has been printed, so the two lines
		// appear in that order.
		Message response = sendResponse(msg);
		
		System.out.println("Sent:"+response);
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

	/**
	 * ACK, CON, NON and RST also get a response, since all eight overrides go through logMethod.
	 */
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
