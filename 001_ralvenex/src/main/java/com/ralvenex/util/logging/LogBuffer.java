/*
 * Collects java.util.logging records in one in-memory buffer and can also stream them to a single
 * TCP client. publish() stores records and raises the warning and error flags only when
 * Config.isDebug() is true. It then wakes a daemon notifier thread, which calls every registered
 * LogBufferListener. Records go to the remote logger whether or not debug is on. The remote side
 * is a daemon thread that accepts one client at a time on a fixed port. It writes each published
 * record as a '[date] [level] message' line, the format that RemoteLogListener parses.
 */
package com.ralvenex.util.logging;

import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Class managing logging data coming from the logging framework java.util.logging
 * 
 * 
 */
public class LogBuffer extends Handler {

	/**
	 * Fixed TCP port for the remote log server; if the port is already bound, the RemoteLogger
	 * constructor fails.
	 */
	private static final int LOG_SERVER_PORT = 35000;

	private static LogBuffer instance = null;

	/**
	 * These flags stay set until clearErrorFlags() or clear() runs, and they are read and written
	 * under the lock on this.
	 */
	private boolean hasErrors;
	private boolean hasWarnings;
	/**
	 * Guarded by its own monitor; the notifier copies it before calling listeners, so listeners
	 * can be added or removed while callbacks run.
	 */
	private Set<LogBufferListener> listeners;
	/**
	 * Records are added only while Config.isDebug() is true.
	 */
	private Vector<LogRecord> logs;
	private LogChangeNotifyer logChangeNotifyer;
	private RemoteLogger remoteLogger;
	/**
	 * Set to true before the server socket is opened, and back to false on disable or when the
	 * port cannot be bound.
	 */
	private boolean remoteLogServerEnabled;

	/**
	 * Creates the buffer on the first call, which also starts its notifier thread.
	 */
	public static LogBuffer getInstance() {
		if (instance == null) {
			instance = new LogBuffer();
		}
		return instance;
	}

	public void enableRemoteLogServer(boolean enable) {
		if (enable) {
			// A second enable while a server already exists does nothing.
			if (remoteLogger == null) {
				publish(new LogRecord(Level.INFO, "Enabling remote logging"));
				Thread thread;
				try {
					remoteLogServerEnabled = true;
					remoteLogger = new RemoteLogger();
					thread = new Thread(remoteLogger, "RemoteLogServerThread");
					// The thread is a daemon, so its blocking accept() does not keep the JVM
					// alive.
					thread.setDaemon(true);
					thread.start();
				} catch (IOException e) {
					// By the time this catch runs, the RemoteLogger constructor has already reset
					// remoteLogServerEnabled and published its own message.
					publish(new LogRecord(Level.INFO, "Unable to initialize remote logging framework"));
				}
			}
		} else {
			disableRemoteLogServer();
		}
	}

	public void disableRemoteLogServer() {
		if (remoteLogger != null) {
			remoteLogServerEnabled = false;
			// This is published before close(), while remoteLogger is still set, so the connected
			// client receives this line too.
			publish(new LogRecord(Level.INFO, "Disabling remote logging"));
			remoteLogger.close();
			// Clearing the field lets a later enable start a new server.
			remoteLogger = null;
		}
	}

	private LogBuffer() {
		hasErrors = false;
		hasWarnings = false;
		listeners = new HashSet<LogBufferListener>();
		logs = new Vector<LogRecord>();
		logChangeNotifyer = new LogChangeNotifyer();

		// Create and run the change notifier thread as a daemon
		Tools.createAndStartDaemonThread(logChangeNotifyer, "LogChangeNotifyThread");
	}

	public void addListener(LogBufferListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(LogBufferListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void close() throws SecurityException {
		// Not used
	}

	public void flush() {
		// Not used
	}

	public void publish(LogRecord record) {
		// In non-debug mode nothing is kept locally and listeners are not woken, but the record
		// still goes to a remote client below.
		if (Config.isDebug()) {
			synchronized (this) {
				// Levels are compared by identity, so only the standard WARNING and SEVERE objects
				// set the flags; INFO, FINE and the PdmLog levels do not.
				if (record.getLevel() == Level.WARNING) {
					hasWarnings = true;
				} else if (record.getLevel() == Level.SEVERE) {
					hasErrors = true;
				}
				logs.add(record);
			}
			// Runs outside the lock; the notifier thread makes the listener calls, so publish does
			// not wait on listener work.
			fireChange();
		}

		if (remoteLogger != null) {
			remoteLogger.remotePublish(record);
		}
	}

	/**
	 * Resets both flags but keeps the stored records; clear() drops both flags and records.
	 */
	public void clearErrorFlags() {
		synchronized (this) {
			hasWarnings = false;
			hasErrors = false;
		}
		fireChange();
	}

	public boolean hasWarnings() {
		boolean value = false;
		synchronized (this) {
			value = hasWarnings;
		}
		return value;
	}

	public boolean hasErrors() {
		boolean value = false;
		synchronized (this) {
			value = hasErrors;
		}
		return value;
	}

	private void fireChange() {
		logChangeNotifyer.fireChange();
	}

	/**
	 * Returns a snapshot array; locking the Vector keeps size() and toArray() consistent with each
	 * other, and an empty buffer gives a zero-length array.
	 */
	public LogRecord[] getRecords() {
		LogRecord[] records = null;
		synchronized (logs) {
			records = logs.toArray(new LogRecord[logs.size()]);
		}
		return records;
	}

	public void clear() {
		synchronized (this) {
			hasErrors = false;
			hasWarnings = false;
			logs.clear();
		}
		fireChange();
	}

	/**
	 * Single-client server. run() accepts a connection, sends a banner, then blocks reading from
	 * the client. Meanwhile publish() on other threads writes records to the client through
	 * output. When the client leaves, the loop accepts the next one.
	 */
	private class RemoteLogger implements Runnable {
		private ServerSocket serverSocket;
		private Socket clientSocket;

		private PrintStream output;
		private DataInputStream input;
		private boolean stop;
		private SimpleDateFormat dateFormat;

		public RemoteLogger() throws IOException {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

			try {
				serverSocket = new ServerSocket(LOG_SERVER_PORT);
			} catch (IOException e) {
				publish(new LogRecord(Level.INFO, "Unable to start remote logging"));
				remoteLogServerEnabled = false;
				throw new IOException("Unable to open port");
			}
		}

		@Override
		public void run() {
			// serverSocket is null after close(), so a thread started on a closed logger returns
			// at once.
			if (serverSocket == null) {
				return;
			}

			while (!stop) {
				try {
					// Blocks until a client connects; close() from another thread closes the
					// socket, which makes accept() throw, and the loop then sees stop.
					clientSocket = serverSocket.accept();
					publish(new LogRecord(Level.INFO, "Connecting remote log listener from: "
							+ clientSocket.getInetAddress()));

					output = new PrintStream(clientSocket.getOutputStream());
					input = new DataInputStream(clientSocket.getInputStream());
					output.println("-------------------------------------------------------------------------");
					output.println("-- Welcome to PDM remote logging facility. Press <Enter> to disconnect --");
					output.println("-------------------------------------------------------------------------");
					output.println("");
					int ch;
					while (!stop) {
						// Wait for user to close connection
						ch = input.read();
						// A carriage return from the client or the end of the stream (-1) ends the
						// session.
						if (ch == (int) '\r' || ch < 0) {
							break;
						}
					}
					disconnectClient();
				} catch (IOException e) {
					publish(new LogRecord(Level.INFO, "I/O exception during remote logging"));
				}
			}
			publish(new LogRecord(Level.FINE, "Remote logging: Fell out of thread"));
			// Repeats the shutdown when the loop ends; disconnectClient and the null check on
			// serverSocket make a second close() a no-op.
			close();
		}

		/**
		 * Close errors are ignored, and the fields are nulled in finally, so remotePublish stops
		 * writing once output is null.
		 */
		private void disconnectClient() {
			publish(new LogRecord(Level.INFO, "Disconnecting remote log listener"));
			try {
				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}

				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (IOException e) {
			} finally {
				input = null;
				output = null;
				clientSocket = null;
			}
		}

		/**
		 * Produces lines like '[yyyy-MM-dd HH:mm:ss.SSS] [WARNING] text', with the date pattern
		 * and bracket order that RemoteLogListener.parseData reads; a thrown exception's message
		 * goes on a second line without brackets.
		 */
		private String formatRecord(LogRecord record) {
			// [Date] [Level] Message
			String date = dateFormat.format(new Date(record.getMillis()));
			StringBuilder sb = new StringBuilder();
			sb.append(bracket(date));
			sb.append(" ");
			sb.append(bracket(record.getLevel().toString()));
			sb.append(" ");
			sb.append(record.getMessage());

			if (record.getThrown() != null) {
				sb.append("\n");
				sb.append(record.getThrown().getMessage());
			}

			return sb.toString();
		}

		private String bracket(String text) {
			return "[" + text + "]";
		}

		/**
		 * Called from publish on the logging thread; with no client connected, output is null and
		 * the record is dropped.
		 */
		public void remotePublish(LogRecord record) {
			if (output != null) {
				output.println(formatRecord(record));
			}
		}

		/**
		 * Sets stop before closing the server socket, so the accept loop in run() ends instead of
		 * waiting for another client.
		 */
		private void close() {
			disconnectClient();

			stop = true;

			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
			} finally {
				serverSocket = null;
			}
		}

	}

	/**
	 * Inner thread class for notifying listeners asynchronously of changes to the LogBuffer
	 */
	private class LogChangeNotifyer implements Runnable {
		/**
		 * run() waits on this object and fireChange() notifies it, each holding its lock as
		 * Object.wait and notifyAll require.
		 */
		public final Object monitor = new Object();

		public void run() {
			while (true) {

				// Wait for a change to occur
				synchronized (monitor) {
					try {
						// An interrupt also ends the wait, and listeners are then notified just as
						// for a change.
						monitor.wait();
					} catch (InterruptedException e) {
					}
				}
				// Do the notification
				notifyChange();
			}
		}

		/**
		 * Notify all listeners
		 */
		private void notifyChange() {
			// Copies the set under its lock and calls listeners outside it, so a slow listener
			// does not block addListener or removeListener.
			LogBufferListener[] candidates = null;
			synchronized (listeners) {
				candidates = listeners.toArray(new LogBufferListener[listeners.size()]);
			}
			for (LogBufferListener listener : candidates) {
				listener.bufferChanged();
			}
		}

		public void fireChange() {
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}

	}

	/**
	 * True from enableRemoteLogServer until disable or a failed port bind; RemoteLogListener
	 * checks it to refuse local hosts while this server runs.
	 */
	public boolean isLogServerActive() {
		return this.remoteLogServerEnabled;
	}

}
