/*
 * Builds one CoAP confirmable GET from this node's application endpoint to a remote one, prints
 * it, and sends it through a BoapClient. Endpoints come from four command-line arguments: local
 * node, local application, remote node and remote application.
 */
package org.jalnetro.example;

import ibrdtn.api.APIException;
import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;

public class BoapExample {
	
	/**
	 * Sends a CON GET from dtn://args[0]/args[1] to dtn://args[2]/args[3].
	 */
    public static void main( String[] args ) throws APIException {
    	String local_node_name = "dtn://"+args[0];
    	String local_app_name = args[1];
    	
    	String distant_node_name = "dtn://"+args[2];
    	String distant_app_name = args[3];
    	
        BoapClient boapClient;
        
		try {
			boapClient = new BoapClient(local_app_name, PayloadType.BYTE, APIHandlerType.BO_APP_EXAMPLE, local_node_name);
			
			boapClient.getEC().setEndpoint(local_app_name);//Configuration
			
			SingletonEndpoint destination = new SingletonEndpoint(distant_node_name+'/'+distant_app_name);
			SingletonEndpoint source = new SingletonEndpoint(local_node_name+"/"+local_app_name);
			
			// The token and MID are fixed, so each run sends the same identifiers.
			byte[] token = {0x01, 0x02, 0x03, 0x04};
			MID mid = new MID("12");
			Message m0 = new Message(CoAP.Type.CON, CoAP.Code.GET, mid, token, null, null, destination, source);
			
			m0.setPayload("payload".getBytes());
			
			System.out.println(m0);
			
			boapClient.send(m0);
	    	
		} catch (InvalidMessageException e) {
			System.err.println("Message is invalid!");
		}
    	
    }
}
