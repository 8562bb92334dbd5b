package com.ralvenex.pdmgui.model.loginhandling;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Communication;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.MessageBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Logging in through the client's own Connection, MessageBox and LoginManager. */
class LoginManagerTest {

    private StandIn standIn;
    private MessageBox messageBox;
    private LoginManager loginManager;
    private final List<Object> events = new ArrayList<Object>();

    @BeforeEach
    void connect() throws Exception {
        standIn = new StandIn();
        Connection connection = new Connection("localhost", standIn.server.getPort());
        messageBox = new MessageBox(connection);
        loginManager = new LoginManager(messageBox, new Communication(messageBox, connection));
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
        await(() -> deviceManager.getItems().length == 3);
        assertFalse(deviceManager.isLicenseOk());
    }

    @Test
    void wrongPasswordIsRefused() {
        loginManager.setUserCredentials(UserType.NORMAL, "wrong");
        await(() -> events.contains(LoginManager.LoginStatus.PASSWORD_FAIL));
        assertFalse(loginManager.isLoggedIn());
    }
}
