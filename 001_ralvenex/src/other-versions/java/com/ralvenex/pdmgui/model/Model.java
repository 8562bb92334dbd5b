/*
 * Builds and wires the client model. One Connection and MessageBox are created and wrapped in
 * Communication, which is connected. Translation data is then loaded by a strategy chosen from
 * configuration, and only after that are the data managers constructed on the shared MessageBox.
 * Most managers also take the LoginManager, and a few are built from other managers, so
 * construction order matters. After construction, three listeners drive the data lifecycle: a
 * login change refreshes or clears the managers, opening a site refreshes them, and a change to
 * the server address or port setting drops and reopens the connection.
 */
package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.settings.SettingsManager;
import com.ralvenex.pdmgui.model.sites.SiteManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.translation.TranslationData;
import com.ralvenex.pdmgui.model.translation.TranslationManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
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
 * The main class for the model
 */
public class Model
{
    /**
     * Every manager field is final and assigned exactly once in the constructor; all manager
     * fields reachable through getters point at these same instances for the life of the model.
     */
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
    private final PackageManager packageManager;
    private final LanguageManager languageManager;
    private final PhoneBookManager phoneBookManager;
    private final UserFileManager userFileManager;
    private final BaselineManager baselineManager;
    private final ParameterConversionManager parameterConversionManager;
    private final TranslationManager translationManager;
    private final DeviceLicenseManager deviceLicenseManager;

    private static final Logger logger = Logger.getLogger(Model.class.getName());

    /**
     * @param host hostname of the server
     */
    public Model(String host)
    {
        // The host comes from the constructor argument while the port is read from configuration,
        // so a caller only chooses the address.
        Connection connection = new Connection(host, Config.getInteger(SystemSetting.SERVER_PORT));
        MessageBox mb = new MessageBox(connection);
        // Communication must be created before LoginManager since the loginManager uses
        // events from the communication module
        communication = new Communication(mb, connection);

        // Initialize the translation manager and load translation data.
        translationManager = new TranslationManager(mb, communication);
        // Connecting happens before any translation lookup so that a server request below can be
        // sent; if connect fails, Communication starts its reconnect thread and the constructor
        // carries on regardless.
        communication.connect();
        String defaultTranslation = Config.getString(SystemSetting.DEFAULT_TRANSLATION);
        // A language stored in the user settings wins over the configured default; the default is
        // used only when no user choice is stored under that key.
        String selectedTranslation = UserSettings.getInstance().getString("com.ralvenex.pdmgui.translation.translator.selectedLanguage", defaultTranslation);
        String builtInTranslator = Translator.getBuiltInLanguage();

        // When the chosen language equals the translator's built-in one, no translation data is
        // fetched or merged at all.
        if (selectedTranslation.equals(builtInTranslator))
        {
            // Using built in translation, aborting the translation loading
            // Clearing translation cache if active
            logger.info("Built in translation selected. Cleaning cache.");
            // Only the cache is cleared here, so a later switch to another language cannot pick up
            // stale cached data.
            translationManager.clearTranslationCache();
        }
        else
        {
            // SysPDM loads the translation from the server first and falls back to the cache,
            // WinPDM loads it from the cache first and falls back to the server.
            if (Config.isSet(SystemSetting.SYSPDM))
            {
                // With SystemSetting.SYSPDM set the server is tried first: a null result or an
                // IOException both fall back to the cache.
                logger.finer("Loading translation data from server for SysPDM");
                TranslationData data;

                try
                {
                    data = translationManager.getTranslation(selectedTranslation, true);

                    if (data == null)
                    {
                        logger.finer("Translation data is empty. Attempting to load translation from cache");
                        data = translationManager.getTranslationFromCache();
                    }
                }
                catch (IOException e2)
                {
                    logger.info("Caught IO exception while loading translation data. Trying cache.");
                    data = translationManager.getTranslationFromCache();
                }

                // Whatever was found is merged, including a null when both the server and the
                // cache came up empty.
                Translator.mergeTranslation(data);
            }
            else
            {
                // Without SystemSetting.SYSPDM the order is reversed: cache first, server only
                // when the cache returns null.
                logger.info("Loading translation data from cache for WinPDM");

                TranslationData data = translationManager.getTranslationFromCache();

                if (data == null)
                {
                    try
                    {
                        logger.finer("Translation data is empty. Attempting to load translation from server.");
                        data = translationManager.getTranslation(selectedTranslation, true);
                    }
                    catch (IOException e2)
                    {
                        // The IOException is swallowed here, leaving data null, and that null is
                        // still handed to mergeTranslation below.
                        logger.info("Caught IO exception while loading translation data. Giving up. No point in kicking a dead horse.");
                    }
                }

                Translator.mergeTranslation(data);
            }
        }

        // Managers are created only after translations are merged, and each one below except
        // PackageManager receives the same MessageBox and LoginManager.
        loginManager = new LoginManager(mb, communication);
        siteManager = new SiteManager(mb, loginManager);
        definitionManager = new DefinitionManager(mb, loginManager);
        deviceManager = new DeviceManager(mb, loginManager);
        vsimManager = new VsimManager(mb, loginManager);
        templateManager = new TemplateManager(mb, loginManager);
        settingsManager = new SettingsManager(mb, loginManager);
        shutdownManager = new ShutdownManager(mb, loginManager);
        softwareManager = new SoftwareManager(mb, loginManager);
        languageManager = new LanguageManager(mb, loginManager);
        phoneBookManager = new PhoneBookManager(mb, loginManager);
        parameterConversionManager = new ParameterConversionManager(mb, loginManager);
        // PackageManager is built purely from four other managers and takes no MessageBox, so
        // those four must already exist at this point.
        packageManager = new PackageManager(softwareManager, definitionManager, templateManager, parameterConversionManager);
        userFileManager = new UserFileManager(mb, loginManager);
        // BaselineManager depends on the settings, software, language and template managers, all
        // of which are constructed above.
        baselineManager = new BaselineManager(mb, loginManager, settingsManager, softwareManager, languageManager, templateManager);
        // DeviceLicenseManager needs deviceManager, so it is built last.
        deviceLicenseManager = new DeviceLicenseManager(mb, loginManager, deviceManager);

        // Listens to login/logout. On login the refresh method is called.
        loginManager.addListener(new LoginListener());

        // Listens to user selected site. On new site selection the refresh method is called.
        siteManager.addListener(new SiteListener());

        // Listens for configuration changes that affect the connections
        Config.addPropertyListener(new SettingListener());
    }

    /**
     * @return The LoginManager
     */
    public LoginManager getLoginManager()
    {
        return loginManager;
    }

    /**
     * A listener class used to react to changed configuration settings
     */
    private class SettingListener implements ModelObjectListener
    {
        /**
         * Settings are matched by identity against the two SystemSetting constants; any other
         * property change is ignored.
         */
        @Override
        public void modelObjectChanged(ModelObject e, Object source, Object change)
        {
            // See if the changed property is relevant
            if (source == SystemSetting.SERVER_ADDRESS || source == SystemSetting.SERVER_PORT)
            {
                // The explicit disconnect cancels the ping supervision and any running reconnect
                // task and reports the connection as lost before the new target is tried.
                communication.disconnect();
                // Address and port are both read fresh from configuration, so changing either one
                // reconnects with the current pair; if the new target is unreachable, connect
                // returns false and Communication retries in the background.
                communication.connect(Config.getString(SystemSetting.SERVER_ADDRESS), Config.getInteger(SystemSetting.SERVER_PORT));
            }
        }
    }

    /**
     * A listener class for the user site selection
     */
    private class SiteListener implements ModelObjectListener
    {
        @Override
        public void modelObjectChanged(ModelObject e, Object source, Object change)
        {
            // Only the OPEN site event triggers a reload; every other site notification is
            // ignored.
            if (source == SiteManager.SiteEvent.OPEN)
            {
                refresh();
            }
        }
    }

    /**
     * A listener for user login and logout.
     */
    private class LoginListener implements ModelObjectListener
    {
        @Override
        public void modelObjectChanged(ModelObject e, Object source, Object change)
        {
            // The decision uses the current login state rather than the event contents, so any
            // notification from the login manager results in either a full refresh or a full
            // clear.
            if (loginManager.isLoggedIn())
            {
                refresh();
            }
            else
            {
                clear();
            }
        }
    }

    public DeviceManager getDeviceManager()
    {
        return deviceManager;
    }

    public VsimManager getVsimManager()
    {
        return vsimManager;
    }

    public Communication getCommunication()
    {
        return communication;
    }

    public TemplateManager getTemplateManager()
    {
        return templateManager;
    }

    public DefinitionManager getDefinitionManager()
    {
        return definitionManager;
    }

    public SiteManager getSiteManager()
    {
        return siteManager;
    }

    public SettingsManager getSettingManager()
    {
        return settingsManager;
    }

    public ShutdownManager getShutdownManager()
    {
        return shutdownManager;
    }

    public SoftwareManager getSoftwareManager()
    {
        return softwareManager;
    }

    public PackageManager getPackageManager()
    {
        return packageManager;
    }

    public LanguageManager getLanguageManager()
    {
        return languageManager;
    }

    public PhoneBookManager getPhoneBookManager()
    {
        return phoneBookManager;
    }

    public TranslationManager getTranslationManager()
    {
        return translationManager;
    }

    public UserFileManager getUserFileManager()
    {
        return userFileManager;
    }

    public BaselineManager getBaselineManager()
    {
        return baselineManager;
    }

    public DeviceLicenseManager getDeviceLicenseManager()
    {
        return deviceLicenseManager;
    }

    public ParameterConversionManager getParameterConversionManager()
    {
        return parameterConversionManager;
    }

    /**
     * Clear all data from relevant managers.
     */
    private void clear()
    {
        // LoginManager, ShutdownManager, PackageManager, TranslationManager and Communication are
        // deliberately not cleared, so login state, the connection and loaded translations outlive
        // a logout.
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
        parameterConversionManager.clear();
    }

    /**
     * Refresh data. All data needed to initialise the connected managers will be loaded.
     */
    public void refresh()
    {
        // Only refresh while logged in
        if (loginManager.isLoggedIn())
        {
            // Site, definitions and settings are loaded first; the baseline and device license
            // managers come after the managers they were constructed from, and the whole sequence
            // is skipped when the user is not logged in, even if a site event calls this method.
            siteManager.refresh(); // Load site info
            definitionManager.refresh(); // Load definitions from server
            settingsManager.refresh(); // Load setting descriptions from server
            deviceManager.refresh(); // Load device info
            vsimManager.refresh();
            templateManager.refresh();
            softwareManager.refresh();
            languageManager.refresh();
            phoneBookManager.refresh();
            baselineManager.refresh();
            userFileManager.refresh();
            deviceLicenseManager.refresh();
            parameterConversionManager.refresh();
        }
    }
}
