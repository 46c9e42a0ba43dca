package org.jalnetro.entities;

import ibrdtn.api.APIException;
import ibrdtn.api.object.Bundle;
import ibrdtn.api.object.PayloadBlock;
import ibrdtn.example.api.APIHandlerType;
import ibrdtn.example.api.AbstractDTNClient;
import ibrdtn.example.api.PayloadType;

import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.logger.BoapLogger;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;

/**
 * Sends Messages as DTN bundles and keeps the register of confirmable messages that may still be
 * retransmitted or cancelled.
 */
public class  BoapClient extends AbstractDTNClient {
	
	protected String appName = "";
	protected String nodeName = "";
	
	private MessageRestransmisterRegister mrr = new MessageRestransmisterRegister();
	
	
	public BoapClient(String appName, PayloadType payloadType, APIHandlerType apiType, String nodeName) {
		super(appName, payloadType, apiType);
		this.nodeName = nodeName;
		this.appName = appName;
	}

	/**
	 * Only CON messages go through their own thread; all other types are sent once here. setSent
	 * runs for every type, also after a send failure that was only logged.
	 */
	public void send(Message message) throws InvalidMessageException{
			
		if(message.getType() == CoAP.Type.CON){
			// confirmable messages handle their own (re)transmission in a separate thread
			message.setBoapClient(this);
			Thread t = new Thread(message);
			t.start();
		}
		else{
			Bundle bdl = new Bundle(message.getDestination(), 1800L);
			bdl.appendBlock(new PayloadBlock(message.getRaw()));
			
			try{
				this.getEC().send(bdl);				
				BoapLogger.BOAP_LOGGER.info("Message sent:"+message);
			}catch (APIException e) {
				BoapLogger.BOAP_LOGGER.warning("Message couldn't be sent:" + message);
			}
		}
		message.setSent();
	}
	
	/**
	 * Sends only CON messages that are still in the register. Once a cancel has removed a message,
	 * later calls send nothing. APIException from the send reaches the caller.
	 */
	public void resend(Message message) throws APIException{
		if(message.getType() != CoAP.Type.CON)
			return;
		
		if(mrr.contains(message)){
			try {
				Bundle bdl = new Bundle(message.getDestination(), 1800L);
				bdl.appendBlock(new PayloadBlock(message.getRaw()));
				
				this.getEC().send(bdl);
				BoapLogger.BOAP_LOGGER.finer("resend:: " + message);
			} catch (InvalidMessageException e) {
				BoapLogger.BOAP_LOGGER.warning(
						"Message couldn't be *retransmitted* because its format is invalid ! This means that the message had been changed after the first transmission!\n"+ 
						" Message:" + message);
			}
				
		}
	
	}
	
	/**
	 * CreateResponse(Message m, way, code) create a ACK or CON or NON message.
	 * 
	 * @param m - the message to resposnd
	 * @param way - type of the response message (forced to 3 if m is NON)
	 * <ul>
	 * <li>0:ACK with payload
	 * <li>1:ACK without payload
	 * <li>2:CON or separate response
	 * <li>3:NON
	 * </ul>
	 * @param code - the code of the response
	 * @return the response message, or null for an unknown way
	 */
	
	public static Message CreateResponse(Message m, int way, CoAP.Code code){
		Message msg = null;
		// A NON request always gets a NON response, whatever way was asked for.
		way = (m.getType() == CoAP.Type.NON ) ? 3 : way; 
		switch (way) {
		case 0: /*create a ACK message with payload*/
			msg = new Message(CoAP.Type.ACK,code, m.getMid(), m.getToken(),null,null, m.getSource(), m.getDestination());
			break;
		case 1:	/*create a  ACK message without payload*/
			// An empty ACK carries no token, so the peer can match it only by MID.
			msg = new Message(CoAP.Type.ACK,CoAP.Code.EMPTY, m.getMid(), null,null,null, m.getSource(),m.getDestination());
			break;
		case 2:	/*create a CON or sep message*/
			// A separate response is a new exchange. It takes a fresh MID but keeps the request's
			// token, so the requester can match it by token.
			msg = new Message(CoAP.Type.CON,code, CoAP.getMid(), m.getToken(),null,null, m.getSource(),m.getDestination());
			break;
		case 3:	/*create a NON message*/
			msg = new Message(CoAP.Type.NON,code, m.getMid(), m.getToken(),null,null, m.getSource(),m.getDestination());
			break;
		default:
			msg = null;
		}
		return msg;
	}

	public static Message createACK(Message msg){
		return new Message(CoAP.Type.ACK,CoAP.Code.EMPTY, msg.getMid(), null,null,null, msg.getSource(),msg.getDestination());
	}
	
	public static Message createRST(Message msg){
		return new Message(CoAP.Type.RST,CoAP.Code.EMPTY, msg.getMid(), null,null,null, msg.getSource(),msg.getDestination());
	}
	
	@Override
	protected AbstractDTNClient getInstance() {
		return this;
	}


	/**
	 * Returns 1 if at least one registered message was removed, otherwise 0.
	 */
	public int cancelRetransmission(Message m){
		return mrr.cancel(m);
	}

	public MessageRestransmisterRegister getMRR() {
		return mrr;
	}

	public String getAppName() {
		return appName;
	}

	public int cancelRetransmission(MID mid) {
		return mrr.cancel(mid);
	}
	
	public int cancelRetransmission(byte[] token){
		return mrr.cancel(token);
	}

	public String getLocalNode() {
		return nodeName;
	}


}
