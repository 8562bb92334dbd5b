/*
 * Drives login and logout against the server and publishes each outcome as a LoginStatus event
 * through the inherited change notification. login sends a LoginRequest as a ServerJob through the
 * message box, and the reply callback either stores credentials, site id, licenses and module
 * options or logs out. A listener on the communication object calls login again when the
 * connection comes up and drops the login state when it goes down. Being logged in means only that
 * loggedInUserCredentials is non-null.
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
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller of the login procedure. Handles logging in and out.
 *
 */
public class LoginManager extends ModelObject {

    /**
     * Each status is fired with the same value as both index and property; NONE is never fired by
     * this class.
     */
    public enum LoginStatus {
        NONE,
        LOGGED_OUT,
        LOGGED_IN,
        PASSWORD_FAIL,
        COMMUNICATION_ERROR
    }
    private static final Logger logger = Logger.getLogger(LoginManager.class.getName());
    private final MessageBox messageBox;
    /**
     * Credentials last given by the caller; login reads these, and a reconnect reuses them.
     */
    private UserCredentials suppliedUserCredentials;
    /**
     * Set only when the server grants access; null means nobody is logged in.
     */
    private UserCredentials loggedInUserCredentials;
    private String defaultSiteId;
    private Communication communication;
    /**
     * Kept as a field so logout can detach and reattach the same listener object.
     */
    private CommunicationListener communicationListener;
    private ModuleLicenseManager licenseManager;
    private ModuleOptionsManager optionsManager;

    public LoginManager(MessageBox messageBox, Communication communication) {
        this.messageBox = messageBox;
        this.communication = communication;
        this.licenseManager = new ModuleLicenseManager();
        this.optionsManager = new ModuleOptionsManager();
        defaultSiteId = null;
        loggedInUserCredentials = null;
        suppliedUserCredentials = new UserCredentials();
        communicationListener = new CommunicationListener();
        communication.addListener(communicationListener);
    }

    /**
     * A NONE user type logs out instead of logging in; any other type starts a login with the new
     * credentials.
     */
    public void setUserCredentials(UserType userType, String userName) {
        suppliedUserCredentials = new UserCredentials();
        suppliedUserCredentials.setUserCredentials(userType, userName);
        if (suppliedUserCredentials.getUserType() == UserType.NONE) {
            logout();
        } else {
            login();
        }
    }

    public void login() {
        // logout fires LOGGED_OUT only if someone was logged in, while PASSWORD_FAIL is fired here
        // in every case.
        if (suppliedUserCredentials.getUserType() == UserType.NONE) {
            logout();
            fireModelObjectChanged(LoginStatus.PASSWORD_FAIL, LoginStatus.PASSWORD_FAIL);
            return;
        }
        // When not connected it only starts the connection and returns; the listener calls login
        // again once ConnectionStatus reports true, so a successful connect fires no event here.
        if (!communication.isConnected()) {
            if (!communication.connect()) {
                fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
            }
            return;
        }
        LoginRequest request = new LoginRequest();
        request.setLoginUser(suppliedUserCredentials.getUsername());
        request.setPassword(suppliedUserCredentials.getPassword());
        logger.info("Logging in as: " + suppliedUserCredentials.getUsername());

        try {
            String serverJobName = Translator.translate(TranslationId.SERV_JOB_LOGMAN_LOGGING_IN);
            ServerJob job = new ServerJob(request, serverJobName, new MessageListener() {
                @Override
                public void newResponse(AbstractResponse response) {
                    LoginStatus newLoginStatus;
                    logger.fine("New login response");
                    LoginResponse loginResponse = (LoginResponse)response;
                    // Any access permission other than the string "0" counts as success.
                    if (!loginResponse.getAccessPermission().equals("0")) {
                        logger.fine("Successfully logged in");
                        // New supplied credentials get a new object, so later changes to them do
                        // not show in the logged-in ones.
                        loggedInUserCredentials = suppliedUserCredentials;
                        // Licenses and options are replaced, not merged, because each manager
                        // clears its list first.
                        defaultSiteId = loginResponse.getSiteId();
                        licenseManager.setLicenses(loginResponse.getLicenses());
                        optionsManager.setOptions(loginResponse.getOptions());
                        newLoginStatus = LoginStatus.LOGGED_IN;
                        logger.info("License options: " + arrayToString(licenseManager.getLicenses()));
                        logger.info("Module options: " + arrayToString(optionsManager.getOptions()));
                    } else {
                        logger.warning("Log in failed.");
                        newLoginStatus = LoginStatus.PASSWORD_FAIL;
                        // logout also disconnects; its LOGGED_OUT event, if any, comes before the
                        // PASSWORD_FAIL fired below.
                        logout();
                    }
                    fireModelObjectChanged(newLoginStatus, newLoginStatus);
                }

                @Override
                public void requestFailed(AbstractResponse response) {
                    logger.fine("Login request failed");
                    fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
                }
            });
            messageBox.sendRequest(job);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Login failed", ex);
            fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
        }
    }

    /**
     * Formats elements as "[ a, b ]"; an empty array gives "[  ]" with two spaces.
     */
    private String arrayToString(Object[] array) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append("[ ");
        for (Object o : array) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(o.toString());
            first = false;
        }
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Logout from the current session and disconnect from the server.
     */
    public void logout() {
        // The listener is detached while disconnecting so a status change caused by the disconnect
        // cannot reach connectionLost or login; it is reattached at the end so a later reconnect
        // still triggers login.
        communication.removeListener(communicationListener);
        communication.disconnect();
        boolean wasLoggedIn = loggedInUserCredentials != null;
        loggedInUserCredentials = null;
        defaultSiteId = null;
        if (wasLoggedIn) {
            fireModelObjectChanged(LoginStatus.LOGGED_OUT, LoginStatus.LOGGED_OUT);
        }
        communication.addListener(communicationListener);
    }

    /**
     * Call if communication with the server has been broken. The logged in
     * user will be removed.
     */
    public void connectionLost() {
        // Unlike logout it neither disconnects nor touches the listener, and it reports
        // COMMUNICATION_ERROR, again only if someone was logged in.
        boolean wasLoggedIn = loggedInUserCredentials != null;
        loggedInUserCredentials = null;
        defaultSiteId = null;
        if (wasLoggedIn) {
            fireModelObjectChanged(LoginStatus.COMMUNICATION_ERROR, LoginStatus.COMMUNICATION_ERROR);
        }
    }

    public boolean isLoggedIn() {
        return loggedInUserCredentials != null;
    }

    public UserType getLoggedInUser() {
        if (loggedInUserCredentials != null) {
            return loggedInUserCredentials.getUserType();
        }
        return null;
    }

    public String getLoggedInUserName() {
        if (getLoggedInUser() != null) {
            return getLoggedInUser().getUserName();
        } else {
            return "";
        }
    }

    public String getDefaultSiteId() {
        return defaultSiteId;
    }

    @Override
    public void refresh() {
    }

    /**
     * Only licenses and module options are emptied; the login state and site id stay as they are.
     */
    @Override
    public void clear() {
        licenseManager.clear();
        optionsManager.clear();
    }

    private class CommunicationListener implements ModelObjectListener {

        @Override
        public void modelObjectChanged(ModelObject sourceObject, Object indexObject, Object property) {
            // For string-keyed Communication events the property is unboxed as a Boolean:
            // ConnectionStatus with true restarts login when the supplied user type is not NONE,
            // and any other such event drops the login state if the connection is down.
            if (sourceObject instanceof Communication && indexObject instanceof String) {
                Boolean connected = (Boolean)property;
                if (indexObject.equals("ConnectionStatus") && connected) {
                    if (suppliedUserCredentials.getUserType() != UserType.NONE) {
                        login();
                    }
                } else if (!communication.isConnected()) {
                    connectionLost();
                }
            }
        }
    }

    /**
     * Both overloads read the lists set by the last successful login, which logout leaves in
     * place; only clear empties them.
     */
    public boolean hasOption(LicenseOption licenseOption) {
        return licenseManager.hasLicense(licenseOption);
    }

    public boolean hasOption(ModuleOption option) {
        return optionsManager.hasOption(option);
    }
}
