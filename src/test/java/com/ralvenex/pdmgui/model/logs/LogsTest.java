package com.ralvenex.pdmgui.model.logs;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Device error logs through the program's LogManager; the seed has three, two on device 1 and one on device 2. */
class LogsTest {

    private StandIn standIn;
    private LogManager logs;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        logs = standIn.loggedInModel().getLogManager();
        await(() -> logs.getItems().length == 3);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void errorLogsAreCountedPerDevice() {
        assertEquals(2, logs.getErrorDeviceCount());
        assertEquals(2, logs.getDeviceErrorLogCount("02AB00000001"));
        assertEquals(1, logs.getDeviceErrorLogCount("02AB00000002"));
        assertFalse(logs.hasDeviceErrorLogs("02AB00000003"));
    }

    @Test
    void clearedErrorsLeaveTheListAndTheirDevice() {
        List<Log> device1 = new ArrayList<Log>();
        for (Log log : logs.getItems()) {
            if (log.getDeviceId().equals("02AB00000001")) {
                device1.add(log);
            }
        }
        Transaction<Object> clear = logs.clearErrorRequest(device1.toArray(new Log[0]));
        await(() -> clear.getStatus() == Transaction.Status.DONE && logs.getItems().length == 1);
        assertFalse(logs.hasDeviceErrorLogs("02AB00000001"));
        assertEquals(1, logs.getErrorDeviceCount());
    }
}
