package org.jalnetro.example.logger;

import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.logging.LogManager;

import org.jalnetro.entities.BoapClient;

public class ReceivedMessagesLoggerExample {

	public static void main(String[] args) {
		
		// Exactly two arguments; any other count prints usage and returns.
		if(args.length!=2) {
			System.out.println("Usage: java -jar "+"boap-dtn_messages-logger.jar"+" NODE_NAME APP_PATH (final uri will be: dtn://NODE_NAME/APP_PATH)");
			return;//can't do anything without parameters...
		}
		
		// reset the logging configuration to avoid app being too verbose for the user
		LogManager.getLogManager().reset();
		
		String local_node_name = "dtn://"+args[0];
		String local_app_name = args[1];
		
		// Uses the same handler type as BoapExample; main returns right after printing.
		new BoapClient(local_app_name, PayloadType.BYTE, APIHandlerType.BO_APP_EXAMPLE, local_node_name);
		
		System.out.println("This program log -and only log, doesn't reply any ACK/RST- on stdout messages sent to "+local_node_name+"/"+local_app_name);
		
		
	}

}
