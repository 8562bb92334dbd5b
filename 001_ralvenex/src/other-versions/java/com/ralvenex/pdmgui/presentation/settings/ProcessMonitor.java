package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.util.ProcessTools;

import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Utility class for constantly monitoring the processes in the system and
 * enabling/disabling the Start/Stop buttons.
 */
class ProcessMonitor implements Runnable {
    
    /**
     * Flag telling this thread to stop.
     */
    private volatile boolean stop = false;
    
    /**
     * The start buttons.
     */
    private HashMap<String, JButton> startButtons;
    
    /**
     * The stop buttons.
     */
    private HashMap<String, JButton> killButtons;
    
    
    /**
     * Constructor.
     * 
     * @param startButtons The start buttons.
     * @param killButtons The kill buttons.
     */
    ProcessMonitor(HashMap<String, JButton> startButtons,
        HashMap<String, JButton> killButtons) {
        this.startButtons = startButtons;
        this.killButtons = killButtons;
        stop = false;
    }
    
    /**
     * Stop this thread.
     */
    public void stop() {
        stop = true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Polls once per second until stop() is called; the volatile flag makes the change visible
        // to this thread.
        while (!stop) {
            for (final String processName : ProcessTools.CSIS) {
                enableDisableButtons(processName);
            }
            
            enableDisableButtons(ProcessTools.SERVER_PROCESS);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    
    /**
     * Enables or disables start/kill buttons based on whether the process is
     * running or not.
     * 
     * @param processName The process name.
     */
    private void enableDisableButtons(final String processName) {
        // The running state is read on this thread and captured, so the event-thread update
        // applies the value seen at poll time.
        final boolean processIsRunning = ProcessTools.isRunning(processName);
        // Processes without buttons are skipped, so names not shown in the dialog cause no update.
        if (killButtons.containsKey(processName)) {
            SwingUtilities.invokeLater(new Runnable() {     
                @Override
                public void run() {
                    killButtons.get(processName).setEnabled(processIsRunning);
                }
            });
        }
            
        if (startButtons.containsKey(processName)) {
            SwingUtilities.invokeLater(new Runnable() {     
                @Override
                public void run() {
                    startButtons.get(processName).setEnabled(!processIsRunning);
                }
            });
        }
    }
}
