package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.constants.CommunicationConstants;
import com.ralvenex.pdmgui.remote.encryption.CryptoModule;
import com.ralvenex.pdmgui.remote.encryption.CryptoModuleAES;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;
import com.ralvenex.util.logging.PdmLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Message box. The MessageBox takes care of handling Jobs (pairs of a Request and message listener object). 
 */
public class MessageBox implements ConnectionListener {
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(MessageBox.class.getName());

	/** The next request number. */
	private int requestNoSeries = 0;
	
	/** The listeners that subscribe specific types of messages (that has no corresponding request). */
	private Map<ActivityConstants, ArrayList<MessageListener>> subscriptionListeners;
	
	/** The listeners for changes on pending requests. */
	private List<MessageBoxStatusListener> statusListeners;
	
	/** The pending requests. */
	private Map<Integer, Job> requests; // RequestId is key
	
	/** The connection. */
	private Connection connection;
	
	/** The factory for creating responses. */
	private ResponseFactory responseFactory;
	
	/** The thread-safe job queue. All requests will be waiting here prior to sending */
	private LinkedBlockingQueue<Job> jobQueue;
	
	/** The crypto module used when encrypting and decrypting data. */
	private CryptoModule cryptoModule;
		
	/**
	 * Constructor.
	 *
	 * @param connection The Connection object 
	 */
	public MessageBox(Connection connection) {
		super();
		
		this.connection = connection;
		subscriptionListeners = new HashMap<ActivityConstants, ArrayList<MessageListener>>();
		statusListeners = new ArrayList<MessageBoxStatusListener>(23);
		// Pending requests are reached from the sender thread and from incoming-data callbacks, so
		// the map is synchronized.
		requests = Collections.synchronizedMap(new HashMap<Integer, Job>(23));
		responseFactory = new ResponseFactory();
		cryptoModule = new CryptoModuleAES();
		
		jobQueue = new LinkedBlockingQueue<Job>();
		// The daemon sender thread drains jobQueue, so requests are sent one at a time in queue
		// order.
		Tools.createAndStartDaemonThread(new SendMessageThread(), "SendMessageThread");
				
		// Registering last means newData and connectionStateChanged are only called once all
		// fields are set.
		connection.addListener(this);
	}
	
	/**
	 * Adds the status listener.
	 *
	 * @param listener the listener
	 */
	public void addStatusListener(MessageBoxStatusListener listener) {
		synchronized (statusListeners) {
			if (!statusListeners.contains(listener)) {
				statusListeners.add(listener);
			}
		}
	}

	/**
	 * Removes the status listener.
	 *
	 * @param listener the listener
	 */
	public void removeStatusListener(MessageBoxStatusListener listener) {
		synchronized (statusListeners) {
			if (statusListeners.contains(listener)) {
				statusListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Adds the activity subscriber.
	 *
	 * @param activityID the activity id
	 * @param listener the listener
	 */
	public void addActivitySubscriber(ActivityConstants activityID, MessageListener listener) {
		synchronized (subscriptionListeners) {
			if (!subscriptionListeners.containsKey(activityID)) {
				subscriptionListeners.put(activityID, new ArrayList<MessageListener>());
			}
			
			subscriptionListeners.get(activityID).add(listener);
		}
	}
	
	/**
	 * Gets the next page id. The pageId is a unique id of the communication channel that
	 * the GUI has with the PDM
	 *
	 * @return The next page number
	 */
	private int getRequestId() {
		synchronized (this) {
			// Ids run 1 to 10000 and then wrap to 1, so an id can repeat once 10000 further
			// requests have been sent.
			++requestNoSeries;
			if (requestNoSeries > 10000) {
				requestNoSeries = 1;
			}
		}
		return requestNoSeries;
	}

	/**
	 * Sends a request by putting the job in the job queue.
	 *
	 * @param job the job
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendRequest(Job job) throws IOException {
		// The queue is unbounded, so offer fails only in the case the queue itself rejects the
		// job.
		if (!jobQueue.offer(job)) {
			throw new IOException("Unable to process job. Queue full.");
		}
	}
	
	/**
	 * The thread for sending messages.
	 */
	private class SendMessageThread implements Runnable {

		@Override
		public void run() {
			// Every exception, including OutOfMemoryError, is logged and the loop goes on, so one
			// failed job does not stop later sends.
			while (true) {
				try {
					
					Job job = jobQueue.take();
					synchronized (this) {
						sendRequest(job);
						
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Unable to send message: IO Exception", e);
					// TODO status update
				} catch (java.lang.OutOfMemoryError e) {
					logger.log(Level.SEVERE, "Unable to create message: OutOfMemoryError", e);
					// TODO
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "Unable to send message: InterruptedException", e);
					// TODO status update
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to send message. Unknown exception", e);
				}
			}
		}
		
		/**
		 * Sends a request (Creates a Message object and sends data)
		 *
		 * @param job the job
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		public void sendRequest(Job job) throws IOException {
			if (!connection.isConnected()) {
				// The listener is told of the failure before the exception is thrown, because the
				// run loop only logs it.
				job.getListener().requestFailed(new AbstractResponse("Send request failure, not connected.") {
					@Override
					public void parseXml(Element documentElement) {
					}
				});
				throw new IOException("Send request failure, not connected.");
			}
			
			AbstractRequest request = job.getRequest();
			
			request.setPageId(getRequestId());
			request.setGroupId("1111");	// TODO add constants
			
			if (request.getActivityId() != ActivityConstants.PING) {
				logger.finest("Request: " + request.toString());
			}
			// The job is registered before sending so a fast response can find it; a failed send
			// removes it again.
			requests.put(request.getPageId(), job);
			
			Message message = new Message();
						
			if (Config.isSet(SystemSetting.USE_ENCRYPTION)) {
				message.setContentEncryption(Message.GuiCommEncryption.AES);
				synchronized (cryptoModule) {
					message.setBody(cryptoModule.encrypt(request.getRequestString()));
				}
			} else {
				message.setBody(request.getRequestString().getBytes(CommunicationConstants.CHARACTER_ENCODING));
			}

			if (request.hasFileDataStream()) {
				message.setAttachmentEncryption(Message.GuiCommEncryption.NONE);
				message.setAttachment(request.getFileDataStream(), request.getFileDataLength());
			}
			try {
				sendMessage(message);
			} catch (IOException e) {
				requests.remove(request.getPageId());
				job.getListener().requestFailed(new AbstractResponse("Send request failure.") {
					@Override
					public void parseXml(Element documentElement) {
					}
				});
				throw e;
			}
			
			for (MessageBoxStatusListener listener : statusListeners) {
				listener.statusChanged();
			}
		}

		/**
		 * Send message to the remote host.
		 *
		 * @param message the message
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		private synchronized void sendMessage(Message message) throws IOException {
			logger.log(PdmLog.SOCKET_TRACE, "--> Starting message transmission");
			
			int read = -1;
			InputStream inStream = message.getDataStream();

			int count = 0;
			int totalBytes = 0;
			byte[] buffer = new byte[0x1000];
			byte[] sentBuffer;
			// The stream is copied into 4 KiB chunks; each full chunk is sent at once and a fresh
			// buffer is used for the next.
			while ((read = inStream.read()) >=0 ) {
				buffer[count++] = (byte) read;
				
				if (count == buffer.length) {
					sendData(buffer);
					totalBytes += buffer.length;
					logger.log(PdmLog.SOCKET_TRACE, "Bytes sent: " + totalBytes);
					buffer = new byte[0x1000];
					count = 0;
				}
			}
			inStream.close();
			
			// The last, partly filled chunk is trimmed before sending; when the data fills whole
			// chunks this sends an empty array.
			sentBuffer = prune(buffer, count);
			sendData(sentBuffer);
			totalBytes += sentBuffer.length;
			logger.log(PdmLog.SOCKET_TRACE, "<-- Total message length: " + totalBytes + " bytes");
		}
		
		/**
		 * Removes unused bytes from the end of the given buffer.
		 *
		 * @param buffer the buffer
		 * @param endIndex the last used element in the buffer
		 * @return the byte[]
		 */
		private byte[] prune(byte [] buffer, int endIndex){
			int bufferLength = buffer.length;

			if (bufferLength == endIndex){
				return buffer;
			}

			byte[] pruned = new byte[endIndex];
			System.arraycopy(buffer, 0, pruned, 0, endIndex);

			return pruned;
		}

		private void sendData(byte[] sentBuffer) throws IOException {
			if (!connection.send(sentBuffer)) {
				throw new IOException("Send request failure, not connected.");
			}			
		}
	}
	
	@Override
	public void newData(Message message) {
		try {
			String content = "";
			if (message.isContentEncrypted()) {
				synchronized (cryptoModule) {
					content = cryptoModule.decrypt(message.getBody());
				}
			} else {
				content = new String(message.getBody(), CommunicationConstants.CHARACTER_ENCODING);
			}

			AbstractResponse response = responseFactory.create(content);
			ActivityConstants activityId = ActivityConstants.get(response.getActivityId());
			
			// Ping responses are only logged when ping logging is enabled
			if ((activityId != ActivityConstants.PING) || Config.isSet(SystemSetting.LOG_PING)) {
				logger.finest("Response: " + content);
			}
			if (message.hasAttachment()) {
				response.setAttachment(message.getAttachment());
			}
			
			// Matching, dispatch and removal happen under the map lock so a disconnect clear
			// cannot interleave with them.
			synchronized (requests) {
				if (requests.containsKey(response.getRequestId())) {
					Job job = requests.get(response.getRequestId());
					// Any 2xx status counts as success; every other status goes to requestFailed.
					if ((response.getStatus() / 100) == 2) {
						job.getListener().newResponse(response);
					} else {
						job.getListener().requestFailed(response);
					}
					requests.remove(response.getRequestId());
					for (MessageBoxStatusListener listener : statusListeners) {
						listener.statusChanged();
					}
				} else if (subscriptionListeners.containsKey(activityId)) {
					for (MessageListener listener : subscriptionListeners.get(activityId)) {
						listener.newResponse(response);
					}
				}
			}

		} catch (IllegalArgumentException e) {
			logger.log(Level.SEVERE, "Failed to interpret data", e);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "Failed to interpret data", e);
		}
	}

	@Override
	public void connectionStateChanged(boolean connected) {
		if (!connected) {
			// Pending requests are dropped without notifying their listeners when the connection
			// goes down.
			requests.clear();
		}
	}

	/**
	 * Gets the pending jobs.
	 *
	 * @return the pending jobs
	 */
	public ArrayList<Job> getPendingJobs() {
		// A copy is returned so callers can iterate while requests change.
		return new ArrayList<Job>(requests.values());
	}
}
