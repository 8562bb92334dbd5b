/*
 * Holds the client's copy of the server's parameter conversion list. refresh sends a subscribe
 * request, and once the server confirms it, the full list is requested and replaces the local one.
 * After that, pushed "new", "edit" and "delete" messages change the list entry by entry. Import
 * and delete requests only report their outcome through a Transaction and never touch the list
 * themselves. Every read or write of the list synchronizes on it, and change events are fired
 * after the lock is released.
 */
package com.ralvenex.pdmgui.model.conversions;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.PdmServerFileImporter;
import com.ralvenex.pdmgui.model.PdmSynchronousFileImporter;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionDeleteRequest;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionImportRequest;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionListRequest;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionListResponse;
import com.ralvenex.pdmgui.remote.filehandling.parameterconversions.ConversionSubscriptionResponse;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the client-side list of the server's parameter conversions in step with the server through
 * a subscription plus full list reloads, and imports and deletes conversion files.
 */
public class ParameterConversionManager extends PdmManager<ParameterConversion> implements PdmServerFileImporter
{
	private final static Logger logger = Logger.getLogger(ParameterConversionManager.class.getName());

	private final MessageBox messageBox;
	private final LoginManager loginManager;
	private final List<ParameterConversion> conversions = new ArrayList<ParameterConversion>();

	public ParameterConversionManager(MessageBox messageBox, LoginManager loginManager)
	{
		this.messageBox = messageBox;
		this.loginManager = loginManager;
		// The push listener is registered here, before any refresh, so messages are handled as
		// soon as the subscription is active.
		messageBox.addActivitySubscriber(ActivityConstants.CONVERSION_SUBSCRIPTION, new ConversionSubscriptionListener());
	}

	@Override
	public void clear()
	{
		synchronized (conversions)
		{
			conversions.clear();
		}
		fireModelObjectChanged();
	}

	/**
	 * Subscribes; the full list is read once the server confirms.
	 */
	@Override
	public void refresh()
	{
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.CONVERSION_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");
		// readList is true so the list is loaded once the subscription is confirmed; the
		// Transaction is created here and not returned, so no caller sees its status.
		sendRequest(request, Translator.translate(TranslationId.SERV_JOB_DEFMAN_SUBSCRIBING), new Transaction<Object>(), true);
	}

	@Override
	public ParameterConversion[] getItems()
	{
		synchronized (conversions)
		{
			// Returns a copy, so callers can walk it while responses change the list.
			return conversions.toArray(new ParameterConversion[conversions.size()]);
		}
	}

	public Transaction<Object> importConversionFiles(File[] files)
	{
		Transaction<Object> result = new Transaction<Object>();
		// The same transaction is handed to the importer and returned to the caller.
		new PdmSynchronousFileImporter(this, files, result).begin();
		return result;
	}

	@Override
	public Transaction<Object> importFile(File file)
	{
		return importConversionFile(Tools.readFile(file));
	}

	public Transaction<Object> importConversionFile(byte[] data)
	{
		Transaction<Object> result = new Transaction<Object>();
		// readList is false, so an import does not reload the list.
		sendRequest(new ConversionImportRequest(data), Translator.translate(TranslationId.SERV_JOB_DEFMAN_IMPORT_CONV), result, false);
		return result;
	}

	public Transaction<Object> deleteConversion(String deviceType, int parameterVersionFrom, int parameterVersionTo)
	{
		Transaction<Object> result = new Transaction<Object>();
		sendRequest(new ConversionDeleteRequest(deviceType, parameterVersionFrom, parameterVersionTo),
				Translator.translate(TranslationId.SERV_JOB_DEFMAN_DELETE_CONV) + " " + deviceType, result, false);
		return result;
	}

	private void readConversionList()
	{
		ConversionListRequest request = new ConversionListRequest();
		// Set here because this request does not go through sendRequest.
		setRequestHeaderInformation(request);
		try
		{
			messageBox.sendRequest(new ServerJob(request, Translator.translate(TranslationId.SERV_JOB_DEFMAN_READ_DEF_LIST), new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					synchronized (conversions)
					{
						// The whole list is replaced, not merged, so entries the server no longer
						// lists disappear.
						conversions.clear();
						conversions.addAll(toConversions((ConversionListResponse) response));
					}
					fireModelObjectChanged();
				}

				public void requestFailed(AbstractResponse response)
				{
					// On failure the old list stays and no change event is fired.
					logger.severe("Conversion list request failed");
				}
			}));
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not refresh conversion list", e);
		}
	}

	/**
	 * Sends the request and sets the transaction DONE or ERROR by its outcome; a subscription reads
	 * the list once it is confirmed.
	 */
	private void sendRequest(AbstractRequest request, String jobName, final Transaction<Object> result, final boolean readList)
	{
		// Every request carries the name of the user who is logged in.
		setRequestHeaderInformation(request);
		try
		{
			messageBox.sendRequest(new ServerJob(request, jobName, new MessageListener()
			{
				public void newResponse(AbstractResponse response)
				{
					// This only sends the list request, so DONE does not mean the list has been
					// loaded yet.
					if (readList)
						readConversionList();
					result.setStatus(Status.DONE);
				}

				public void requestFailed(AbstractResponse response)
				{
					logger.fine("Conversion request failed: " + response.getErrorMessage());
					result.setStatus(Status.ERROR);
				}
			}));
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not send conversion request", e);
			// A request that could not be sent sets ERROR at once, before the method returns.
			result.setStatus(Status.ERROR);
		}
	}

	private static List<ParameterConversion> toConversions(ConversionListResponse response)
	{
		List<ParameterConversion> result = new ArrayList<ParameterConversion>();
		// The subscription message is passed here too, so it is read through the same conversion
		// list.
		for (ConversionListResponse.Conversion c : response.getConversionList())
			result.add(new ParameterConversion(c.deviceType, c.parameterVersionFrom, c.parameterVersionTo));
		return result;
	}

	private void setRequestHeaderInformation(AbstractRequest request)
	{
		request.setUserId(loginManager.getLoggedInUserName());
	}

	/**
	 * "new" and "edit" add a conversion not yet listed, "delete" removes it.
	 */
	private class ConversionSubscriptionListener implements MessageListener
	{
		public void newResponse(AbstractResponse response)
		{
			ConversionSubscriptionResponse subscription = (ConversionSubscriptionResponse) response;
			String operation = subscription.getOperation();
			// Messages with no operation are dropped without a change event.
			if (operation == null || operation.trim().length() == 0)
				return;
			synchronized (conversions)
			{
				for (ParameterConversion conversion : toConversions(subscription))
				{
					// Entries match on device type and both versions; remove takes out the first
					// equal entry, if there is one.
					if (operation.equalsIgnoreCase("delete"))
						conversions.remove(conversion);
					else if ((operation.equalsIgnoreCase("new") || operation.equalsIgnoreCase("edit")) && !conversions.contains(conversion))
						conversions.add(conversion);
				}
			}
			fireModelObjectChanged();
		}

		/**
		 * Failed pushes are ignored.
		 */
		public void requestFailed(AbstractResponse response)
		{
		}
	}
}
