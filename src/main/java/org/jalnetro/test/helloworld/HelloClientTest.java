package org.jalnetro.test.helloworld;

import ibrdtn.api.APIException;
import ibrdtn.api.object.SingletonEndpoint;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.LogManager;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;

/**
 * Simple test program to test a DTN and dtn_api with simple Hello World COAP message
 */
public class HelloClientTest {

    public static void main(String[] args) {

        String distant_node_name;
        String distant_app_name;
        String local_app_name;
        String local_node_name;

        // With fewer than four arguments the program stops. Logging stays on only when there is a
        // fifth argument equal to log. Any other count or value resets the LogManager, which
        // closes and removes its handlers.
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
        distant_node_name = "dtn://"+args[2];
        distant_app_name =  args[3];
        
        
        try {
        	// Messages sent will be coming from local_app_name
            BoapClient boapClient = new BoapClient(local_app_name,PayloadType.BYTE , APIHandlerType.BO_APP_HELLO, local_node_name);
            boapClient.getEC().setEndpoint(local_app_name);
            
            
            SingletonEndpoint destination = new SingletonEndpoint(distant_node_name+'/'+distant_app_name);
            SingletonEndpoint source = new SingletonEndpoint(local_node_name+"/"+local_app_name);
            ArrayList<Message> messages = new ArrayList<Message>();
            // This is the number of NON GET messages queued; CoAP supplies a mid and a token for
            // each one.
            int NonNumber = 1;
            for( int i = 0; i< NonNumber; i++){
            	messages.add(new Message(CoAP.Type.NON, CoAP.Code.GET, CoAP.getMid(), CoAP.getToken(), null, null, destination, source));
            	
            }
             // A failure in any sleep or send leaves the loop and skips the remaining messages; an
             // InterruptedException is caught and ignored.
             for( Message message : messages ){
            	 StringBuilder token = new StringBuilder();
 	            // Each token byte becomes two uppercase hex digits, with negative bytes shown
 	            // unsigned, so the bytes 0x0A and -1 print as 0AFF.
 	            for(byte token_byte : message.getToken())
 	            	token.append(String.format("%02X",token_byte));
 	            System.out.println(token.toString()+" "+new Date().getTime());
 	            // The 300 ms wait comes after the timestamp, so the printed time is at least that
 	            // much earlier than the send.
 	            Thread.sleep(300);
 	            boapClient.send(message);
 	            
            }

        } catch (InvalidMessageException ex) {
            System.err.println("Message is invalid!");
        } catch (APIException ex) {
        	System.err.println("oops, dtnd went wrong!");
        } catch (InterruptedException ex) {
        }
    }
}
