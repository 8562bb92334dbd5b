/*
 * Non-modal dialog that lists the server process and each entry of ProcessTools.CSIS, each on its
 * own row with a label, a start button and a stop button. The panel and both button maps are
 * created lazily by build on the first getPanel call. The start button's initial state comes from
 * ProcessTools.isRunning. A ProcessMonitor runs on its own thread from the constructor onward, and
 * doClose asks it to stop. Button clicks defer the actual start or kill through
 * SwingUtilities.invokeLater.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.ProcessTools;
import com.ralvenex.util.Tools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Allows to start/stop internal processes.
 *
 */
public class ProcessControlDialog extends PdmDialog {
    private static final long serialVersionUID = 3881796596569447666L;
    private JPanel panel;
    /**
     * Keyed by process name and filled by addKillableProcess during build.
     */
    private HashMap<String, JButton> killButtons;
    private HashMap<String, JButton> startButtons;
    /**
     * One monitor per dialog; its loop runs on the thread started in the constructor until doClose
     * calls stop.
     */
    private ProcessMonitor processMonitor = new ProcessMonitor(startButtons, killButtons);
    private FocusTraversal focusTraversal;


    /**
     * Constructor.
     *
     * @param parent Parent component.
     */
    public ProcessControlDialog(Component parent) {
        super(parent, "Process control", false);
        // Named thread for the monitor loop, which keeps polling until doClose sets its stop flag.
        new Thread(processMonitor, "ProcessMonitor").start();
    }

    /**
     * Runs lazily from getPanel. The maps must exist before createProcessesPanel, because
     * addKillableProcess puts into both of them.
     */
    private void build() {
        killButtons = new HashMap<String, JButton>();
        startButtons = new HashMap<String, JButton>();
        panel = new JPanel(new GridBagLayout());

        panel.add(createProcessesPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0));
        
        panel.setBorder(BorderFactory.createTitledBorder("Processes"));

        addDialogButton(DialogButton.CLOSE);
        setResizable(false);
    }

    private JPanel createProcessesPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        // The server process takes the first row, followed by one row per CSIS entry in array
        // order.
        addKillableProcess(panel, ProcessTools.SERVER_PROCESS);

        for (String process : ProcessTools.CSIS) {
            addKillableProcess(panel, process);
        }

        return panel;
    }

    private void addKillableProcess(JPanel panel, String processName) {
        // A fixed gridx with gridy RELATIVE places the label, start and stop buttons in columns 0,
        // 1 and 2, each below the previous row's component in that column.
        panel.add(new JLabel(processName), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 8, 0, 5), 0, 0));

        JButton button = new JButton("Start process");
        panel.add(button, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 8), 0, 0));
        // Only the start button gets an initial enabled state here; the stop button keeps its
        // default.
        button.setEnabled(!ProcessTools.isRunning(processName));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The path joins the install directory and the process name with a
                        // backslash, so a directory dir and a name n give dir\n.
                        ProcessTools.startProcess(Tools.getApplicationInstallDirectory() + "\\" + processName);
                    }
                });
            }
        });
        startButtons.put(processName, button);

        button = new JButton("Stop process");
        panel.add(button, new GridBagConstraints(2, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 8), 0, 0));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Kills by process name alone, so every running process with that name is
                        // targeted.
                        ProcessTools.killByName(processName);
                    }
                });
            }
        });
        killButtons.put(processName, button);
    }

    /**
     * Nothing to apply: processes are started and stopped directly by the buttons.
     */
    @Override
    protected void doApply() {
    }

    @Override
    protected void doClose() {
        // The monitor checks the flag at the top of its loop, so it may finish one more polling
        // pass before ending.
        processMonitor.stop();
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        // Created on first request and reused afterwards; no components are registered on it here.
        if (focusTraversal == null) {
            focusTraversal = new FocusTraversal();
        }
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }
        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // There is no input to validate, so nothing is ever blocked by validation.
        return true;
    }

}
