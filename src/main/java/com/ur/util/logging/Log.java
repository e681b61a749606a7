package com.ur.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages through java.util.logging.
 */
public class Log {

	/**
	 * Named after this class, so handlers added to "com.ur.util.logging.Log" receive every message
	 * logged here.
	 */
	private static final Logger LOGGER = Logger.getLogger(Log.class.getName());

	/**
	 * Logs a message at error level.
	 * @param message the message
	 */
	public static void error(String message) {
		LOGGER.severe(message);
	}

	/**
	 * Logs a message at error level with the stack trace of a throwable.
	 * @param message the message
	 * @param throwable the cause
	 */
	public static void error(String message, Throwable throwable) {
		// The throwable is kept in the record, where handlers read it through getThrown.
		LOGGER.log(Level.SEVERE, message, throwable);
	}
}
