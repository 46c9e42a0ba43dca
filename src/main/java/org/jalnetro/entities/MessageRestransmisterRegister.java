package org.jalnetro.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;

/**
 * <code>MessageRetransmisterRegister</code> is the data structure where messages, sent with the confirmable bit, are stored for possible retransmissions.
 */
public class MessageRestransmisterRegister {
	/**
	 * Messages here are still retransmitted; awaitedTokens hold tokens of requests already
	 * acknowledged by an empty ACK.
	 */
	private ArrayList<Message> messagesToRetransmit = new ArrayList<Message>();
	private ArrayList<byte[]> awaitedTokens = new ArrayList<byte[]>();

	/**Remove the message from the Retransmission Register.
	 * @param m - the message
	 * @return 1 if a message was cancelled, 0 otherwise
	 */
	public synchronized int cancel(Message m){
		boolean c = false;
		Iterator<Message> iterator = messagesToRetransmit.iterator();
		while(iterator.hasNext()){
			Message msg = iterator.next();
			// Every matching entry is removed, not only the first.
			if( m.compareTo(msg)== 0 ){
				msg.kill();			
				iterator.remove();
				c = true;
			}
		}	
		return  c?1:0;
	}
	
	public synchronized int  cancel(MID mid){
		boolean c = false;
		Iterator<Message> iterator = messagesToRetransmit.iterator();
		while(iterator.hasNext()){
			Message msg = iterator.next();
			if(mid.compareTo(msg.getMid()) == 0){
				msg.kill();				
				iterator.remove();
				c = true;	
			}
		}	
		return c?1:0;
	}
	
	/**Remove the request acknowledged by an empty ACK, whose separate response is then awaited by its token.
	 * @param mid - the MID of the request
	 */
	public synchronized void acknowledge(MID mid){
		for (Message msg : messagesToRetransmit)
			if (mid.compareTo(msg.getMid()) == 0 && msg.getCode().value < 32)// request codes are 0.01-0.31
				awaitedTokens.add(msg.getToken());
		// Must come after the loop, because it removes the messages whose tokens are collected
		// above.
		cancel(mid);
	}

	public synchronized int cancel(byte[] token){
		// Success if the token was awaited or a pending message had it. A separate response after
		// an empty ACK therefore returns 1.
		boolean c = awaitedTokens.removeIf(t -> Arrays.equals(t, token));
		Iterator<Message> iterator = messagesToRetransmit.iterator();
		while(iterator.hasNext()){
			Message msg = iterator.next();
			// Byte-wise comparison: tokens match only with equal length and equal bytes.
			boolean b = token.length == msg.getToken().length;
			if(b){
				for( int i=0; i< token.length; i++)
					b &= (token[i] == msg.getToken()[i]);
			}
			if(b){
				msg.kill();
				iterator.remove();
				c = true;
			}
		}	
		return  c?1:0;
	}

	public synchronized boolean addMessageRetransmit(Message m){
		return messagesToRetransmit.add(m);
	}

	public synchronized boolean contains(Message message) {
		return messagesToRetransmit.contains(message);
	}
}
