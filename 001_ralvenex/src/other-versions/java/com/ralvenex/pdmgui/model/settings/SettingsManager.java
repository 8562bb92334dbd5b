package com.ralvenex.pdmgui.model.settings;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.settings.SettingsListRequest;
import com.ralvenex.pdmgui.remote.settings.SettingsListResponse;
import com.ralvenex.pdmgui.remote.settings.SettingsSaveRequest;
import com.ralvenex.pdmgui.remote.settings.SettingsSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for managing settings from the server
 * ({@link ServerSetting}).
 */
public final class SettingsManager extends ModelObject
{
	/**
	 * Holds settings loaded from the server and applies pushed edits; unknown names in pushes are
	 * ignored rather than added.
	 */
	private static final Logger logger = Logger.getLogger(SettingsManager.class.getName());

	// Names of the known server settings
	public static final String SETTING_GOSPEL_CSI_COMPORT = "GospelCSIComPort";

	public static final String SETTING_CUSPSERIAL_CSI_COMPORT = "CuspSerialCSIComPort";
	
	public static final String SETTING_AUTOMATIC_VSIM_SAVE = "AutomaticVSimSave";

	public static final String SETTING_AUTOMATIC_DEVICE_ENABLE = "AutomaticDeviceEnable";
	
	public static final String SETTING_USE_BASELINE = "UseBaselineConfiguration";

	private final MessageBox messageBox;
	private final LoginManager loginManager;
	
	private ArrayList<ServerSetting> settings;

	public SettingsManager(MessageBox messageBox, LoginManager loginManager)
	{
		this.loginManager = loginManager;
		this.messageBox = messageBox;
		settings = new ArrayList<ServerSetting>();
		messageBox.addActivitySubscriber(ActivityConstants.SETTINGS_SUBSCRIPTION, new SettingsSubscriptionListener());
	}
	
	@Override
	public void clear()
	{
		settings.clear();
		fireModelObjectChanged();
	}

	@Override
	public void refresh()
	{
		subscribeForUpdates();
	}

	/**
	 * Get the value of the given setting, if it's enabled (i.e. if it's value
	 * as a boolean is true. 
	 * 
	 * @param name
	 * @return True if the given setting exists and enabled, false otherwise.
	 */
	public boolean isEnabled(String name)
	{
		// A missing setting counts as disabled; any value other than "true", ignoring case, also
		// counts as disabled.
		ServerSetting setting = find(name);
		if (setting != null)
			return Boolean.parseBoolean(setting.getValue());
		else
			return false;
	}
	
	/**
	 * Get the value of the given setting, if it's disabled (i.e. if it's value
	 * as a boolean is false.
	 * 
	 * @param name
	 * @return True if the given setting does not exist or is disabled, false otherwise.
	 */
	public boolean isDisabled(String name)
	{
		return !isEnabled(name);
	}
	
	public synchronized ServerSetting[] getSettings()
	{
		// Returns a snapshot array, so later list changes do not affect the caller.
		return settings.toArray(new ServerSetting[0]);
	}
	
	/**
	 * Get the setting with a given name.
	 * @param name The name of the setting to be retrieved.
	 * @return The ServerSetting with the given name or null if not found.
	 */
	public synchronized ServerSetting getSetting(String name)
	{
		for (ServerSetting setting : settings)
		{
			if (setting.getName().equals(name))
				return setting;
		}
		return null;
	}
	
	private void subscribeForUpdates()
	{
		SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.SETTINGS_SUBSCRIPTION);
		setRequestHeaderInformation(request);
		request.setRequestType("subscribe");

		try
		{
			logger.fine("Sending settings subscription request");
			
			// Unlike the other jobs this description is not translated.
			ServerJob serverJob = new ServerJob(request, 
				"Subscribing to setting changes", 
				new MessageListener()
				{

					public void newResponse(AbstractResponse response)
					{
						logger.fine("Settings setting response received");
						loadSettingsFromServer();
					}

					public void requestFailed(AbstractResponse response)
					{
						logger.severe("Settings subscription failed");
					}
				});
			messageBox.sendRequest(serverJob);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Failed to send settings subscription request", e);
		}
	}

	/**
	 * Convert a map of (name, value) pairs to a list of {@link ServerSetting} objects.
	 * @param rawSettings A map of (name, value) pairs.
	 * @return An ArrayList of {@link ServerSetting} objects.
	 */
	public static ArrayList<ServerSetting> toSettingsList(Map<String, String> rawSettings)
	{
		ArrayList<ServerSetting> settings = new ArrayList<ServerSetting>();
		// Order of the result follows the map's key order.
		for (String name : rawSettings.keySet())
		{
			String value = rawSettings.get(name);
			settings.add(new ServerSetting(name, value));
		}
		return settings;
	}
	
	/**
	 * Load settings from the server.
	 */
	public void loadSettingsFromServer()
	{
		SettingsListRequest request = new SettingsListRequest();
		setRequestHeaderInformation(request);
		try
		{
			logger.fine("Sending settings list request");

			ServerJob serverJob = new ServerJob(request, 
				Translator.translate(TranslationId.SERV_JOB_SETMAN_REFRESHING), 
				new MessageListener()
				{
			
					public void newResponse(AbstractResponse response)
					{
						logger.fine("Settings list response received");
						SettingsListResponse settingsListResponse = (SettingsListResponse)response;
						// Synchronizes on the manager, as getSettings and find do, so readers are
						// excluded while the field is swapped for a new list.
						synchronized(SettingsManager.this)
						{
							// Clearing first empties the old list before it is replaced.
							settings.clear();
							settings = toSettingsList(settingsListResponse.getSettings());
						}
						fireModelObjectChanged();
					}

					public void requestFailed(AbstractResponse response)
					{
						logger.fine("Settings list request failed");
					}
				});
			messageBox.sendRequest(serverJob);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not get settings list", e);
		}
	}

	/**
	 * Save a single setting to the server.
	 * @param setting The setting to be saved.
	 * @return A Transaction keeping track of the success of the operation.
	 * @see #saveSettings(ArrayList)
	 */
	public Transaction<Object> saveSetting(ServerSetting setting)
	{
		ArrayList<ServerSetting> settings = new ArrayList<ServerSetting>();
		settings.add(setting);
		return saveSettings(settings);
	}
	
	/**
	 * Save settings to the server.
	 * @param settings A list of settings to be saved.
	 * @return A Transaction keeping track of the success of the operation.
	 */
	public Transaction<Object> saveSettings(ArrayList<ServerSetting> settings)
	{
		SettingsSaveRequest request = new SettingsSaveRequest();
		setRequestHeaderInformation(request);

		for (ServerSetting setting : settings)
		{
			request.addSetting(setting.getName(), setting.getValue());
		}
		final Transaction<Object> transaction = new Transaction<Object>();
		
		try
		{
			ServerJob serverJob = new ServerJob(request, 
				Translator.translate(TranslationId.SERV_JOB_SETMAN_SAVE), 
				new MessageListener()
				{
			
					public void newResponse(AbstractResponse response)
					{
						logger.fine("Received response for save settings request");
						transaction.setStatus(Status.DONE);
					}
			
					public void requestFailed(AbstractResponse response)
					{
						// Status 408 means timeout here and is reported separately from other
						// failures.
						if (response.getStatus() == 408)
						{
							logger.fine("Save settings request timed out");
							transaction.setStatus(Status.TIMEOUT);
						}
						else
						{
							logger.fine("Save settings request failed");
							transaction.setStatus(Status.ERROR);
						}
					}
				});
			messageBox.sendRequest(serverJob);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not save settings", e);
			transaction.setStatus(Status.ERROR);
		}
		// Returned immediately; the final status is set when the server answers.
		return transaction;
	}

	private void setRequestHeaderInformation(AbstractRequest request)
	{
		request.setUserId(loginManager.getLoggedInUserName());
	}

	public ServerSetting find(String name)
	{
		synchronized(this)
		{
			for (ServerSetting s : settings)
			{
				if (s.getName().equals(name))
					return s;
			}
			return null;
		}
	}
	
	private class SettingsSubscriptionListener implements MessageListener
	{

		public void newResponse(AbstractResponse response)
		{
			SettingsSubscriptionResponse settingSubscriptionResponse = (SettingsSubscriptionResponse)response;
			
			String operation = settingSubscriptionResponse.getOperation();
			if (operation == null || operation.trim().length() == 0)
				return;	
			
			ArrayList<ServerSetting> settingsInResponse = new ArrayList<ServerSetting>();
			settingsInResponse.addAll(toSettingsList(settingSubscriptionResponse.getSettings()));
			// Only "edit" is handled, ignoring case; other operations are dropped after the list
			// is built.
			if (operation.equalsIgnoreCase("edit"))
			{
				updateSettings(settingsInResponse);
			}
		}
		
		public void requestFailed(AbstractResponse response)
		{
			// Not used.
		}
		
		private void updateSettings(ArrayList<ServerSetting> newSettingList)
		{
			synchronized (settings)
			{
				for(ServerSetting setting: newSettingList)
				{
					// indexOf uses ServerSetting.equals, so whether an edit matches an existing
					// setting depends on how that class defines equality.
					int index = settings.indexOf(setting);		
					if(index >= 0)
					{
						logger.finer("Updating setting: "+setting.getName() + ": " + setting.getValue());
						settings.set(index, setting);
					}
					else
					{
						// Settings not already loaded are not added by a push; they appear after
						// the next full load.
						logger.warning("Request for update to unknown setting: "+setting.getName() + ": " + setting.getValue());
					}
				}
			}
			// Fires a change even when every pushed setting was unknown.
			fireModelObjectChanged();
		}
	}
}
