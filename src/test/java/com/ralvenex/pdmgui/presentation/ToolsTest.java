/*
 * Exercises three stand-alone tools by driving their Swing components directly: the Base64/URL and
 * XML text dialogs, the filter panel above the device table of a full program window, and the
 * resize grip of the status bar. Buttons are clicked with doClick on the event thread, so each
 * assertion sees the result at once. Only the program window, which loads its devices from a
 * StandIn server, needs await.
 */
package com.ralvenex.pdmgui.presentation;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.users.UserCredentials;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.presentation.devices.DeviceTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The small tools: encode/decode dialogs, the list filter of the main window and the status-bar grip. */
class ToolsTest {

    private static void click(Component root, String text) {
        // text.equals(b.getText()) keeps buttons with a null label from throwing; the first button
        // with exactly that label is clicked.
        find(root, JButton.class, b -> text.equals(b.getText())).doClick();
    }

    @Test
    void theEncodeDialogsConvertTheirTextBothWays() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame();
            Base64DecodeEncodeDialog base64 = new Base64DecodeEncodeDialog(owner);
            JTextArea text = find(base64, JTextArea.class, t -> true);
            text.setText("Hällo PDM & more");
            click(base64, "Base64 Encode");
            assertEquals("SMOkbGxvIFBETSAmIG1vcmU=", text.getText());
            // The Base64 decode restores the original text, so the URL encoding starts from the
            // same input, and the final URL decode must give it back unchanged.
            click(base64, "Base64 Decode");
            click(base64, "URL Encode");
            assertEquals("H%C3%A4llo+PDM+%26+more", text.getText());
            click(base64, "URL Decode");
            assertEquals("Hällo PDM & more", text.getText());

            XmlEncodeDecodeDialog xml = new XmlEncodeDecodeDialog(owner);
            JTextArea area = find(xml, JTextArea.class, t -> true);
            area.setText("<a href=\"x\">Tom & Jerry's</a>");
            click(xml, "Encode");
            // Angle brackets, both quote characters, the ampersand and the apostrophe are each
            // replaced by their named entity.
            assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", area.getText());
            click(xml, "Decode");
            assertEquals("<a href=\"x\">Tom & Jerry's</a>", area.getText());
        });
    }

    @Test
    void theFilterOfTheDeviceListShowsMatchingRowsAndMarksAMiss() throws Exception {
        try (StandIn standIn = new StandIn()) {
            UserCredentials credentials = new UserCredentials();
            credentials.setUserType(UserType.ADMIN);
            credentials.setPassword(StandIn.PASSWORD);
            SwingUtilities.invokeAndWait(() -> new PdmApplication("localhost", credentials));
            await(() -> {
                DeviceTable devices = find(DeviceTable.class, t -> true);
                // find returns null until the window has built its table, hence the null check;
                // more than one row means the device list has loaded.
                return devices != null && devices.isEnabled() && devices.getRowCount() > 1;
            });
            SwingUtilities.invokeAndWait(() -> {
                DeviceTable devices = find(DeviceTable.class, t -> true);
                // The filter panel is the one whose parent also contains the device table, which
                // keeps filters of other views out of the search.
                FilterPanel filter = find(FilterPanel.class, f -> SwingUtilities.isDescendingFrom(devices, f.getParent()));
                // With the description column chosen, "front" keeps one device; its id is searched
                // across all columns because the test does not rely on a column order.
                find(filter, JComboBox.class, c -> true).setSelectedItem("DEV_TBL_MODEL_DESCRIPTION");
                JTextField pattern = find(filter, JTextField.class, t -> true);
                pattern.setText("front");
                assertEquals(1, devices.getRowCount());
                assertTrue(IntStream.range(0, devices.getColumnCount()).anyMatch(c -> "02AB00000001".equals(String.valueOf(devices.getValueAt(0, c)))));
                pattern.setText("nowhere");
                assertEquals(0, devices.getRowCount());
                // A pattern that matches nothing empties the table and sets this background colour
                // on the pattern field.
                assertEquals(new Color(255, 102, 102), pattern.getBackground());
            });
        }
    }

    @Test
    void draggingTheStatusBarGripResizesTheWindow() throws Exception {
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            frame[0].add(new PdmStatusBar());
            frame[0].setBounds(10, 10, 300, 100);
            frame[0].setVisible(true);
        });
        await(() -> frame[0].isShowing());
        SwingUtilities.invokeAndWait(() -> {
            JLabel grip = find(frame[0], JLabel.class, l -> l.getIcon() instanceof AngledLinesWindowsCornerIcon);
            for (int step = 0; step < 3; step++) {
                // Three drags with button 1 held go to x 300, 320, 340 and y 100, 110, 120; the
                // asserted 340 by 120 size equals the last event's coordinates (300 + 20 * 2, 100
                // + 10 * 2).
                grip.dispatchEvent(new MouseEvent(grip, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 1, 1,
                        300 + 20 * step, 100 + 10 * step, 1, false, MouseEvent.BUTTON1));
            }
            assertEquals(340, frame[0].getWidth());
            assertEquals(120, frame[0].getHeight());
        });
    }
}
