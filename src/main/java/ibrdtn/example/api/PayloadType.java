package ibrdtn.example.api;

/**
 * How the payload of the bundles is handed to the handlers: as bytes.
 */
public enum PayloadType {
	/**
	 * The only payload type; each handler receives it in its constructor.
	 */
	BYTE
}
