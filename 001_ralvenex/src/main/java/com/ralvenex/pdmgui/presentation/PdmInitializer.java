/*
 * Prepares process-wide settings before any window is built: the default locale, the look and feel
 * and logging. initializeUI sets the JVM and Swing default locale, either from the configured
 * language and country or from the given pair. It copies Swing's basic resource strings into
 * UIManager, then switches to the platform look and feel. setupLogging is separate from the UI
 * setup: it reloads java.util.logging settings from a classpath resource, adds handlers to the
 * root logger and sends uncaught thread exceptions to this class's logger. Each caught failure is
 * logged as a warning and setup carries on.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.logging.LogBuffer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Component used to do the common initialization tasks of PDM GUI applications.
 * 
 * <ul>
 * 	<li>setup logging
 *  <li>setup look and feel
 *  <li>setup default locale
 * </ul>
 */
public class PdmInitializer {
    private static Logger logger = Logger.getLogger(PdmInitializer.class.getName());

    /**
     * The locale is set before the look and feel because values stored through UIManager.put sit
     * above look-and-feel defaults, so the strings copied by setLocale survive the switch.
     */
    public static void initializeUI() {
        setDefaultLocale();
        setupLookAndFeel();
    }

    public static void initializeUI(String language, String country) {
        setLocale(language, country);
        setupLookAndFeel();
    }

    private static void setDefaultLocale() {
        setLocale(Config.getString(SystemSetting.DEFAULT_LANGUAGE), Config
                .getString(SystemSetting.DEFAULT_COUNTRY));
    }

    private static void setLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        UIManager.getDefaults().setDefaultLocale(locale);
        try {
            // getBundle without a locale uses Locale.getDefault, which is why setDefault runs
            // first. Each key is then copied into UIManager so Swing's built-in texts follow the
            // new locale.
            ResourceBundle bundle = ResourceBundle.getBundle("com.sun.swing.internal.plaf.basic.resources.basic");
            Set<String> keySet = bundle.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                UIManager.put(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            logger.log(Level.WARNING, "Failed to update locale", e);
        }
    }

    private static void setupLookAndFeel() {
        try {
            // On any of the caught failures the current look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING, "Failed to set look and feel", e);
        } catch (InstantiationException e) {
            logger.log(Level.WARNING, "Failed to set look and feel", e);
        } catch (IllegalAccessException e) {
            logger.log(Level.WARNING, "Failed to set look and feel", e);
        } catch (UnsupportedLookAndFeelException e) {
            logger.log(Level.WARNING, "Failed to set look and feel", e);
        }
    }

    /**
     * This method reads the logging settings from the logging.properties resource and
     * adds 2 additional handlers:
     * <ul>
     *  <li>LogBuffer
     *  <li>ConsoleHandler
     * </ul> 
     */
    public static void setupLogging() {
        LogManager manager = LogManager.getLogManager();
        try {
            // readConfiguration resets the LogManager and drops existing handlers, so the handlers
            // below must be added after it.
            manager.readConfiguration(LogBuffer.getInstance().getClass()
                    .getResourceAsStream("/com/ralvenex/pdmgui/logging.properties"));
        } catch (SecurityException e) {
            logger.log(Level.WARNING, "Failed to read logging properties", e);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to read logging properties", e);
        }

        // adding custom log buffer
        Logger.getLogger("").addHandler(LogBuffer.getInstance());
        
        // The root logger gets these two handlers in addition to any from the properties file;
        // ConsoleHandler writes to System.err.
        Logger.getLogger("").addHandler(new ConsoleHandler());

        // This replaces the default handler for the whole JVM, so an uncaught exception from any
        // thread is logged at SEVERE with the thread's name.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.log(Level.SEVERE, "Uncaught exception in thread " + t.getName(), e);
            }
        });
    }
}
