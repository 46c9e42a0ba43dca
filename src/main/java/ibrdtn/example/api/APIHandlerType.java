/*
 * Names each kind of DTN application together with the factory that builds its bundle handler;
 * AbstractDTNClient's constructor calls the chosen constant's factory with its own ExtendedClient,
 * executor and payload type.
 */
package ibrdtn.example.api;

import ibrdtn.api.ExtendedClient;

import java.util.concurrent.ExecutorService;

import org.jalnetro.example.MsgLoggerHandler;
import org.jalnetro.example.deadlockDebug.DeadLockHandler;
import org.jalnetro.example.noack.SeparateResponseNoAckHandler;
import org.jalnetro.test.ClientTestHandler;
import org.jalnetro.test.SensorTestHandler;
import org.jalnetro.test.ServerTestHandler;
import org.jalnetro.test.helloworld.HelloTestHandler;

/**
 * The handler that an {@link AbstractDTNClient} starts for the bundles it receives.
 */
public enum APIHandlerType {
	BO_APP_EXAMPLE(MsgLoggerHandler::new),
	BO_APP_DEADLOCK(DeadLockHandler::new),
	BO_APP_NO_ACK(SeparateResponseNoAckHandler::new),
	BO_APP_CLIENT_TEST(ClientTestHandler::new),
	BO_APP_SERVER_TEST(ServerTestHandler::new),
	BO_APP_SENSOR_TEST(SensorTestHandler::new),
	BO_APP_HELLO(HelloTestHandler::new);

	/**
	 * Has the shape of each handler's three-argument constructor, so the constructor references
	 * above can implement it.
	 */
	interface HandlerFactory {
		DtnAppHandler create(ExtendedClient client, ExecutorService executor, PayloadType payloadType);
	}

	final HandlerFactory factory;

	private APIHandlerType(HandlerFactory factory) {
		this.factory = factory;
	}
}
