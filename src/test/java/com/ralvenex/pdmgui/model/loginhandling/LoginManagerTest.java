/*
 * Drives LoginManager against StandIn's PDM server, built the same way the client builds it: a
 * Connection to the server's port, a MessageBox over it, a Communication over both, then
 * LoginManager over the box and the Communication. Each test sets credentials, which starts the
 * login, and then polls with await until the result shows, either through isLoggedIn or as a
 * LoginStatus in the events list. The whole chain is rebuilt for each test and the server is
 * closed afterwards, so no login state carries from one test to the next.
 */
package com.ralvenex.pdmgui.model.loginhandling;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.MessageBox;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.pdmserver.PdmServerStub;

/** Logging in through the client's own Connection, MessageBox and LoginManager. */
class LoginManagerTest {

    private StandIn standIn;
    private MessageBox messageBox;
    private Communication communication;
    private LoginManager loginManager;
    /**
     * Collects the event argument of each listener call. Tests only check that a status is
     * contained, never its position, so other events arriving in between do not matter.
     */
    private final List<Object> events = new ArrayList<Object>();

    @BeforeEach
    void connect() throws Exception {
        standIn = new StandIn();
        Connection connection = new Connection("localhost", standIn.server.getPort());
        messageBox = new MessageBox(connection);
        communication = new Communication(messageBox, connection);
        loginManager = new LoginManager(messageBox, communication);
        // The listener is added before any credentials are set, so that statuses sent right after
        // the login starts, such as PASSWORD_FAIL, are already caught.
        loginManager.addListener((sender, event, parameter) -> events.add(event));
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void rightPasswordLogsInAndTheSeedDevicesAreListed() {
        loginManager.setUserCredentials(UserType.ADMIN, StandIn.PASSWORD);
        await(() -> loginManager.isLoggedIn());
        assertEquals("Default", loginManager.getDefaultSiteId());

        DeviceManager deviceManager = new DeviceManager(messageBox, loginManager);
        deviceManager.refresh();
        // The device refresh is asynchronous, so the count of five is polled rather than read
        // once.
        await(() -> deviceManager.getItems().length == 5);
        assertFalse(deviceManager.isLicenseOk());
    }

    @Test
    void wrongPasswordIsRefused() {
        loginManager.setUserCredentials(UserType.NORMAL, "wrong");
        await(() -> events.contains(LoginManager.LoginStatus.PASSWORD_FAIL));
        assertFalse(loginManager.isLoggedIn());
    }

    @Test
    void logoutDisconnectsAndLoginConnectsAgain() {
        loginManager.setUserCredentials(UserType.ADMIN, StandIn.PASSWORD);
        await(() -> loginManager.isLoggedIn());
        loginManager.logout();
        // This is read straight after logout without waiting, so the connection must already be
        // down when logout returns; the LOGGED_OUT event is awaited separately.
        assertFalse(communication.isConnected());
        await(() -> events.contains(LoginManager.LoginStatus.LOGGED_OUT));
        loginManager.login();
        await(() -> loginManager.isLoggedIn());
    }

    @Test
    void serverThatGoesAwayAndComesBackIsLoggedInAgain() throws Exception {
        loginManager.setUserCredentials(UserType.ADMIN, StandIn.PASSWORD);
        await(() -> loginManager.isLoggedIn());
        // The port is saved before closing so that the new server can bind the same port the
        // client still points at.
        int port = standIn.server.getPort();
        standIn.close();
        // Waits for the error status and the logged-out state together, so the next server is only
        // started after the client has seen the loss.
        await(() -> events.contains(LoginManager.LoginStatus.COMMUNICATION_ERROR) && !loginManager.isLoggedIn());
        // Uses the same password as StandIn.PASSWORD, so the credentials already set pass again
        // without calling setUserCredentials.
        PdmServerStub again = new PdmServerStub(port, StandIn.PASSWORD, new File("stubs/pdm-server/seed.xml"));
        again.start();
        try {
            await(() -> loginManager.isLoggedIn());
        } finally {
            // Stops the second server even when the await fails, so its port is not left bound.
            again.stop();
        }
    }

    @Test
    void unansweredLoginIsListedAsPendingServerJob() throws Exception {
        // Port 0 picks a free port and a backlog of 1 is enough for the single client. The socket
        // is bound to loopback only, and try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the accept thread hand the socket out of the lambda and
            // keeps it referenced while the test runs.
            Socket[] accepted = new Socket[1];
            new Thread(() -> {
                try {
                    accepted[0] = silent.accept();
                    // Writes one byte and then nothing more, so the client has a live connection
                    // but never gets a login answer.
                    accepted[0].getOutputStream().write('0');
                } catch (Exception e) {
                    // the test fails on the missing job
                }
            }).start();
            Connection connection = new Connection("localhost", silent.getLocalPort());
            MessageBox box = new MessageBox(connection);
            Communication silentCommunication = new Communication(box, connection);
            new LoginManager(box, silentCommunication).setUserCredentials(UserType.ADMIN, StandIn.PASSWORD);
            // The unanswered login must show up as exactly one pending job with this description.
            await(() -> silentCommunication.getPendingJobs().size() == 1
                    && silentCommunication.getPendingJobs().get(0).getDescription().equals("SERV_JOB_LOGMAN_LOGGING_IN"));
        }
    }
}
