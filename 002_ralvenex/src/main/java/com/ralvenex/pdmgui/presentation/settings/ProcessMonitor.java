/*
 * Polls process state about once a second on its own thread. It enables a process's stop button
 * while that process runs and its start button while it does not. Each pass checks every CSIS
 * process, then the server process, and hands each setEnabled call to the event thread through
 * invokeLater. The loop runs until stop is called.
 */
package com.ralvenex.pdmgui.presentation.settings;

import com.ralvenex.util.ProcessTools;

import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Class that monitors running processes list and adjust buttons accordingly to the actual running
 * processes.
 * 
 * 
 */
class ProcessMonitor implements Runnable {
    private boolean stop = false;
    private HashMap<String, JButton> startButtons;
    private HashMap<String, JButton> killButtons;


    ProcessMonitor(HashMap<String, JButton> startButtons, HashMap<String, JButton> killButtons) {
        this.startButtons = startButtons;
        this.killButtons = killButtons;
        stop = false;
    }


    /**
     * Only sets the flag; the loop ends at its next check, after at most one more pass and sleep.
     */
    public void stop() {
        stop = true;
    }


    public void run() {
        while (!stop) {
            for (String process : ProcessTools.CSIS) {
                enableDisableButtons(process);
            }
            enableDisableButtons(ProcessTools.SERVER_PROCESS);
            try {
                // An interrupt only cuts the sleep short; the loop goes on unless stop has been
                // called.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }


    private void enableDisableButtons(final String processName) {
        // Read once off the event thread and captured, so both buttons are set from the same
        // snapshot.
        final boolean processIsRunning = ProcessTools.isRunning(processName);
        // A process with no entry in a map is skipped for that map.
        if (killButtons.containsKey(processName)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    killButtons.get(processName).setEnabled(processIsRunning);
                }
            });
        }
        if (startButtons.containsKey(processName)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startButtons.get(processName).setEnabled(!processIsRunning);
                }
            });
        }
    }

}
