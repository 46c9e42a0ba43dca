/*
 * Builds on BoapClient to keep a list of sensor endpoints that a remote server has confirmed. It
 * polls each of them with a request and sends the DELETE messages it is given. The list is changed
 * only by updateSensorList, which reads server replies, and both it and the polling loop lock on
 * this client.
 */
package org.jalnetro.test;

import ibrdtn.api.object.EID;
import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.ArrayList;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.logger.BoapLogger;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;

public class SensorClient extends BoapClient {
	/**
	 * The sensor endpoints the server has confirmed; it is guarded by this object's lock.
	 */
	private ArrayList<EID> sensors = new ArrayList<EID>();

	public SensorClient(String appName, PayloadType payloadType, APIHandlerType apiType, String nodeName) {
		super(appName, payloadType, apiType, nodeName);
	}

	public void checkTemperatures(CoAP.Type type, CoAP.Code code)
	{
		// The lock stops updateSensorList from changing the list while it is being iterated.
		synchronized (this) {
			for(EID destination : sensors){
				try {
					send(new Message(type, code, CoAP.getMid(), CoAP.getToken(), null, null, destination, new SingletonEndpoint(nodeName+'/'+appName)));
				} catch (InvalidMessageException e) {
					BoapLogger.BOAP_LOGGER.warning("Invalid format destined to:"+destination.toString());
				}
			}
		}
	}

	public void updateSensorList(Message msg)
	{
		
		// Replies that come from a sensor endpoint, such as temperature readings, carry no list
		// change, so they are ignored.
		if(msg.getSource().toString().contains("sensor")) {
			return; // the sender is a sensor so perform a nop
		}
		
		if(msg.getLocationPathList() != null && msg.getLocationPathList().size() != 0)
		{
			String[] splitted = msg.getSource().toString().split("/");
			String scheme 			= splitted[0];
			String host 			= splitted[2];
			String appName			= msg.getLocationPathList().get(0);

			String distantApp		= scheme + "//" + host + '/' + appName;
			SingletonEndpoint eid = new SingletonEndpoint(distantApp);

			synchronized (this) {
				// CREATED and PRECONDITION_FAILED both mean the sensor now exists, so it is added
				// once. DELETED and NOT_FOUND both mean it is gone, so it is removed.
				switch(msg.getCode()){
				case CREATED:
				case PRECONDITION_FAILED:
					if(!sensors.contains(eid)) {
						sensors.add(eid);
					}
					break;
				case DELETED:
				case NOT_FOUND:
					sensors.remove(eid);
					break;
				default:
					System.err.println("Message not understand:"+msg);
				}
			}
		}
		else 
			System.out.println("No sensor were advised in the request.");
	}


	/**
	 * Each message is sent separately, so one invalid message is logged and skipped without
	 * stopping the rest.
	 */
	public void killSensors(ArrayList<Message> messages)
	{
		for(Message message : messages)
		{
			try {
				this.send(message);
			} catch (InvalidMessageException e) {
				BoapLogger.BOAP_LOGGER.warning("Invalid format destined to:"+message.getDestination().toString());
			}
		}
	}

}
