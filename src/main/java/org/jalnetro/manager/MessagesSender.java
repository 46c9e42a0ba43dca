/*
 * Provides only a constructor, which takes a DTN client and keeps nothing from it.
 */
package org.jalnetro.manager;

import ibrdtn.example.api.AbstractDTNClient;

public class MessagesSender {

	public MessagesSender(AbstractDTNClient dtnClient) {
	}
}
