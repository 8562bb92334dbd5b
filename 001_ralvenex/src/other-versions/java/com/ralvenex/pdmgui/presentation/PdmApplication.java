package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.LogPresenterDialog;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.presentation.tracing.EventDispatchThreadHangMonitor;
import com.ralvenex.pdmgui.presentation.tracing.TracingRepaintManager;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * The PDM application main window
 * 
 */
public class PdmApplication extends JFrame implements ComponentListener {
	private static Logger logger = 
			Logger.getLogger(PdmApplication.class.getName());
	private static final String APPLICATION_YPOS_PROPERTY = 
			"com.ralvenex.pdmgui.presentation.PdmApplication.locationY";
	private static final String APPLICATION_XPOS_PROPERTY = 
			"com.ralvenex.pdmgui.presentation.PdmApplication.locationX";
	private static final String APPLICATION_HEIGHT_PROPERTY = 
			"com.ralvenex.pdmgui.presentation.PdmApplication.height";
	private static final String APPLICATION_WIDTH_PROPERTY = 
			"com.ralvenex.pdmgui.presentation.PdmApplication.width";
	public static final String APPLICATION_LOGO_JAR_PATH = 
			"/com/ralvenex/pdmgui/presentation/images/PDM_32x32.gif";
		
	private static final long serialVersionUID = -6096093655421859l;
	private String defaultUsername;
	private String defaultPassword;
	private MainPanel mainPanel;

	private Model model;
	
	/**
	 * The program main. 
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		// Initialize logging facilities and UI
		PdmInitializer.setupLogging();
		PdmInitializer.initializeUI();
		
		Logger logger = Logger.getLogger("Main");
		logger.setLevel(Level.ALL);

		//Before we do anything, setup monitoring if required
		if(Config.isSet(SystemSetting.ENABLE_EDT_MONITORING)) {
			logger.info("Enabling event queue monitoring");
			EventDispatchThreadHangMonitor.initMonitoring();
			logger.info("Enabling tracing event repaint manager");
			RepaintManager.setCurrentManager(new TracingRepaintManager());
		}
		
		String finalServerAddress = 
				Config.getString(SystemSetting.SERVER_ADDRESS);
		String finalUsername = Config.getString(SystemSetting.DEFAULT_USERNAME);
		String finalPassword = Config.getString(SystemSetting.DEFAULT_PASSWORD);

		// Runs before argument parsing, so a -language option still overrides the built-in
		// language in SYSPDM mode.
		if (Config.isSet(SystemSetting.SYSPDM)) {
			//If SYSPDM mode: use built in language
			UserSettings.getInstance().setString(
					"com.ralvenex.pdmgui.translation.translator.selectedLanguage", 
					Translator.getBuiltInLanguage());
		}
		
		/* Load settings from command line arguments.
		 */
		int i = 0;
		if(args.length > 0) {
			logger.fine("Found command line options");
		}
		
		// Options are read in pairs of flag and value. The first argument not starting with "-"
		// ends parsing, and an unknown flag is skipped on its own, so its value (if any) becomes
		// the next token and ends the loop as a non-option.
		while(i < args.length) {
			//Parse command line
			if(!args[i].startsWith("-")) { //All arguments are prefixed by -
				break;
			}
			
			String currentOption = args[i++];
			// Each value-taking option also requires a following argument; a trailing flag with no
			// value falls through all branches and is consumed silently.
			if(currentOption.equalsIgnoreCase("-serverAddress") && 
					i < args.length) { //Check for server address
				finalServerAddress = args[i++];
				logger.fine("Read server address from command line: " + 
						finalServerAddress);	
			} else if(currentOption.equalsIgnoreCase("-username") && 
					i < args.length) { //Check for username
				finalUsername = args[i++];
				logger.fine("Read username from command line: " + 
						finalUsername);
			} else if(currentOption.equalsIgnoreCase("-password") && 
					i < args.length) { //Check for password
				finalPassword = args[i++];
				// Only the password length is logged, never its text.
				logger.fine("Read user password from command line: " + 
						finalPassword.length() + " characters");
			} else if(currentOption.equalsIgnoreCase("-language") &&
					i < args.length) { //Check for language
				String language = args[i++];
				UserSettings.getInstance().setString(
						"com.ralvenex.pdmgui.translation.translator.selectedLanguage", 
						language);
				logger.fine("Read language from command line: " + language);
			} else if(currentOption.equalsIgnoreCase("-translateMode") &&
					i < args.length) { //Check for language translation mode
				// Only "on" in any case is mapped to "true" before parsing; any other text except
				// a case-insensitive "true" yields false, so "off", "yes" or "1" all disable
				// translation mode.
				String translateMode = args[i++].replaceAll("(?i)^on$", "true");
				Translator.enableTranslationMode(Boolean.parseBoolean(
						translateMode));
				logger.fine("Read translate mode from command line: " + 
						translateMode);
			}
		}

		logger.config("Using server address: " + finalServerAddress);
		logger.config("Using username: " + finalUsername);
		logger.config("Using password with length: " + finalPassword.length());
		
		// Copies into final locals so the anonymous Runnable can capture them.
		final String address = finalServerAddress, username = finalUsername, 
				password = finalPassword;
		
		// The window is created on the event dispatch thread, since Swing components must be built
		// there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new PdmApplication(address, username, password);
			}
		});
	}
			
	/**
	 * Creates the application window
	 * 
	 * @param serverAddress
	 * @param defaultUsername
	 * @param defaultPassword
	 */
	public PdmApplication(String serverAddress, String defaultUsername, 
			String defaultPassword) {
		//Launch the log viewer if configured
		if (Config.isSet(SystemSetting.AUTOLAUNCH_LOG_VIEWER)) {
			LogPresenterDialog.displayDialog();
		}

		//Set user data
		this.defaultUsername = defaultUsername;
		this.defaultPassword = defaultPassword;
		
		//Setup a window listener to make sure that the application is shut down cleanly
		addWindowListener(new ApplicationWindowListener());
		
		//Create model
		model = new Model(serverAddress);
		
		//Set up UI language and country settings
		String language = Translator.translate(TranslationId.LOCALE_LANGUAGE);
		String country = Translator.translate(TranslationId.LOCALE_COUNTRY);
		
		//Set default locale settings
		if(language.isEmpty()) {
			// An empty translated locale value means the active language supplies no locale, so
			// configured defaults are used instead.
			language = Config.getString(SystemSetting.DEFAULT_LANGUAGE);
		}
		if(country.isEmpty()) {
			country = Config.getString(SystemSetting.DEFAULT_COUNTRY);
		}

		logger.info("Setting language: " + language + ", and country: " + 
				country);
		//Set UI language and location 
		PdmInitializer.initializeUI(language, country);
		
		//Build components
		build();
		// Registered after build() so that the pack, resize and relocate steps there do not
		// immediately overwrite the stored size and position.
		addComponentListener(this);

		//Open the window
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// setVisible must stay last so the frame only appears once fully built and positioned.
		setVisible(true);
	}

	/**
	 * Performs the actual view construction and is called from the constructor
	 * only
	 */
	private void build() {
		setTitle(Config.getApplicationName());

		//Create main content of the window
		mainPanel = new MainPanel(model);
		
		mainPanel.addShutdownRequestListener(new ShutdownRequestListener() {
			@Override
			public void requestShutdown() {
				dispose();
			}
		});
		
		mainPanel.getPanel().setPreferredSize(new Dimension(800, 600));
		
		//Set logo
		URL jarURL = getClass().getResource(APPLICATION_LOGO_JAR_PATH);
		
		if(jarURL != null) {
			ImageIcon img = new ImageIcon(jarURL);
			if(img != null) {
				this.setIconImage(img.getImage());
			}
		}
		
		//Add main content to window
		
		getContentPane().add(mainPanel.getPanel());

		pack();
		// Taken after pack() so the panel's minimum size reflects its laid-out content.
		setMinimumSize(mainPanel.getPanel().getMinimumSize());
		
		//Restore window size and placement
		UserSettings userSettings = UserSettings.getInstance();
		int width = userSettings.getInteger(APPLICATION_WIDTH_PROPERTY, 800);
		int height = userSettings.getInteger(APPLICATION_HEIGHT_PROPERTY, 600);
		int posX = userSettings.getInteger(APPLICATION_XPOS_PROPERTY, 10);
		int posY = userSettings.getInteger(APPLICATION_YPOS_PROPERTY, 10);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		//Make sure properties are within allowed range
		if(posX < 0 || posY < 0 || width < 0 || height < 0 ||  
				posX + getWidth() > screenSize.width || 
				posY + getHeight() > screenSize.height) {
			//Values are not within allowed range: center on default screen
			posX = (screenSize.width - getWidth()) / 2;
			// In this branch the stored size is ignored and the packed size is kept.
			posY = (screenSize.height - getHeight()) / 2;
			this.setLocation(posX, posY);
		} else {
			//Values are valid: set them 
			setSize(width, height);
			setLocation(posX, posY);
		}

		ModelObjectListener settingsListener = new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject modelObject,
					Object newValue, Object oldValue) {
				// Called both on site changes and on configuration property changes, so the title
				// follows the active site and debug state.
				setTitle(getApplicationTitle());
				
				//Make sure that the logo image is kept
				URL jarURL = getClass().getResource(
						PdmApplication.APPLICATION_LOGO_JAR_PATH);
				
				if(jarURL != null) {
					ImageIcon img = new ImageIcon(jarURL);
					if(img != null) {
						setIconImage(img.getImage());
					}
				}
			}
		};
		
		model.getSiteManager().addListener(settingsListener);
			
		Config.addPropertyListener(settingsListener);
		
		final PopupLauncher popupLauncher = new PopupLauncher(model, this);
		
		//Prompt user to login if required
		UserType userType = UserType.getUserType(defaultUsername);
		// Automatic login happens only when the login dialog is not forced and the default
		// username maps to a known user type; otherwise the dialog is shown.
		if(!Config.isSet(SystemSetting.SHOW_LOGIN) && 
				userType != UserType.NONE) {
			//Try to automatically login with the default username/password 
			model.getLoginManager().setUserCredentials(userType, defaultPassword);
		} else {
			logger.info("Displaying login dialog. Show login dialog: " + 
					Config.isSet(SystemSetting.SHOW_LOGIN) + ". User type: " + 
					userType.getUserName());
			
			//Display login dialog
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Other login dialogs from the popup launcher are suppressed while this one is
					// open; showDialog is expected to block until closed, after which they are
					// re-enabled.
					popupLauncher.enableLoginDialog(false);
					new LoginDialog(PdmApplication.this, 
							model.getLoginManager()).showDialog();
					popupLauncher.enableLoginDialog(true);
				}
			});
		}
	}
	
	/**
	 * Returns the application title
	 * 
	 * @return Application title
	 */
	private String getApplicationTitle() {
		StringBuilder title = new StringBuilder();
		String currentSiteName = model.getSiteManager().getActiveSite();
		String applicationName = Config.getApplicationName();
		// In SYSPDM mode, or with no active site, the title is just the application name, e.g.
		// "Site A - App" otherwise.
		if(Config.isSet(SystemSetting.SYSPDM) || currentSiteName.isEmpty()) {
			title.append(applicationName);
		} else {
			title.append(currentSiteName);
			title.append(" - ");
			title.append(applicationName);
		}
		if(Config.isDebug()) {
			title.append(" - ");
			title.append("Debug");
			title.append(" - ");
			title.append(model.getCommunication().getHostname());
			
			if(model.getLoginManager().isLoggedIn()) {
				title.append(" - ");
				title.append(model.getLoginManager().getLoggedInUserName());
			}
		}
		
		return title.toString();
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
		//Do nothing
	}

	@Override
	public void componentShown(ComponentEvent e) {
		//Do nothing
	}
		
	/**
	 * Write the current window position to user properties and persist the 
	 * values
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
		Component comp = e.getComponent();
		Point pos = comp.getLocation();
		UserSettings userSettings = UserSettings.getInstance();
		// Saved on every move event, so the last position is what the next start restores.
		userSettings.setInteger(APPLICATION_XPOS_PROPERTY, pos.x);
		userSettings.setInteger(APPLICATION_YPOS_PROPERTY, pos.y);
	}

	/**
	 * Write the current window dimension to user properties and persist the 
	 * values
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		Component comp = e.getComponent();
		Dimension size = comp.getSize();
		UserSettings userSettings = UserSettings.getInstance();
		userSettings.setInteger(APPLICATION_WIDTH_PROPERTY, size.width);
		userSettings.setInteger(APPLICATION_HEIGHT_PROPERTY, size.height);
	}
	
	/**
	 * Creates the root pane for the frame
	 */
	@Override
	protected JRootPane createRootPane() {
		Action loadPropertiesAction = new AbstractAction() {
			private static final long serialVersionUID = -5354933930402751253L;

			@Override
			public void actionPerformed(ActionEvent e) {
				Config.loadProperties();
			}
		};
		
		//Add action Alt+Pause to load properties
		JRootPane rootPane = new JRootPane();
		rootPane.setOpaque(true);
		InputMap inputMap = rootPane.getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Alt+Pause reloads configuration properties from anywhere inside the window.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 
				InputEvent.ALT_DOWN_MASK), 
				loadPropertiesAction);
		// The action object itself serves as the action map key linking the key stroke to the
		// action.
		rootPane.getActionMap().put(loadPropertiesAction, 
				loadPropertiesAction);
		
		//Return created rootPane
		return rootPane;
	}
	
	/**
	 * An inner class to pick up the windows closing event and handle it 
	 */
	private class ApplicationWindowListener implements WindowListener {
		@Override
		public void windowActivated(WindowEvent arg0) {
			//Do nothing
			
		}

		/**
		 * The windows closed event should cause termination of all programs 
		 * and threads 
		 */
		@Override
		public void windowClosed(WindowEvent arg0) {
			//Initiate program termination if required
			if(Config.isSet(SystemSetting.SHUTDOWN_ON_CLOSE)) {	
				// System.exit runs regardless, so the process always ends when the window closes;
				// the shutdown manager is only invoked when configured.
				model.getShutdownManager().shutdown();
			}
			System.exit(0);
		}

		/**
		 * Defers closing to the windowClosed event, does not ask for 
		 * confirmation
		 */
		@Override
		public void windowClosing(WindowEvent arg0) {
			//Do nothing
		}

		@Override
		public void windowDeactivated(WindowEvent arg0) {
			//Do nothing
			
		}

		@Override
		public void windowDeiconified(WindowEvent arg0) {
			//Do nothing
			
		}

		@Override
		public void windowIconified(WindowEvent arg0) {
			//Do nothing
			
		}

		@Override
		public void windowOpened(WindowEvent arg0) {
			//Do nothing
			
		}
	}


}
