/*
 * Acts as the sensor server. Each POST creates a new BoapClient endpoint, named by the request's
 * first location path, on the server's own node. A GET lists the running sensors, and a DELETE
 * shuts one down. POST and DELETE replies echo the requested path back so the client can rebuild
 * the sensor's endpoint. PUT receives 501, and ACK, CON, NON and RST messages are only printed.
 */
package org.jalnetro.test;

import ibrdtn.api.ExtendedClient;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.entities.BoapEndpointCommunicator;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.ResponseSender;

public class ServerTestHandler extends BoapEndpointCommunicator {
	/**
	 * The running sensors, one endpoint per created app name.
	 */
	private ArrayList<BoapClient> sensors = new ArrayList<BoapClient>();

	public ServerTestHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
	}

	@Override
	public void GETMethod(Message msg) {
		// Each sensor's app name is added as a location path, so the reply lists every running
		// sensor.
		Message message = BoapClient.CreateResponse(msg, 3, CoAP.Code.CONTENT);
		for(BoapClient sensor : sensors)
			message.addLocationPath(sensor.getAppName());
		new Thread(new ResponseSender(message,client)).start();
	}

	@Override
	public void PUTMethod(Message msg) {
		CommonMethodsTest.notImplemented(msg, client);
	}

	@Override
	public void POSTMethod(Message msg) {
		System.out.print(msg.getSource() + " POST to " +msg.getDestination());
		// A request with no location path names no sensor, so it gets 4.00 Bad Request.
		if(msg.getLocationPathList() == null || msg.getLocationPathList().size() == 0)
		{
			System.out.println(" but no sensor were advised in the request.");
			Message response = BoapClient.CreateResponse(msg, 0, CoAP.Code.BAD_REQUEST);
			new Thread(new ResponseSender(response,client)).start();
			return;
		}

		String toCreate = msg.getLocationPathList().get(0);
		System.out.print(" and wants "+ toCreate +" switched ON");		

		boolean exist = false;
		BoapClient sensor = null;
		Iterator<BoapClient> iterator = sensors.iterator();
		// The loop stops at the first sensor with the same app name.
		while(iterator.hasNext() && !exist)
		{
			sensor = iterator.next();
			exist |= sensor.getAppName().equals(toCreate);
		}

		Message response = null;
		if(!exist) {
			// The new sensor runs on the server's local node with the sensor-test handler, so it
			// answers GETs with readings.
			sensors.add(new BoapClient(toCreate, PayloadType.BYTE, APIHandlerType.BO_APP_SENSOR_TEST, client.getLocalNode()));
			System.out.println(", and had been");
		}
		else
			System.out.println(", but is already ON");

		// For example, a second POST for sensor2 finds it already running and gets
		// PRECONDITION_FAILED. The client also treats that code as confirming the sensor exists.
		response = BoapClient.CreateResponse(msg, 0, (exist)?CoAP.Code.PRECONDITION_FAILED:CoAP.Code.CREATED);		
		// Echoing the path is required, because SensorClient.updateSensorList ignores replies that
		// carry no location path.
		response.addLocationPath(msg.getLocationPathList().get(0));

		new Thread(new ResponseSender(response,client)).start();
	}

	@Override
	public void DELETEMethod(Message msg) {
		System.out.print(msg.getSource() + " sent a DELETE to " +msg.getDestination());
		if(msg.getLocationPathList() == null ||msg.getLocationPathList().size() == 0)
		{
			System.out.println(" but no sensor were advised in the request.");
			Message response = BoapClient.CreateResponse(msg, 0, CoAP.Code.BAD_REQUEST);
			new Thread(new ResponseSender(response,client)).start();
			return;
		}

		String toDelete = msg.getLocationPathList().get(0);
		System.out.print(" and wants the sensor:"+ toDelete +" deleted ");		

		boolean sensorDeleted = false;
		// The iterator's own remove is used because removing through the list during iteration
		// would throw ConcurrentModificationException.
		synchronized (this) {
			Iterator<BoapClient> iterator = sensors.iterator();
			while(iterator.hasNext())
			{
				BoapClient sensor = iterator.next();

				// Every sensor with a matching name is shut down and removed, not just the first
				// one found.
				if(sensor.getAppName().equals(toDelete)) {
					sensor.shutdown();
					iterator.remove();
					sensorDeleted = true;
				}
			}
		}

		if(sensorDeleted)
			System.out.println("-and had been-");
		else 
			System.out.println("-but not found-");			

		// The path is echoed back so the client can drop the matching endpoint, whether the sensor
		// was deleted or was not found.
		Message response = BoapClient.CreateResponse(msg, 0, (sensorDeleted)?CoAP.Code.DELETED:CoAP.Code.NOT_FOUND);
		response.addLocationPath(msg.getLocationPathList().get(0));
		new Thread(new ResponseSender(response,client)).start();
	}

	@Override
	public void ACK(Message msg) {
		CommonMethodsTest.prettyPrint(msg);
	}

	@Override
	public void CON(Message msg) {
		CommonMethodsTest.prettyPrint(msg);
	}

	@Override
	public void NON(Message msg) {
		CommonMethodsTest.prettyPrint(msg);
	}

	@Override
	public void RST(Message msg) {
		System.out.println(msg.getSource() + " sent a RST to " + msg.getDestination());
	}
}
