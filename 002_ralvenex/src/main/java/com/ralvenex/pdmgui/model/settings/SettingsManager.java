/*
 * Keeps a local list of named server settings and keeps it in step with the server. refresh sends
 * a subscription request, and only when that succeeds is the full list fetched and swapped in.
 * After that, "edit" pushes from the subscription replace entries that are already known. Saves go
 * out as requests and return a Transaction whose status is set later by the response callbacks.
 * The settings list is guarded by this object's monitor, and change notifications are fired after
 * the lock is released.
 */
package com.ralvenex.pdmgui.model.settings;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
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

public final class SettingsManager extends ModelObject {
    private static final Logger logger = Logger.getLogger(SettingsManager.class.getName());

    /**
     * These setting names are the keys passed to isEnabled, find and getSetting.
     */
    public static final String SETTING_GOSPEL_CSI_COMPORT = "GospelCSIComPort";

    public static final String SETTING_CUSPSERIAL_CSI_COMPORT = "CuspSerialCSIComPort";

    public static final String SETTING_IHSERIAL_CSI_COMPORT = "IHSerialCSIComPort";

    public static final String SETTING_PCLSERIAL_CSI_COMPORT = "PCLSerialCSIComPort";

    public static final String SETTING_PCLSERIAL_CSI_COMPORT_RATE = "PCLSerialCSIComPortRate";

    public static final String SETTING_PCLSERIAL_CSI_PARITY = "PCLSerialCSIParity";

    public static final String SETTING_PCLSERIAL_CSI_PASSWORD = "PCLSerialCSIPassword";

    public static final String SETTING_PCLSERIAL_CSI_PAGER_NUMBER = "PCLSerialCSIPagerNumber";

    public static final String SETTING_PCLSERIAL_CSI_RACK = "PCLSerialCSIRack";

    public static final String SETTING_PCLSERIAL_CSI_RACK_POS = "PCLSerialCSIRackPos";

    public static final String SETTING_AUTOMATIC_VSIM_SAVE = "AutomaticVSimSave";

    public static final String SETTING_AUTOMATIC_DEVICE_ENABLE = "AutomaticDeviceEnable";

    public static final String SETTING_USE_BASELINE = "UseBaselineConfiguration";

    public static final String SETTING_PERSISTENT_PAGER_SETTINGS = "UsePersistentPagerSettings";

    private final MessageBox messageBox;

    private final LoginManager loginManager;

    /**
     * The field is not final because a full load replaces the whole list. Every read and write of
     * it holds this object's monitor.
     */
    private ArrayList<ServerSetting> settings;

    public SettingsManager(final MessageBox messageBox, final LoginManager loginManager) {
        this.loginManager = loginManager;
        this.messageBox = messageBox;
        this.settings = new ArrayList<ServerSetting>();

        // Pushes for the settings activity go to the inner listener from construction on. They
        // only update settings that are already in the list, so until a full load they have no
        // effect.
        messageBox.addActivitySubscriber(ActivityConstants.SETTINGS_SUBSCRIPTION, new SettingsSubscriptionListener());
    }

    @Override
    public void clear() {
        // The list is emptied under the lock, but listeners are notified outside it so their
        // callbacks cannot block other users of the lock.
        synchronized (this) {
            this.settings.clear();
        }
        fireModelObjectChanged();
    }

    @Override
    public void refresh() {
        // Loading is not done here directly. The list is fetched only once the subscription
        // request reports success.
        subscribeForUpdates();
    }

    public boolean isEnabled(final String settingName) {
        final ServerSetting setting = find(settingName);
        if (setting != null) {
            // Boolean.parseBoolean accepts only "true", ignoring case. Values such as "1" or "yes"
            // count as disabled, and a missing setting also gives false.
            return Boolean.parseBoolean(setting.getValue());
        }
        return false;
    }

    public boolean isDisabled(final String settingName) {
        // This is also true for settings that do not exist, so it is not the same as an explicit
        // "false".
        return !isEnabled(settingName);
    }

    public synchronized ServerSetting[] getSettings() {
        // Returns a snapshot array, so later list changes do not show in it. The setting objects
        // themselves are shared.
        return settings.toArray(new ServerSetting[0]);
    }

    /**
     * Returns the first entry whose name matches exactly, or null when there is none. It does the
     * same lookup as find.
     */
    public synchronized ServerSetting getSetting(final String settingName) {
        for (final ServerSetting setting : settings) {
            if (setting.getName().equals(settingName)) {
                return setting;
            }
        }
        return null;
    }

    private void subscribeForUpdates() {
        final SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.SETTINGS_SUBSCRIPTION);
        setRequestHeaderInformation(request);
        request.setRequestType("subscribe");

        try {
            logger.fine("Sending settings subscription request");
            final ServerJob serverJob = new ServerJob(request, "Subscribing to setting changes", new MessageListener() {
                @Override
                public void newResponse(final AbstractResponse response) {
                    logger.fine("Settings setting response received");
                    // A successful subscription is chained into a full list load, so a refresh
                    // always ends with a fresh copy of every setting.
                    loadSettingsFromServer();
                }

                @Override
                public void requestFailed(final AbstractResponse response) {
                    logger.severe("Settings subscription failed");
                }

            });
            messageBox.sendRequest(serverJob);
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Failed to send settings subscription request", e);
        }
    }

    private class SettingsSubscriptionListener implements MessageListener {
        @Override
        public void newResponse(final AbstractResponse response) {
            // The cast assumes that every response on this activity is a settings subscription
            // response.
            final SettingsSubscriptionResponse settingsResponse = (SettingsSubscriptionResponse) response;
            final String operation = settingsResponse.getOperation();
            // A push with a null or blank operation is ignored entirely.
            if (operation == null || operation.trim().length() == 0) {
                return;
            }
            final ArrayList<ServerSetting> changedSettings = new ArrayList<ServerSetting>();
            changedSettings.addAll(toSettingsList(settingsResponse.getSettings()));

            // Only "edit" is handled, compared without regard to case. Pushes with any other
            // operation are dropped after they are converted.
            if (operation.equalsIgnoreCase("edit")) {
                updateSettings(changedSettings);
            }
        }

        @Override
        public void requestFailed(final AbstractResponse response) {
        }

        private void updateSettings(final ArrayList<ServerSetting> changedSettings) {
            synchronized (SettingsManager.this) {
                for (final ServerSetting changedSetting : changedSettings) {
                    // The match relies on ServerSetting.equals. An unknown setting is logged but
                    // not added, so a new setting appears only after the next full load.
                    final int index = settings.indexOf(changedSetting);
                    if (index >= 0) {
                        logger.finer("Updating setting: " + changedSetting.getName() + ": " + changedSetting.getValue());
                        settings.set(index, changedSetting);
                    } else {
                        logger.warning("Request for update to unknown setting: " + changedSetting.getName() + ": "
                                + changedSetting.getValue());
                    }
                }
            }

            // Listeners are notified even when none of the pushed settings matched.
            fireModelObjectChanged();
        }
    }

    /**
     * Each map entry becomes one ServerSetting. The list follows the map's key iteration order,
     * and an empty map gives an empty list.
     */
    public static ArrayList<ServerSetting> toSettingsList(final Map<String, String> settingMap) {
        final ArrayList<ServerSetting> settings = new ArrayList<ServerSetting>();

        for (final String name : settingMap.keySet()) {
            final String value = settingMap.get(name);
            settings.add(new ServerSetting(name, value));
        }
        return settings;
    }

    public void loadSettingsFromServer() {
        final SettingsListRequest request = new SettingsListRequest();
        setRequestHeaderInformation(request);

        try {
            logger.fine("Sending settings list request");
            final String description = Translator.translate(TranslationId.SERV_JOB_SETMAN_REFRESHING);
            final ServerJob job = new ServerJob(request, description, new MessageListener() {
                @Override
                public void newResponse(final AbstractResponse response) {
                    logger.fine("Settings list response received");
                    final SettingsListResponse settingsResponse = (SettingsListResponse) response;
                    synchronized (SettingsManager.this) {
                        settings.clear();
                        // A new list is swapped in under the lock, so readers see either the
                        // complete old list or the complete new one.
                        settings = toSettingsList(settingsResponse.getSettings());
                    }
                    // Listeners are notified after the lock is released, as in clear.
                    fireModelObjectChanged();
                }

                @Override
                public void requestFailed(final AbstractResponse response) {
                    logger.fine("Settings list request failed");
                }
            });
            messageBox.sendRequest(job);

        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Could not get settings list", e);
        }
    }

    /**
     * Wraps a single setting so that it follows the same request path as a batch save.
     */
    public Transaction<Object> saveSetting(final ServerSetting setting) {
        final ArrayList<ServerSetting> settings = new ArrayList<ServerSetting>();
        settings.add(setting);
        return saveSettings(settings);
    }

    public Transaction<Object> saveSettings(final ArrayList<ServerSetting> settings) {
        final SettingsSaveRequest request = new SettingsSaveRequest();

        setRequestHeaderInformation(request);
        for (final ServerSetting setting : settings) {
            // Names and values are copied into the request at call time, so later changes to the
            // passed objects are not sent.
            request.addSetting(setting.getName(), setting.getValue());
        }

        // The transaction is returned at once. Its status changes afterwards, when a response
        // callback or a send failure sets it.
        final Transaction<Object> transaction = new Transaction<Object>();

        try {
            final String description = Translator.translate(TranslationId.SERV_JOB_SETMAN_SAVE);
            final ServerJob job = new ServerJob(request, description, new MessageListener() {
                @Override
                public void newResponse(final AbstractResponse response) {
                    logger.fine("Received response for save settings request");
                    transaction.setStatus(Transaction.Status.DONE);
                }

                @Override
                public void requestFailed(final AbstractResponse response) {
                    // 408: request timeout
                    if (response.getStatus() == 408) {
                        logger.fine("Save settings request timed out");
                        // A 408 status is reported as TIMEOUT, and any other failure as ERROR.
                        transaction.setStatus(Transaction.Status.TIMEOUT);
                    } else {
                        logger.fine("Save settings request failed");
                        transaction.setStatus(Transaction.Status.ERROR);
                    }
                }
            });
            messageBox.sendRequest(job);
        } catch (final IOException e) {
            // If sending fails the transaction is returned with an error status.
            logger.log(Level.SEVERE, "Could not save settings", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    private void setRequestHeaderInformation(final AbstractRequest request) {
        // Every request is stamped with whichever user is logged in at the moment it is built.
        request.setUserId(loginManager.getLoggedInUserName());
    }

    public ServerSetting find(final String settingName) {
        // This takes the same monitor as the synchronized methods, so lookups cannot interleave
        // with a list swap or an edit update.
        synchronized (this) {
            for (final ServerSetting setting : settings) {
                if (setting.getName().equals(settingName)) {
                    return setting;
                }
            }
            return null;
        }
    }

}
