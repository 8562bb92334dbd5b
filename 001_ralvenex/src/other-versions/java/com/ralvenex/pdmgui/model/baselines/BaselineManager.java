/*
 * Keeps a client-side set of baselines in step with a server and sends baseline changes to it.
 * refresh() sends a subscription request, and only when that is answered does a list request
 * replace the whole set. Pushed "edit" messages on the baseline channel then replace entries one
 * device type at a time. The set is guarded by synchronizing on itself, and listeners are told
 * through fireModelObjectChanged after each change and whenever the UseBaselineConfiguration
 * setting flips. Reads and writes are gated by the license option, and setBaselines and
 * runBaseline return a Transaction that the server reply later marks DONE or ERROR.
 */
package com.ralvenex.pdmgui.model.baselines;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.SubscriptionRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineListRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineListResponse;
import com.ralvenex.pdmgui.remote.baselines.BaselineRunRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineSetRequest;
import com.ralvenex.pdmgui.remote.baselines.BaselineSubscriptionResponse;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaselineManager extends PdmManager<Baseline> {

    /**
     * Holds at most one Baseline per device type, because Baseline equality uses only the device
     * type. Every access synchronizes on this set, since message listener callbacks change it as
     * well as callers.
     */
    private final Set<Baseline> baselines;

    private static final Logger logger = Logger.getLogger(SettingsManager.class.getName());
    
    /**
     * Carries every outgoing request and delivers pushed messages for the baseline subscription.
     */
    private final MessageBox messageBox;
    
    private final LoginManager loginManager;
    
    private final SettingsManager settingsManager;

    public BaselineManager(final MessageBox messageBox, final LoginManager loginManager,
            final SettingsManager settingsManager, final SoftwareManager softwareManager,
            final LanguageManager languageManager, final TemplateManager templateManager) {
        this.loginManager = loginManager;
        this.messageBox = messageBox;
        this.settingsManager = settingsManager;
        this.baselines = new HashSet<Baseline>();

        settingsManager.addListener(new ModelObjectListener() {
            // Remembers the last seen setting so that this manager notifies only when
            // UseBaselineConfiguration actually changes, not on every settings event; it starts
            // false, so the first event that finds the setting enabled fires.
            private boolean baselineEnabled;
            
            @Override
            public void modelObjectChanged(ModelObject trigger, Object oldValue, Object newValue) {
                boolean enabled = ((SettingsManager) trigger).isEnabled("UseBaselineConfiguration");
                if (baselineEnabled != enabled) {
                    baselineEnabled = enabled;
                    fireModelObjectChanged();
                }
            }
        });

        // Registered once for the manager's lifetime; pushed baseline messages reach this listener
        // whether or not refresh() has run.
        messageBox.addActivitySubscriber(ActivityConstants.BASELINE_SUBSCRIPTION, new BaselineSubscriptionListener());
    }
    
    @Override
    public void clear() {
        // Empties the set under the lock and notifies only after the lock is released.
        synchronized (baselines) {
            baselines.clear();
        }
        fireModelObjectChanged();
    }

    /**
     * Subscribe for updates; the baselines are loaded from the server once
     * the subscription is answered.
     */
    @Override
    public void refresh() {
        subscribeForUpdates();
    }

    /**
     * Get all baselines in a list
     */
    @Override
    public Baseline[] getItems() {
        Baseline[] items;
        synchronized (baselines) {
            // Copies under the lock, so callers get a snapshot that later server updates do not
            // alter; the order follows the HashSet and is unspecified.
            items = baselines.toArray(new Baseline[baselines.size()]);
        }
        return items;
    }

    /**
     * Test if there is a configured baseline for that device type.
     * <p>
     * Returns false even if there is a configured baseline for the device type
     * if Baseline is not enabled both with Settings and in license.
     * 
     * @param deviceType
     * @return True if there is a configured baseline for the specified device
     *         type and baseline is enabled.
     */
    public boolean hasBaseline(String deviceType) {
        // getBaseline never returns null, so isEmpty() can be called on its result without a
        // check.
        return isBaselineActive() && !getBaseline(deviceType).isEmpty();
    }

    /**
     * Check if the baseline is in active use by checking settings and license
     * 
     * @return True if the baseline is in active use.
     */
    public boolean isBaselineActive() {
        // Needs both the user setting and the license option; either one alone is not enough.
        return settingsManager.isEnabled("UseBaselineConfiguration")
                && loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
    }

    /**
     * Check if Baseline is enabled in the license.
     * 
     * @return True if Baseline is enabled. False if not.
     */
    private boolean isBaselineEnabled() {
        return loginManager.hasOption(LicenseOption.BASELINE_ENABLED);
    }

    public Baseline getBaseline(String deviceType) {
        // Checks only the license, not the setting, so this can return a configured baseline even
        // when the feature is switched off in settings.
        if (isBaselineEnabled()) {
            synchronized (baselines) {
                // Linear scan comparing device types; a null argument never matches and falls
                // through to the placeholder below.
                for (Baseline baseline : baselines) {
                    if (baseline.getDeviceType().equals(deviceType)) {
                        return baseline;
                    }
                }
            }
        }
        // Without the license or a match, returns a new baseline holding only the device type,
        // whose file getters all return "".
        return new Baseline(deviceType, null, null, null);
    }

    /**
     * Get the baseline for the device type if baseline is active, otherwise
     * an empty baseline.
     * 
     * @param deviceType
     */
    public Baseline getActiveBaseline(String deviceType) {
        // Adds the settings check on top of getBaseline's license check.
        if (isBaselineActive()) {
            return getBaseline(deviceType);
        }
        return new Baseline(deviceType, null, null, null);
    }

    /**
     * Subscribe for automatic updates of Baseline list.
     */
    private void subscribeForUpdates() {
        SubscriptionRequest request = new SubscriptionRequest(ActivityConstants.BASELINE_SUBSCRIPTION);
        setRequestHeaderInformation(request);
        // If this subscription fails, the list is never requested, so the set keeps whatever it
        // held before.
        request.setRequestType("subscribe");

        try {
            logger.fine("Sending baseline subscription request");
            ServerJob loadJob = new ServerJob(request,
                    Translator.translate(TranslationId.BASELN_MGR_SUBSCRIBING), new MessageListener() {
                        @Override
                        public void newResponse(AbstractResponse response) {
                            logger.fine("Baseline subscription response received");
                            // The full list is fetched only after the server confirms the
                            // subscription.
                            loadBaselinesFromServer();
                        }
    
                        @Override
                        public void requestFailed(AbstractResponse response) {
                            logger.severe("Baseline subscription failed");
                        }
                    });
    
            messageBox.sendRequest(loadJob);
        } catch (IOException e) {
            // A send failure is only logged; refresh() gives the caller no signal.
            logger.log(Level.SEVERE, "Failed to send baseline subscription request", e);
        }   
    }
    
    private void loadBaselinesFromServer() {
        BaselineListRequest listRequest = new BaselineListRequest();
        setRequestHeaderInformation(listRequest);
        try {
            logger.fine("Sending baseline list request");

            String message = Translator.translate(TranslationId.BASELN_MGR_REFRESHING);
            ServerJob loadJob = new ServerJob(listRequest, message,
                    new MessageListener() {

                        @Override
                        public void newResponse(AbstractResponse response) {
                            logger.fine("Baseline list response received");
                            // Assumes the reply to a list request is always a
                            // BaselineListResponse.
                            BaselineListResponse blResponse = (BaselineListResponse) response;
                            synchronized (baselines) {
                                // Clearing and refilling happen in one synchronized block, so
                                // readers never see a half-filled set. Server entries that share a
                                // device type collapse to one, chosen by set iteration order.
                                baselines.clear();
                                for (Baseline baseline : toBaselineList(blResponse
                                        .getBaselines())) {
                                    baselines.add(baseline);
                                }
                            }
                            fireModelObjectChanged();
                        }

                        @Override
                        public void requestFailed(AbstractResponse response) {
                            // On failure the set is left unchanged and listeners are not notified.
                            logger.fine("Baseline list request failed");
                        }
                    });

            messageBox.sendRequest(loadJob);
        } catch (IOException e) {
            logger.log( Level.SEVERE, "Could not get baseline list", e);
        }
    }

    /**
     * Set baseline for one device.
     * <p>
     * If Baseline is not enabled by the license the transaction will
     * fail.
     * 
     * @param baseline
     * @return A transaction
     */
    public Transaction<Object> setBaseline(final Baseline baseline) {
        // Wraps the single baseline in an array so the one-device case uses the same request path.
        return setBaselines(new Baseline[] { baseline });
    }

    /**
     * Set baseline for one or many devices.
     * <p>
     * The transaction must be watched to fail or succeed.
     * <p>
     * If Baseline is not enabled by the license the transaction will
     * fail.
     * 
     * @param baselines
     * @return A transaction
     */
    public Transaction<Object> setBaselines(final Baseline[] baselines) {
        // The status is set right away when the license check fails or sending throws; otherwise
        // the server reply sets it later, so the caller must watch the transaction.
        final Transaction<Object> transaction = new Transaction<Object>();

        // Only the license is checked, so writing works even while the setting is off.
        if (!isBaselineEnabled()) {
            transaction.setStatus(Transaction.Status.ERROR);
            return transaction;
        }

        BaselineSetRequest setRequest = new BaselineSetRequest();
        setRequestHeaderInformation(setRequest);
        // Converted to maps keyed devicetype, software, language and template; because the getters
        // turn missing files into "", the file values in the request are never null.
        setRequest.setBaseLines(toBoundaryBaselines(baselines));

        try {
            logger.fine("Sending baseline set request");

            String message = Translator.translate(TranslationId.BASELN_MGR_SET);
            ServerJob setJob = new ServerJob(setRequest, message,
                    new MessageListener() {
                        @Override
                        public void newResponse(AbstractResponse response) {
                            // Success does not touch the local set, which changes only through the
                            // subscription listener or a list reload.
                            transaction.setStatus(Transaction.Status.DONE);
                        }

                        @Override
                        public void requestFailed(AbstractResponse response) {
                            transaction.setStatus(Transaction.Status.ERROR);

                        }
                    });

            messageBox.sendRequest(setJob);
        } catch (IOException e) {
            logger.log( Level.SEVERE, "Could not set baseline", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    /**
     * Asks the server to run the baseline for one device type, using the same license gate and
     * Transaction pattern as setBaselines; no local state changes.
     */
    public Transaction<Object> runBaseline(String deviceType) {
        final Transaction<Object> transaction = new Transaction<Object>();

        if (!isBaselineEnabled()) {
            transaction.setStatus(Transaction.Status.ERROR);
            return transaction;
        }

        BaselineRunRequest runRequest = new BaselineRunRequest(deviceType);
        setRequestHeaderInformation(runRequest);

        try {
            logger.fine("Sending baseline set request");

            String message = Translator.translate(TranslationId.BASELN_MGR_RUN);
            ServerJob setJob = new ServerJob(runRequest, message,
                    new MessageListener() {
                        @Override
                        public void newResponse(AbstractResponse response) {
                            transaction.setStatus(Transaction.Status.DONE);
                        }

                        @Override
                        public void requestFailed(AbstractResponse response) {
                            transaction.setStatus(Transaction.Status.ERROR);

                        }
                    });

            messageBox.sendRequest(setJob);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not reset baseline", e);
            transaction.setStatus(Transaction.Status.ERROR);
        }
        return transaction;
    }

    /**
     * Builds a HashSet of HashMaps, and maps with equal contents are equal, so passing the same
     * baseline twice yields a single map.
     */
    private static Set<Map<String, String>> toBoundaryBaselines(
            Baseline[] baselines) {
        Set<Map<String, String>> boundaryBaselines = new HashSet<Map<String, String>>();
        for (Baseline baseline : baselines) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("devicetype", baseline.getDeviceType());
            map.put("software",
                    baseline.getSoftwareFile());
            map.put("language",
                    baseline.getLanguageFile());
            map.put("template",
                    baseline.getTemplateName());
            boundaryBaselines.add(map);
        }
        return boundaryBaselines;
    }

    private Set<Baseline> toBaselineList(
            Set<Map<String, String>> boundaryBaselines) {
        Set<Baseline> result = new HashSet<Baseline>();
        for (Map<String, String> mapBaseline : boundaryBaselines) {
            String deviceTypeName = mapBaseline.get("devicetype");
            String softwareFileName = mapBaseline.get("software");
            String languageFileName = mapBaseline.get("language");
            String templateName = mapBaseline.get("template");
            try {
                Baseline baseline = new Baseline(deviceTypeName,
                        softwareFileName, languageFileName, templateName);
                result.add(baseline);
            } catch (IllegalArgumentException e) {
                // Unable to add baseline; skip it.
                logger.warning("Received baseline with empty device type");
            }

        }
        return result;
    }

    private void setRequestHeaderInformation(final AbstractRequest request) {
        // Every request carries the logged-in user's name as its user id.
        request.setUserId(loginManager.getLoggedInUserName());
    }
    
    /**
     * Handles messages pushed on the baseline subscription channel registered in the constructor.
     */
    private class BaselineSubscriptionListener implements MessageListener {

        @Override
        public void newResponse(AbstractResponse response) {
            BaselineSubscriptionResponse baselineSubscriptionResponse = (BaselineSubscriptionResponse) response;

            final String operation = baselineSubscriptionResponse.getOperation();
            // A missing or blank operation is ignored.
            if (operation == null || operation.trim().length() == 0) {
            	return;
            }
            Set<Baseline> updatedBaselines = toBaselineList(baselineSubscriptionResponse.getBaselines());
            // Only "edit", in any letter case, changes the set; any other operation is parsed and
            // then ignored.
            if (operation.equalsIgnoreCase("edit")) {
                updateBaselines(updatedBaselines);
            }
        }

        @Override
        public void requestFailed(AbstractResponse response) {
            // Do nothing.
            
        }
        
        /**
         * Merges pushed baselines into the set and notifies listeners once the lock is released.
         */
        private void updateBaselines(Set<Baseline> baselines) {
            synchronized (BaselineManager.this.baselines) {
                for (Baseline baseline : baselines) {
                    if (BaselineManager.this.baselines.contains(baseline)) {
                        // Removal is needed because HashSet.add keeps an existing equal element.
                        // For example, if the set holds device X with software a and an edit
                        // brings X with software b, add alone would leave a; remove then add
                        // leaves b. Device types not yet present are simply added.
                        BaselineManager.this.baselines.remove(baseline);
                    }
                    BaselineManager.this.baselines.add(baseline);
                }
            }
            fireModelObjectChanged();
        }
    }
}
