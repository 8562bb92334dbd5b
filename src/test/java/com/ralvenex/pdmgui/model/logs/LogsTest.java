/*
 * Checks LogManager on a Model that StandIn has logged in. The tests cover the per-device counts
 * of error logs, the removal of one device's logs by a clear request, and the error list dialog,
 * which must enable its clear button only while a log is ticked. Setup waits until all three logs
 * are listed, so every test starts from the full set. All Swing work runs on the event thread
 * through invokeAndWait, and the dialog is disposed in a finally block.
 */
package com.ralvenex.pdmgui.model.logs;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.presentation.logs.LogErrorsListDialog;
import com.ralvenex.pdmgui.presentation.logs.LogErrorsTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Device error logs through the program's LogManager; the seed has three, two on device 1 and one on device 2. */
class LogsTest {

    private StandIn standIn;
    private Model model;
    private LogManager logs;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        logs = model.getLogManager();
        // The tests read counts without waiting, so they rely on this wait until the list is
        // loaded.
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
        // Device 3 has no logs at all, and it must report none rather than fail.
        assertFalse(logs.hasDeviceErrorLogs("02AB00000003"));
    }

    @Test
    void clearedErrorsLeaveTheListAndTheirDevice() {
        List<Log> device1 = new ArrayList<Log>();
        // Picks the two logs of device 1 out of the listed items to pass to the clear request.
        for (Log log : logs.getItems()) {
            if (log.getDeviceId().equals("02AB00000001")) {
                device1.add(log);
            }
        }
        Transaction<Object> clear = logs.clearErrorRequest(device1.toArray(new Log[0]));
        // Three logs minus the two cleared leaves one. The status and the list are polled
        // together, so the counts below are only read once the list holds one log.
        await(() -> clear.getStatus() == Transaction.Status.DONE && logs.getItems().length == 1);
        assertFalse(logs.hasDeviceErrorLogs("02AB00000001"));
        assertEquals(1, logs.getErrorDeviceCount());
    }

    @Test
    void tickingALogInTheErrorListDialogEnablesClear() throws Exception {
        LogErrorsListDialog[] dialog = new LogErrorsListDialog[1];
        // The dialog is built and shown on the event thread, and the array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new LogErrorsListDialog(new JPanel(), model.getDeviceManager(), logs);
            dialog[0].showDialog();
        });
        try {
            JTable table = find(dialog[0], JTable.class, t -> t.getModel() instanceof LogErrorsTableModel);
            String clearText = Translator.translate(TranslationId.LOG_ERROR_LST_BUTTON_CLEAR);
            JButton clear = find(dialog[0], JButton.class, b -> clearText.equals(b.getText()));
            // JTable.setValueAt takes view coordinates, so the model index of the select column is
            // converted to its view index in case the columns are ordered differently.
            int tick = table.convertColumnIndexToView(((LogErrorsTableModel) table.getModel()).getColumnIndex(LogErrorsTableModel.LOG_SELECT));
            // Ticking through invokeAndWait means the button state has settled by the time the
            // assertion runs.
            SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.TRUE, 1, tick));
            assertTrue(clear.isEnabled());
            SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.FALSE, 1, tick));
            assertFalse(clear.isEnabled());
        } finally {
            // Disposing in finally closes the dialog even when an assertion fails.
            SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
        }
    }
}
