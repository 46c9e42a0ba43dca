/*
 * Runnable that sends one response through a BoapClient and then marks it sent, so Message setters
 * stop changing it.
 */
package org.jalnetro.objects;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.logger.BoapLogger;

public class ResponseSender implements Runnable {

	private Message response = null;
	private BoapClient client = null;

	public ResponseSender(Message message, BoapClient client) {
		this.response = message;
		this.client = client;
	}

	@Override
	public void run() {
		try {
			client.send(response);
			// Reached only when send does not throw. An invalid message is logged and stays
			// unsent, so it can still be edited.
			response.setSent();
		} catch (InvalidMessageException e) {
			BoapLogger.BOAP_LOGGER.warning("Message is invalid!");
		}
	}
}
