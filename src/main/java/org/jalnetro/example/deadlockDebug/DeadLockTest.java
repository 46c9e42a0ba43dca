package org.jalnetro.example.deadlockDebug;

import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.logging.LogManager;

import org.jalnetro.entities.BoapClient;

/**
 * Create a BOAP client that expect GET request and always send (separate) CON response.
 * 
 */
public class DeadLockTest {

	public static void main(String[] args) {
		
		
		// Exactly two arguments; any other count prints usage and returns.
		if(args.length!=2) {
			System.out.println("Usage: java -jar "+"boap-dtn_separate-no-ack.jar"+" NODE_NAME APP_PATH (final uri will be: dtn://NODE_NAME/APP_PATH)");
			return;//can't do anything without parameters...
		}
		
		// reset the logging configuration to avoid app being too verbose for the user
		LogManager.getLogManager().reset();
		
		String nodeName = "dtn://"+args[0];
		String appName = args[1];
		
		// The reference is not kept; main returns right after printing.
		new BoapClient(appName,PayloadType.BYTE, APIHandlerType.BO_APP_DEADLOCK, nodeName);
		
		System.out.println("This program will send random message to any request (display on stdout) sent to "+nodeName+"/"+appName);
		
	}

}
