/*
 * Lists the server process and each name in ProcessTools.CSIS with Start and Stop buttons, and
 * keeps those buttons enabled only when the action makes sense for the process's current state.
 * build(), reached lazily through getPanel(), fills two maps from process name to button. The
 * constructor hands those maps to a ProcessMonitor, which runs on its own thread, polls the
 * processes about once a second and toggles the buttons through the event queue. doClose stops
 * that thread. Button clicks post their start or kill call to the Swing event queue.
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
 * Process control dialog.
 */
public class ProcessControlDialog extends PdmDialog {

    private static final long serialVersionUID = 3881796596569447666L;

    /**
     * Created once by build() on the first getPanel() call.
     */
    private JPanel panel;

    /**
     * List of the kill buttons against process names.
     */
    private HashMap<String, JButton> killButtons;

    /**
     * List of start buttons against process names.
     */
    private HashMap<String, JButton> startButtons;

    /**
     * Process monitoring utility for enabling/disabling the Start/Stop buttons.
     */
    private ProcessMonitor processMonitor;

    /**
     * Created on demand and never filled, so the dialog contributes no components of its own to
     * the focus order.
     */
    private FocusTraversal focusTraversal;

    /**
     * Constructor.
     * 
     * @param parent
     *            The parent component.
     */
    public ProcessControlDialog(Component parent) {
        super(parent, "Process control", false);

        // The monitor keeps the map references held at this point and looks buttons up in them on
        // every poll, so it only sees buttons that build() has put into these maps.
        processMonitor = new ProcessMonitor(startButtons, killButtons);
        // The named thread starts immediately and loops until doClose sets the monitor's stop
        // flag.
        new Thread(processMonitor, "ProcessMonitor").start();
    }

    /**
     * Create and arrange components on the panel.
     */
    private void build() {
        // Fresh maps for each build, filled by addKillableProcess.
        killButtons = new HashMap<String, JButton>();
        startButtons = new HashMap<String, JButton>();

        panel = new JPanel(new GridBagLayout());

        panel.add(
            createProcessesPanel(),
            new GridBagConstraints(0, 0, 1, 1, 1,
                1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(8,
                    8, 8, 8), 0, 0));

        panel.setBorder(BorderFactory.createTitledBorder("Processes"));

        addDialogButton(DialogButton.CLOSE);

        // The size stays fixed at the packed layout of the process rows.
        setResizable(false);
    }

    /**
     * Creates the panel containing all the processes listed.
     * 
     * @return The panel.
     */
    private JPanel createProcessesPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        // The server process comes first, then each CSIS name in order, one row each.
        addKillableProcess(panel, ProcessTools.SERVER_PROCESS);
        for (String processName : ProcessTools.CSIS) {
            addKillableProcess(panel, processName);
        }

        return panel;
    }

    /**
     * Adds all the components for a process to the panel.
     * 
     * @param panel
     *            The panel to add components to.
     * @param processName
     *            The process name.
     */
    private void addKillableProcess(JPanel panel, final String processName) {
        // A gridy of RELATIVE puts each component just below the last one in its column, so the
        // label, Start and Stop of one process share a row.
        panel.add(
            new JLabel(processName),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0,
                0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(5, 8,
                    0, 5), 0, 0));

        JButton startButton = new JButton("Start process");
        panel.add(
            startButton,
            new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0,
                0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(5, 5,
                    0, 8), 0, 0));
        // Initial state is read here; the monitor then updates it on each poll.
        startButton.setEnabled(!ProcessTools.isRunning(processName));
        startButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The start is posted to the event queue instead of running directly inside the
                // listener.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String dir = Tools.getApplicationInstallDirectory();
                        // The path joins the install directory and process name with a backslash,
                        // for example "C:\App" and "srv.exe" become "C:\App\srv.exe".
                        ProcessTools.startProcess(dir + "\\" + processName);
                    }
                });
            }
        });
        startButtons.put(processName, startButton);

        // Stop starts enabled whatever the process state; the monitor's first poll corrects it.
        JButton stopButton = new JButton("Stop process");
        panel.add(
            stopButton,
            new GridBagConstraints(2, GridBagConstraints.RELATIVE, 1, 1, 0,
                0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(5, 5,
                    0, 8), 0, 0));
        stopButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ProcessTools.killByName(processName);
                    }
                });
            }
        });
        killButtons.put(processName, stopButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doApply() {
        // No action
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doClose() {
        // The monitor sees the flag only after its current one-second sleep, so its thread can run
        // for up to about a second after close.
        processMonitor.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FocusTraversal getFocusTraversal() {
        if (focusTraversal == null) {
            focusTraversal = new FocusTraversal();
        }

        return focusTraversal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel getPanel() {
        // build() runs only on the first call, so the buttons, maps and Close button are created
        // once.
        if (panel == null) {
            build();
        }

        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasValidInput() {
        // There is no input to validate, since every action is taken by a button.
        return true;
    }

}
