package org.jalnetro.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to parameter the logger, the default behavior of the logger is to log all the messages.
 * 
 */
public class BoapLogger {

	public static final Logger BOAP_LOGGER = Logger.getLogger(BoapLogger.class
			.getPackage().getName());

	public static void init() {
		setLevel(Level.ALL);
	}

	/**
	 * This function is used to set the log level of the root handler and of the logger.
	 * 
	 * @param level
	 *            the desired log level
	 */
	public static void setLevel(Level level) {
		// Uses the first handler of the root logger, so the root logger needs at least one
		// handler. The handler's level must be lowered too, or it drops records that this logger
		// lets through.
		Logger.getLogger("").getHandlers()[0].setLevel(level);
		BOAP_LOGGER.setLevel(level);
		BOAP_LOGGER.info("Logger log " + level.toString());
	}

}
