/*
 * Gives the rest of the program one static entry point to four settings stores, keyed by the
 * Setting enum class each store serves. Every static accessor takes a setting constant, finds its
 * store via the constant's getClass() and delegates; a constant whose class has no store gets null
 * back, and the delegation fails with NullPointerException. The single instance relays change
 * events from all four stores to listeners added through addPropertyListener, and loadProperties
 * re-reads every store before announcing one general change.
 */
package com.ralvenex.pdmgui.settings;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This static bean serves as a global configuration access point. The actual settings are stored in internal
 * implementations of the <code>PdmSettings</code> class and cached in this class. The <code>Config</code> class can be
 * used to retrieve the different values and cast them to the intended data type.
 * <p>
 */
public class Config extends ModelObject {
    
    private static final Logger logger = Logger.getLogger(Config.class.getName());
    /**
     * Debug mode is switched on by the presence of this marker file, either at the root of drive C
     * or in the user's home directory.
     */
    private static String DEBUG_FILE = "pdmdebug.dev";
    private static String SYSTEM_DEBUG_FILE = "c:" + File.separator + DEBUG_FILE;
    private static String USER_DEBUG_FILE = System.getProperty("user.home") + File.separator + DEBUG_FILE;
    
    private static HashMap<Class<? extends Setting>, PdmSettings> properties =
            new HashMap<Class<? extends Setting>, PdmSettings>();
    private static boolean debugMode;
    
    /**
     * The instance must exist before the static block below, which creates the relay listener as
     * an inner object of it.
     */
    private static Config instance = new Config();
    
    static {
        debugMode = getDebugMode();
        properties.put(SystemSetting.class, new SystemSettings());
        properties.put(BrandSetting.class, new BrandSettings());
        properties.put(ConfigurationSetting.class, new ConfigurationSettings());
        properties.put(LicenseServerSetting.class, new LicenseServerSettings());
        
        // Set up listeners to propagate the property changes
        PropertyChangeListener listener = instance.new PropertyChangeListener();
        // Each store gets the same relay listener, so a change in any of them reaches Config's own
        // listeners.
        for (PdmSettings settingObject : properties.values()) {
            settingObject.addListener(listener);
        }
    }
    
    public static boolean getDebugMode() {
        int count = 0;
        boolean debug;
        // The drive-C file is checked first; either file alone turns debug mode on, and the log
        // message names which one was found.
        if (new File(SYSTEM_DEBUG_FILE).exists()) {
            debug = true;
            logger.log(Level.INFO, "System debug file found");
        } else if (new File(USER_DEBUG_FILE).exists()) {
            debug = true;
            logger.log(Level.INFO, "User debug file found");
        } else {
            debug = false;
        }
        return debug;
    }
    
    /**
     * Returns the singleton instance.
     * 
     * @return singleton instance
     */
    private static Config getInstance() {
        return instance;
    }
    
    public static void addPropertyListener(ModelObjectListener listener) {
        getInstance().addListener(listener);
    }
    
    
    private static PdmSettings getSettings(Class<? extends Setting> key) {
        return properties.get(key);
    }
    
    public static boolean isSet(Setting setting) {
        return getSettings(setting.getClass()).isSet(setting);
    }
    
    public static String getString(Setting setting) {
        return getSettings(setting.getClass()).getString(setting);
    }
    
    public static Integer getInteger(Setting setting) {
        return getSettings(setting.getClass()).getInteger(setting);
    }

    public static void setValue(Setting setting, String value) {
        getSettings(setting.getClass()).setValue(setting, value);
    }

    public static boolean isDebug() {
        return debugMode;
    }
    
    public static boolean is64Bit() {
        // Tests the JVM's reported architecture, not the operating system's: "amd64" gives true,
        // while a 32-bit JVM reporting "x86" gives false even on 64-bit Windows.
        return System.getProperty("os.arch").contains("64");
    }
    
    public static String getApplicationName() {
        PdmSettings settings = getSettings(BrandSetting.class);
        // SYSPDM is read from the SystemSetting store, while both names come from the BrandSetting
        // store.
        if (isSet(SystemSetting.SYSPDM)) {
            return settings.getString(BrandSetting.APPLICATION_NAME_SYSPDM);
        } else {
            return settings.getString(BrandSetting.APPLICATION_NAME_WINPDM);
        }
    }
    
    public static void loadProperties() {
        debugMode = getDebugMode();
        // HashMap iteration has no fixed order, so stores refresh in an unspecified sequence
        // before the single change event fires.
        for (PdmSettings settingObject : properties.values()) {
            settingObject.refresh();
        }
        getInstance().fireModelObjectChanged();
    }


    @Override
    public void clear() {
        // Do nothing

    }

    @Override
    public void refresh() {
        loadProperties();
    }
    
    private class PropertyChangeListener implements ModelObjectListener {

        @Override
        public void modelObjectChanged(ModelObject object, Object oldValue, Object newValue) {
            Config.this.fireModelObjectChanged(oldValue, newValue);
        }
        
    }
}
