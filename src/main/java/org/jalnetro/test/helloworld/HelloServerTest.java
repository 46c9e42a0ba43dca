package org.jalnetro.test.helloworld;

import ibrdtn.api.APIException;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.logging.LogManager;

import org.jalnetro.entities.BoapClient;

/**
 * Simple test program to test a DTN and dtn_api with simple Hello World COAP message
 */
public class HelloServerTest {

    public static void main(String[] args) {

        String local_app_name;
        String local_node_name;

        // Four arguments are required even though only the first two are read below; the fifth one
        // still controls logging.
        if ((args.length < 4) ) {
            System.err.println("Usage: java -jar boap-dtn_clientTest.jar LOCAL_NODE_NAME LOCAL_APP_PATH DISTANT_NODE_NAME DISTANT_APP_PATH [disable log] (final uri will be: dtn://NODE_NAME/APP_PATH)");
            return;
        }else if( args.length ==5 && args[4].equals("log")){
        	System.out.println("Log enabled");
        	
        }else{
        	//-- Disable log
        	  LogManager.getLogManager().reset();
        	  System.out.println("Log disabled");
        	  
        }
        
        
        local_node_name = "dtn://"+args[0];
        local_app_name = args[1];
        
          
        // An APIException from creating the client or setting its endpoint is reported on stderr.
        try {
        	// Messages sent will be coming from local_app_name
            BoapClient boapClient = new BoapClient(local_app_name, PayloadType.BYTE , APIHandlerType.BO_APP_HELLO, local_node_name);
            boapClient.getEC().setEndpoint(local_app_name);
            
          

        } catch (APIException ex) {
        	System.err.println("oops, dtnd went wrong!");
        }
    }
}
