/*
 * Encodes a Message into CoAP wire bytes: the header and token first, then each present option in
 * ascending option-number order, then the payload marker and payload. Everything is written into a
 * scratch buffer of CoAP.MAX_MESSAGE_SIZE bytes and finally copied to an array of the exact
 * length. The write position is passed to every helper as size and returned advanced. Options are
 * written as deltas from the previous option number, so the blocks in serialize must stay in
 * ascending order. The result is also stored on the message through setRaw.
 */
package org.jalnetro.manager;

import ibrdtn.api.object.SingletonEndpoint;

import java.util.ArrayList;

import org.jalnetro.exception.OptionDeltaNotValideException;
import org.jalnetro.exception.OptionLengthNotValideException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.MyBigInt;

public class Serializer {

	/**
	 * The casts assume the message's lists are ArrayList instances; any other List type would
	 * throw ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	public static byte[] serialize(Message m) {
		int size = 0;
		// A message larger than this buffer makes one of the writes below throw
		// ArrayIndexOutOfBoundsException.
		byte[] raw = new byte[CoAP.MAX_MESSAGE_SIZE];

		// construct header
		size = header(m, raw, size);

		// previousOption holds the number of the last option written; each delta is current minus
		// previous, e.g. Etag (4) after If-Match (1) gives 3.
		int previousOption = 0;
		int currentOption = 0;

		// options
		if (m.getIfMatchList() != null) {
			currentOption = CoAP.Option.IF_MATCH.value;
			size = byteArrayOption(m, raw, size, currentOption
					- previousOption, (ArrayList<byte[]>) m.getIfMatchList());
			previousOption = currentOption;
		}
		if (m.getEtagList() != null) {
			currentOption = CoAP.Option.ETAG.value;
			size = byteArrayOption(m, raw, size, currentOption
					- previousOption, (ArrayList<byte[]>) m.getEtagList());
			previousOption = currentOption;
		}
		if (m.isIfNoneMatch()) {
			currentOption = CoAP.Option.IF_NONE_MATCH.value;
			// If-None-Match has no value, so it is a single byte with the delta nibble and length
			// 0; right after Etag the delta is 5 - 4 = 1, giving 0x10.
			raw[size++] = (byte) (((currentOption - previousOption) & 0xF) << 4);
			previousOption = currentOption;
		}
		if (m.getLocationPathList() != null) {
			currentOption = CoAP.Option.LOCATION_PATH.value;
			size = stringArrayOption(m, raw, size, currentOption
					- previousOption, (ArrayList<String>) m.getLocationPathList());
			previousOption = currentOption;
		}
		if (m.getContentFormat() != null) {
			currentOption = CoAP.Option.CONTENT_FORMAT.value;
			size = contentFormatAndAcceptOption(m, raw, size, currentOption
					- previousOption, true);
			previousOption = currentOption;
		}
		if (m.getMaxAge() != null) {
			currentOption = CoAP.Option.MAX_AGE.value;
			size = maxAgeAndSize1Option(m, raw, size, currentOption
					- previousOption, true);
			previousOption = currentOption;
		}
		if (m.getUriQueryList() != null) {
			currentOption = CoAP.Option.URI_QUERY.value;
			size = stringArrayOption(m, raw, size, currentOption
					- previousOption, (ArrayList<String>) m.getUriQueryList());
			previousOption = currentOption;
		}
		if (m.getAccept() != null) {
			currentOption = CoAP.Option.ACCEPT.value;
			size = contentFormatAndAcceptOption(m, raw, size, currentOption
					- previousOption, false);
			previousOption = currentOption;
		}
		if (m.getLocationQueryList() != null) {
			currentOption = CoAP.Option.LOCATION_QUERY.value;
			size = stringArrayOption(m, raw, size, currentOption
					- previousOption, (ArrayList<String>) m.getLocationQueryList());
			previousOption = currentOption;
		}
		if (m.getSize1() != null) {
			currentOption = CoAP.Option.SIZE1.value;
			size = maxAgeAndSize1Option(m, raw, size, currentOption
					- previousOption, false);
			previousOption = currentOption;
		}

		// payload, preceded by the 0xFF payload marker
		if (m.getPayload() != null && m.getPayload().length > 0) {
			// The marker is written only for a non-empty payload, because the parser requires at
			// least one byte after it.
			raw[size++] = CoAP.PAYLOAD_MARKER;
			for (byte b : m.getPayload()) {
				raw[size++] = b;
			}
		}

		// Only the first size bytes of the scratch buffer hold the message, so only they are
		// copied.
		byte[] rawResized = new byte[size];
		for (int i = 0; i < rawResized.length; i++) {
			rawResized[i] = raw[i];
		}

		raw = null;
		java.lang.System.gc();
		m.setRaw(rawResized);
		return rawResized;
	}

	/**
	 * Each list entry becomes one option. Only the first entry carries the delta nibble; later
	 * entries repeat the same number with delta 0. The low nibble holds the length and no
	 * extension bytes are written. E.g. If-Match {01 08} then {02 02 02 08} at delta 1 gives 12 01
	 * 08 04 02 02 02 08.
	 */
	private static int byteArrayOption(Message m, byte[] raw, int size,
			int optionDelta, ArrayList<byte[]> list) {
		for (int i = 0; i < list.size(); i++) {
			byte[] bytes = list.get(i);
			raw[size++] = (byte) (((i == 0) ? ((optionDelta & 0xF) << 4)
					: 0)
					| ((bytes.length) & 0xF));
			for (byte b : bytes)
				raw[size++] = b;
		}

		return size;
	}

	private static int stringArrayOption(Message m, byte[] raw, int size,
			int optionDelta, ArrayList<String> list) {
		for (int i = 0; i < list.size(); i++) {
			byte[] bytes = list.get(i).getBytes();
			int optionLength = bytes.length;
			byte[] delta = new byte[3];
			delta = deltaExtendedCompute(optionDelta, delta);
			byte[] length = new byte[3];
			length = lengthExtendedCompute(optionLength, length);
			// delta[0] is already shifted into the high nibble, while length[0] holds the length
			// or its marker in the low nibble.
			raw[size++] = (byte) (((i == 0) ? delta[0] : 0x00) | (length[0] & 0xF));
			// Delta extension bytes go out only with the first entry, since later entries have
			// delta 0.
			if (optionDelta > CoAP.MAX_OPTION_DELTA_NOT_EXTENDED && i == 0) {
				raw[size++] = delta[1];
			}
			if (optionDelta > CoAP.MAX_OPTION_DELTA_ONE_BYTE_EXTENDED && i == 0) {
				raw[size++] = delta[2];
			}
			// Length extension bytes are written for every entry, e.g. a length in the one-byte
			// range adds one byte holding length minus OPTION_LENGTH_ONE_BYTE_EXTENDED.
			if (length[0] >= CoAP.OPTION_LENGTH_ONE_BYTE_EXTENDED) {
				raw[size++] = length[1];
			}
			if (length[0] == CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED) {
				raw[size++] = length[2];
			}
			for (byte b : bytes)
				raw[size++] = b;
		}
		return size;
	}

	/**
	 * ct selects Content-Format or Accept. The value is written as one byte, so only its low 8
	 * bits survive; e.g. Content-Format (12) right after Location-Path (8) gives delta 4, header
	 * 0x41, then the value byte.
	 */
	private static int contentFormatAndAcceptOption(Message m, byte[] raw,
			int size, int optionDelta, boolean ct) {
		byte[] delta = deltaExtendedCompute(optionDelta, new byte[3]);
		// the option length is always 1
		raw[size++] = (byte) (delta[0] | 1);
		if (optionDelta > CoAP.MAX_OPTION_DELTA_NOT_EXTENDED) {
			raw[size++] = delta[1];
		}
		raw[size++] = (byte) (ct ? m.getContentFormat().value : m.getAccept().value);
		return size;
	}

	private static int maxAgeAndSize1Option(Message m, byte[] raw, int size,
			int optionDelta, boolean maxAge) {
		// The option length is however many bytes toByteArray returns, placed in the low nibble.
		byte[] data = maxAge ? m.getMaxAge().toByteArray() : m.getSize1()
				.toByteArray();
		byte[] delta = new byte[3];
		delta = deltaExtendedCompute(optionDelta, delta);
		raw[size++] = (byte) (delta[0] | (data.length) & 0xF);
		// Up to two delta extension bytes follow, e.g. Size1 (60) right after Uri-Query (15) needs
		// delta 45, which cannot fit a nibble.
		if (optionDelta > CoAP.MAX_OPTION_DELTA_NOT_EXTENDED) {
			raw[size++] = delta[1];
		}
		if (optionDelta > CoAP.MAX_OPTION_DELTA_ONE_BYTE_EXTENDED) {
			raw[size++] = delta[2];
		}
		for (byte b : data)
			raw[size++] = b;
		return size;
	}

	private static int header(Message m, byte[] raw, int size) {
		// version 1 in the two highest bits
		raw[size++] = (byte) (0x40
				| (m.getType().value & 0x3) << 4 | (m.getTokenLength() & 0xF));
		raw[size++] = (byte) (m.getCode().value & 0xFF);
		// The MID contributes as many bytes as its toByteArray returns.
		for (byte b : m.getMid().toByteArray())
			raw[size++] = b;
		int currentSize = size;
		// size trails the write: for token length 4 the bytes land at currentSize..currentSize+3
		// and size ends at currentSize+4, while a length of 0 leaves size unchanged.
		for (int i = 0; i < m.getTokenLength(); size = (currentSize + i)) {
			raw[size] = m.getToken()[i++];
		}
		return size;
	}

	/**
	 * The first byte is the delta or its marker nibble (0xd0 for one extension byte, 0xe0 for two)
	 * in the high half. The extension holds the delta minus an offset, big-endian. E.g. delta 3
	 * gives 0x30 and no extension.
	 */
	private static byte[] deltaExtendedCompute(int optionDelta, byte[] delta)
			throws OptionDeltaNotValideException {
		if (optionDelta <= CoAP.MAX_OPTION_DELTA_NOT_EXTENDED) {
			delta[0] = (byte) (optionDelta << 4);
		} else if (optionDelta <= CoAP.MAX_OPTION_DELTA_ONE_BYTE_EXTENDED) {
			delta[0] = (byte) 0xd0;
			delta[1] = (byte) (optionDelta - CoAP.OPTION_DELTA_ONE_BYTE_EXTENDED);
		} else if (optionDelta <= CoAP.MAX_OPTION_DELTA_TWO_BYTES_EXTENDED) {
			delta[0] = (byte) 0xe0;
			delta[1] = (byte) ((optionDelta - CoAP.OPTION_DELTA_TWO_BYTES_EXTENDED_MINUS_VALUE) >> 8);
			delta[2] = (byte) ((optionDelta - CoAP.OPTION_DELTA_TWO_BYTES_EXTENDED_MINUS_VALUE) & 0xFF);
		} else {
			throw new OptionDeltaNotValideException(
					"OptionDelta should not be equal to " + optionDelta);
		}

		return delta;
	}

	/**
	 * Unlike the delta, length[0] is not shifted, because callers OR it into the low nibble; the
	 * extension bytes are the length minus an offset, big-endian.
	 */
	private static byte[] lengthExtendedCompute(int optionLength, byte[] length)
			throws OptionLengthNotValideException {
		if (optionLength <= CoAP.MAX_OPTION_LENGTH_NOT_EXTENDED) {
			length[0] = (byte) optionLength;
		} else if (optionLength <= CoAP.MAX_OPTION_LENGTH_ONE_BYTE_EXTENDED) {
			length[0] = CoAP.OPTION_LENGTH_ONE_BYTE_EXTENDED;
			length[1] = (byte) (optionLength - CoAP.OPTION_LENGTH_ONE_BYTE_EXTENDED);
		} else if (optionLength <= CoAP.MAX_OPTION_LENGTH_TWO_BYTES_EXTENDED) {
			length[0] = CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED;
			length[1] = (byte) (((optionLength - CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED_MINUS_VALUE) & 0xff00) >> 8);
			length[2] = (byte) ((optionLength - CoAP.OPTION_LENGTH_TWO_BYTES_EXTENDED_MINUS_VALUE) & 0xff);
		} else {
			throw new OptionLengthNotValideException(
					"lengthDelta should not be equal to " + optionLength);
		}

		return length;
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		// Builds a message with a token, several options and a payload and prints its raw form;
		// the middle byte of etag2 stays 0 from the array default.
		byte[] token = new byte[] { 0x01, 0x02, 0x03, 0x04 };
		SingletonEndpoint destination = new SingletonEndpoint(
				"dtn://destination/app/path");
		SingletonEndpoint source = new SingletonEndpoint(
				"dtn://source/app/from");
		MID mid1 = new MID("127");
		MID mid2 = new MID("6600");

		Message m = new Message(CoAP.Type.NON, CoAP.Code.GET, mid1, token,
				null, null, destination, source);
		Message n = new Message(CoAP.Type.NON, CoAP.Code.GET, mid2, token,
				null, null, destination, source);
		byte[] ifMatch1 = new byte[] { 0x01, 0x08 };
		byte[] ifMatch2 = new byte[] { 0x02, 0x02, 0x02, 0x08 };
		m.addIfMatch(ifMatch1, ifMatch2);
		byte[] etag1 = new byte[] { 0x07, 0x07, 0x07 };
		byte[] etag2 = new byte[3];
		etag2[0] = 0x09;
		etag2[2] = 0x09;
		m.addEtag(etag1, etag2);
		m.setIfNoneMatch(true);
		String locationPath1 = "00000000000000";
		m.addLocationPath(locationPath1);
		m.setContentFormat(CoAP.ContentFormat.APP_XML);
		MyBigInt maxAge = new MyBigInt("67295");
		m.setMaxAge(maxAge);
		String uriPath1 = "00000";
		String uriPath2 = "Z123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		m.addUriQuery(uriPath1, uriPath2);
		MyBigInt size1 = new MyBigInt("67295");
		m.setSize1(size1);
		byte[] payload = "that's my payload!".getBytes();
		m.setPayload(payload);

		System.out.println(m.rawToString());

	}

}
