package org.jalnetro.objects;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.jalnetro.exception.NotAValueException;

/**
 * Collects CoAP constants, code tables and the process-wide message ID and token generators. Both
 * generators are static synchronized, so they lock on CoAP.class and share one state per class
 * loader.
 */
public class CoAP {
	// Constant.

	/**
	 * The max token length: this length is the number of octets in the Header Token field.
	 */
	public final static int MAX_TOKEN_LENGTH = 8;




	/**
	 * CoAP requests and responses use a two-part code: object "class" and "detail".
	 *
	 */
	public static enum Code {
		/** EMPTY code (0). */
		EMPTY(0),
		/** GET code (1). */
		GET(1),
		/** POST code (2). */
		POST(2),
		/** PUT code (3). */
		PUT(3),
		/** DELETE code (4). */
		DELETE(4),
		/** CREATED code (65). */
		CREATED(65),
		/** DELETED code (66). */
		DELETED(66),
		/** VALID code (67). */
		VALID(67),
		/** CHANGED code (68). */
		CHANGED(68),
		/** CONTENT code (69). */
		CONTENT(69),
		/** BAD_REQUEST code (128). */
		BAD_REQUEST(128),
		/** UNAUTHORIZED code (129). */
		UNAUTHORIZED(129),
		/** BAD_OPTION code (130). */
		BAD_OPTION(130),
		/** FORBIDDEN code (131). */
		FORBIDDEN(131),
		/** NOT_FOUND code (132). */
		NOT_FOUND(132),
		/** METHOD_NOT_ALLOWED code (133). */
		METHOD_NOT_ALLOWED(133),
		/** NOT_ACCEPTABLE code (134). */
		NOT_ACCEPTABLE(134),
		/** PRECONDITION_FAILED code (140). */
		PRECONDITION_FAILED(140),
		/** REQUEST_ENTITY_TOO_LARGE code (141). */
		REQUEST_ENTITY_TOO_LARGE(141),
		/** UNSUPPORTED_CONTENT_FORMAT code (143). */
		UNSUPPORTED_CONTENT_FORMAT(143),
		/** INTERNAL_SERVER_ERROR code (160). */
		INTERNAL_SERVER_ERROR(160),
		/** NOT_IMPLEMENTED code (161). */
		NOT_IMPLEMENTED(161),
		/** BAD_GATEWAY code (162). */
		BAD_GATEWAY(162),
		/** SERVICE_UNAVAILABLE code (163). */
		SERVICE_UNAVAILABLE(163),
		/** GATEWAY_TIMEOUT code (164). */
		GATEWAY_TIMEOUT(164),
		/** PROXY_NOT_SUPPORTED code (165). */
		PROXY_NOT_SUPPORTED(165);
		
		/**
		 * The uint8_t value.
		 */
		public final int value;
		
		/**
		 * Constructs a Code.
		 * 
		 * @param value
		 */
		private Code(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the Code corresponding to a given uint8_t value.
		 * 
		 * @param value
		 * @return The Code corresponding to the uint8_t value.
		 * @throws IllegalArgumentException
		 *             if no Code matches the given value.
		 */
		public static Code valueOf(int value) throws IllegalArgumentException {
			// Only the listed codes map. Any other value, including gaps such as 135, throws
			// IllegalArgumentException.
			switch (value) {
			case 0:
				return EMPTY;
			case 1:
				return GET;
			case 2:
				return POST;
			case 3:
				return PUT;
			case 4:
				return DELETE;
			case 65:
				return CREATED;
			case 66:
				return DELETED;
			case 67:
				return VALID;
			case 68:
				return CHANGED;
			case 69:
				return CONTENT;
			case 128:
				return BAD_REQUEST;
			case 129:
				return UNAUTHORIZED;
			case 130:
				return BAD_OPTION;
			case 131:
				return FORBIDDEN;
			case 132:
				return NOT_FOUND;
			case 133:
				return METHOD_NOT_ALLOWED;
			case 134:
				return NOT_ACCEPTABLE;
			case 140:
				return PRECONDITION_FAILED;
			case 141:
				return REQUEST_ENTITY_TOO_LARGE;
			case 143:
				return UNSUPPORTED_CONTENT_FORMAT;
			case 160:
				return INTERNAL_SERVER_ERROR;
			case 161:
				return NOT_IMPLEMENTED;
			case 162:
				return BAD_GATEWAY;
			case 163:
				return SERVICE_UNAVAILABLE;
			case 164:
				return GATEWAY_TIMEOUT;
			case 165:
				return PROXY_NOT_SUPPORTED;
			default:
				throw new IllegalArgumentException("Unknown CoAP Code " + value);
			}
		}
		
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "EMPTY";
			case 1:
				return "GET";
			case 2:
				return "POST";
			case 3:
				return "PUT";
			case 4:
				return "DELETE";
			default:
				// Response codes print as class.detail, where class is value / 32 and detail is
				// value % 32: 69 is 2.05, 132 is 4.04 and 143 is 4.15.
				return String.format("%d.%02d", (this.value / 32), (this.value % 32));
			}
		}
		
		/**
		 * Returns true if this code is a SUCCESS.
		 * 
		 * Responses with Response Codes in the 2.xx class indicate success of the corresponding request. The following
		 * Response Codes are defined in this specification:<br/>
		 * <ul>
		 * <li>201 Created</li>
		 * <li>202 Deleted</li>
		 * <li>203 Valid</li>
		 * <li>204 Changed</li>
		 * <li>205 Content</li>
		 * </ul>
		 * 
		 * @param code
		 * @return true if this code is a SUCCESS
		 */
		public static boolean isSuccess(Code code) {
			// Success covers 65 to 127, which is 2.01 through 3.31. EMPTY and the request methods
			// fall below that range.
			if (CREATED.value <= code.value && code.value <= 127) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Returns true if this code is a CLIENT_ERROR.
		 * 
		 * Response code 4.00 (Bad Request) indicates that the request could not be understood by the server due to
		 * malformed syntax. The client SHOULD NOT repeat the request without modifications.
		 * 
		 * Response code 4.01 (Unauthorized) indicates that the request requires user authentication. The response
		 * MUST/SHOULD/MAY include a WWW-Authenticate Option containing a challenge applicable to
		 * the requested resource.
		 * 
		 * Response code 4.02 (Bad Option) indicates that the request contains an Option that the server does not
		 * understand.
		 * 
		 * Response code 4.03 (Forbidden) indicates the server understood the request but refuses to fulfill it.
		 * Authorization will not help.
		 * 
		 * Response code 4.04 (Not Found) indicates that the requested object does not exist on the server.
		 * 
		 * Response code 4.05 (Method Not Allowed) indicates that the method specified in the Request-Line is not
		 * allowed for the resource identified by the Request-URI. The response MUST include an Allow Option containing
		 * a list of valid object methods.
		 * 
		 * Response code 4.06 (Not Acceptable) indicates that the requested object has a content that has characteristics
		 * not acceptable according to the Accept Options sent in the request. The server is allowed (NEU) to omit the
		 * Accept Option of the response (contrary to what is stated in RFC 2616).
		 * 
		 * Response code 4.12 (Precondition Failed) indicates that a precondition for the request was not fulfilled. Most
		 * commonly, this will be an 'If-Match' Option (for forwarding atomic 'swap' requests) or 'If-None-Match' Option
		 * (for forwarding atomic 'set if unused' requests), which indicate that the given representation did not (for
		 * If-Match) or must not (for If-None-Match) already exist.
		 * 
		 * Response code 4.13 (Request Entity Too Large) indicates that the server is refusing to process the request
		 * because the payload is larger than the Block value allowed by the server or the server cannot or is not
		 * willing to handle more concurrent transfers.
		 * 
		 * Response code 4.15 (Unsupported Content-Format) indicates that the request contains a Content-Format Option
		 * that the server cannot process.
		 * 
		 * @param code
		 * @return true if this code is a CLIENT_ERROR
		 */
		public static boolean isClientError(Code code) {
			// Client errors span 128 to 159 (4.00 to 4.31), with INTERNAL_SERVER_ERROR as the
			// exclusive upper bound.
			if (BAD_REQUEST.value <= code.value && code.value < INTERNAL_SERVER_ERROR.value) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Returns true if this code is a SERVER_ERROR.
		 * 
		 * @param code
		 * @return true if this code is a SERVER_ERROR
		 */
		public static boolean isServerError(Code code) {
			// There is no upper bound, so every value from 160 upward counts.
			if (INTERNAL_SERVER_ERROR.value <= code.value) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Content-Format code.
	 *
	 */
	public static enum ContentFormat { 
		/** Content type text/plain (0). */
		TEXT_PLAIN(0),
		/** Content type application/link-format (40). */
		APP_LINK_FORMAT(40),
		/** Content type application/xml (41). */
		APP_XML(41),
		/** Content type application/octet-stream (42). */
		APP_OCTET_STREAM(42),
		/** Content type application/exi (47). */
		APP_EXI(47),
		/** Content type application/json (50). */
		APP_JSON(50);
		
		/**
		 * The uint8_t value.
		 */
		public final int value;
		
		/**
		 * Constructs a ContentFormat.
		 * 
		 * @param value
		 */
		private ContentFormat(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the ContentFormat corresponding to the given uint8_t value.
		 * 
		 * @param value
		 * @return the ContentFormat
		 * @throws NotAValueException
		 */
		public static ContentFormat valueOf(int value) throws NotAValueException {
			// Unlike Code.valueOf, this throws NotAValueException instead of
			// IllegalArgumentException, so callers handle the two lookups differently.
			switch (value) {
			case 0:
				return TEXT_PLAIN;
			case 40:
				return APP_LINK_FORMAT;
			case 41:
				return APP_XML;
			case 42:
				return APP_OCTET_STREAM;
			case 47:
				return APP_EXI;
			case 50:
				return APP_JSON;
			default:
				throw new NotAValueException("Unknown CoAP ContentFormat " + value);
			}
		}
		
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "text/plain";
			case 40:
				return "application/link-format";
			case 41:
				return "application/xml";
			case 42:
				return "application/octet-stream";
			case 47:
				return "application/exi";
			case 50:
				return "application/json";
			default:
			}
			// Reached only for a constant with no case above. Adding a ContentFormat without
			// extending the switch makes toString throw.
			throw new IllegalArgumentException("Unknown CoAP ContentFormat " + this.value);
		}
	}
	
	/**
	 * Options information.
	 * 
	 * 
	 */
	public static enum Option {
		/** RESERVED_0 option (0). */
		RESERVED_0(0),
		/** If-Match option (1). */
		IF_MATCH(1),
		/** Etag option (4). */
		ETAG(4),
		/** If-None-Match option (5). */
		IF_NONE_MATCH(5),
		/** Location_Path option (8). */
		LOCATION_PATH(8),
		/** Content_Format option (12). */
		CONTENT_FORMAT(12),
		/** Max-Age option (14). */
		MAX_AGE(14),
		/** URI-Query option (15). */
		URI_QUERY(15),
		/** Accept option (17). */
		ACCEPT(17),
		/** Location-Query option (20). */
		LOCATION_QUERY(20),
		/** Proxy-URI option (35). */
		PROXY_URI(35),
		/** Proxy-Scheme option (39). */
		PROXY_SCHEME(39),
		/** Size1 option (60). */
		SIZE1(60),
		/** RESERVED_128 option (128). */
		RESERVED_128(128),
		/** RESERVED_132 option (132). */
		RESERVED_132(132),
		/** RESERVED_136 option (136). */
		RESERVED_136(136),
		/** RESERVED_140 option (140). */
		RESERVED_140(140);
		
		/**
		 * The uint8_t value.
		 */
		public final int value;
		
		/**
		 * Constructs an Option.
		 * 
		 * @param value
		 */
		private Option(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the Option corresponding to a given uint8_t value.
		 * 
		 * @param value
		 * @return The Option corresponding to the uint8_t value.
		 * @throws IllegalArgumentException
		 *             if no Option matches the given value.
		 */
		public static Option valueOf(int value) {
			// Gaps between option numbers, such as 2 or 3, throw IllegalArgumentException.
			switch (value) {
			case 0:
				return RESERVED_0;
			case 1:
				return IF_MATCH;
			case 4:
				return ETAG;
			case 5:
				return IF_NONE_MATCH;
			case 8:
				return LOCATION_PATH;
			case 12:
				return CONTENT_FORMAT;
			case 14:
				return MAX_AGE;
			case 15:
				return URI_QUERY;
			case 17:
				return ACCEPT;
			case 20:
				return LOCATION_QUERY;
			case 35:
				return PROXY_URI;
			case 39:
				return PROXY_SCHEME;
			case 60:
				return SIZE1;
			case 128:
				return RESERVED_128;
			case 132:
				return RESERVED_132;
			case 136:
				return RESERVED_136;
			case 140:
				return RESERVED_140;
			default:
				throw new IllegalArgumentException("Unknown CoAP Option " + value);
			}
		}
		
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "RESERVED_0";
			case 1:
				return "If-Match";
			case 4:
				return "Etag";
			case 5:
				return "If-None-Match";
			case 8:
				return "Location-Path";
			case 12:
				return "Content-Format";
			case 14:
				return "Max-Age";
			case 15:
				return "URI-Query";
			case 17:
				return "Accept";
			case 20:
				return "Location-Query";
			case 35:
				return "Proxy-Query";
			case 39:
				return "Proxy-Scheme";
			case 60:
				return "size1";
			case 128:
				return "RESERVED_128";
			case 132:
				return "RESERVED_132";
			case 136:
				return "RESERVED_136";
			case 140:
				return "RESERVED_140";
			default:
			}
			
			// As in ContentFormat, a constant with no case above makes toString throw.
			throw new IllegalArgumentException("Unknown CoAP Option " + this.value);
		}
	}
	
	/**
	 * Type information.
	 * 
	 * 
	 */
	public static enum Type {
		/** Confirmable message (CON). */
		CON(0),
		/** Non-confirmable message (NON). */
		NON(1),
		/** Acknowledgement message. */
		ACK(2),
		/** Reset message. */
		RST(3);
		
		/**
		 * The uint8_t value.
		 */
		public final int value;
		
		/**
		 * Constructs a Type.
		 * 
		 * @param value
		 */
		private Type(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the Type corresponding to a given uint8_t value.
		 * 
		 * @param value
		 * @return The Type corresponding to the uint8_t value.
		 * @throws IllegalArgumentException
		 *             if no Type matches the given value.
		 */
		public static Type valueOf(int value) {
			switch (value) {
			case 0:
				return CON;
			case 1:
				return NON;
			case 2:
				return ACK;
			case 3:
				return RST;
			default:
				throw new IllegalArgumentException("Unknown CoAP type " + value);
			}
		}
		
		public static int valueOf(Type type) {
			// A null type throws NullPointerException at the enum switch. The default branch is
			// not reached for the four existing constants.
			switch (type) {
			case CON:
				return 0;
			case NON:
				return 1;
			case ACK:
				return 2;
			case RST:
				return 3;
			default:
				throw new IllegalArgumentException("Unknown CoAP type " + type.value());
			}
		}
		
		public int value() {
			return value;
		}
		
		@Override
		public String toString() {
			switch (this.value) {
			case 0:
				return "CON";
			case 1:
				return "NON";
			case 2:
				return "ACK";
			case 3:
				return "RST";
			default:
				throw new IllegalArgumentException("Unknown CoAP type " + this.value);
			}
		}
		
		public boolean isRequest() {
			// Only CON and NON count as requests; ACK and RST do not.
			if (this.value == CON.value || this.value == NON.value) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 65535 is the largest 16-bit value. 4294967295 on the next line is the largest unsigned
	 * 32-bit value, and it is shared by MAX_SIZE1.
	 */
	public final static BigInteger MAX_MID_LENGTH = new BigInteger("65535");
	public final static BigInteger MAX_AGE = new BigInteger("4294967295");
	public final static BigInteger MAX_SIZE1 = MAX_AGE;
	
	/**
	 * The maximum size of a CoAP message.
	 */
	public final static int MAX_MESSAGE_SIZE = 1152;
	
	/**
	 * CoAP header version.
	 */
	public final static int VERSION = 1;
	
	/**
	 * CoAP option has a length not extended value first.
	 */
	public final static int MAX_OPTION_LENGTH_NOT_EXTENDED = 12;
	
	/**
	 * CoAP option has a delta not extended value first.
	 */
	public final static int MAX_OPTION_DELTA_NOT_EXTENDED = 12;
	
	/**
	 * Extended value for the delta when they are encoded on 8bit.
	 */
	public final static int OPTION_DELTA_ONE_BYTE_EXTENDED = 13;
	
	/**
	 * Extended value for the length when they are encoded on 8bit.
	 */
	public final static int OPTION_LENGTH_ONE_BYTE_EXTENDED = 13;
	
	/**
	 * Extended value for the delta when they are encoded on 16bit.
	 */
	public final static int OPTION_DELTA_TWO_BYTES_EXTENDED = 14;
	
	/**
	 * Extended value for the length when they are encoded on 16bit.
	 */
	public final static int OPTION_LENGTH_TWO_BYTES_EXTENDED = 14;
	
	/**
	 * With a nibble of 14, the delta is sent in the next two bytes minus 269 (13 + 256), so a
	 * delta of 300 goes out as 31. The one-byte form (nibble 13) subtracts 13 and reaches at most
	 * 13 + 255 = 268.
	 */
	public final static int OPTION_DELTA_TWO_BYTES_EXTENDED_MINUS_VALUE = 269;
	
	/**
	 * Option lengths use the same 269 offset in the two-byte form.
	 */
	public final static int OPTION_LENGTH_TWO_BYTES_EXTENDED_MINUS_VALUE = 269;
	
	/**
	 * Maximum delta value when it is encoded on 8bit.
	 */
	public final static int MAX_OPTION_DELTA_ONE_BYTE_EXTENDED = 268;
	
	/**
	 * Maximum length value when it is encoded on 8bit.
	 */
	public final static int MAX_OPTION_LENGTH_ONE_BYTE_EXTENDED = 268;
	
	/**
	 * Maximum delta value when it is encoded on 16bit.
	 */
	public final static int MAX_OPTION_DELTA_TWO_BYTES_EXTENDED = 65548;
	
	/**
	 * Maximum length value when it is encoded on 16bit.
	 */
	public final static int MAX_OPTION_LENGTH_TWO_BYTES_EXTENDED = 65548;
	
	/**
	 * Marker for the end of a list of options and the beginning of a message payload.
	 */
	public final static byte PAYLOAD_MARKER = (byte) 0xFF;


	/**
	 * 10e3 is 10000. The transmit span below is 10000 * (2^3 - 1) * ACK_RANDOM_FACTOR, which gives
	 * 105000 for a factor of 1.5. The factor is drawn once at class load, so TIMEOUT and the span
	 * stay fixed for the run.
	 */
	public static final double ACK_TIMEOUT = 10e3;

	public static final long MAX_RETRANSMIT = 3;

	/* Random factor between 1.00 and 1.99. */
	public static final double ACK_RANDOM_FACTOR = 1 + new Random().nextInt(100)/100.0;
	/*! Total transmission time before Rst or Confirmable timeout. */
	public static final long TIMEOUT = (long) (ACK_TIMEOUT * ACK_RANDOM_FACTOR);


	/*! The maximum time from the first transmission of a Confirmable message to its last retransmission */
    public final static double MAX_TRANSMIT_SPAN =
    		ACK_TIMEOUT * (Math.pow(2.0,MAX_RETRANSMIT)-1) * ACK_RANDOM_FACTOR;


	/*! The upper bound on transmission time of CoAP message. */
	public final static double MAX_LATENCY = 1800.0;
	/*! The time to process a CoAP message and stand ready for retransmission if needed. */
	public final static double PROCESSING_DELAY = 0;
	
	/*! The maximum time a CoAP message will stay in a network before becoming useless. */
	public final static double EXCHANGE_LIFETIME = MAX_TRANSMIT_SPAN + 2 * MAX_LATENCY + PROCESSING_DELAY;
	
	/**
	 * This generator state is guarded by the synchronized getters below. mid stays null until the
	 * first getMid call.
	 */
	private static MID mid = null;
	private static boolean mid_init = false;
	private static byte[] token = new byte[8];
	private static boolean	token_init = false;
	private static final SecureRandom tokenRandom = new SecureRandom();
	
	/**
	 * Gets next mid
	 * 
	 * @return the next mid (unsigned integer)
	 */
	public static synchronized MID getMid() {
		if (!mid_init) { // if mid not initialized
			mid_init = true;
			// Generate random mid
			int random = 0;
			// The loop keeps only draws in 1 to 65534 and makes a new Random on every pass. Most
			// draws over the full int range are rejected.
			do {
				random = new Random().nextInt();
			} while (random > 65534 || random < 1);
			
			// Convert random to string
			String rdm = "" + random;
			mid = new MID(rdm);
		} else {
			// Increment mid
			mid = mid.increment();
		}
		// increment mutates mid in place, so a copy is returned. MIDs already handed out are not
		// changed by later calls.
		return new MID(mid);
	}
	
	public static synchronized byte[] getToken() {
		token_init = true;
		// Generate random token
		byte[] next = new byte[8];
		// Each call draws a fresh 8-byte token (MAX_TOKEN_LENGTH) from SecureRandom, so successive
		// tokens are unrelated.
		tokenRandom.nextBytes(next);
		token = next;

		// The clone keeps callers from altering the stored token array.
		return (token.clone());
	}	
	
	private static byte[] tokenIncrement() {
        BigInteger bigi = new BigInteger(token);
        bigi = bigi.add(BigInteger.ONE);
        
        return(bigi.toByteArray());
	}
}
