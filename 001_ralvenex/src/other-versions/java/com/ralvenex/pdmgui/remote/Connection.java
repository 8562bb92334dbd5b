/*
 * Maintains one socket to a server, using daemon threads. A writer drains sendQueue onto the
 * socket, a reader turns the input stream into Message objects, and one long-lived dispatcher
 * delivers those messages and connection-state changes to listeners in the order they were posted.
 * Each reader and writer captures the socket that was current when it was created, and stops once
 * the shared socket field no longer refers to it. A new connect or a close therefore retires them,
 * helped by the empty array pushed into the queue. send queues nothing until connect succeeds, and
 * destroy ends the dispatcher.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.util.Tools;
import com.ralvenex.util.logging.PdmLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the socket connection to the server and takes care of writing messages to and reading messages from the
 * socket. Received messages and connection state changes are forwarded to the registered listeners.
 */
public class Connection {
	private static Logger logger = Logger.getLogger(Connection.class.getName());
	private static final char MAX_NUMBER_OF_CLIENTS = '1';
	
	public static final int BUFFER_SIZE = 4096;

	/** socket to the server */
	private Socket socket;

	/** port number of the server. */
	private int portNo;

	/** host name of the server. */
	private String hostName;

	/** fifo queue of messages to be sent */
	private LinkedBlockingQueue<byte[]> sendQueue;

	private HandleMessageThread handleMessageThread;

	/**
	 * Set by disconnect so the reader treats the IOException caused by closing the socket as
	 * expected and neither logs nor closes again; the reader clears it.
	 */
	private boolean disconnecting;

	/**
	 * The dispatcher thread starts here and outlives individual connections until destroy stops
	 * it.
	 */
	protected Connection() {
		handleMessageThread = new HandleMessageThread();
		Tools.createAndStartDaemonThread(handleMessageThread, "HandleMessageThread");
	}

	public Connection(String hostName, int portNo) {
		this();
		this.hostName = hostName;
		this.portNo = portNo;
		disconnecting = false;
	}

	/**
	 * The new listener is told the current state at once, on the calling thread; later changes
	 * arrive on the dispatcher thread.
	 */
	public void addListener(ConnectionListener listener) {
		handleMessageThread.addListener(listener);
		listener.connectionStateChanged(socket != null);
	}

	public void removeListener(ConnectionListener listener) {
		handleMessageThread.removeListener(listener);
	}

	public void disconnect() {
		disconnecting = true;
		close();
	}

	/**
	 * stop only sets a flag that is checked after the next event; the false state event posted by
	 * close wakes the dispatcher so it can exit.
	 */
	public void destroy() {
		handleMessageThread.stop();
		disconnect();
	}

	public boolean connect(String hostName, int portNo) {
		if (socket != null) {
			close();
		}
		this.hostName = hostName;
		this.portNo = portNo;
		return connect();
	}

	public boolean connect() {
		return connect(0);
	}

	
	
	/**
	 * timeout is passed to Socket.connect, where 0 means waiting without limit; connect() with no
	 * arguments uses 0.
	 */
	public boolean connect(int timeout) {
		if (socket != null) {
			close();
		}
		boolean connected;
		// The setup runs under the instance lock, so send, isConnected and close wait until both
		// the socket and the queue are in place.
		synchronized (this) {
			try {
				logger.finer("Connecting socket to " + hostName + ":" + portNo);
				socket = new Socket();
				InetSocketAddress saddr = new InetSocketAddress(hostName, portNo);

				socket.connect(saddr, timeout);
				// When the maximum number of clients have been reached (on the server side), the server will just send
				// one byte when accepting the connection.
				char firstByteRead = (char) socket.getInputStream().read();
				logger.finer("First Byte read=" + firstByteRead);
				if (firstByteRead == MAX_NUMBER_OF_CLIENTS) {
					socket.close();
					socket = null;
					logger.info("The maximum number of clients has been reached.");
				} else {

					// Reset so that a later read failure on this new socket is logged and leads to
					// a close.
					disconnecting = false;
					logger.fine("Starting reader thread");
					// The reader is created after socket is assigned, so it captures this socket.
					Tools.createAndStartDaemonThread(new ConnectionReaderTask(), "ConnectionReaderThread");

					logger.fine("Starting writer thread");
					// sendQueue must be assigned before the writer is constructed, because the
					// writer's field initialisers capture both socket and sendQueue.
					sendQueue = new LinkedBlockingQueue<>();
					Tools.createAndStartDaemonThread(new ConnectionWriterTask(), "ConnectionWriterThread");
				}

			} catch (IOException exc) {
				logger.log(Level.FINE, "Could not connect to " + hostName + ": " + exc.getMessage());
				// A failed connect leaves socket null, so connected is false and listeners receive
				// a false state event.
				socket = null;
			}
			connected = socket != null;
		}
		// The event is queued outside the lock; when connect first closed an open socket,
		// listeners get that false event and then this one.
		handleMessageThread.addConnectionStateChange(connected);
		return connected;
	}

	private void close() {


		// Closing the socket makes a blocked reader fail its read; since socket is then null, the
		// reader exits without calling close again.
		try {
			synchronized (this) {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "Could not close connection to " + hostName, ioe);
		}

		synchronized (this) {
			// The queue is emptied, which discards pending unsent data. An empty array is then
			// offered to wake a writer blocked in take, which sees that socket has changed and
			// exits without writing.
			if (sendQueue != null) {
				sendQueue.clear();
				sendQueue.offer(new byte[0]);
				sendQueue = null;
			}
		}
		// A false event is posted on every close, even when no socket was open.
		handleMessageThread.addConnectionStateChange(false);
	}

	public synchronized String getHostName() {
		return hostName;
	}

	public synchronized int getPortNo() {
		return portNo;
	}
	
	public synchronized boolean isConnected() {
		return socket != null;
	}
	
	/**
	 * Enqueues data to be sent to the server.
	 * 
	 * @param data
	 *            data to send
	 */
	public synchronized boolean send(byte[] data) {
		// While disconnected sendQueue is null and nothing can be queued.
		if (data == null || sendQueue == null) {
			return false;
		}
		// The queue is unbounded, so this offer does not wait in practice; false comes only from
		// null data, no connection, or an interrupt.
		try {
			return sendQueue.offer(data, 5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Send failure. Could not add to queue.");
			return false;
		} 
	}

	/**
	 * Runnable whose thread retrieves messages from the send queue and writes them to the socket.
	 */
	class ConnectionWriterTask implements Runnable {
		/**
		 * Captured at construction; comparing these with the live fields is how the loop detects
		 * that close or a new connect has replaced them.
		 */
		private final Socket writeSocket = socket;
		private final LinkedBlockingQueue<byte[]> queue = sendQueue;

		@Override
		public void run() {
			// wait for messages to arrive in the send queue and fetch the first message in the queue
			while (socket == writeSocket) {
				byte[] data = null;
				try {
					if (sendQueue != queue) {
						break;
					}
					data = queue.take();
				} catch (InterruptedException e1) {
					logger.log(Level.SEVERE, "Send thread interrupted", e1);
				}

				// if there is still a socket available when a message has reached head position, then write it to the
				// socket
				if (socket == writeSocket) {
					try {
						writeSocket.getOutputStream().write(data);
					} catch (IOException e) {
						logger.log(Level.INFO, "Send failure. Socket closed", e);
						// A write failure closes the connection, which also ends the reader and
						// notifies listeners of the disconnect.
						close();
					}
				} else {
					logger.log(Level.FINE, "Socket closed");
				}
			}
			logger.fine("Connection Writer terminating");
		}
	}

	private class ConnectionReaderTask implements Runnable {
		private final Socket readSocket = socket;

		@Override
		public void run() {
			while (socket == readSocket) {
				try {
					// read next message
					Message message =new Message(readSocket.getInputStream());
					// Each parsed message goes onto the dispatcher queue, so listeners never run
					// on the reader thread.
					handleMessageThread.addMessage(message);

				} catch (java.io.IOException exc) {
					// A failure after disconnect, or after a new socket replaced this one, is
					// expected and only clears the flag; any other failure is logged and closes
					// the connection.
					if (disconnecting || socket != readSocket) {
						disconnecting = false;
					} else {
						logger.log(Level.INFO, "Socket read failure", exc);
						close();
					}
					break;
				}
			}
			logger.fine("Connection Reader terminating");
		}
	}
	
	/**
	 * One queue carries both Message and Boolean events, so listeners see messages and state
	 * changes in the order they were posted.
	 */
	private static class HandleMessageThread implements Runnable {
		
		private LinkedBlockingQueue<Object> messageQueue;
		private ArrayList<ConnectionListener> listeners;
	
		private boolean stop = false;
		
		public HandleMessageThread() {
			listeners = new ArrayList<ConnectionListener>();
			messageQueue = new LinkedBlockingQueue<>();
		}

		public void addListener(ConnectionListener listener) {
			synchronized (listeners) {
				// Duplicates are ignored, so a listener is notified once per queued event however
				// often it is added.
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}
		
		public void removeListener(ConnectionListener listener) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}

		@Override
		public void run() {
			// stop is only checked between events, so the thread stays blocked in take until
			// something is queued after stop is called.
			while (!stop) {
				Object event = null;
				try {				
					event = messageQueue.take();
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "Interrupted while waiting for available message");
				}
				// An interrupted take leaves event null, which matches neither type and is
				// skipped.
				if (event instanceof Message) {
					notifyNewMessage((Message)event);
				} else if (event instanceof Boolean) {
					notifyConnectionStateChanged((Boolean)event);
				}
			}
		}
		
		public void stop() {
			stop = true;
		}
		
		public void addMessage(Message message) {
			logger.log(PdmLog.SOCKET_TRACE, "HandleMessageThread: Adding message to queue: " + message.toString());
			messageQueue.add(message);
		}
		
		public void addConnectionStateChange(boolean connected) {
			messageQueue.add(connected);
		}
		
		private void notifyNewMessage(Message message) {
			ConnectionListener[] clone;
			// Listeners are copied under the lock and called outside it, so a callback may add or
			// remove listeners. An exception from one listener is logged and delivery to the rest
			// continues.
			synchronized (listeners) {
				clone = listeners.toArray(new ConnectionListener[listeners.size()]);
			}
			for (ConnectionListener attr : clone) {
				try {
					attr.newData(message);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Uncaught exception in message dispatch: " + e.getMessage(), e);
				}
			}
		}
		
		private void notifyConnectionStateChanged(boolean connected) {
			ConnectionListener[] clone;
			synchronized (listeners) {
				clone = listeners.toArray(new ConnectionListener[listeners.size()]);
			}
			for (ConnectionListener attr : clone) {
				try {
					attr.connectionStateChanged(connected);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Uncaught exception in message dispatch: " + e.getMessage(), e);
				}
			}
		}
	}
}
