/*
 * Runs the login session over a Communication link and reports each outcome as a LoginStatus
 * through fireModelObjectChanged, using the status as both the property and the new state.
 * setUserCredentials stores the supplied credentials and then calls either logout or login. When
 * connected, login sends a LoginRequest as a ServerJob through the MessageBox; when not, it only
 * starts a connection. The inner CommunicationListener closes the loop: a ConnectionStatus of true
 * calls login again, and other events while disconnected call connectionLost. A successful reply
 * fills the license, option and config managers, the site id, the device-deploy value and the COM
 * port set, which the query methods then read.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.ServerJob;
import com.ralvenex.pdmgui.model.users.UserCredentials;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.utils.LoginRequest;
import com.ralvenex.pdmgui.remote.utils.LoginResponse;
import com.ralvenex.util.DomUtils;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginManager extends ModelObject {
	
	private static final Logger logger = Logger.getLogger(
			LoginManager.class.getName());
    
    /**
     * These values are fired as both the changed property and the new state. This class fires
     * PASSWORD_FAIL, COMMUNICATION_ERROR, LOGGED_IN and LOGGED_OUT, but never NONE.
     */
    public static enum LoginStatus {NONE, LOGGED_OUT, LOGGED_IN, PASSWORD_FAIL, COMMUNICATION_ERROR};
    
    private Communication communication;
    /**
     * Holds the credentials last given to setUserCredentials. Neither logout nor a failed login
     * clears them, so the listener can log in again with them after a reconnect.
     */
    private UserCredentials suppliedUserCredentials;
    /**
     * Non-null only from a successful login reply until the next logout or connectionLost.
     * isLoggedIn and getLoggedInUser read only this field.
     */
    private UserCredentials loggedInUserCredentials;
    /**
     * Taken from the login reply, and set back to null by both logout and connectionLost.
     */
    private String defaultSiteId;
    private final MessageBox messageBox;
    private ModuleLicenseManager licenseManager;
    private ModuleOptionsManager optionsManager;
    private ModuleConfigManager configManager;
    private CommunicationListener communicationListener;
    /**
     * Port numbers from the login reply, stored as decimal strings. logout clears them, but
     * connectionLost does not.
     */
    private Set<String> availableComPorts;
    private String deviceDeploySharedSecret;
    
    public LoginManager(MessageBox messageBox, Communication communication) {
        this.messageBox = messageBox;
        this.communication = communication;
        this.licenseManager = new ModuleLicenseManager();
        this.optionsManager = new ModuleOptionsManager();
        this.configManager = new ModuleConfigManager();
        this.defaultSiteId = null;
        this.loggedInUserCredentials = null;
        this.suppliedUserCredentials = new UserCredentials();
        this.communicationListener = new CommunicationListener();
        this.availableComPorts = new HashSet<>();

        // The listener is registered at once, so a connection that comes up later triggers login
        // once credentials other than NONE have been supplied.
        communication.addListener(communicationListener);
    }

    /**
     * Sets the user's credentials.
     * If the usertype is set to NONE the user will be logged out, otherwise
     * login() will be called to login with the new supplied user credentials.
     * @param userType - the user type
     * @param password - the plain text password
     */
    public void setUserCredentials(UserType userType, String password) {
        suppliedUserCredentials.setUserCredentials(userType, password);
    	if(suppliedUserCredentials.getUserType() == UserType.NONE) {
    	    logout();
    	}
    	else {    		
    	    login();
    	}
    }
    
    /**
     * Works like the overload above, but hands a whole UserCredentials object to the held supplied
     * credentials. NONE still means logout; any other user type means login.
     */
    public void setUserCredentials(UserCredentials credentials) {
        suppliedUserCredentials.setUserCredentials(credentials);
        if(suppliedUserCredentials.getUserType() == UserType.NONE) {
            logout();
        }
        else {            
            login();
        }
    }

    /**
     * Logs in with the credentials previously supplied to setUserCredentials().
     * If not connected, a connection is started instead; the login then
     * follows once the connection is reported as established.
     */
    public void login() {
        
        // A NONE user type means there are no usable credentials. The session is torn down and
        // PASSWORD_FAIL is fired without sending a request. If a user was logged in, listeners
        // first see LOGGED_OUT from logout.
        if(suppliedUserCredentials.getUserType() == UserType.NONE) {
            logout();
            fireModelObjectChanged(LoginStatus.PASSWORD_FAIL, LoginStatus.PASSWORD_FAIL);
            return;
        }
        // The method returns in both cases, because the listener calls login again once
        // ConnectionStatus reports true. COMMUNICATION_ERROR is fired only when connect() itself
        // returns false.
        if (!communication.isConnected()) {
            if(!communication.connect()) {
                fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
            }
            return;
        }
        LoginRequest request = new LoginRequest();
        String loginUser = suppliedUserCredentials.getUsername();
        request.setLoginUser(loginUser);
        request.setPassword(suppliedUserCredentials.getPassword());
        request.setRealm(suppliedUserCredentials.getRealm());
        request.setNonce(suppliedUserCredentials.getNonce());
        request.setUri(suppliedUserCredentials.getUri());
        request.setResponse(suppliedUserCredentials.getResponse());
        request.setQop(suppliedUserCredentials.getQop());
        request.setNc(suppliedUserCredentials.getNc());
        request.setCnonce(suppliedUserCredentials.getCnonce());
        request.setSessionId(suppliedUserCredentials.getSessionId());

        logger.info("Logging in as: " + loginUser);
        
        try {
            // The ServerJob bundles the request, a translated description and the callbacks. The
            // reply is handled later in newResponse or requestFailed, not within this call.
            String description = Translator.translate(TranslationId.SERV_JOB_LOGMAN_LOGGING_IN);
            ServerJob request2 = new ServerJob(request, description, new MessageListener() {
                
                @Override
                public void newResponse(AbstractResponse response) {
                    
                    logger.fine("New login response");
                    
                    LoginResponse loginResponse = (LoginResponse) response;
                    LoginStatus status;
                    // An access permission of "0" means the login was refused; any other value
                    // counts as success. For example, "0" leads to logout and PASSWORD_FAIL, while
                    // "2" leads to LOGGED_IN.
                    if(! loginResponse.getAccessPermission().equals("0")) {
                        logger.fine("Successfully logged in");

                        // This stores a copy of suppliedUserCredentials, so later
                        // setUserCredentials calls do not change the logged-in credentials.
                        UserCredentials credentials = new UserCredentials();
                        credentials.setUserCredentials(suppliedUserCredentials);
                        loggedInUserCredentials = credentials;
                        defaultSiteId = loginResponse.getSiteId();
                        // The login reply's data/devicedeploysharedsecret, the key of the QR code URLs.
                        deviceDeploySharedSecret = DomUtils.getChildValueByName(DomUtils.getFirstChildElementByName(
                                loginResponse.getApplicationNode(), "data"), "devicedeploysharedsecret");
                        
                        // The license and config managers clear their lists before filling them,
                        // so a new login replaces the earlier licenses and config options rather
                        // than adding to them.
                        licenseManager.setLicenses(loginResponse.getLicenses());
                        licenseManager.setLicensedOptionBits(loginResponse.getLicensedOptionBits());
                        
                        optionsManager.setOptions(loginResponse.getOptions());
                        
                        configManager.setConfig(loginResponse.getConfig());
                        
                        // Ports are added to the existing set rather than replacing it; only
                        // logout empties the set.
                        for (int ca : loginResponse.getAvailableComPorts()) {
                            availableComPorts.add(Integer.toString(ca));
                        }
                        
                        status = LoginStatus.LOGGED_IN;
                        logger.info("License options: " + 
                                arrayToString(licenseManager.getLicenses()));
                        logger.info("Module options: " + 
                                arrayToString(optionsManager.getOptions()));                    
                    }
                    else {
                        logger.warning("Log in failed.");                    
                        status = LoginStatus.PASSWORD_FAIL;                    
                        // logout also disconnects, so a refused login ends the connection. If a
                        // user had been logged in, LOGGED_OUT is fired before the PASSWORD_FAIL
                        // below.
                        logout();                    
                    }            
                    // A single event reports the outcome of both branches. It is fired after all
                    // state is stored, so listeners already read the new values.
                    fireModelObjectChanged(status, status);
                }
                
                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Login request failed");
                    // Any earlier logged-in state stays as it is; only COMMUNICATION_ERROR is
                    // reported.
                    fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
                }
            });
            
            messageBox.sendRequest(request2);
            
        } catch (IOException e) {
            // An IOException from building or sending the job is reported with the same status as
            // a failed connect.
            logger.log(Level.SEVERE, "Login failed", e);
            fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
        }
    }

    /**
     * Formats the elements for the log as "[ a, b ]". An empty array gives "[  ]", with two spaces
     * between the brackets.
     */
    private String arrayToString(Object[] elements) {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        for(Object element : elements) {
            if(!first) {
                builder.append(", ");
            }
            builder.append(element.toString());
            first = false;
        }
        builder.append(" ]");
        return builder.toString();
    }

    public void logout() {
        // The listener is removed around disconnect, so any status change fired during disconnect
        // is not handled here. It is added back at the end, so a later connect still triggers
        // login.
        communication.removeListener(communicationListener);
        communication.disconnect();
        boolean wasLoggedIn = loggedInUserCredentials != null;
        loggedInUserCredentials = null;
        defaultSiteId = null;
        
        availableComPorts.clear();
        
        // LOGGED_OUT is fired only if a user had been logged in, so calling logout on a session
        // that is not logged in fires nothing.
        if(wasLoggedIn) {
        	fireModelObjectChanged(LoginStatus.LOGGED_OUT, LoginStatus.LOGGED_OUT);
        }
        communication.addListener(communicationListener);
    }
    
    /**
     * Unlike logout, this keeps the listener, the COM ports and the connection state. It fires
     * COMMUNICATION_ERROR instead of LOGGED_OUT, again only when a user had been logged in.
     */
    public void connectionLost() {
        
        boolean wasLoggedIn = loggedInUserCredentials != null;
        loggedInUserCredentials = null;
        defaultSiteId = null;

        if(wasLoggedIn) {
            fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
        }
    }
    
    public boolean isLoggedIn() {
        return loggedInUserCredentials != null;
    }
    
    public UserType getLoggedInUser() {
        if(loggedInUserCredentials != null) {
            return loggedInUserCredentials.getUserType();
        }
        return null;
    }    
    
    /**
     * Returns an empty string rather than null when nobody is logged in.
     */
    public String getLoggedInUserName() {
        String username = "";
        if (getLoggedInUser() != null) {
            username = getLoggedInUser().getUserName();
        }
        return username;
    }

    public String getDefaultSiteId() {
        return defaultSiteId;
    }

    public String getDeviceDeploySharedSecret() {
        return deviceDeploySharedSecret;
    }
    
    @Override
    public void refresh() {
        // Do nothing...
    }

    @Override
    public void clear() {
        // Empties only the license and option lists. Config options, credentials and the site id
        // stay as they are.
        licenseManager.clear();
        optionsManager.clear();
    }
    
    /**
     * The overload is chosen by argument type: LicenseOption is answered by the license manager
     * and ModuleOption by the options manager.
     */
    public boolean hasOption(LicenseOption option) {
        return licenseManager.hasLicense(option);
    }

    public boolean hasOption(ModuleOption option) {
        return optionsManager.hasOption(option);
    }
    
    public boolean isSet(ConfigOption option) {
        return configManager.isSet(option);
    }
    
    public Set<String> getAvailableComPorts() {
        return this.availableComPorts;
    }
    
    private class CommunicationListener implements ModelObjectListener {

        @Override
        public void modelObjectChanged(ModelObject sender,
                Object propertyChanged, Object newState) {
            // Only events from a Communication with a String key are handled. newState is read as
            // a Boolean for every String key, not only for ConnectionStatus.
            if(sender instanceof Communication) {
                if(propertyChanged instanceof String) {
                    String key = (String) propertyChanged;
                    Boolean connected = (Boolean) newState;
                    
                    // A ConnectionStatus of true logs in when a user type other than NONE was
                    // supplied. Every other String event, including a ConnectionStatus of false,
                    // calls connectionLost if the link is down.
                    if(key.equals("ConnectionStatus") && connected) {
                        if(suppliedUserCredentials.getUserType() != UserType.NONE) {
                            login();
                        }
                    }
                    else {
                        if(!communication.isConnected()) {
                            connectionLost();
                        }
                    }
                }
            }
            
        }
        
    }

}
