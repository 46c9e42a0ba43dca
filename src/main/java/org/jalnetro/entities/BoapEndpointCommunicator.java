/*
 * Turns each received bundle into CoAP messages and routes them to subclass handlers. Every
 * decoded block is parsed into a Message; MIDs already seen are dropped, except that a duplicate
 * confirmable message this endpoint already acknowledged gets its ACK sent again. New request
 * codes go to the abstract GET/POST/PUT/DELETE handlers, and all others go to Response. Response
 * uses the client's retransmission register to match confirmable separate responses, piggybacked
 * ACKs and RSTs to pending requests. setClient must run before bundles arrive, because every send
 * and cancel goes through client.
 */
package org.jalnetro.entities;

import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.Bundle;
import ibrdtn.api.object.EID;
import ibrdtn.example.api.AbstractDTNClient;
import ibrdtn.example.api.DtnAppHandler;
import ibrdtn.example.api.PayloadType;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.logger.BoapLogger;
import org.jalnetro.manager.Parser;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;

public abstract class BoapEndpointCommunicator extends DtnAppHandler {

	//Simple MessageRetrasmissionRegister
	protected MessageRestransmisterRegister messageRestransmisterRegister = null;
	protected BoapClient client;
	protected String local_node_name;
	protected String appName;
	
	/**
	 * MIDs of every processed message, checked linearly to detect duplicates.
	 */
	protected ArrayList<MID> receivedMessages = new ArrayList<MID>();
	/**
	 * MIDs of confirmable responses this endpoint has ACKed, so a retransmitted copy can be ACKed
	 * again.
	 */
	protected ArrayList<MID> acknowledgedMessages = new ArrayList<MID>();
	
	
	public BoapEndpointCommunicator(ExtendedClient client,
			ExecutorService executor, PayloadType messageType) {
		super(client, executor, messageType);
	}

    
    @Override
    public void setClient(AbstractDTNClient client) {
    	// Requires a BoapClient; any other AbstractDTNClient makes the cast throw
    	// ClassCastException.
    	this.client = (BoapClient) client;
    	local_node_name = this.client.getLocalNode();
    	appName = this.client.getAppName();
    	
    }

	@Override
	public void pushFullBundle(Bundle bundle) {	
		EID destination = this.bundle.getDestination();
		EID source = this.bundle.getSource();
		for (byte[] b : bundle.getDecodedBlocks()) {
			Message m = new Message(destination, source, Parser.parse(b));
			
			// check if the received message was already received
			if(receivedMessages.contains(m.getMid())){
				BoapLogger.BOAP_LOGGER.info("BoapEndpointCommunicator::pushFullBundle - duplicate:"+m);
				try {
					if(m.getType() == CoAP.Type.CON && acknowledgedMessages.contains(m.getMid()))// our ACK may have been lost
						client.send(BoapClient.createACK(m));
				} catch (InvalidMessageException e) {
					BoapLogger.BOAP_LOGGER.warning("The ACK of the duplicate msg* is invalid: "+ "*" + m);
				}
				continue;
			}
			// Recorded before dispatch, so the MID counts as seen even if a handler throws.
			receivedMessages.add(m.getMid());
			
			CoAP.Code codeReceived =  m.getCode();
			switch (codeReceived) {
			case GET:
				GETMethod(m);
				break;
			case POST:
				POSTMethod(m);
				break;
			case PUT:
				PUTMethod(m);
				break;
			case DELETE:
				DELETEMethod(m);
				break;

			default:
				// responses and empty messages
				this.Response(m);
				break;
			}
			BoapLogger.BOAP_LOGGER.info("BoapEndpointCommunicator::pushFullBundle - new message:"+m);
		}
	}
	
	
	public abstract void GETMethod(Message m);
	public abstract void PUTMethod(Message m);
	public abstract void POSTMethod(Message m);
	public abstract void DELETEMethod(Message m);
	
	public abstract void ACK(Message m);
	public abstract void CON(Message m);
	public abstract void NON(Message m);
	public abstract void RST(Message m);
	
	public void Response(Message msg){ 
		switch (msg.getType()) {
		
			case CON:
				// Returns 1 if the token was awaited after an empty ACK or matched a pending
				// message, otherwise 0. For example, an empty ACK for a request with token T
				// stores T, so a later CON response carrying T gets an ACK and reaches CON; an
				// unmatched token gets an RST.
				int ret =client.cancelRetransmission(msg.getToken());
				try {
					if (ret==0) {
						Message response = BoapClient.createRST(msg);
						client.send(response);						
					} else {
						Message response =  BoapClient.createACK(msg);
						client.send(response);
						acknowledgedMessages.add(msg.getMid());
						CON(msg);
					}
					
				} catch (InvalidMessageException e) {
					BoapLogger.BOAP_LOGGER.warning("The response of msg* is invalid: "+ "*" + msg);
				}
				break;
			case NON:
				NON(msg);
				break;
			case ACK:
				// A piggybacked response carries a non-empty code, so the request's retransmission
				// is stopped by MID.
				if(msg.getCode() != CoAP.Code.EMPTY){//the answer to a Action
					client.cancelRetransmission(msg.getMid());
					ACK(msg);
                } else // empty: the separate response to a request follows, with its token
					client.getMRR().acknowledge(msg.getMid());
				break;
			case RST:
				client.cancelRetransmission(msg.getMid());
				RST(msg);
				break;
			default:
				break;
		}
	}

}
