/*
 * Keeps per-user GUI preferences in a java.util.Properties table loaded once from a file in the
 * client data directory and written back in full after every setter call. Getters read only the
 * in-memory table, with typed variants that parse strings and fall back to defaults. The lazily
 * created single instance is obtained through getInstance.
 */
package com.ralvenex.pdmgui.settings;

import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User-specific GUI settings.
 * <p>
 */
public class UserSettings {

    private static final Logger logger = Logger.getLogger(UserSettings.class.getName());
    private static String userSettingsFilePath = Tools.getClientDataDirectory() + File.separator + "dmusersettings.dat";
    private static UserSettings instance = null;
    private Properties props;

    public static UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        // A missing key reads as "", so absence gives false; matching ignores case, so "TRUE"
        // gives true and "yes" gives false.
        return props.getProperty(key, "").equalsIgnoreCase("true");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String property = props.getProperty(key);
        if (property != null) {
            result = property.equalsIgnoreCase("true");
        }
        return result;
    }

    public void setBoolean(String key, boolean value) {
        synchronized (props) {
            props.setProperty(key, value ? "true" : "false");
        }
        store();
    }

    public int getInteger(String key) {
        // Throws NumberFormatException when the key is missing (parseInt of null) or the text is
        // not a decimal int.
        return Integer.parseInt(props.getProperty(key));
    }
    
    public int getInteger(String key, int defaultValue) {
        String property = props.getProperty(key);
        int result = defaultValue;
        // Both a missing key and unparsable text, such as " 12" with a leading space, yield
        // defaultValue.
        try {
            if (property != null) {
                result = Integer.parseInt(property);
            }
        } catch(NumberFormatException nfe) {
            result = defaultValue;
        }
        return result;
    }

    public void setInteger(String key, int value) {
        synchronized (props) {
            props.setProperty(key, Integer.toString(value));
        }
        store();
    }

    public String getString(String key) {
        return props.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public void setString(String key, String value) {
        synchronized (props) {
            // Properties rejects a null value with NullPointerException, so a null value never
            // reaches store.
            props.setProperty(key, value);
        }
        store();
    }

    private void store() {
        synchronized (props) {
            // Rewrites the whole file under the props lock, so concurrent setters write one after
            // another; a write failure is only printed, leaving the in-memory value changed but
            // unsaved.
            try (FileOutputStream out = new FileOutputStream(userSettingsFilePath)) {
                props.store(out, "DeviceManager GUI settings");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private UserSettings() {
        synchronized (this) {
            props = new Properties();
            try {
                // A missing file leaves the table empty, so every getter starts from its default;
                // a failed load is logged, not thrown.
                if (new File(userSettingsFilePath).exists()) {
                    try (FileInputStream in = new FileInputStream(userSettingsFilePath)) {
                        props.load(in);
                    }
                } else {
                    logger.finest("No user settings file found");
                }
            } catch (FileNotFoundException e) {
                logger.log(Level.FINE, "Failed to load settings", e);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to load settings", e);
            }
        }
    }

}
