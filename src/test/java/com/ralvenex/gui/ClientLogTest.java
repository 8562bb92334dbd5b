/*
 * Exercises the log viewer through Swing. One test starts the whole program and clicks its menu
 * items, while the others open LogPresenterDialog through its main and work its buttons, table and
 * remote connection fields. Components are found by type, button text, column count or field
 * content rather than by reference. Log records reach the table asynchronously, so every check
 * polls with await instead of asserting once. LogBuffer and the opened viewer outlive each test,
 * so a test that changes the port field or opens a connection must leave them as later tests
 * expect to find them.
 */
package com.ralvenex.gui;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.presentation.PdmApplication;
import com.ralvenex.util.logging.LogBuffer;

import java.awt.Component;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The client log viewer (LogPresenterDialog) under Xvfb, in debug mode (a pdmdebug.dev file in user.home). */
class ClientLogTest {

    static {
        // Runs in the static initializer, at class load, before any test starts the program or the
        // viewer.
        StandIn.debugMode("clientlogtest-home");
    }

    @Test
    void generatedEntriesShowInTheViewerOpenedFromTheProgram() throws Exception {
        try (StandIn standIn = new StandIn()) {
            PdmApplication.main(new String[] {"-username", "admin", "-password", StandIn.PASSWORD});
            // Waits until the menu bar exists and holds this item before any click is queued.
            await(() -> menuItem("Generate warning") != null);
            for (String item : new String[] {"Generate warning", "Generate error", "Generate exception", "Log viewer"}) {
                // Each click is queued on the event dispatch thread in loop order, so the viewer
                // is opened after the three entries have been generated.
                SwingUtilities.invokeLater(() -> menuItem(item).doClick());
            }
            await(() -> shows("This is a manually generated warning") && shows("This is a manually generated error"));
            // The exception is checked in LogBuffer rather than the table, by the message of the
            // throwable attached to a record.
            await(() -> java.util.Arrays.stream(LogBuffer.getInstance().getRecords()).anyMatch(r -> r.getThrown() != null
                    && "This is a manually generated runtime exception".equals(r.getThrown().getMessage())));
        }
    }

    @Test
    void acknowledgeAndClearEmptyTheViewerStartedFromItsMain() throws Exception {
        SwingUtilities.invokeAndWait(() -> LogPresenterDialog.main(new String[0]));
        Logger.getLogger("test").severe("a test error");
        // The button is looked up once and reused. The test expects it to be enabled after a
        // SEVERE record and disabled once the buffer reports no errors.
        JButton ack = find(JButton.class, b -> "Ack errors".equals(b.getText()));
        await(() -> ack.isEnabled() && shows("a test error"));
        SwingUtilities.invokeAndWait(ack::doClick);
        await(() -> !ack.isEnabled() && !LogBuffer.getInstance().hasErrors());
        SwingUtilities.invokeAndWait(() -> find(JButton.class, b -> "Clear".equals(b.getText())).doClick());
        await(() -> !shows("a test error"));
    }

    @Test
    void selectingARowOfTheSortedViewerShowsThatRecord() throws Exception {
        SwingUtilities.invokeAndWait(() -> LogPresenterDialog.main(new String[0]));
        Logger.getLogger("test").severe("a first message");
        Logger.getLogger("test").severe("b second message");
        await(() -> shows("a first message") && shows("b second message"));
        SwingUtilities.invokeAndWait(() -> {
            JTable table = find(find(LogPresenterDialog.class, d -> true), GrayWhiteTable.class, t -> true);
            // Column 3 holds the message. Toggling twice should give descending order, so the row
            // for "b second" is searched for in view order instead of assumed.
            table.getRowSorter().toggleSortOrder(3);
            table.getRowSorter().toggleSortOrder(3);
            int row = 0;
            while (!String.valueOf(table.getValueAt(row, 3)).startsWith("b second")) {
                row++;
            }
            table.setRowSelectionInterval(row, row);
            // The details area is told apart by its 50 columns, and its text must be that of the
            // selected sorted row, not of the model row with the same index.
            assertTrue(find(JTextArea.class, a -> a.getColumns() == 50).getText().startsWith("b second message"));
        });
    }

    @Test
    void remoteLogLinesShowUntilTheServerCloses() throws Exception {
        SwingUtilities.invokeAndWait(() -> LogPresenterDialog.main(new String[0]));
        try (ServerSocket server = new ServerSocket(0)) {
            SwingUtilities.invokeAndWait(() -> {
                // The host field is told apart from the port field by its 15 columns and by not
                // holding the default port text.
                find(JTextField.class, f -> f.getColumns() == 15 && !f.getText().equals("35000")).setText("localhost");
                // Port 0 made the server pick a free port, which replaces the default here.
                find(JTextField.class, f -> f.getText().equals("35000")).setText(Integer.toString(server.getLocalPort()));
                find(JButton.class, b -> "Connect".equals(b.getText())).doClick();
            });
            try (Socket client = server.accept(); PrintStream out = new PrintStream(client.getOutputStream())) {
                out.print("[2026-01-02 03:04:05.000] [INFO] remote line one\n[2026-01-02 03:04:06.000] [WARNING] remote line two\n");
                // Checked while the client socket is still open, so the button should read
                // Disconnect. Leaving the try closes both sockets, and the button must return to
                // Connect.
                await(() -> shows("remote line one") && shows("remote line two")
                        && find(JButton.class, b -> "Disconnect".equals(b.getText())) != null);
            }
        }
        await(() -> find(JButton.class, b -> "Connect".equals(b.getText())) != null);
    }

    @Test
    void aRemoteLineWithItsBracketsReversedDoesNotStopTheListener() throws Exception {
        SwingUtilities.invokeAndWait(() -> LogPresenterDialog.main(new String[0]));
        JTextField port = find(JTextField.class, f -> f.getText().equals("35000"));
        try (ServerSocket server = new ServerSocket(0)) {
            SwingUtilities.invokeAndWait(() -> {
                find(JTextField.class, f -> f.getColumns() == 15 && !f.getText().equals("35000")).setText("localhost");
                port.setText(Integer.toString(server.getLocalPort()));
                find(JButton.class, b -> "Connect".equals(b.getText())).doClick();
            });
            try (Socket client = server.accept(); PrintStream out = new PrintStream(client.getOutputStream())) {
                // The first line does not follow the bracketed time and level form. It must still
                // appear as a row, and the well-formed line after it proves that the listener kept
                // reading.
                out.print("x ] y [ z\n[2026-01-02 03:04:05.000] [INFO] remote line after\n");
                await(() -> shows("x ] y [ z") && shows("remote line after"));
            }
        }
        await(() -> find(JButton.class, b -> "Connect".equals(b.getText())) != null);
        SwingUtilities.invokeAndWait(() -> { // the viewer is shared: drop the closed connection, put back the port
            find(JButton.class, b -> "Connect".equals(b.getText())).doClick();
            port.setText("35000");
        });
    }

    /** Whether the open log viewer's table has a row with this message text. */
    private static boolean shows(String text) {
        // Only a showing dialog counts. A missing dialog or table gives false, so await keeps
        // polling.
        LogPresenterDialog dialog = find(LogPresenterDialog.class, d -> d.isShowing());
        JTable table = dialog == null ? null : find(dialog, GrayWhiteTable.class, t -> true);
        for (int row = 0; table != null && row < table.getRowCount(); row++) {
            if (String.valueOf(table.getValueAt(row, 3)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static JMenuItem menuItem(String text) {
        JMenuBar bar = find(JMenuBar.class, b -> true);
        // Looks only at the direct components of each top-level menu, so an item inside a submenu
        // is not found.
        for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
            for (Component item : bar.getMenu(i).getMenuComponents()) {
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
                    return (JMenuItem) item;
                }
            }
        }
        return null;
    }
}
