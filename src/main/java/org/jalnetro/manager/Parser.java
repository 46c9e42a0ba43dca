/*
 * Decodes a raw CoAP byte array into a Message in three stages that share a running index.
 * parseHeader reads the fixed header and token, parseOptions walks the option list until the
 * payload marker or the end of the array, and parsePayload copies whatever follows the marker.
 * Each stage starts where the previous one stopped, so they must run in that order. checkAvailable
 * guards every read whose length comes from the input, and addOption maps each decoded option
 * number onto a Message setter.
 */
package org.jalnetro.manager;

import ibrdtn.api.object.SingletonEndpoint;

import java.math.BigInteger;

import org.jalnetro.exception.InvalidMessageException;
import org.jalnetro.exception.MessageFormatException;
import org.jalnetro.exception.OptionNotImplementedException;
import org.jalnetro.exception.VersionNotSupportedException;
import org.jalnetro.logger.BoapLogger;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.MyBigInt;

public class Parser {

    /**
     * Options and payload are both optional: a message that ends right after the token stops after
     * the header, and one whose options run to the end skips the payload step.
     */
    public static Message parse(byte[] raw) {
	Message m = new Message();
	int index = parseHeader(raw, m);
	if (index != raw.length)
	    index = parseOptions(raw, m, index);
	if (index != raw.length) {
	    // parseOptions stops before the end only on the marker byte, so this test holds whenever
	    // it is reached; the increment steps past the marker before the payload is copied.
	    if (raw[index++] == CoAP.PAYLOAD_MARKER)
		parsePayload(raw, m, index);
	}
	BoapLogger.BOAP_LOGGER.finer("Parser::parse - Message parsed:" + m);
	return m;
    }

    private static int parseHeader(byte[] raw, Message m)
	    throws VersionNotSupportedException {
	int index = 0;
	checkAvailable(raw, index, 4);
	// The first byte packs version (top two bits), type (next two) and token length (low four);
	// e.g. 0x54 gives version 1, type 1, token length 4.
	byte version = (byte) ((raw[index] & 0xC0) >> 6);
	if (version != CoAP.VERSION)
	    throw new VersionNotSupportedException("Version " + version
		    + " is not supported by this implementation");
	CoAP.Type type = CoAP.Type.valueOf(((raw[index] & 0x30) >> 4));
	m.setType(type);
	int tokenLength = raw[index++] & 0xf;
	// Placing the code byte behind a zero byte keeps BigInteger from reading it as negative, so
	// 0x84 becomes 132 rather than -124.
	byte[] codeBytes = new byte[2];
	codeBytes[1] = raw[index++];
	BigInteger codeRaw = new BigInteger(codeBytes);
	CoAP.Code code = CoAP.Code.valueOf(codeRaw.intValue());
	m.setCode(code);
	// Same idea with signum 1 and a leading zero: the two big-endian MID bytes give 0..65535, e.g.
	// 0x8A 0xCE gives 35534.
	byte[] midBytes = new byte[3];
	midBytes[1] = raw[index++];
	midBytes[2] = raw[index++];
	BigInteger mid = new BigInteger(1, midBytes);
	m.setMid(new MID(mid));
	checkAvailable(raw, index, tokenLength);
	byte[] token = new byte[tokenLength];
	for (int i = 0; i < tokenLength; i++)
	    token[i] = raw[index + i];
	m.setToken(token);
	index += tokenLength;
	return index;
    }

    private static int parseOptions(byte[] raw, Message m, int index) {
	int currentOption = 0;
	while (index < raw.length && raw[index] != CoAP.PAYLOAD_MARKER){
	    // Shifting a negative byte sign-extends, so the & 0xF on the next line is what isolates
	    // the high nibble; e.g. 0xD1 gives delta 13 and length 1.
	    byte[] dlt = new byte[]{ (byte) ((raw[index] >> 4)) } ;
	    int delta = ((new BigInteger( 1, dlt)).intValue()) & 0xF;
	    int length = raw[index] & 0xF;
	    // Option numbers are cumulative: each delta is added to currentOption, so deltas 1 and 3
	    // yield options 1 and 4. Larger nibbles take the delta from one or two following bytes
	    // plus an offset, and any other nibble is rejected.
	    index++;
	    // extended option delta
	    if(delta<=CoAP.MAX_OPTION_DELTA_NOT_EXTENDED)
		currentOption+=delta;
	    else if(delta==CoAP.OPTION_DELTA_ONE_BYTE_EXTENDED){
		checkAvailable(raw, index, 1);
		byte[] optionDelta = new byte[]{raw[index++]};
		// The single extension byte is read unsigned and the one-byte offset constant is added to
		// it.
		currentOption+=((new BigInteger(1, optionDelta)).intValue()&0xFF)+CoAP.OPTION_DELTA_ONE_BYTE_EXTENDED;
	    }
	    else if(delta==CoAP.OPTION_DELTA_TWO_BYTES_EXTENDED){
		checkAvailable(raw, index, 2);
		byte[] optionDelta = new byte[]{raw[index++],raw[index++]};
		// The two extension bytes form a big-endian unsigned value before the two-byte offset is
		// added.
		currentOption+=(new BigInteger(1, optionDelta)).intValue()+CoAP.OPTION_DELTA_TWO_BYTES_EXTENDED_MINUS_VALUE;
	    }
	    else
		throw new MessageFormatException("Option delta not valid : "+delta);
	    // extended option length
	    if(length>CoAP.MAX_OPTION_LENGTH_NOT_EXTENDED){
		// The option length is extended the same way as the delta, with its own constants.
		if(length==CoAP.OPTION_LENGTH_ONE_BYTE_EXTENDED){
		    checkAvailable(raw, index, 1);
		    length = (raw[index++] & 0xFF)+CoAP.OPTION_LENGTH_ONE_BYTE_EXTENDED;
		}
		else if(length==CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED){
		    checkAvailable(raw, index, 2);
		    byte[] optionLength = new byte[]{raw[index++],raw[index++]};
		    length = (new BigInteger(1, optionLength)).intValue()+CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED_MINUS_VALUE;
		}
		else
		    throw new MessageFormatException("Option length not valid : "+length);
	    }
	    // Checking before the copy makes a truncated option value throw MessageFormatException
	    // instead of reading past the array.
	    checkAvailable(raw, index, length);
	    byte[] optionValue = new byte[length];
	    for(int i=0; i<length; i++){
		optionValue[i]=raw[index++];
	    }
	    
	    // Options are applied in decoding order, so repeated options append to the message's lists
	    // in wire order.
	    addOption(currentOption, optionValue, m);
	}
	return index;
    }
    
    private static void checkAvailable(byte[] raw, int index, int count) {
	// Written as index > raw.length - count rather than index + count > raw.length so a large
	// count cannot overflow the sum; e.g. length 10, index 8, count 4 gives 8 > 6 and throws.
	if (count < 0 || index < 0 || index > raw.length - count)
	    throw new MessageFormatException("Message truncated: " + count
		    + " bytes expected at index " + index + " of " + raw.length);
    }

    private static void addOption(int optionNumber, byte[] value, Message m){
	// Reserved numbers are skipped, four options throw OptionNotImplementedException, and any
	// number not listed throws IllegalArgumentException, which aborts the whole parse.
	switch(optionNumber){
	// reserved option numbers are ignored
	case 0:
	case 128:
	case 132:
	case 136:
	case 140:
	    break;
	// If-Match
	case 1:
	    m.addIfMatch(value);
	    break;
	// Uri-Host, Uri-Port, Proxy-Uri, Proxy-Scheme
	case 3:
	case 7:
	case 35:
	case 39:
	    throw new OptionNotImplementedException("The option "+CoAP.Option.valueOf(optionNumber)+" is not implemented");
	// ETag
	case 4:
	    m.addEtag(value);
	    break;
	// If-None-Match
	case 5:
	    // Presence alone sets the flag; any value bytes are ignored.
	    m.setIfNoneMatch(true);
	    break;
	// Location-Path
	case 8:
	    // new String decodes with the platform default charset.
	    m.addLocationPath(new String(value));
	    break;
	// Content-Format
	case 12:
	    // The value is read as an unsigned big-endian integer; an empty value yields 0.
	    m.setContentFormat(CoAP.ContentFormat.valueOf((new BigInteger(1,value)).intValue()));
	    break;
	// Max-Age
	case 14:
	    m.setMaxAge(new MyBigInt(new BigInteger(1,value)));
	    break;
	// Uri-Query
	case 15:
	    m.addUriQuery(new String(value));
	    break;
	// Accept
	case 17:
	    m.setAccept(CoAP.ContentFormat.valueOf((new BigInteger(1,value)).intValue()));
	    break;
	// Location-Query
	case 20:
	    m.addLocationQuery(new String(value));
	    break;
	// Size1
	case 60:
	    m.setSize1(new MyBigInt(new BigInteger(1,value)));
	    break;
	default:
	    throw new IllegalArgumentException("Unknown CoAP Option "+optionNumber);
	}    
    }

    private static void parsePayload(byte[] raw, Message m, int index) {
	// At least one byte must follow the marker, so a message ending in the marker throws
	// MessageFormatException.
	checkAvailable(raw, index, 1);
	byte[] payload = new byte[raw.length - index];
	int i = 0;
	// A do-while is enough here because checkAvailable has guaranteed one byte.
	do {
	    payload[i++] = raw[index++];
	} while (index < raw.length);
	m.setPayload(payload);
    }

    public static void main(String[] args) {

	// Builds a message carrying a token, most supported options and a payload, serializes it,
	// builds a second Message from those bytes with other endpoints, and prints both for
	// comparison.
	byte[] token = new byte[] { 0x01, 0x02, 0x03, 0x04 };
	SingletonEndpoint destination = new SingletonEndpoint(
		"dtn://destination/app/path");
	SingletonEndpoint source = new SingletonEndpoint(
		"dtn://source/app/from");
	MID mid = new MID("35534");
	Message m = new Message(CoAP.Type.NON, CoAP.Code.NOT_FOUND, mid,
		token, null, null, destination, source);
	byte[] ifMatch1 = new byte[] { 0x01, 0x08 };
	byte[] ifMatch2 = new byte[] { 0x02, 0x02, 0x02, 0x08 };
	m.addIfMatch(ifMatch1, ifMatch2);
	byte[] etag1 = new byte[] { 0x07, 0x07, 0x07 };
	m.addEtag(etag1);
	m.setIfNoneMatch(true);
	String locationPath1 = "00000000000000";
	m.addLocationPath(locationPath1);
	m.setContentFormat(CoAP.ContentFormat.TEXT_PLAIN);
	MyBigInt maxAge = new MyBigInt("67295");
	m.setMaxAge(maxAge);
	String uriQuery1 = "00000";
	String uriQuery2 = "Z123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	m.addUriQuery(uriQuery1, uriQuery2);
	MyBigInt size1 = new MyBigInt("67295");
	m.setSize1(size1);
	byte[] payload = "that's my payload!".getBytes();
	m.setPayload(payload);
	try {
	    byte[] raw = m.serialize();
	    Message msg = new Message(new SingletonEndpoint("dest"),
		    new SingletonEndpoint("source"), raw);
	    System.out.println(m);
	    System.out.println(msg);
	} catch (InvalidMessageException e) {
	    System.err.print("The message " + m + "is invalid!");
	}
    }

}
