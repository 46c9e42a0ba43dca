package org.jalnetro.example.noack;

import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.logger.BoapLogger;

public class SeparateResponseNoAckExample {

	public static void main(String[] args) {
		
		// Exactly two arguments are required; any other count prints the usage line and returns
		// without creating a client.
		if(args.length!=2) {
			System.out.println("Usage: java -jar "+"boap-dtn_separate-no-ack.jar"+" NODE_NAME APP_PATH (final uri will be: dtn://NODE_NAME/APP_PATH)");
			return;//can't do anything without parameters...
		}
		
		BoapLogger.init();
		
		String nodeName = "dtn://"+args[0];
		String appName = args[1];
		
		// The client is kept in no variable, and main returns after printing.
		new BoapClient(appName,PayloadType.BYTE, APIHandlerType.BO_APP_NO_ACK, nodeName);
		
		System.out.println("This program will send separate response (any code) to any request (display on stdout) sent to "+nodeName+"/"+appName);
		
	}

}
