/*
 * Builds every client-side manager around one server connection and keeps their contents in step
 * with login, site and configuration changes. The constructor opens the connection and merges
 * translation data before any login-dependent manager exists. It then creates the managers; most
 * of them share one MessageBox and one LoginManager. Three listeners then react to changes: login
 * events refresh or clear all managers, opening a site refreshes them, and Config changes
 * reconnect or switch the parameter update manager on or off. Refresh acts only while logged in.
 * The parameter update manager is the one optional member.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.translation.TranslationData;
import com.ralvenex.pdmgui.model.translation.TranslationManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.model.vsims.ParameterUpdateManager;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Provides access to the model. The model can be compared with a database in
 * the PDM Server.
 * 
 * 
 */

public class Model {
    private final DeviceManager deviceManager;
    private final VsimManager vsimManager;
    private final Communication communication;
    private final TemplateManager templateManager;
    private final DefinitionManager definitionManager;
    private final SiteManager siteManager;
    private final LoginManager loginManager;
    private final SettingsManager settingsManager;
    private final ShutdownManager shutdownManager;
    private final SoftwareManager softwareManager;
    private final GenericFileManager genericFileManager;
    private final PackageManager packageManager;
    private final LanguageManager languageManager;
    private final PhoneBookManager phoneBookManager;
    private final UserFileManager userFileManager;
    private final BaselineManager baselineManager;
    private final ParameterConversionManager parameterConversionManager;
    private final TranslationManager translationManager;
    private final DeviceLicenseManager deviceLicenseManager;
    private final AppManager appManager;
    /**
     * Not final because it may be created later. It stays null unless NISM was set at construction
     * or getParameterUpdateManager has been called.
     */
    private ParameterUpdateManager parameterUpdateManager;
    private final LogManager logManager;

    private final MessageBox messageBox;
    private static final Logger logger = Logger.getLogger(Model.class.getName());

    /**
     * Construction order matters: connection, translation, login manager, the managers that depend
     * on it, and listeners last.
     */
    public Model(String defaultServerAddress) {
    	// The address comes from the caller but the port comes from Config. A later settings
    	// change reconnects using both values from Config.
    	Connection connection = new Connection(defaultServerAddress, 
    			Config.getInteger(SystemSetting.SERVER_PORT));

    	messageBox = new MessageBox(connection);
        communication = new Communication(messageBox, connection);
        // Created before any other manager so that translation text is merged before the rest of
        // the model is built.
        translationManager = new TranslationManager(messageBox, communication);
        // Connects before any translation is requested from the server in the branches below.
        communication.connect();
        
        String builtInTranslationLanguage = Config.getString(SystemSetting.DEFAULT_TRANSLATION);
        final String defaultTranslation = builtInTranslationLanguage;
    	// Uses the user's stored language choice, falling back to the built-in default language
    	// read from Config.
    	final String selectedLanguage = UserSettings.getInstance().getString(
    			"com.ralvenex.pdmgui.translation.translator.selectedLanguage", defaultTranslation);

    	// With the built-in language selected, nothing is merged and the translation cache is
    	// cleared.
    	if (selectedLanguage.equals(Translator.getBuiltInLanguage())) {
    	    logger.info("Built in translation selected. Cleaning cache.");
    	    translationManager.clearTranslationCache();
    	} else if (Config.isSet(SystemSetting.SYSPDM)) {           
            logger.finer("Loading translation data from server for SysPDM");
    		TranslationData translationData = null;
            try {               
                translationData = translationManager.getTranslation(selectedLanguage, true);
                if (translationData == null) {
                    logger.finer("Translation data is empty. Attempting to load translation from cache");
                    translationData = translationManager.getTranslationFromCache();
                }
            } catch (IOException e) {
                logger.info("Caught IO exception while loading translation data. Trying cache.");
                translationData = translationManager.getTranslationFromCache();
            } 
            // translationData is still null here if both the server and the cache gave nothing.
            Translator.mergeTranslation(translationData);
    	} else {
	        // In the other mode the cache is read first and the server is asked only on a miss.
	        logger.info("Loading translation data from cache for WinPDM");
	        TranslationData translationData = translationManager.getTranslationFromCache();
	        if (translationData == null) {
	            try {  
	                logger.finer("Translation data is empty. Attempting to load translation from server.");
	                translationData = translationManager.getTranslation(selectedLanguage, true);    	            
	            } catch(IOException e) {
	                // If both cache and external fails its no use continuing
	                logger.info("Caught IO exception while loading translation data. Giving up. No point in kicking a dead horse.");
	            }
	        } 
	        // If the server call threw, translationData was never assigned and null is merged.
	        Translator.mergeTranslation(translationData);
    	}

    	// Every manager below except the package manager takes this login manager, so it must be
    	// created first.
    	loginManager = new LoginManager(messageBox, communication);
        siteManager = new SiteManager(messageBox, loginManager);
        definitionManager = new DefinitionManager(messageBox, loginManager);
        deviceManager = new DeviceManager(messageBox, loginManager);
        vsimManager = new VsimManager(messageBox, loginManager);
        templateManager = new TemplateManager(messageBox, loginManager);
        settingsManager = new SettingsManager(messageBox, loginManager);
        shutdownManager = new ShutdownManager(messageBox, loginManager);
        softwareManager = new SoftwareManager(messageBox, loginManager);
        languageManager = new LanguageManager(messageBox, loginManager);
        phoneBookManager = new PhoneBookManager(messageBox, loginManager);
        genericFileManager = new GenericFileManager(messageBox, loginManager);
        // The app manager depends on the device manager. Creating it earlier would pass a null
        // field.
        appManager = new AppManager(messageBox, loginManager, deviceManager);
        parameterConversionManager = new ParameterConversionManager(messageBox, loginManager);
        // Built only from already-created managers. It gets no MessageBox or LoginManager of its
        // own.
        packageManager = new PackageManager(softwareManager, definitionManager, templateManager, parameterConversionManager);
        userFileManager = new UserFileManager(messageBox, loginManager);
        // Depends on four managers created above, so this line must stay after them.
        baselineManager = new BaselineManager(messageBox, loginManager, settingsManager, softwareManager, languageManager, templateManager);
        deviceLicenseManager = new DeviceLicenseManager(messageBox, loginManager, deviceManager);
        // Created eagerly only when NISM is set at startup. Otherwise the getter creates it on
        // demand.
        if (Config.isSet(SystemSetting.NISM)) {
            parameterUpdateManager = new ParameterUpdateManager(messageBox, loginManager, vsimManager);
        }
        logManager = new LogManager(messageBox, loginManager);

        // Listeners are registered after every manager field is assigned, so a callback that calls
        // refresh or clear finds no unassigned manager.
        loginManager.addListener(new LoginListener());
        siteManager.addListener(new SiteListener());

        Config.addPropertyListener(new SettingListener());
    }

    /**
     * Reacts to Config property changes, with the changed SystemSetting passed as the event.
     */
    private class SettingListener implements ModelObjectListener {
        public void modelObjectChanged(ModelObject o, Object event, Object parameter) {
            // Reconnect if server address or port changes
            if (event == SystemSetting.SERVER_ADDRESS || event == SystemSetting.SERVER_PORT) {
                // The old connection is dropped before connecting to the new address and port from
                // Config.
                communication.disconnect();
                communication.connect(
                        Config.getString(SystemSetting.SERVER_ADDRESS), 
                        Config.getInteger(SystemSetting.SERVER_PORT));
            }
            // Turning NISM on creates the manager through the getter if needed and refreshes it. A
            // newly created one is refreshed twice, once in the getter and once here. Turning NISM
            // off clears an existing manager but keeps the object.
            if (event == SystemSetting.NISM) {
                if (Config.isSet(SystemSetting.NISM)) {
                    // Make sure a parameter update manager exists and is subscribed
                    getParameterUpdateManager().refresh();
                } else if (parameterUpdateManager != null) {
                 // No need for parameter update manager when NISM not configured
                    getParameterUpdateManager().clear();
                }
            }
        }
    }

    /**
     * Call model refresh each time a site is opened.
     */
    private class SiteListener implements ModelObjectListener {
        public void modelObjectChanged(ModelObject o, Object event, Object parameter) {
            // Other site events are ignored. refresh itself still does nothing unless a user is
            // logged in.
            if (event == SiteManager.SiteEvent.OPEN) {
                Model.this.refresh();
            }
        }
    }

    /**
     * Refresh or clear model each time user logs in or out.
     */
    private class LoginListener implements ModelObjectListener {
        public void modelObjectChanged(ModelObject o, Object event, Object parameter) {
            // Decides by the current login state, not by the event, so any login event leads to
            // either a full refresh or a full clear.
            if (loginManager.isLoggedIn()) {
                Model.this.refresh();
            } else {
                Model.this.clear();
            }
        }
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public VsimManager getVsimManager() {
        return vsimManager;
    }

    public Communication getCommunication(){
        return communication;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public DefinitionManager getDefinitionManager(){
        return definitionManager;
    }

    public SiteManager getSiteManager(){
        return siteManager;
    }

    public SettingsManager getSettingManager(){
        return settingsManager;
    }

    public ShutdownManager getShutdownManager() {
        return shutdownManager;
    }

    public SoftwareManager getSoftwareManager() {
        return softwareManager;
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PhoneBookManager getPhoneBookManager() {
        return phoneBookManager;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public UserFileManager getUserFileManager() {
        return userFileManager;
    }
    public BaselineManager getBaselineManager() {
        return baselineManager;
    }

    public DeviceLicenseManager getDeviceLicenseManager() {
        return deviceLicenseManager;
    }

    public ParameterConversionManager getParameterConversionManager() {
        return parameterConversionManager;
    }

    /**
     * Lazily creates the manager when NISM was not set at startup and refreshes it straight away.
     * Later calls return the same instance.
     */
    public ParameterUpdateManager getParameterUpdateManager() {
        if (parameterUpdateManager == null) {
            parameterUpdateManager = new ParameterUpdateManager(messageBox, loginManager, vsimManager);
            parameterUpdateManager.refresh();
        }
        return parameterUpdateManager;
    }

    public GenericFileManager getGenericFileManager() {
        return genericFileManager;
    }

    public AppManager getAppManager() {
        return appManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }
    /**
     * Clears this object's descendants.
     */
    private void clear() {
        siteManager.clear();
        definitionManager.clear();
        settingsManager.clear();
        deviceManager.clear();
        vsimManager.clear();
        templateManager.clear();
        softwareManager.clear();
        languageManager.clear();
        phoneBookManager.clear();
        userFileManager.clear();
        baselineManager.clear();
        deviceLicenseManager.clear();
        genericFileManager.clear();
        appManager.clear();
        parameterConversionManager.clear();
        // Null when NISM was never enabled and the getter was never called.
        if (parameterUpdateManager != null) {
            parameterUpdateManager.clear();
        }
        logManager.clear();
    }

    /**
     * Refreshes this object's descendants.
     */
    public void refresh() {
        // Does nothing while logged out. It refreshes the same managers that clear empties.
        if (loginManager.isLoggedIn()) {
            siteManager.refresh();
            definitionManager.refresh();
            settingsManager.refresh();
            deviceManager.refresh();    
            vsimManager.refresh();
            templateManager.refresh();
            softwareManager.refresh();
            languageManager.refresh();
            phoneBookManager.refresh();
            baselineManager.refresh();
            userFileManager.refresh();
            deviceLicenseManager.refresh();
            genericFileManager.refresh();
            appManager.refresh();
            parameterConversionManager.refresh();
            if (parameterUpdateManager != null) {
                parameterUpdateManager.refresh();
            }
            logManager.refresh();
        }
    }
}
