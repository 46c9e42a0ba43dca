/*
 * Drives the sensor-management test from the client side, with the local and distant DTN node and
 * app names given on the command line. It POSTs five confirmable requests asking the distant
 * server to create sensor0 to sensor4 and waits for the replies. It then polls every known sensor
 * three times with non-confirmable GETs and finally sends confirmable DELETEs for the same five
 * sensors. The replies reach ClientTestHandler, which updates the SensorClient's sensor list that
 * the GET rounds read.
 */
package org.jalnetro.test;

import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.ArrayList;
import java.util.logging.LogManager;

import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;

public class ClientTest {
	public static void main(String[] args)
	{
		// The fifth argument is optional, so only four are required.
		if (args.length < 4)
		{
			System.err.println("Usage: java -jar boap-dtn_clientTest.jar LOCAL_NODE_NAME LOCAL_APP_PATH DISTANT_NODE_NAME DISTANT_APP_PATH [disable log] (final uri will be: dtn://NODE_NAME/APP_PATH)");
			return;
		}
		
		if(args.length == 5 && args[4].equals("log"))
		{
			System.out.println("Log enabled");
		}
		else
		{
			// Resetting java.util.logging removes every logger's handlers, so nothing is logged
			// unless the fifth argument is exactly "log".
			LogManager.getLogManager().reset();
			System.out.println("Log disabled");
		}

		final String local_node_name 		= "dtn://"+args[0];
		final String local_app_name	 		= args[1];
		final String distant_node_name	 	= "dtn://"+args[2];
		final String distant_app_name 		= args[3];


		// These hold the same values as local_node_name and local_app_name and are only used to
		// build the client.
		final String nodeName		= "dtn://"+args[0];
		final String appName		= args[1];

		SensorClient client = new SensorClient(appName, PayloadType.BYTE, APIHandlerType.BO_APP_CLIENT_TEST, nodeName);
		ArrayList<Message> messagesCreator = new ArrayList<Message>();	
		SingletonEndpoint destination 	= new SingletonEndpoint(distant_node_name+'/'+distant_app_name);
		SingletonEndpoint source		= new SingletonEndpoint(local_node_name+"/"+local_app_name);

		// Message i carries location path "sensor"+i, naming which sensor the server should
		// create, so indexes 0 to 4 give sensor0 to sensor4.
		for(int i = 0; i < 5; i++) {
			messagesCreator.add(new Message(CoAP.Type.CON, CoAP.Code.POST, new MID(CoAP.getMid()), CoAP.getToken(), null, null, destination, source));
			messagesCreator.get(i).addLocationPath("sensor"+i);
		}

		System.out.println("========= PUT to be sent ========");
		for(int i=0; i < messagesCreator.size(); i++)
			System.out.println(i+": "+messagesCreator.get(i));

		// The catch is outside the loop, so one invalid message stops all the sends after it.
		try {
			for(int i=0; i < messagesCreator.size(); i++) {
				client.send(messagesCreator.get(i));
				System.out.print("#"+i+" sent. ");
			}
			System.out.println();
		} catch (InvalidMessageException e) {
			System.err.println("A message format is invalid: "+e.getMessage());
		}

		System.out.println("========== wait for ACK =========");
		// The pause lets the server's CREATED replies fill the sensor list before the first GET
		// round, which finds nothing to poll if that list is still empty.
		sleep(5);
		System.out.println("======= check temperature =======");	
		for(int i = 0; i < 3; i++) {
			sleep(5);
			client.checkTemperatures(CoAP.Type.NON, CoAP.Code.GET);	
		}
		sleep(5);	
		System.out.println("== create destructing messages ==");
		ArrayList<Message> messagesDestructor = new ArrayList<Message>();
		for(int i = 0; i < 5; i++) {
			messagesDestructor.add(new Message(CoAP.Type.CON, CoAP.Code.DELETE, new MID(CoAP.getMid()), CoAP.getToken(), null, null, destination, source));
			messagesDestructor.get(i).addLocationPath("sensor"+i);
		}
		for(Message message : messagesDestructor)
			System.out.println(message);

		System.out.println("== sending messages ==");
		client.killSensors(messagesDestructor);
	}

	/**
	 * Converts seconds to milliseconds; an interrupt is swallowed, so the pause can end early.
	 */
	private static void sleep(long sleep){
		try {
			Thread.sleep(sleep*1000);
		} catch (InterruptedException e) { }
	}
}
