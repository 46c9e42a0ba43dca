/*
 * Builds the handler named by the APIHandlerType, links it back to this client and installs it on
 * the ExtendedClient before connecting to dtnd and registering the endpoint; shutdown closes the
 * connection and then stops the executor that the handler runs its work on.
 */
package ibrdtn.example.api;

import ibrdtn.api.APIException;
import ibrdtn.api.ExtendedClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * A DTN application: its connection to dtnd, registered as dtn://node/appName, and the handler of its type that
 * receives its bundles.
 */
public abstract class AbstractDTNClient {

	private static final Logger LOGGER = Logger.getLogger(AbstractDTNClient.class.getName());

	private ExtendedClient ec = new ExtendedClient();
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public AbstractDTNClient(String appName, PayloadType payloadType, APIHandlerType apiType) {
		DtnAppHandler handler = apiType.factory.create(ec, executor, payloadType);
		// Called during construction, before the subclass's fields are initialised.
		handler.setClient(getInstance());
		ec.setHandler(handler);
		try {
			ec.open();
			ec.setEndpoint(appName);
		} catch (IOException | APIException e) {
			// Only logged: construction still succeeds, without a connection.
			LOGGER.warning("dtnd can't be reached: " + e.getMessage());
		}
	}

	public ExtendedClient getEC() {
		return ec;
	}

	public void shutdown() {
		ec.close();
		executor.shutdown();
	}

	protected abstract AbstractDTNClient getInstance();
}
