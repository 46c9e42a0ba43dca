package ibrdtn.example.api;

import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.Bundle;
import ibrdtn.api.sab.CallbackHandler;

import java.util.concurrent.ExecutorService;

/**
 * Handles the bundles that an {@link AbstractDTNClient} receives, one at a time and in the order in which they arrive.
 */
public abstract class DtnAppHandler implements CallbackHandler {

	private ExecutorService executor;

	/**
	 * The bundle being handled by {@link #pushFullBundle(Bundle)}.
	 */
	protected Bundle bundle = null;

	public DtnAppHandler(ExtendedClient client, ExecutorService executor, PayloadType messageType) {
		this.executor = executor;
	}

	public abstract void setClient(AbstractDTNClient client);

	public abstract void pushFullBundle(Bundle bundle);

	@Override
	public void bundleReceived(final Bundle received) {
		// Handing each bundle to the executor frees the receiving thread; with AbstractDTNClient's
		// single-thread executor, bundles are handled one after another, in arrival order.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// bundle is set on the executor thread just before pushFullBundle, so it is only
				// meaningful on that thread.
				bundle = received;
				pushFullBundle(received);
			}
		});
	}
}
