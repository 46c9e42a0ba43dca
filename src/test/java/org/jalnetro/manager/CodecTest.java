/*
 * Serializes messages with the fixed token 01 02 03 04, compares the bytes with hand-written ones
 * and parses them back with Parser.parse or the raw-bytes Message constructor. The options helper
 * drops the 4-byte header and the token, leaving the option and payload bytes. Malformed input
 * must raise the named exception.
 */
package org.jalnetro.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ibrdtn.api.object.SingletonEndpoint;

import java.util.Arrays;

import org.jalnetro.exception.MessageFormatException;
import org.jalnetro.exception.OptionNotImplementedException;
import org.jalnetro.exception.VersionNotSupportedException;
import org.jalnetro.objects.CoAP;
import org.jalnetro.objects.MID;
import org.jalnetro.objects.Message;
import org.jalnetro.objects.MyBigInt;
import org.jalnetro.objects.OptionSet;
import org.junit.Test;

/**
 * Messages on the wire, against RFC 7252's layout: the header, the options' delta and length nibbles with their
 * extended bytes, and the 0xFF payload marker.
 */
public class CodecTest {

	private static final byte[] TOKEN = { 0x01, 0x02, 0x03, 0x04 };

	private static Message get(String mid) {
		return new Message(CoAP.Type.NON, CoAP.Code.GET, new MID(mid), TOKEN, null, null,
				new SingletonEndpoint("dtn://destination/app"), new SingletonEndpoint("dtn://source/app"));
	}

	/** The bytes after the header and the token. */
	private static byte[] options(Message m) throws Exception {
		byte[] raw = m.serialize();
		return Arrays.copyOfRange(raw, 4 + TOKEN.length, raw.length);
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	@Test
	public void headerCarriesTheMidInNetworkOrder() throws Exception {
		byte[] raw = get("127").serialize();
		// 0x54 is version 1, type NON and token length 4; 0x01 is GET; the MID goes high byte
		// first, 127 as 00 7F and 65535 as FF FF.
		assertArrayEquals(bytes(0x54, 0x01, 0x00, 0x7F, 0x01, 0x02, 0x03, 0x04), raw);
		assertArrayEquals(bytes(0xFF, 0xFF), Arrays.copyOfRange(get("65535").serialize(), 2, 4));

		Message parsed = new Message(new SingletonEndpoint("dest"), new SingletonEndpoint("source"), raw);
		assertEquals("127", parsed.getMid().toString());
		assertEquals("dest", parsed.getDestination().toString());
		assertEquals("source", parsed.getSource().toString());
	}

	@Test
	public void optionDeltasFromThirteenOnTakeAnExtendedByte() throws Exception {
		Message accept = get("1");
		accept.setAccept(CoAP.ContentFormat.APP_JSON);
		// Accept is option 17: deltas above 12 put 13 in the nibble and the delta minus 13, here
		// 4, in the next byte; length 1 holds 50, the JSON content format.
		assertArrayEquals(bytes(0xD1, 17 - 13, 50), options(accept));
		assertEquals(CoAP.ContentFormat.APP_JSON, Parser.parse(accept.serialize()).getAccept());

		// Accept preset through an instance initialiser must encode like setAccept.
		OptionSet given = new OptionSet() {
			{
				accept = CoAP.ContentFormat.APP_JSON;
			}
		};
		Message acceptGiven = new Message(CoAP.Type.NON, CoAP.Code.GET, new MID("6"), TOKEN, given, null,
				new SingletonEndpoint("dtn://destination/app"), new SingletonEndpoint("dtn://source/app"));
		assertArrayEquals(bytes(0xD1, 17 - 13, 50), options(acceptGiven));

		Message etagThenAccept = get("2");
		etagThenAccept.addEtag(bytes(0x07));
		etagThenAccept.setAccept(CoAP.ContentFormat.APP_JSON);
		// ETag, option 4, gives 0x41; Accept then has delta 17 - 4 = 13, which still needs nibble
		// 13 and an extended byte of 0.
		assertArrayEquals(bytes(0x41, 0x07, 0xD1, 0x00, 50), options(etagThenAccept));
		assertEquals(CoAP.ContentFormat.APP_JSON, Parser.parse(etagThenAccept.serialize()).getAccept());

		Message ifMatchThenMaxAge = get("3");
		ifMatchThenMaxAge.addIfMatch(bytes(0x05));
		ifMatchThenMaxAge.setMaxAge(new MyBigInt("60"));
		// If-Match, option 1, gives 0x11; Max-Age, option 14, has delta 13, so extended byte 0,
		// and length 2 holding 60 as 00 3C.
		assertArrayEquals(bytes(0x11, 0x05, 0xD2, 0x00, 0x00, 60), options(ifMatchThenMaxAge));
		assertEquals("60", Parser.parse(ifMatchThenMaxAge.serialize()).getMaxAge().toString());

		Message size1 = get("4");
		size1.setSize1(new MyBigInt("67295"));
		size1.setPayload("p".getBytes());
		// Size1, option 60, takes extended delta 47; 67295 is 0x0106DF in three bytes, followed by
		// the 0xFF marker and the payload p.
		assertArrayEquals(bytes(0xD3, 60 - 13, 0x01, 0x06, 0xDF, 0xFF, 'p'), options(size1));
		Message parsed = Parser.parse(size1.serialize());
		assertEquals("67295", parsed.getSize1().toString());
		assertArrayEquals("p".getBytes(), parsed.getPayload());
	}

	@Test
	public void optionLengthsFromThirteenOnTakeAnExtendedByte() throws Exception {
		String path = "00000000000000";
		Message m = get("5");
		m.addLocationPath(path, "p");
		byte[] options = options(m);
		// Location-Path is option 8 and the 14-character segment exceeds 12, so 0x8D with extended
		// length 1; the second segment repeats option 8 with delta 0 and length 1.
		assertArrayEquals(bytes(0x8D, path.length() - 13), Arrays.copyOfRange(options, 0, 2));
		assertArrayEquals(bytes(0x01, 'p'), Arrays.copyOfRange(options, 2 + path.length(), options.length));
		assertEquals(Arrays.asList(path, "p"), Parser.parse(m.serialize()).getLocationPathList());
	}

	@Test
	public void parserRejectsMalformedMessages() {
		// 0x94 has version bits 10, that is version 2.
		assertThrows(VersionNotSupportedException.class, () -> Parser.parse(bytes(0x94, 0x01, 0x00, 0x01)));
		MessageFormatException truncated = assertThrows(MessageFormatException.class,
				() -> Parser.parse(bytes(0x54, 0x01, 0x00, 0x01, 0x01)));
		assertTrue(truncated.getMessage().startsWith("Message truncated"));
		MessageFormatException delta = assertThrows(MessageFormatException.class,
				() -> Parser.parse(bytes(0x50, 0x01, 0x00, 0x01, 0xF0)));
		assertTrue(delta.getMessage().startsWith("Option delta not valid"));
		// Delta 13 + 22 gives option 35, Proxy-Uri, which the parser does not implement.
		assertThrows(OptionNotImplementedException.class, () -> Parser.parse(bytes(0x50, 0x01, 0x00, 0x01, 0xD1, 35 - 13, 'h')));
		IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> Parser.parse(bytes(0x50, 0x01, 0x00, 0x01, 0xE0, 0x00, 0x00)));
		assertEquals("Unknown CoAP Option 269", unknown.getMessage());
	}
}
