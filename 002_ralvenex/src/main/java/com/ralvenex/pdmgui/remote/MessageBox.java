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
 *
 * Provides a high level interface to the communication layer
 *
 */
public class MessageBox implements ConnectionListener
{
	/**
	 * Unbounded queue, so offer() in sendRequest only fails if capacity is exceeded; jobs are sent
	 * one at a time by the send thread in arrival order.
	 */
	private LinkedBlockingQueue<Job> jobQueue;
	/**
	 * Jobs sent and awaiting a reply, keyed by page id; replies whose request id is not here go to
	 * activity subscribers instead.
	 */
	private Map<Integer, Job> 		 requests;
	private Map<ActivityConstants, ArrayList<MessageListener>> subscriptionListeners;
	private List<MessageBoxStatusListener> statusListeners;

	private Connection 		  connection;
	private int 			  requestNoSeries = 0;
	private ResponseFactory   responseFactory;
	private CryptoModule      cryptoModule;
    /**
     * Starts at -1, so any file upload is rejected until a PING reply has reported the server's
     * disk space.
     */
    private long              freeSpaceOnServer = -1;

	private static Logger logger = Logger.getLogger(MessageBox.class.getName());

	/**
	 * Send thread class
	 *
	 */
	private class SendMessageThread implements Runnable
	{
		@Override
		public void run()
		{
			// Loops for the life of the process; every failure is logged and the thread goes on to
			// the next job.
			while(true)
			{
				try
				{
					Job job = jobQueue.take();
					// Locks the Runnable itself, not the MessageBox, so this does not exclude
					// getRequestId.
					synchronized(this)
					{
						sendRequest(job);
					}
				}
				catch(IOException e)
				{
					logger.log(Level.SEVERE, "Unable to send message: IO Exception", e);
				}
				catch(OutOfMemoryError e)
				{
					logger.log(Level.SEVERE, "Unable to create message: OutOfMemoryError", e);
				}
				catch (InterruptedException e)
				{
					logger.log(Level.SEVERE, "Unable to send message: InterruptedException", e);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Unable to send message. Unknown exception", e);
				}
			}
		}

		public void sendRequest(Job job) throws IOException
		{
			if(!connection.isConnected())
			{
				// The listener is told of the failure before the exception is thrown, so callers
				// need not wait for a reply that will never come.
				job.getListener().requestFailed(new AbstractResponse("Send request failure, not connected.")
				{
					@Override
					public void parseXml(Element element) {}
				});
				throw new IOException("Send request failure, not connected.");
			}

			AbstractRequest request;
			request = job.getRequest();
			// A fresh id is given at send time, not at queue time, so the id matches the entry
			// registered in requests.
			request.setPageId(getRequestId());
			request.setGroupId("1111");

			if(request.getActivityId() != ActivityConstants.PING)
			{
				logger.finest("Request: " + request.toString());
			}

			// Registered before sending so a fast reply can find its job; removed again below if
			// the send fails.
			requests.put(request.getPageId(), job);

			Message message = new Message();
			try {


			if (Config.isSet(SystemSetting.USE_ENCRYPTION))
			{
				message.setContentEncryption(Message.GuiCommEncryption.AES);
				// The crypto module is shared with newData on the receiving side, hence the lock
				// around each use.
				synchronized(cryptoModule)
				{
					message.setBody(cryptoModule.encrypt(request.getRequestString()));
				}
			}
			else
			{
				message.setBody(request.getRequestString().getBytes(CommunicationConstants.CHARACTER_ENCODING));
			}

			if (request.hasFileDataStream())
			{
				// Only the body is encrypted; file attachments always go unencrypted.
				message.setAttachmentEncryption(Message.GuiCommEncryption.NONE);
				message.setAttachment(request.getFileDataStream(), request.getFileDataLength());
			}

				sendMessage(message);
			} catch(IOException e) {
                requests.remove(request.getPageId());
                notifyFailed(job, "Send request failure.");
                throw e;
            }
			// Listeners are told after a successful send so the pending job count they read
			// includes this job.
			for(MessageBoxStatusListener listener : statusListeners)
			{
				listener.statusChanged();
			}
		}

        /**
         * Sends a message over the connection in blocks of 4096 bytes
         * @param message message to be sent
         * @throws IOException thrown if the connection becomes unavailable during
         * transmission
         */
		private synchronized void sendMessage(Message message) throws IOException
		{
			logger.log(PdmLog.SOCKET_TRACE, "--> Starting message transmission");
			InputStream in = message.getDataStream();

			int total = 0;
			int length = 0;
			int bytesRead;
			byte[] buf = new byte[4096];

			// Fills the buffer fully before sending, so every block but the last is exactly 4096
			// bytes even when read() returns short counts.
			while ((bytesRead = in.read(buf, total, buf.length - total)) != -1)
			{
				total += bytesRead;

				if (total == buf.length)
				{
					sendData(buf);
					length += total;
					total = 0;
					// A new buffer is allocated instead of reusing it, since the sent array is
					// handed to the connection.
					buf = new byte[4096];
				}
			}

			if(total > 0)
			{
				// Sends only the bytes read; e.g. a 10000-byte message goes as 4096, 4096 and
				// 1808.
				sendData(prune(buf, total));
				length += total;
			}

			in.close();
			logger.log(PdmLog.SOCKET_TRACE, "<-- Total message length: " + length + " bytes");
		}

		private void notifyFailed(Job job, String text)
		{
			job.getListener().requestFailed(new AbstractResponse(text)
			{
				@Override
				public void parseXml(Element element) {}
			});
		}

		/**
		 * Returns the same array when it is already full, or a copy of the first length bytes
		 * otherwise.
		 */
		private byte[] prune(byte[] buf, int length)
		{
			if(buf.length == length)
			{
				return buf;
			}
			else
			{
				byte[] b = new byte[length];
				System.arraycopy(buf, 0, b, 0, length);
				return b;
			}
		}

        /**
         * Sends the provided data block to the network
         * @param buf the data to send
         * @throws IOException
         */
		private void sendData(byte[] buf) throws IOException
		{
			if(!connection.send(buf))
			{
				throw new IOException("Send request failure, not connected.");
			}
		}
	}

	/**
	 * Constructor
	 * @param connection connection that is to be used by the messagebox
	 */
	public MessageBox(Connection connection)
	{
		this.connection = connection;
		this.subscriptionListeners = new HashMap<ActivityConstants, ArrayList<MessageListener>>();
		this.statusListeners = new ArrayList<MessageBoxStatusListener>(23);
		this.requests = Collections.synchronizedMap(new HashMap<Integer, Job>(23));
		responseFactory = new ResponseFactory();
		cryptoModule = new CryptoModuleAES();
		jobQueue = new LinkedBlockingQueue<Job>();
		// The send thread is a daemon, so it does not keep the application alive on exit.
		Tools.createAndStartDaemonThread(new SendMessageThread(), "SendMessageThread");
		this.connection.addListener(this);
	}

	/**
	 * Add a listener that is to be notified when a new status/connection change is
	 * detected
	 * @param listener
	 */
	public void addStatusListener(MessageBoxStatusListener listener)
	{
		synchronized(statusListeners)
		{
			if(!statusListeners.contains(listener))
			{
				statusListeners.add(listener);
			}
		}
	}

	/**
	 * Remove status listener
	 * @param listener
	 */
	public void removeStatusListener(MessageBoxStatusListener listener)
	{
		synchronized(statusListeners)
		{
			if(statusListeners.contains(listener))
			{
				statusListeners.remove(listener);
			}
		}
	}

	/**
	 * Adds a listener to activity events. If the GUI application needs
	 * to be informed on the activity life cycle of fail state, it can be
	 * registered via this method.
	 *
	 * @param activity value specified in the message structure Activity class constants
	 * @param subscriber subscriber or listener
	 */
	public void addActivitySubscriber(ActivityConstants activity, MessageListener subscriber)
	{
		// The list for an activity is created on first use; the same subscriber added twice is
		// notified twice.
		synchronized(subscriptionListeners)
		{
			if(!subscriptionListeners.containsKey(activity))
			{
				subscriptionListeners.put(activity, new ArrayList<MessageListener>());
			}
			subscriptionListeners.get(activity).add(subscriber);
		}
	}

	/**
	 * Removes a registered listener from the subscription list
	 * @param activity value specified in the message structure Activity class constants
	 * @param subscriber subscriber or listener
	 */
	public void removeActivitySubscriber(ActivityConstants activity, MessageListener subscriber)
	{
		synchronized(subscriptionListeners)
		{
			if(!subscriptionListeners.containsKey(activity)) return;

			subscriptionListeners.get(activity).remove(subscriber);
		}
	}

	/**
	 * Produces a new request ID
	 * @return a request ID number
	 */
	private int getRequestId()
	{
		// Ids cycle from 1 to 10000, so an id is only reused after 10000 sends.
		synchronized(this)
		{
			requestNoSeries++;
			if(requestNoSeries> 10000)
			{
				requestNoSeries = 1;
			}
		}
		// Read outside the lock, so a concurrent call could make both callers see the same value.
		return requestNoSeries;
	}
	
	/**
	 * Queues a request to the PDM server. The failure of the operation is
	 * indicated by an exception.
	 * @param job connection request
	 * @throws IOException thrown if the job cannot be queued
	 */
	public void sendRequest(Job job) throws IOException
	{
		// If a file is to be transmitted, check that the server has enough space.
		// If it does not, abort the request and call the failure handler of the listener
		if(job.getRequest().hasFileDataStream() && job.getRequest().getFileDataLength() > freeSpaceOnServer)
		{
			job.getRequest().getFileDataStream().close();
			job.getRequest().setFileDataStream(null, 0);

			AbstractResponse response = new AbstractResponse(job.getRequest(),
					409,
					"Send request failure, not enough free disk space available.")
			{
				@Override
				public void parseXml(Element element) {}
			};
			job.getListener().requestFailed(response);
			return;
		}
		
		if(!jobQueue.offer(job))
		{
			throw new IOException("Unable to process job. Queue full.");
		}
	}
	
	@Override
	public void newData(Message message)
	{
		try
		{
			String xml = "";
			if (message.isContentEncrypted())
			{
				synchronized(cryptoModule)
				{
					xml = cryptoModule.decrypt(message.getBody());
				}
			}
			else
			{
				xml = new String(message.getBody(), CommunicationConstants.CHARACTER_ENCODING);
			}
			
			AbstractResponse response = responseFactory.create(xml);
			ActivityConstants activity = ActivityConstants.get(response.getActivityId());
            // Non-PING replies are logged only when LOG_PING is not set.
            if (activity != ActivityConstants.PING && !Config.isSet(SystemSetting.LOG_PING))
            {
            	logger.finest("Response: " + xml);
            }

			//PING messages will contain information regarding
			//disk space remaining on the PDM server
			if (activity == ActivityConstants.PING) {
			    // Each PING reply updates the limit checked by sendRequest for file uploads.
			    freeSpaceOnServer = response.getDiskSpace();
            }

			if(message.hasAttachment())
			{
				response.setAttachment(message.getAttachment());
			}

			synchronized(requests)
			{
				if(requests.containsKey(response.getRequestId()))
				{
					// Found a matching message box entry
					Job job = requests.get(response.getRequestId());
					
					// Any 2xx status counts as success; everything else goes to requestFailed.
					if(response.getStatus()/100 == 2)
					{
						// Proper HTTP reply
						job.getListener().newResponse(response);
					}
					else
					{
						// HTTP error
						job.getListener().requestFailed(response);
					}
					
					// The job is removed only after its listener has run, so an exception there
					// leaves the entry pending.
					requests.remove(response.getRequestId());
					for(MessageBoxStatusListener listener : statusListeners)
					{
						listener.statusChanged();
					}
				}
				else
				{
					// No matching entry, listener work in other ways
					if(subscriptionListeners.containsKey(activity))
					{
						for(MessageListener listener : subscriptionListeners.get(activity))
						{
							listener.newResponse(response);
						}
					}
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			logger.log(Level.SEVERE, "Failed to interpret data", e);
		}
		catch(UnsupportedEncodingException e)
		{
			logger.log(Level.SEVERE, "Failed to interpret data", e);
		}
	}

	@Override
	public void connectionStateChanged(boolean connected)
	{
		if(!connected)
		{
			// On disconnect pending jobs are dropped without their listeners being notified.
			requests.clear();
		}
	}
	
	/**
	 * Returns a list of jobs that have been sent but not yet received a reply
	 * @return list of jobs that have been sent but not yet received a reply
	 */
	public ArrayList<Job> getPendingJobs()
	{
		// Returns a copy, so callers may iterate it while replies keep arriving.
		return new ArrayList<Job>(requests.values());
	}
}
