/*
 * Imports two user files through the UserFileManager of a logged-in StandIn model, shows a
 * UserFilesPanel in a frame, selects the top row of its table and exports it through the file
 * chooser. The check is that the row sorted first is the file written, not the one imported first.
 * Each file's content is its own name, so the written content tells which row was exported.
 */
package com.ralvenex.pdmgui.presentation.filehandling.userfiles;

import static com.ralvenex.pdmgui.StandIn.await;
import static com.ralvenex.pdmgui.StandIn.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user files tab of the file handling dialog. */
class UserFilesPanelTest {

    /**
     * JUnit creates this directory before the test and removes it afterwards; the export target is
     * placed in it.
     */
    @TempDir
    Path dir;

    @Test
    void theFileSelectedInTheSortedTableIsExported() throws Exception {
        // try-with-resources closes the StandIn even when an assertion fails.
        try (StandIn standIn = new StandIn()) {
            UserFileManager um = standIn.loggedInModel().getUserFileManager();
            for (String name : new String[] {"zeta.txt", "alpha.txt"}) { // listed by the server in this order, shown sorted
                // Writing the name as the content in UTF-8 lets the exported file be compared with
                // a row name later.
                um.importUserFile(name.getBytes(StandardCharsets.UTF_8), name);
            }
            // One-element array, so the lambda run on the event thread can hand the frame back.
            JFrame[] frame = new JFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new JFrame();
                frame[0].add(new UserFilesPanel(um));
                frame[0].pack();
                frame[0].setVisible(true);
            });
            JTable table = find(JTable.class, t -> t.isShowing());
            // Waits for both rows and for alpha.txt at view row 0, although zeta.txt was imported
            // first.
            await(() -> table.getRowCount() == 2 && "alpha.txt".equals(table.getValueAt(0, 0)));

            File target = dir.resolve("exported.txt").toFile();
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
            // The click is queued rather than awaited, so this thread stays free to poll for the
            // chooser it opens.
            SwingUtilities.invokeLater(() -> find(JButton.class, b -> "USERFILE_PNL_EXPORT".equals(b.getText())).doClick());
            await(() -> find(JFileChooser.class, JFileChooser::isShowing) != null);
            SwingUtilities.invokeAndWait(() -> {
                JFileChooser chooser = find(JFileChooser.class, JFileChooser::isShowing);
                chooser.setSelectedFile(target);
                chooser.approveSelection();
            });
            // File.length is 0 while the file does not exist, so this polls until the export has
            // written bytes.
            await(() -> target.length() > 0);
            assertEquals("alpha.txt", Files.readString(target.toPath()));
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
