package org.jalnetro.test;

import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.PayloadType;

import java.util.logging.LogManager;

import org.jalnetro.entities.BoapClient;

public class SensorServerTest {

	public static void main(String[] args)
	{
		
		if(args.length < 2)
		{
			System.err.println("Usage: java -jar boap-dtn_clientTest.jar LOCAL_NODE_NAME LOCAL_APP_PATH (final uri will be: dtn://NODE_NAME/APP_PATH)");
			return;
		}
		// Logging stays on only when a third argument reading exactly "log" is given; otherwise
		// every java.util.logging handler is removed.
		if(args.length == 3 && args[2].equals("log"))
		{
			System.out.println("Log enabled");
		}
		else
		{
			LogManager.getLogManager().reset();
			System.out.println("Log disabled");
		}
		final String nodeName		= "dtn://"+args[0];
		final String appName		= args[1];

		new BoapClient(appName, PayloadType.BYTE, APIHandlerType.BO_APP_SERVER_TEST, nodeName);
	}
}
