/*
 * Endpoint communicator for the Hello World test. A GET request is answered with a CONTENT
 * response whose payload is the bytes of HelloWorld, and each incoming NON message is printed with
 * its token and the time. Every other method and message-type callback does nothing.
 */
package org.jalnetro.test.helloworld;

import ibrdtn.api.ExtendedClient;
import ibrdtn.example.api.PayloadType;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.ResponseSender;

public class HelloTestHandler extends BoapEndpointCommunicator {

	public HelloTestHandler(ExtendedClient client, ExecutorService executor,
			PayloadType messageType) {
		super(client, executor, messageType);
		
	}

	@Override
	public void GETMethod(Message msg) {
		Message response = BoapClient.CreateResponse(msg, 0, CoAP.Code.CONTENT);
		response.setPayload("HelloWorld".getBytes());
		// The response goes out on a new thread of its own, so this callback returns without
		// waiting for the send.
		new Thread( new ResponseSender(response, this.client)).start();						
	}

	@Override
	public void PUTMethod(Message msg) {
		
	}

	@Override
	public void POSTMethod(Message msg) {
		
	}

	@Override
	public void DELETEMethod(Message msg) {
		
	}

	@Override
	public void ACK(Message msg) {
		
	}

	@Override
	public void CON(Message msg) {
		
	}

	@Override
	public void NON(Message msg) {
		StringBuilder token = new StringBuilder();
        for(byte token_byte : msg.getToken())
        	token.append(String.format("%02X",token_byte));
        // This uses the same token-hex and millisecond format as HelloClientTest and appends back,
        // so its lines can be matched to the client's by token.
        System.out.println(token.toString()+" "+new Date().getTime()+" back");
		
	}

	@Override
	public void RST(Message msg) {
		
	}
	
}
