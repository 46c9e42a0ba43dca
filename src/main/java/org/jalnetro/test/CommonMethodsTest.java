/*
 * Holds helpers shared by the test handlers. One replies to an unsupported request with 501 Not
 * Implemented, and the other prints a message on one line.
 */
package org.jalnetro.test;

import ibrdtn.api.object.EID;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.ResponseSender;

public class CommonMethodsTest {

	public static void notImplemented(Message msg, BoapClient client) {
		System.out.println(msg.getDestination() + " replies a 501 to" + msg.getSource()+" ("+msg.getType()+','+msg.getCode()+')');
		EID destination = msg.getSource();
		EID source 		= msg.getDestination();
		// Source and destination are swapped and the request's mid and token are reused so the
		// requester can match the reply. A NON request gets a NON reply; any other type gets an
		// ACK.
		Message message = new Message(
				(msg.getType() == CoAP.Type.NON)?CoAP.Type.NON:CoAP.Type.ACK,
						CoAP.Code.NOT_IMPLEMENTED, msg.getMid(), msg.getToken(), null, null, destination, source);
		// Sending on its own thread keeps the handler from blocking.
		new Thread(new ResponseSender(message,client)).start();
	}
	public static void prettyPrint(Message msg) {
		System.out.print(msg.getSource() + "--("+ msg.getType()+','+ msg.getCode() +")-->" + msg.getDestination());
		if(msg.getPayload() != null)
			System.out.print("("+new String(msg.getPayload())+")");
		// The location path is printed only when there is exactly one; a list with two or more
		// entries is not shown.
		if(msg.getLocationPathList() != null && msg.getLocationPathList().size() == 1){
			System.out.print("(L-P:"+msg.getLocationPathList().get(0)+')');
		}
		System.out.println();
	}
}
