/*
 * Defines four extra logging levels, plus static helpers that log through a java.util.logging
 * Logger named after the caller's runtime class. Each helper prefixes the message with the current
 * thread's name. The level values 150 to 250 sit below the standard FINEST (300). So these levels
 * are published only by loggers and handlers set to a lower threshold, such as ALL.
 */
package com.ralvenex.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for all PDM logging.
 * 
 * 
 */

public class PdmLog extends Level {
	private static final long serialVersionUID = 3815621935507090017L;

	/**
	 * Shows close / open of sockets
	 */
	public static final Level SOCKET_TRACE = new PdmLog("SOCKET_TRACE", 150);

	/**
	 * Shows socket communication
	 */
	public static final Level SOCKET = new PdmLog("SOCKET", 200);

	/**
	 * Shows when entering and exiting functions
	 */
	public static final Level FUNCTION_TRACE = new PdmLog("FUNCTION_TRACE", 210);
	
	/**
	 * XML parsing
	 */
	public static final Level XML_PARSE = new PdmLog("XML_PARSE", 250);
	
	/**
	 * Public, unlike Level's protected constructor, so code outside this class can create levels.
	 */
	public PdmLog(String name, int value) {
		super(name, value);
	}

	/**
	 * caller must not be null, since getClass() on null throws NullPointerException; the same
	 * holds for each helper below.
	 */
	public static void info(Object caller, String msg) {
		Logger.getLogger(caller.getClass().getName()).log(Level.INFO, getLogMessage(msg));
	}

	public static void fine(Object caller, String msg) {
		Logger.getLogger(caller.getClass().getName()).log(Level.FINE, getLogMessage(msg));
	}
	
	public static void finer(Object caller, String msg) {
		Logger.getLogger(caller.getClass().getName()).log(Level.FINER, getLogMessage(msg));
	}

	public static void finest(Object caller, String msg) {
		Logger.getLogger(caller.getClass().getName()).log(Level.FINEST, getLogMessage(msg));
	}
	
	public static void log(Object caller, Level logLevel, String msg) {
		Logger.getLogger(caller.getClass().getName()).log(logLevel, getLogMessage(msg));
	}
	
	/**
	 * For msg 'Connected' logged on the thread named main, this gives 'main: Connected'.
	 */
	private static String getLogMessage(String msg) {
		return Thread.currentThread().getName() + ": " + msg;
	}
}
