package org.jalnetro.objects;

import ibrdtn.api.APIException;
import ibrdtn.api.ExtendedClient;
import ibrdtn.api.object.EID;
import ibrdtn.api.object.SingletonEndpoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.jalnetro.entities.BoapClient;
import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.exception.MessageFormatException;
import org.jalnetro.logger.BoapLogger;
import org.jalnetro.manager.Parser;
import org.jalnetro.manager.Serializer;

/**
 * A CoAP message that is also its own retransmission thread. run() resends it until it is killed,
 * three resends have happened, or the span set at registration has passed. Once setSent() is
 * called, every setter ignores its input.
 */
public class Message extends Thread implements Comparable<Message> {

	/**
	 * It does not assure the uniqueness of the `umid` field, but it permits to
	 * uniquely identify messages in relation to the instance running, then it
	 * can be used to debug.
	 */
	protected static long sumid = new Random().nextInt();
	/*
	 * always 1.
	 */
	protected final byte VERSION = 0x01;
	// Type T (0-3)
	protected CoAP.Type type = null;

	/*
	 * Type of the message (instance of `Type` object). Value takes 0-3.
	 */

	// Code C (0-255)
	protected CoAP.Code code = null;

	/*
	 * Code of the message (instance of `Code` object). Value takes 0-255.
	 */

	// MID on 2 Bytes
	protected MID mid = null;

	// TKL is on 4 bits and L is from 0 to 8 (0 to 8 bytes)
	protected byte[] token = null;

	protected OptionSet options = null;

	protected byte[] payload = null;
	/*
	 * Recipient of the message.
	 */
	protected EID destination = null;
	/**
	 * Sender of the message.
	 */
	protected EID source = null;

	/**
	 * Ref of the sender of the message (BP reply call)
	 */

	protected ExtendedClient ec = null;

	protected boolean acknowledged = false;
	protected boolean rejected = false;
	protected boolean canceled = false;
	protected boolean timedOut = false;
	protected boolean duplicate = false;
	/**
	 * It does not assure the uniqueness of the `umid` field, but it permits to
	 * uniquely identify messages in relation to the instance running, then it
	 * can be used to debug.
	 */
	protected long umid = 0;
	/**
	 * Bytes array message, that is CoAP compliant.
	 */
	private byte[] raw;
	/**
	 * CoAP entity which sends the message.
	 */
	private BoapClient client = null;
	/**
	 * Number of times the message has been retransmitted.
	 */
	private int retransmitCount = 0;
	/**
	 * Defines if the origin message has been sent at least once.
	 */
	private boolean sent = false;
	/**
	 * Date of the last sending or retransmission.
	 */
	private Date lastSendingDate;
	/**
	 * Time needed to wait since last sending before retransmitting the message.
	 */
	private long wait = 0;
	/**
	 * Momently used to call the current thread (to modify).
	 */
	Thread me = new Thread(this);
	/**
	 * The message is actually retransmitted
	 */
	private boolean registered = false;
	/**
	 * If set to true, the message had been acknowledged or valided thus its
	 * retransmission is not necessary
	 */
	private volatile AtomicBoolean interrupted = new AtomicBoolean(false);

	/**
	 * The message deprived of every parameter.
	 */
	public Message() {
		// Every constructor leaves options non-null, so the option setters and getters use it
		// without a null check.
		options = new OptionSet();
	}

	/**
	 * Create a new <code>Message</code> instance from another
	 * <code>Message</code> instance
	 * 
	 * @param m
	 *            the original <code>Message</code> to copy.
	 */
	public Message(Message m) {
		// The token, payload, options and mid references are shared with m rather than copied, so
		// changing one message's arrays or options also changes the other's.
		this.type = m.getType();
		this.code = m.getCode();
		this.mid = m.getMid();
		this.token = m.getToken();
		this.destination = m.destination;
		this.source = m.source;
		this.payload = m.payload;
		this.options = (m.options != null ? m.options : new OptionSet());
		// The copy gets a fresh umid from the shared counter, not m's umid. The counter starts at
		// a random int, so ids differ between runs.
		this.umid = sumid++;
		BoapLogger.BOAP_LOGGER.log(Level.FINE, "Message created from deep copy:\t" + this.toString());
	}

	/**
	 * Create a new <code>Message</code> instance from another
	 * <code>Message</code> instance by setting the recipient and sender.
	 * 
	 * @param destination
	 *            the destination of this message.
	 * @param source
	 *            the sender of this message.
	 * @param m
	 *            the <code>Message</code> to copy.
	 */
	public Message(EID destination, EID source, Message m) {
		// this(m) must run first; the given endpoints then replace the ones copied from m.
		this(m);
		this.destination = destination;
		this.source = source;
	}

	/**
	 * Create a new <code>Message</code> instance from a byte array parsing it
	 * into a COAP compliant format.
	 * 
	 * @param destination
	 *            the destination of this message.
	 * @param source
	 *            the sender of this message.
	 * @param raw
	 *            the byte array to parse in CoAP format.
	 */
	public Message(EID destination, EID source, byte[] raw)  {
		 this(destination, source, Parser.parse(raw));
	}

	/**
	 * Create a new <code>Message</code> instance from given parameters by
	 * setting the recipient and sender.
	 * 
	 * @param type
	 *            the Type of CoAP message to instantiate.
	 * @param code
	 *            the Code of CoAP message to instantiate.
	 * @param mid
	 *            the message identifier.
	 * @param token
	 *            the token to attach to the CoAP message.
	 * @param payload
	 *            the payload to attach to the CoAP message.
	 * @param destination
	 *            the destination of this message.
	 * @param source
	 *            the sender of this message.
	 */
	public Message(CoAP.Type type, CoAP.Code code, MID mid, byte[] token, OptionSet options, byte[] payload, EID destination,
			EID source) {
		this.type = type;
		// A null token becomes an empty array, so getTokenLength() and toString() see length 0.
		// Tokens of 9 or more bytes are rejected because TKL values 9-15 are reserved.
		if (token == null)
			token = new byte[0];
		else if (token.length >= 9) {
			throw new MessageFormatException("TKL: Lengths 9-15 are reserved, MUST NOT be sent");

		}
		this.code = code;
		// mid must be non-null, because compareTo is called on it. Values above
		// CoAP.MAX_MID_LENGTH are rejected.
		if (mid.compareTo(CoAP.MAX_MID_LENGTH) > 0) {
			throw new MessageFormatException("MID should be less than " + CoAP.MAX_MID_LENGTH);
		}
		this.mid = mid;
		if (token.length > 9) {
			throw new MessageFormatException("Token MUST be from 0- up to 8 byte(s) and is " + token.length + " bytes long");
		} else
			this.token = token;
		this.options = (options != null ? options : new OptionSet());
		this.payload = payload;

		// initializing source and destination endpoints.
		this.destination = destination;
		this.source = source;
		this.umid = sumid++;
		BoapLogger.BOAP_LOGGER.log(Level.FINE, "Message created:\t" + this.toString());
	}

	/**
	 * Runs the thread that holds the retransmission process.
	 */
	@Override
	public void run() {
		// Registration sets the deadline, the first wait and the cached raw bytes, so it must
		// happen before the loop reads lastSendingDate.
		if (!registered) {
			this.registerItself();
		}
		boolean outOfTime = false;
		do {
			try {
				// The loop ends once the deadline has passed or kill() has been called. Otherwise
				// it resends, sleeps and doubles the wait. For example, a TIMEOUT of t gives waits
				// of t, 2t and 4t.
				if (!new Date().before(lastSendingDate) || interrupted.get()) {
					outOfTime = true;
				} else {
					client.resend(this);
					BoapLogger.BOAP_LOGGER.info("Message sent:" + this);
					Thread.sleep(wait);
					wait *= 2;
					retransmitCount++;
				}
			} catch (InterruptedException e) {
				BoapLogger.BOAP_LOGGER.info("Message interrupted while waiting for retransmission." + "\n Message:" + this);
				this.kill();
				client.getMRR().cancel(this);
			} catch (APIException e) {
				BoapLogger.BOAP_LOGGER.warning("Message couldn't be retransmitted (BP API issue): " + e.getMessage() + ".\n Message:" + this);
			}
		} while (!interrupted.get() && retransmitCount < 3 && !outOfTime);
	}

	/**
	 * Overriding of {@link Thread#interrupt()}.
	 */
	public void interrupt() {
		// This only sets the flag and never calls Thread.interrupt, so a sleeping thread finishes
		// its current wait before it sees the flag and exits.
		this.kill();
	}

	/**
	 * Sets the attribute <code>interrupted</code> to <code>true</code>.
	 */
	public void kill() {
		this.interrupted.set(true);
	}

	/**
	 * Sets the <code>BoapClient</code> responsible of this <code>Message</code>
	 * .
	 * 
	 * @param boapClient
	 *            the CoAP entity that originally created and sent the and it
	 *            will retransmit it until reception of ACK/RST
	 */
	public void setBoapClient(BoapClient boapClient) {
		this.client = boapClient;
	}

	/**
	 * Register the <code>Message</code> in the retransmitter ID register
	 * because it awaits for an ACK or RST.
	 */
	private void registerItself() {
		BoapLogger.BOAP_LOGGER.finer("Message::startRetransmission - Checkpoint");
		if (!registered) {
			// The deadline is now plus CoAP.MAX_TRANSMIT_SPAN milliseconds, and it is fixed at the
			// first registration only.
			lastSendingDate = new Date(new Date().getTime() + (long) CoAP.MAX_TRANSMIT_SPAN);
			registered = client.getMRR().addMessageRetransmit(this);
			wait = CoAP.TIMEOUT;
			try {
				// If serialization fails, it is only logged, and raw keeps whatever value it had
				// before.
				raw = this.serialize();
			} catch (InvalidMessageException e) {
				BoapLogger.BOAP_LOGGER.warning("Message couldn't be serialized because its format is invalid !" + "\n Message:" + this);
			}
			// registered is reset from the register's actual contents, overriding the result of
			// addMessageRetransmit.
			if (!(registered = (client.getMRR().contains(this)))) {
				BoapLogger.BOAP_LOGGER.warning("Message couldn't register properly in the MessageRestransmisterRegister<Message> to be retransmitted!"
						+ "\n Message:" + this);
			}
		}
		BoapLogger.BOAP_LOGGER.fine("Message will be restransmitted:" + this);
	}

	/**
	 * It removes the entry corresponding to this `Message` thus there is no
	 * further sending of the message.
	 */
	public void stopRetransmit() {
		client.getMRR().cancel(this);
	}

	/**
	 * Checks some particular cases unauthorized by coap and reject the resulting
	 * message. Returns 1 when the message is valid.
	 */
	public int checkValidity() {
		// Returns 1 when the message is valid and 2 for an empty NON message. Callers compare the
		// result to 1.
		int valide = 1;
		// an empty NON message is not valid
		valide += (code == CoAP.Code.EMPTY && type == CoAP.Type.NON) ? 1 : 0;
		return valide;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		// Null endpoints are replaced only in local copies, so toString never changes the fields.
		// type, code and mid must be non-null here.
		EID source = this.source, destination = this.destination;
		if (source == null)
			source = new SingletonEndpoint("source:none");
		if (destination == null)
			destination = new SingletonEndpoint("destination:none");
		ret.append(source + " -> " + destination + ":");
		ret.append(Long.toHexString(this.umid) + ":{(");
		ret.append(this.type.toString() + ",");
		ret.append((this.token != null ? this.token.length : "0") + ",");
		ret.append(this.code.toString() + ",");
		ret.append(this.mid.toHex() + ")(");
		if (this.token != null)
			for (byte b : this.token) {
				ret.append(String.format("%02X", b));
			}
		ret.append(")(");
		ret.append((options != null ? options.toString() : ""));
		ret.append(")");
		ret.append((payload != null ? "Payload(" + new String(payload) + ')' : ""));
		ret.append("}");
		return ret.toString();
	}

	/**
	 * After this call, all setters are ignored and getRaw() serializes again on every call.
	 */
	public void setSent() {
		this.sent = true;
	}

	public boolean isResponse() {
		return !type.isRequest();
	}

	public boolean isRequest() {
		return type.isRequest();
	}

	/**
	 * Messages are ordered by umid, that is, by creation order within one run.
	 */
	public int compareTo(Message o) {
		return (int) (umid - o.getUmid());
	}

	// SETTERS
	public void setType(CoAP.Type type) {
		if (!sent)
			this.type = type;
	}

	public void setCode(CoAP.Code code) {
		if (!sent)
			this.code = code;
	}

	public void setMid(MID mid) {
		if (!sent)
			this.mid = mid;
	}

	public void setToken(byte[] token) {
		if (!sent)
			this.token = token;
	}

	public void setSource(SingletonEndpoint source) {
		if (!sent)
			this.source = source;
	}

	public void setDestination(SingletonEndpoint destination) {
		if (!sent)
			this.destination = destination;
	}

	public byte[] serialize() throws InvalidMessageException {
		// Validity is checked only before sending. Each call also refreshes the cached raw bytes.
		if (!sent && this.checkValidity() != 1) {
			throw new InvalidMessageException("");
		}
		return raw = Serializer.serialize(this);
	}

	public byte[] getRaw() throws InvalidMessageException {
		// Before sending, the cached bytes are reused if present. After sending, the message is
		// always serialized again.
		return ((!sent && raw != null) ? raw : this.serialize());
	}

	public void setRaw(byte[] raw) {
		if (!sent)
			this.raw = raw;
	}

	public byte[] getToken() {
		return token;
	}

	public EID getDestination() {
		return destination;
	}

	public EID getSource() {
		return source;
	}

	public MID getMid() {
		return mid;
	}

	public long getUmid() {
		return umid;
	}

	public int getTokenLength() {
		return this.token.length;
	}

	public CoAP.Type getType() {
		return type;
	}

	public CoAP.Code getCode() {
		return code;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setIfNoneMatch(boolean ifNoneMatch) {
		if (!sent)
			options.ifNoneMatch = ifNoneMatch;
	}

	public void setContentFormat(CoAP.ContentFormat contentFormat) throws IllegalArgumentException {
		if (!sent)
			options.contentFormat = contentFormat;
	}

	public void setAccept(CoAP.ContentFormat accept) throws IllegalArgumentException {
		if (!sent)
			options.accept = accept;
	}

	public void setMaxAge(MyBigInt maxAge) throws IllegalArgumentException {
		if (!sent) {
			// maxAge must be between 1 and CoAP.MAX_AGE; zero and negative values throw.
			if (maxAge.compareTo(BigInteger.ZERO) <= 0 || maxAge.compareTo(CoAP.MAX_AGE) > 0)
				throw new IllegalArgumentException("`maxAge` MUST be between 0 and " + CoAP.MAX_AGE);

			else
				options.maxAge = (options.maxAge != null ? maxAge : new MyBigInt("" + maxAge));
		}
	}

	public void setSize1(MyBigInt size1) throws IllegalArgumentException {
		if (!sent) {
			// size1 must be between 1 and CoAP.MAX_SIZE1.
			if (size1.compareTo(BigInteger.ZERO) <= 0)
				throw new IllegalArgumentException("`size1` MUST be positive.");

			else if (size1.compareTo(CoAP.MAX_SIZE1) > 0)
				throw new IllegalArgumentException("`size1` MUST be MUST be between 1 and " + CoAP.MAX_SIZE1);
			else
				options.size1 = (options.size1 != null ? size1 : new MyBigInt("" + size1));
		}
	}

	public void setPayload(byte[] payload) {
		if (!sent)
			this.payload = payload;
	}

	/**
	 * Each If-Match value may be 0 to 8 bytes long, and duplicates are kept. The list is created
	 * only on the first add, so a null list means the option is absent. A bad value throws after
	 * the earlier values have already been added.
	 */
	public void addIfMatch(byte[]... ifMatches) throws IllegalArgumentException {
		if (!sent) {
			for (byte[] ifMatch : ifMatches) {
				if (ifMatch == null)
					throw new NullPointerException("The parameter `ifMatch` should not be null to be set");
				else if (ifMatch.length >= 9)
					throw new IllegalArgumentException("`ifMatch`-option MUST be between 0 and 8 bytes long");
				else {
					if (options.ifMatchList == null)
						options.ifMatchList = new ArrayList<byte[]>();
					options.ifMatchList.add(ifMatch);
				}
			}
		}
	}

	/**
	 * Unlike If-Match, an ETag must be at least 1 byte long.
	 */
	public void addEtag(byte[]... etags) throws IllegalArgumentException {
		if (!sent) {
			for (byte[] etag : etags) {
				if (etag == null)
					throw new NullPointerException("The parameter `etag` should not be null to be set");
				else if (etag.length >= 9 || etag.length < 1)
					throw new IllegalArgumentException("`etag`-option MUST be between 1 and 8 bytes long");
				else {
					if (options.etagList == null)
						options.etagList = new ArrayList<byte[]>();
					options.etagList.add(etag);
				}
			}
		}
	}

	/**
	 * The 255 limit counts String characters, not encoded bytes.
	 */
	public void addUriQuery(String... uriQueries) throws IllegalArgumentException {
		if (!sent) {
			for (String uriQuery : uriQueries) {
				if (uriQuery == null)
					throw new NullPointerException("The parameter `uriQuery` should not be null to be set");
				else if (uriQuery.length() >= 256)
					throw new IllegalArgumentException("`uriQuery`-option MUST be between 0 and 255 bytes long");
				else {
					if (options.uriQueryList == null)
						options.uriQueryList = new ArrayList<String>();
					options.uriQueryList.add(uriQuery);
				}
			}
		}
	}

	public void addLocationPath(String... locationPaths) throws IllegalArgumentException {
		if (!sent) {
			for (String locationPath : locationPaths) {
				if (locationPath == null)
					throw new NullPointerException("The parameter `locationPathList` should not be null to be set");
				else if (locationPath.length() >= 256)
					throw new IllegalArgumentException("`locationPath`-option MUST be between 0 and 255 bytes long");
				else {
					if (options.locationPathList == null)
						options.locationPathList = new ArrayList<String>();
					options.locationPathList.add(locationPath);
				}
			}
		}
	}

	public void addLocationQuery(String... locationQueries) throws IllegalArgumentException {
		if (!sent) {
			for (String locationQuery : locationQueries) {
				if (locationQuery == null)
					throw new NullPointerException("The parameter `locationQueryList` should not be null to be set");
				else if (locationQuery.length() >= 256)
					throw new IllegalArgumentException("`locationQueryList`-option MUST be between 0 and 255 bytes long");
				else {
					if (options.locationQueryList == null)
						options.locationQueryList = new ArrayList<String>();
					options.locationQueryList.add(locationQuery);
				}
			}
		}
	}

	public List<byte[]> getIfMatchList() {
		return options.ifMatchList;
	}

	public boolean isIfNoneMatch() {
		return options.ifNoneMatch;
	}

	public List<byte[]> getEtagList() {
		return options.etagList;
	}

	public CoAP.ContentFormat getContentFormat() {
		return options.contentFormat;
	}

	public MyBigInt getMaxAge() {
		return options.maxAge;
	}

	public MyBigInt getSize1() {
		return options.size1;
	}

	public CoAP.ContentFormat getAccept() {
		return options.accept;
	}

	public List<String> getUriQueryList() {
		return options.uriQueryList;
	}

	public List<String> getLocationPathList() {
		return options.locationPathList;
	}

	public List<String> getLocationQueryList() {
		return options.locationQueryList;
	}

	/**
	 * Produces a hex dump with 8 bytes per line, each line starting with its offset in hex. For
	 * example, 10 bytes give "00: b0 … b7" and then "08: b8 b9 ".
	 */
	public String rawToString() {
		try {
			this.serialize();

		} catch (InvalidMessageException e) {
			return "Message is invalid!";
		}
		StringBuilder ret = new StringBuilder(String.format("%02X", 0x00) + ": ");
		for (int i = 0; i < raw.length; i++) {

			if (i % 8 == 0 && i != 0)
				ret.append('\n' + String.format("%02X", i) + ": ");
			ret.append(String.format("%02X", raw[i]) + ((i + 1) % 8 != 0 ? ' ' : ""));
		}

		return ret.toString();
	}

	public static void main(String[] args) {
		byte[] token = { 0x01, 0x02, 0x03, 0x04 };
		SingletonEndpoint destination = new SingletonEndpoint("dtn://destination/app/path");
		SingletonEndpoint source = new SingletonEndpoint("dtn://source/app/from");
		MID mid = new MID("123");
		Message message = new Message(CoAP.Type.NON, CoAP.Code.GET, mid, token, null, null, destination, source);
		System.out.println(message);
		byte[] ifMatch1 = { 01, 02, 03, 05, 06, 8 };
		byte[] ifMatch2 = { 01, 02, 0, 0, 0 };
		message.addIfMatch(ifMatch1);
		message.addIfMatch(ifMatch2);
		byte[] etag1 = { 12, 25, 127 };
		byte[] etag2 = { 12, 0, 27 };
		message.addEtag(etag1, etag2);
		message.setIfNoneMatch(true);
		CoAP.ContentFormat cf = CoAP.ContentFormat.TEXT_PLAIN;
		message.setContentFormat(cf);
		CoAP.ContentFormat accept = CoAP.ContentFormat.APP_OCTET_STREAM;
		message.setAccept(accept);
		message.setMaxAge(new MyBigInt("3600"));
		String query1 = "query1";
		String query2 = "query2";
		message.addUriQuery(query1, query2);
		String locationPath1 = "path1to location";
		String locationPath2 = "2nd path to the location";
		message.addLocationPath(locationPath1, locationPath2);
		String locationQuery1 = "query1to location";
		String locationQuery2 = "2nd query to the location";
		message.addLocationQuery(locationQuery1, locationQuery2, locationQuery1);
		message.setSize1(new MyBigInt("55600"));
		System.out.println(message);
	}

}
