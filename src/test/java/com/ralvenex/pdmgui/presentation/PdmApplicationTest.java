package com.ralvenex.pdmgui.presentation;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.users.UserCredentials;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.presentation.devices.DeviceTable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The main window built by PdmApplication, logged in to the stand-in server. */
class PdmApplicationTest {

    @Test
    void mainWindowLogsInAndListsTheSeedDevices() throws Exception {
        try (StandIn standIn = new StandIn()) {
            UserCredentials credentials = new UserCredentials();
            credentials.setUserType(UserType.ADMIN);
            credentials.setPassword(StandIn.PASSWORD);
            SwingUtilities.invokeAndWait(() -> new PdmApplication("localhost", credentials));

            await(() -> {
                DeviceTable devices = find(DeviceTable.class, t -> true);
                return devices != null && devices.isEnabled() && devices.getRowCount() == 3;
            });
        }
    }
}
