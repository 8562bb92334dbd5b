/*
 * Keeps a client-side cache of server error logs keyed by log id, plus a count of cached error
 * logs per device, and reports every change to observers through the inherited
 * fireModelObjectChanged. refresh sends two subscription requests, and each one's acknowledgement
 * triggers updateLogsFromServer, which replaces the whole cache with the server's current error
 * list. Pushed messages arrive through the two listeners registered in the constructor: error
 * pushes add, edit or remove cache entries, while status info pushes are only forwarded to
 * observers. Every write to either map happens while holding the lock on the logs map.
 * clearErrorRequest and getAllDeviceLogsRequest return at once with a Transaction whose status the
 * response callbacks set later.
 */
package com.ralvenex.pdmgui.model.logs;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.logs.LogClearRequest;
import com.ralvenex.pdmgui.remote.logs.LogGetAllRequest;
import com.ralvenex.pdmgui.remote.logs.LogGetAllResponse;
import com.ralvenex.pdmgui.remote.logs.LogListErrorsRequest;
import com.ralvenex.pdmgui.remote.logs.LogListErrorsResponse;
import com.ralvenex.pdmgui.remote.logs.LogResponse;
import com.ralvenex.pdmgui.remote.logs.LogSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager extends PdmManager<Log> {

	private static final Logger logger = Logger
			.getLogger(LogManager.class.getName());

	/**
	 * Cached error logs keyed by log id; this map is also the lock object that guards both maps.
	 */
	private final Map<String, Log> logs;
	private final MessageBox messageBox;
	private final LoginManager loginManager;
	/**
	 * Device id to number of its cached error logs; a device is present only while its count is at
	 * least 1, and observers get a device-id NEW or DELETED event when it enters or leaves.
	 */
	private HashMap<String, Integer> errorDevices;
	
	public LogManager(MessageBox aMessageBox, LoginManager aLoginManager) {
		messageBox = aMessageBox;
		loginManager = aLoginManager;
		logs = new HashMap<String, Log>();
		errorDevices = new HashMap<String, Integer>();

		// Register subscribers to be able to get responses from subscription
		messageBox.addActivitySubscriber(ActivityConstants.LOG_SUBSCRIPTION_ERRORS, new LogSubscriptionListener());
		// Listeners are registered once here, but the server only pushes to them after refresh has
		// sent the matching subscriptions.
		messageBox.addActivitySubscriber(ActivityConstants.LOG_SUBSCRIPTION_STATUS_INFO, new LogSubscriptionStatusInfoListener());
	}

	@Override
	public void clear() {
		// Both maps are emptied under one lock so no locked reader sees logs without their device
		// counts, then one generic change event follows.
		synchronized (logs) {
			logs.clear();
			errorDevices.clear();
		}
		fireModelObjectChanged();
	}

	@Override
	public void refresh() {
		// Each subscription's acknowledgement triggers a full reload, so one refresh can fetch the
		// error list twice.
		subscribeForErrorUpdates();
		subscribeForStatusInfoUpdates();
	}

	@Override
	public Log[] getItems() {
		Log[] allItems;
		synchronized (logs) {
			// Returns a fresh array copied under the lock, so later cache changes do not show up
			// in it.
			allItems = logs.values().toArray(new Log[logs.size()]);
		}
		return allItems;
	}
	
	public int getErrorDeviceCount() {
		return errorDevices.size();
	}
	
	public boolean hasDeviceErrorLogs(String deviceId) {
		return errorDevices.containsKey(deviceId);
	}
	
	/**
	 * Returns null, not zero, for a device with no cached error logs.
	 */
	public Integer getDeviceErrorLogCount(String deviceId) {
		return errorDevices.get(deviceId);
	}
	
	/**
	 * Callers must hold the logs lock. Only logs with isLogTypeNormal true are stored and counted,
	 * yet every log still produces an event. A log id already cached is replaced and reported
	 * MODIFIED without touching the count. Example: device D at count 2 gets an unseen log id, so
	 * its count becomes 3 and only the log NEW event fires; the first log for device E sets its
	 * count to 1 and fires a device NEW event before the log NEW event.
	 */
	private void updateErrorLog(Log aLog) {
		// We need to take into account the device error count
		// Also when server sends a status info update, logs should not be
		// handled as error data
	
		Change changeType = Change.NEW;
		
		if (aLog.isLogTypeNormal()) {
			if (logs.containsKey(aLog.getLogId())) {
				changeType = Change.MODIFIED;
			} else {	
				if (errorDevices.containsKey(aLog.getDeviceId())) {
					errorDevices.put(aLog.getDeviceId(), errorDevices.get(aLog.getDeviceId()) + 1);
				} else {
					errorDevices.put(aLog.getDeviceId(), 1);
					fireModelObjectChanged(aLog.getDeviceId(), Change.NEW);
				}
			}
			logs.put(aLog.getLogId(), aLog);
		}
		fireModelObjectChanged(aLog, changeType);
	}
	
	/**
	 * The lock is held across the whole batch so observers and readers never see it half applied.
	 */
	private void updateErrorLogs(List<Log> errorLogs) {
		synchronized (logs) {
			for (Log aErrorLog : errorLogs) {
				updateErrorLog(aErrorLog);
			}
		}
	}
	
	/**
	 * Non-normal logs are ignored with no event. For a device at count 1 the entry is dropped and
	 * a device DELETED event fires; at count 3 it just becomes 2.
	 */
	private void removeErrorLog(Log aLog) {
		synchronized (logs) {
			if (aLog.isLogTypeNormal()) {
				logs.remove(aLog.getLogId());
				if (errorDevices.containsKey(aLog.getDeviceId())) {
					Integer deviceCount = errorDevices.get(aLog.getDeviceId());
					if (deviceCount <= 1) {
						errorDevices.remove(aLog.getDeviceId());
						fireModelObjectChanged(aLog.getDeviceId(), Change.DELETED);
					} else {
						errorDevices.put(aLog.getDeviceId(), deviceCount - 1);
					}
					
				}
				
				fireModelObjectChanged(aLog, Change.DELETED);
			}
		}
	}
	
	/**
	 * The nested synchronized block in removeErrorLog re-enters the same lock, which Java monitors
	 * allow.
	 */
	private void removeErrorLogs(List<Log> errorLogs) {
		synchronized (logs) {
			for (Log aLog : errorLogs) {
				removeErrorLog(aLog);
			}
		}
	}

	/**
	 * Builds one Log per response entry by reading each field through the response accessors; an
	 * empty response yields an empty list.
	 */
	private List<Log> toLogList(LogResponse msg) {
		List<Log> list = new ArrayList<Log>();

		for (LogResponse.Log log : msg.getLogs()) {
			list.add(new Log(msg.getLogId(log), msg.getLogType(log), msg
					.getTimeStamp(log), msg.getDeviceId(log), msg
					.getNumber(log), msg.getAppName(log),
					msg.getAppVersion(log), msg.getLogLevel(log), msg
							.getFlags(log), msg.getEventCode(log), msg
							.getEventStatus(log),
					msg.getLogSpecificData1(log), msg
							.getLogSpecificData2(log)));
		}
		return list;
	}
	
	private void subscribeForErrorUpdates() {
		SubscriptionRequest subscriptionRequest = new SubscriptionRequest(
				ActivityConstants.LOG_SUBSCRIPTION_ERRORS);
		setRequestHeaderInformation(subscriptionRequest);
		// The same "subscribe" request type is used for both the error and the status info
		// subscriptions.
		subscriptionRequest.setRequestType("subscribe");
		try {
			logger.fine("Sending log subscription request");
			ServerJob job = new ServerJob(subscriptionRequest,
					Translator
							.translate(TranslationId.LOG_MGR_SUBSCRIBING),
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse aResponse) {
							logger
									.fine("Log subscription response received");
							// Trigger log update
							updateLogsFromServer();
						}

						@Override
						public void requestFailed(AbstractResponse aResponse) {
							logger.severe(
									"Log subscription failed");
						}
					});
			// A send failure is only logged; the subscription is not retried until the next
			// refresh.
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Failed to send log error subscription request", e);
		}
	}

	/**
	 * Same flow as subscribeForErrorUpdates, differing only in the activity constant and the log
	 * texts.
	 */
	private void subscribeForStatusInfoUpdates() {
		SubscriptionRequest subscriptionRequest = new SubscriptionRequest(
				ActivityConstants.LOG_SUBSCRIPTION_STATUS_INFO);
		setRequestHeaderInformation(subscriptionRequest);
		subscriptionRequest.setRequestType("subscribe");
		try {
			logger.fine("Sending log subscription request");
			ServerJob job = new ServerJob(subscriptionRequest,
					Translator
							.translate(TranslationId.LOG_MGR_SUBSCRIBING),
					new MessageListener() {

						@Override
						public void newResponse(AbstractResponse aResponse) {
							logger.fine("Status info subscription response received");
							// Trigger log update
							updateLogsFromServer();
						}

						@Override
						public void requestFailed(AbstractResponse aResponse) {
							logger.severe(
									"Status info subscription failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE,
					"Failed to send status info subscription request", e);
		}
	}
	
	private void setRequestHeaderInformation(AbstractRequest request) {
		// Every request built here carries the logged-in user name as its user id.
		request.setUserId(loginManager.getLoggedInUserName());
	}
	
	/**
	 * Asynchronous: this only sends the request, and the cache changes later when the response
	 * arrives.
	 */
	public void updateLogsFromServer() {
		LogListErrorsRequest logListRequest = new LogListErrorsRequest();
		setRequestHeaderInformation(logListRequest);
		
		try {
			logger.fine("Sending error logs get request");
			String taskDesc = Translator.translate(TranslationId.LOG_MGR_REFRESHING_ERRORS);
			ServerJob job = new ServerJob(logListRequest, taskDesc,
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse aResponse) {
							logger.fine("Error logs response received");
							LogListErrorsResponse logListResponse = (LogListErrorsResponse) aResponse;
							// Clearing and refilling happen in one lock hold, so getItems never
							// returns a half-built list; per-log and device events fire during the
							// refill, then one generic event.
							synchronized (logs) {
								// clear previous data
								logs.clear();
								errorDevices.clear();
								// update with new data
								updateErrorLogs(toLogList(logListResponse));
								// notify observers that list is updated
								fireModelObjectChanged();
							}
						}

						@Override
						public void requestFailed(AbstractResponse aResponse) {
							logger.fine(
									"Error logs get request failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not get error logs", e);
		}
	}
	
	private class LogSubscriptionListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			LogSubscriptionResponse logSubscriptionResponse = (LogSubscriptionResponse) response;
			
			String operation = logSubscriptionResponse.getOperation();
			List<Log> subscriptionLogs = toLogList(logSubscriptionResponse);
			
			// A null or blank operation is dropped; only "new", "edit" and "delete" are acted on,
			// and any other value is ignored.
			if (operation == null || operation.trim().length() <= 0) {
				return;
			}
			
			if (operation.equals("new")) {
				updateErrorLogs(subscriptionLogs);
			} else if (operation.equals("edit")) {
				// An edit removes logs the server marks cleared and updates the rest, all within
				// one lock hold.
				synchronized (logs) {
				for (Log aLog : subscriptionLogs) {
					if (aLog.isCleared()) {
						// Clear error log
						removeErrorLog(aLog);
					} else {
						updateErrorLog(aLog);
					}
				}					
				}
			} else if (operation.equals("delete")) {
				removeErrorLogs(subscriptionLogs);
			}
		}

		/**
		 * Push failures are ignored.
		 */
		@Override
		public void requestFailed(AbstractResponse aResponse) {
		}
		
	}
	
	private class LogSubscriptionStatusInfoListener implements MessageListener {

		@Override
		public void newResponse(AbstractResponse response) {
			LogSubscriptionResponse statusInfoSubsResp = (LogSubscriptionResponse) response;
			
			String operation = statusInfoSubsResp.getOperation();
			// This local list hides the logs field; status info logs are never stored or counted,
			// only forwarded as NEW events.
			List<Log> logs = toLogList(statusInfoSubsResp);
			
			if (operation != null && operation.trim().length() > 0) {
				for (Log aLog : logs) {	
					fireModelObjectChanged(aLog, Change.NEW);
				}
			}	
		}

		@Override
		public void requestFailed(AbstractResponse aResponse) {
		}
		
	}
	
	/**
	 * Sends the ids of the given logs to be cleared without touching the local cache; an empty
	 * array sends a request with no ids. The returned transaction becomes DONE or ERROR when the
	 * server answers.
	 */
	public Transaction<Object> clearErrorRequest(Log[] aErrorLogs) {
		final Transaction<Object> transaction = new Transaction<Object>();
		LogClearRequest logClearRequest = new LogClearRequest();
		setRequestHeaderInformation(logClearRequest);
		for (Log aLog : aErrorLogs) {
			logClearRequest.addLog(aLog.getLogId());
		}
		try {
			logger.fine("Sending clear log(s) request");
			String taskDesc = Translator.translate(TranslationId.LOG_MGR_CLEAR);
			ServerJob job = new ServerJob(logClearRequest, taskDesc,
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse aResponse) {
							transaction.setStatus(Transaction.Status.DONE);
							logger.fine("Clear log(s) response received");
						}

						@Override
						public void requestFailed(AbstractResponse aResponse) {
							transaction.setStatus(Transaction.Status.ERROR);
							logger.fine(
									"Clear log(s) failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not clear log(s)", e);
			// When sending fails, the transaction is already ERROR when the caller receives it.
			transaction.setStatus(Transaction.Status.ERROR);
		}
	
		return transaction;
	}
	
	/**
	 * Fetches every log of one device; the result is not put in the cache but handed over through
	 * the transaction data and per-log NEW events.
	 */
	public Transaction<List<Log>> getAllDeviceLogsRequest(String aDeviceId) {
		final Transaction<List<Log>> transaction = new Transaction<List<Log>>();
		LogGetAllRequest aLogGetAllRequest = new LogGetAllRequest(aDeviceId);
		setRequestHeaderInformation(aLogGetAllRequest);
		try {
			logger.fine("Sending get all device logs request");
			String taskDesc = Translator.translate(TranslationId.LOG_MGR_GET_ALL);
			ServerJob job = new ServerJob(aLogGetAllRequest, taskDesc,
					new MessageListener() {
						@Override
						public void newResponse(AbstractResponse aResponse) {
							logger.fine("Sending get all device logs response received");
							LogGetAllResponse logGetAllResponse = (LogGetAllResponse) aResponse;
							synchronized (logs) {
								List<Log> logList = toLogList(logGetAllResponse);
								// transfer data to transaction; DONE follows it, so a caller
								// that sees DONE also sees the data.
								transaction.setData(logList);
								transaction.setStatus(Transaction.Status.DONE);
								for (Log aLog : logList) {
									logger.fine("Sending get all device logs response received for device: " + aLog.getDeviceId());
									fireModelObjectChanged(aLog, Change.NEW);	
								}
							}
						}

						@Override
						public void requestFailed(AbstractResponse aResponse) {
							transaction.setStatus(Transaction.Status.ERROR);
							// The transaction is set to ERROR and its data is never set on this
							// path.
							logger.fine(
									"Sending get all device logs failed");
						}
					});
			messageBox.sendRequest(job);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not get all device logs", e);
			transaction.setStatus(Transaction.Status.ERROR);
		}
	
		return transaction;
	}
}
