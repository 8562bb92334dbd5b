/*
 * Starts the desktop client and owns its main window. main sets up logging and the UI, can turn on
 * event-thread hang monitoring and repaint tracing, and merges the configured server address,
 * username and password with command-line options before building the frame on the Swing event
 * thread. The constructor creates the Model for that address, picks language and country from
 * translations with configured fallbacks, builds the content and shows the frame. Frame position
 * and size go to user settings on every move or resize, and build reads them back at the next
 * start. Closing the window ends the process, after an optional call to the model's shutdown
 * manager.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.LogPresenterDialog;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.users.UserCredentials;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.presentation.tracing.EventDispatchThreadHangMonitor;
import com.ralvenex.pdmgui.presentation.tracing.TracingRepaintManager;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * This class is used to manage the top level <code>JFrame</code> for the PDM
 * application.
 *
 */
public class PdmApplication
    extends JFrame
    implements ComponentListener
{
    private static Logger logger = Logger.getLogger (PdmApplication.class.getName ());

    /**
     * Keys under which componentMoved and componentResized store the frame bounds and under which
     * build reads them back, so the window reopens where it was left.
     */
    private static final String APPLICATION_YPOS_PROPERTY = "com.ralvenex.pdmgui.presentation.PdmApplication.locationY";
    private static final String APPLICATION_XPOS_PROPERTY = "com.ralvenex.pdmgui.presentation.PdmApplication.locationX";
    private static final String APPLICATION_HEIGHT_PROPERTY = "com.ralvenex.pdmgui.presentation.PdmApplication.height";
    private static final String APPLICATION_WIDTH_PROPERTY = "com.ralvenex.pdmgui.presentation.PdmApplication.width";

    /**
     * Classpath path of the window icon, loaded through getClass().getResource by build and by the
     * model listener; a missing resource leaves the default icon in place.
     */
    public static final String APPLICATION_LOGO_JAR_PATH = "/com/ralvenex/pdmgui/presentation/images/PDM_32x32.gif";

    private final static long serialVersionUID = -6096093655421859L;

    /**
     * Credentials gathered in main; build either hands them straight to the login manager or shows
     * the login dialog instead.
     */
    private UserCredentials defaultUserCredentials;

    private MainPanel mainPanel;

    private Model model;

    /**
     * The PdmApplication entry point
     *
     * @param args Command line arguments.
     */
    public static void main (String[] args)
    {
        // Logging and UI initialisation come first, so the monitoring setup and argument parsing
        // below already log through the configured loggers.
        PdmInitializer.setupLogging ();

        PdmInitializer.initializeUI ();

        Logger logger = Logger.getLogger ("Main");
        logger.setLevel (Level.ALL);

        // The hang monitor and the tracing repaint manager are installed before any frame exists,
        // so all later Swing work runs under them.
        if (Config.isSet (SystemSetting.ENABLE_EDT_MONITORING))
        {
            logger.info ("Enabling event queue monitoring");
            EventDispatchThreadHangMonitor.initMonitoring ();

            logger.info ("Enabling tracing event repaint manager");
            RepaintManager.setCurrentManager (new TracingRepaintManager ());
        }

        // Configured values act as defaults; the matching command-line options parsed below
        // override them.
        String serverAddress = Config.getString (SystemSetting.SERVER_ADDRESS);
        String username = Config.getString (SystemSetting.DEFAULT_USERNAME);
        String password = Config.getString (SystemSetting.DEFAULT_PASSWORD);
        final UserCredentials userCredentials = new UserCredentials ();

        // With SYSPDM set, the selected language is forced to the translator's built-in language;
        // a -language option can still replace it because options are parsed afterwards.
        if (Config.isSet (SystemSetting.SYSPDM))
        {
            UserSettings.getInstance ().setString (
                                                   "com.ralvenex.pdmgui.translation.translator.selectedLanguage",
                                                   Translator.getBuiltInLanguage ());
        }
        // n indexes args; each recognised option consumes its key and the value after it.
        int n = 0;

        if (args.length > 0)
        {
            logger.fine ("Found command line options, " + args.length + " number of options.");
        }
        // Parsing stops at the first argument that does not start with a dash, and everything from
        // there on is ignored. Example: "-username bob extra -password x" sets username to bob,
        // stops at "extra", and leaves the configured password in place.
        while (n < args.length && args[n].startsWith ("-"))
        {
            String key = args[n++];

            // Every branch also needs a value to remain; a known key in last position, with
            // nothing after it, falls to the final else and is logged as ignored.
            if (key.equalsIgnoreCase ("-serverAddress") && n < args.length)
            {
                serverAddress = args[n++];
                logger.fine ("Read server address from command line: " + serverAddress);
            }
            else if (key.equalsIgnoreCase ("-password") && n < args.length)
            {
                password = args[n++];
                // Only the length of the password is logged, not its characters.
                logger.fine ("Read user password from command line: " +
                             password.length () + " characters");
            }
            else if (key.equalsIgnoreCase ("-language") && n < args.length)
            {
                String language = args[n++];

                UserSettings.getInstance ().setString ("com.ralvenex.pdmgui.translation.translator.selectedLanguage", language);

                logger.fine ("Read language from command line: " + language);
            }
            else if (key.equalsIgnoreCase ("-translateMode") && n < args.length)
            {
                // "on" in any letter case is rewritten to "true" before Boolean.parseBoolean, so
                // "-translateMode ON" enables the mode; any text other than "true"
                // (case-insensitive) or "on" disables it.
                String translateMode = args[n++].replaceAll ("(?i)^on$", "true");

                Translator.enableTranslationMode (Boolean.parseBoolean (translateMode));

                logger.fine ("Read translate mode from command line: " + translateMode);
            }
            else if (key.equalsIgnoreCase ("-username") && n < args.length)
            {
                username = args[n++];
                logger.fine ("Read username from command line: " + username);
            }
            else if (key.equalsIgnoreCase ("-realm") && n < args.length)
            {
                // The credential fields from here on go straight into the shared credentials
                // object, while username and password are only applied after the loop.
                userCredentials.setRealm (args[n++]);
                logger.fine ("Read realm from command line: " + userCredentials.getRealm ());
            }
            else if (key.equalsIgnoreCase ("-nonce") && n < args.length)
            {
                userCredentials.setNonce (args[n++]);
                logger.fine ("Read nonce from command line: " + userCredentials.getNonce ());
            }
            else if (key.equalsIgnoreCase ("-uri") && n < args.length)
            {
                userCredentials.setUri (args[n++]);
                logger.fine ("Read uri from command line: " + userCredentials.getUri ());
            }
            else if (key.equalsIgnoreCase ("-response") && n < args.length)
            {
                // Unlike the other credential fields, the response value is not written to the
                // log.
                userCredentials.setResponse (args[n++]);
                logger.fine ("Read response from command line");
            }
            else if (key.equalsIgnoreCase ("-qop") && n < args.length)
            {
                userCredentials.setQop (args[n++]);
                logger.fine ("Read qop from command line: " + userCredentials.getQop ());
            }
            else if (key.equalsIgnoreCase ("-nc") && n < args.length)
            {
                userCredentials.setNc (args[n++]);
                logger.fine ("Read nc from command line: " + userCredentials.getNc ());
            }
            else if (key.equalsIgnoreCase ("-cnonce") && n < args.length)
            {
                userCredentials.setCnonce (args[n++]);
                logger.fine ("Read cnonce from command line: " + userCredentials.getCnonce ());
            }
            else if (key.equalsIgnoreCase ("-session") && n < args.length)
            {
                // The session value is likewise kept out of the log.
                userCredentials.setSessionId (args[n++]);
                logger.fine ("Read session from command line");
            }
            else
            {
                // Every unrecognised option also consumes the following argument as its value, if
                // there is one.
                logger.fine ("Ignore " + key + " from command line: " + (n < args.length ? args[n++] : ""));
            }
        }
        logger.config ("Using server address: " + serverAddress);
        logger.config ("Using username: " + username);
        // password.length() assumes a non-null password, whether it came from the configuration or
        // from -password.
        logger.config ("Using password with length: " + password.length ());

        // Effectively final copy, so the anonymous Runnable below can capture the address as
        // possibly overridden by the command line.
        final String fServerAddress = serverAddress;

        // The user type comes from the username via UserType.getUserType; build treats
        // UserType.NONE as having no usable default login.
        userCredentials.setUserType (UserType.getUserType (username));
        userCredentials.setPassword (password);

        // The frame is constructed on the event dispatch thread, as Swing requires for creating
        // components.
        SwingUtilities.invokeLater (new Runnable ()
        {
            @Override
            public void run ()
            {
                new PdmApplication (fServerAddress, userCredentials);
            }
        });
    }

    /**
     * Creates a new PdmApplication which is the top level <code>JFrame</code>
     * for the PDM application.
     *
     * @param serverAddress                  The server adress in the form
     *                                       <code>host:port</code>, for example
     *                                       <code>192.168.1.234:12012</code>.
     * @param defaultUserCredentials The default user credentials
     */
    public PdmApplication (String serverAddress, UserCredentials defaultUserCredentials)
    {
        // The log viewer is opened first, before the model and the main window exist.
        if (Config.isSet (SystemSetting.AUTOLAUNCH_LOG_VIEWER))
        {
            LogPresenterDialog.displayDialog ();
        }
        this.defaultUserCredentials = defaultUserCredentials;
        // With DISPOSE_ON_CLOSE set below, closing the window disposes it, which fires
        // windowClosed in this listener and ends the process.
        addWindowListener (new ApplicationWindowListener ());

        model = new Model (serverAddress);

        // The translations for the locale ids win; an empty translation falls back to the
        // configured default. Example: language translates to "de" and country to "", so country
        // is taken from DEFAULT_COUNTRY.
        String language = Translator.translate (TranslationId.LOCALE_LANGUAGE);
        String country = Translator.translate (TranslationId.LOCALE_COUNTRY);

        if (language.isEmpty ())
        {
            language = Config.getString (SystemSetting.DEFAULT_LANGUAGE);
        }
        if (country.isEmpty ())
        {
            country = Config.getString (SystemSetting.DEFAULT_COUNTRY);
        }
        logger.info ("Setting language: " + language + ", and country: " +
                     country);
        // Called before build, so locale-specific UI initialisation happens before the main panel
        // is created.
        PdmInitializer.initializeUI (language, country);

        build ();
        // Registered after build has already restored the bounds from settings; from here on every
        // move and resize is saved.
        addComponentListener (this);
        setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        setVisible (true);
    }

    /**
     * Assembles the content pane, sizes and places the frame from saved settings, keeps title and
     * icon in step with site and config changes, then either logs in with the default credentials
     * or schedules the login dialog.
     */
    private void build ()
    {
        setTitle (Config.getApplicationName ());

        mainPanel = new MainPanel (model);
        mainPanel.addShutdownRequestListener (new ShutdownRequestListener ()
        {
            @Override
            public void requestShutdown ()
            {
                // Disposing rather than exiting here makes windowClosed run, which handles the
                // optional shutdown and the exit.
                PdmApplication.this.dispose ();
            }
        });
        // A preferred size of 800x600 gives pack a size to work from.
        mainPanel.getPanel ().setPreferredSize (new Dimension (800, 600));

        URL url = getClass ().getResource (APPLICATION_LOGO_JAR_PATH);

        if (url != null)
        {
            ImageIcon logo = new ImageIcon (url);

            if (logo != null)
            {
                setIconImage (logo.getImage ());
            }
        }
        getContentPane ().add (mainPanel.getPanel ());
        pack ();
        // Taken after pack so the frame cannot be shrunk below what the main panel reports as its
        // minimum.
        setMinimumSize (mainPanel.getPanel ().getMinimumSize ());

        int width = UserSettings.getInstance ().getInteger (
                                                            APPLICATION_WIDTH_PROPERTY, 800);
        int height = UserSettings.getInstance ().getInteger (
                                                             APPLICATION_HEIGHT_PROPERTY, 600);
        int locationX = UserSettings.getInstance ().getInteger (
                                                                APPLICATION_XPOS_PROPERTY, 10);
        int locationY = UserSettings.getInstance ().getInteger (
                                                                APPLICATION_YPOS_PROPERTY, 10);

        Area multiScreenSize = PdmDialog.getMultiDisplayScreenSize ();

        // Saved bounds are used only when the saved top-left corner and that corner plus the
        // current packed size both fall inside the combined area of all displays. Example: a saved
        // x of 3000 on a single 1920-wide screen fails, and the frame is centred instead.
        if (multiScreenSize.contains (locationX, locationY) &&
            multiScreenSize.contains (locationX + getWidth (),
                                      locationY + getHeight ()))
        {
            setSize (width, height);
            setLocation (locationX, locationY);
        }
        else
        {
            Dimension screenSize = PdmDialog.getDefaultScreenSize ();

            // Centres the packed frame on the default screen; the saved width and height are not
            // applied here. Example: screen 1920x1080 and frame 800x600 give location (560, 240).
            int x = (screenSize.width - getWidth ()) / 2;
            int y = (screenSize.height - getHeight ()) / 2;

            setLocation (x, y);
        }
        // One listener serves both the site manager and config property changes; any change
        // rebuilds the title and reloads the icon.
        ModelObjectListener modelObjectListener = new ModelObjectListener ()
        {
            @Override
            public void modelObjectChanged (ModelObject object,
                                            Object oldValue,
                                            Object newValue)
            {
                setTitle (getApplicationTitle ());

                URL url = getClass ().getResource (APPLICATION_LOGO_JAR_PATH);

                if (url != null)
                {
                    ImageIcon logo = new ImageIcon (url);

                    if (logo != null)
                    {
                        setIconImage (logo.getImage ());
                    }
                }
            }
        };

        model.getSiteManager ().addListener (modelObjectListener);

        Config.addPropertyListener (modelObjectListener);

        final PopupLauncher popupLauncher =
            new PopupLauncher (model, this);

        // Logs in directly only when the login dialog is not forced and the default credentials
        // carry a user type other than NONE.
        if (!Config.isSet (SystemSetting.SHOW_LOGIN) &&
            defaultUserCredentials.getUserType () != UserType.NONE)
        {
            model.getLoginManager ().setUserCredentials (defaultUserCredentials);
        }
        else
        {
            logger.info ("Displaying login dialog. Show login dialog: " +
                         Config.isSet (SystemSetting.SHOW_LOGIN) +
                         ". User type: " +
                         defaultUserCredentials.getUsername ());

            // Deferred to a later event, so the dialog opens after the constructor has finished
            // and the frame is visible.
            SwingUtilities.invokeLater (new Runnable ()
            {
                @Override
                public void run ()
                {
                    // The launcher's own login dialog is disabled around showDialog and re-enabled
                    // once it returns.
                    popupLauncher.enableLoginDialog (false);

                    new LoginDialog (PdmApplication.this,
                                     model.getLoginManager ()).showDialog ();

                    popupLauncher.enableLoginDialog (true);
                }
            });
        }
    }

    /**
     * Builds "<site> - <application>" or just the application name; debug mode appends " - Debug",
     * the host name and, if logged in, the user name. Example: site "North", name "PDM", debug,
     * host "h1", not logged in gives "North - PDM - Debug - h1".
     */
    private String getApplicationTitle ()
    {
        /*
         * Display site name and application name in title bar if site name exists,
         * SYSPDM only displays the application name
         */
        StringBuilder title = new StringBuilder ();

        String activeSite = model.getSiteManager ().getActiveSite ();
        String applicationName = Config.getApplicationName ();

        // activeSite is read with isEmpty, so the site manager must return a non-null site name
        // here.
        if (Config.isSet (SystemSetting.SYSPDM) || activeSite.isEmpty ())
        {
            title.append (applicationName);
        }
        else
        {
            title.append (activeSite).append (" - ").append (applicationName);
        }

        if (Config.isDebug ())
        {
            title.append (" - ").append ("Debug");
            title.append (" - ").append (model.getCommunication ().getHostname ());

            if (model.getLoginManager ().isLoggedIn ())
            {
                title.append (" - ");
                title.append (model.getLoginManager ().getLoggedInUserName ());
            }
        }
        return title.toString ();
    }

    @Override
    public void componentHidden (ComponentEvent e)
    {
        // Do nothing
    }

    @Override
    public void componentShown (ComponentEvent e)
    {
        // Do nothing
    }

    @Override
    public void componentMoved (ComponentEvent e)
    {
        // Every move overwrites the saved location, so the last position before closing is what
        // build restores.
        Point location = e.getComponent ().getLocation ();

        UserSettings.getInstance ().setInteger (APPLICATION_XPOS_PROPERTY, location.x);
        UserSettings.getInstance ().setInteger (APPLICATION_YPOS_PROPERTY, location.y);
    }

    @Override
    public void componentResized (ComponentEvent e)
    {
        // Every resize overwrites the saved width and height.
        Dimension size = e.getComponent ().getSize ();

        UserSettings.getInstance ().setInteger (APPLICATION_WIDTH_PROPERTY, size.width);
        UserSettings.getInstance ().setInteger (APPLICATION_HEIGHT_PROPERTY, size.height);
    }

    private class ApplicationWindowListener
        implements WindowListener
    {
        @Override
        public void windowActivated (WindowEvent e)
        {
        	// Do nothing
        }

        @Override
        public void windowClosed (WindowEvent e)
        {
            // The process exits with status 0 whether or not the shutdown manager is called.
            if (Config.isSet (SystemSetting.SHUTDOWN_ON_CLOSE))
            {
                model.getShutdownManager ().shutdown ();
            }
            System.exit (0);
        }

        @Override
        public void windowClosing (WindowEvent e)
        {
            // Do nothing
        }

        @Override
        public void windowDeactivated (WindowEvent e)
        {
            // Do nothing
        }

        @Override
        public void windowDeiconified (WindowEvent e)
        {
            // Do nothing
        }

        @Override
        public void windowIconified (WindowEvent e)
        {
            // Do nothing
        }

        @Override
        public void windowOpened (WindowEvent e)
        {
            // Do nothing
        }
    }

    /**
     * JFrame calls this to create its root pane; the override binds Alt+Pause to reloading the
     * configuration properties.
     */
    @Override
    protected JRootPane createRootPane ()
    {
        AbstractAction reloadAction = new AbstractAction ()
        {
            private final static long serialVersionUID = -5354933930402751253L;

            @Override
            public void actionPerformed (ActionEvent e)
            {
                Config.loadProperties ();
            }
        };
        JRootPane rootPane = new JRootPane ();

        rootPane.setOpaque (true);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while any component inside the
        // frame has focus.
        rootPane.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (
                                                                      KeyStroke.getKeyStroke (KeyEvent.VK_PAUSE,
                                                                                              InputEvent.ALT_DOWN_MASK),
                                                                      reloadAction);
        // The action object itself is the action-map key, matching the value bound in the input
        // map above.
        rootPane.getActionMap ().put (reloadAction, reloadAction);

        return rootPane;
    }
}
