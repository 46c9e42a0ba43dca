/*
 * Handles traffic arriving at the test client. Any incoming request method gets a 501 reply
 * through CommonMethodsTest. ACK, CON, NON and RST messages are passed to the owning SensorClient
 * so that it can add or remove sensors, and are then printed.
 */
package org.jalnetro.test;

import ibrdtn.api.ExtendedClient;
import ibrdtn.example.api.PayloadType;

import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.Message;

public class ClientTestHandler extends BoapEndpointCommunicator {
	public ClientTestHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
	}

	@Override
	public void GETMethod(Message msg) {
		CommonMethodsTest.notImplemented(msg, client);
	}

	@Override
	public void PUTMethod(Message msg) {
		CommonMethodsTest.notImplemented(msg, client);	
	}

	@Override
	public void POSTMethod(Message msg) {
		CommonMethodsTest.notImplemented(msg, client);
	}

	@Override
	public void DELETEMethod(Message msg) {
		CommonMethodsTest.notImplemented(msg, client);
	}

	/**
	 * The cast requires the inherited client to be a SensorClient; any other client type throws
	 * ClassCastException.
	 */
	@Override
	public void ACK(Message msg) {
		((SensorClient)client).updateSensorList(msg);
		CommonMethodsTest.prettyPrint(msg);
	}

	@Override
	public void CON(Message msg) {
		((SensorClient)client).updateSensorList(msg);
		CommonMethodsTest.prettyPrint(msg);
	}

	@Override
	public void NON(Message msg) {
		((SensorClient)client).updateSensorList(msg);
		CommonMethodsTest.prettyPrint(msg);
	}

	/**
	 * RST messages update the list like the others but are printed in a shorter form.
	 */
	@Override
	public void RST(Message msg) {
		((SensorClient)client).updateSensorList(msg);
		System.out.println(msg.getSource() + " sent a RST to " + msg.getDestination());
	}
}
