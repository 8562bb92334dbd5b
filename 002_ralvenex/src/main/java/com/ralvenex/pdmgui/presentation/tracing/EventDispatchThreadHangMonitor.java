package com.ralvenex.pdmgui.presentation.tracing;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Debug aid: an event queue that times every event it dispatches. When one event keeps the
 * event dispatch thread busy longer than HANG_THRESHOLD_MS, the stack of that thread is logged
 * once, so the code that blocks the GUI can be found.
 */
public final class EventDispatchThreadHangMonitor extends EventQueue {

    private static final Logger logger = Logger.getLogger(EventDispatchThreadHangMonitor.class.getName());

    /**
     * Checked every 100 ms, so a hang is logged between 500 and 600 ms after the event started.
     */
    private static final long CHECK_INTERVAL_MS = 100;

    private static final long HANG_THRESHOLD_MS = 500;

    /**
     * Creating the instance starts the timer, so monitoring runs from class load. The timer is a
     * daemon and does not keep the JVM alive.
     */
    private static final EventDispatchThreadHangMonitor INSTANCE = new EventDispatchThreadHangMonitor();

    private Thread dispatchThread;

    private long dispatchStart = -1;

    private boolean reported;

    private EventDispatchThreadHangMonitor() {
        new Timer("EventDispatchThreadHangMonitor", true).schedule(new TimerTask() {
            @Override
            public void run() {
                checkForHang();
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
    }

    /**
     * Puts the monitor in front of the system event queue.
     */
    public static void initMonitoring() {
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(INSTANCE);
    }

    /**
     * Runs on the timer thread. Fields shared with the event dispatch thread are read under the
     * same lock as dispatchEvent.
     */
    private synchronized void checkForHang() {
        // dispatchStart below 0 means no event is being timed.
        if (dispatchStart < 0 || reported) {
            return;
        }
        long busy = System.currentTimeMillis() - dispatchStart;
        if (busy > HANG_THRESHOLD_MS) {
            reported = true;
            StringBuilder text = new StringBuilder("Event dispatch thread busy for " + busy + " ms:");
            for (StackTraceElement element : dispatchThread.getStackTrace()) {
                text.append("\n\tat ").append(element);
            }
            logger.warning(text.toString());
        }
    }

    @Override
    protected void dispatchEvent(AWTEvent event) {
        synchronized (this) {
            dispatchThread = Thread.currentThread();
            dispatchStart = System.currentTimeMillis();
            // Cleared for each event, so every long event is logged once.
            reported = false;
        }
        try {
            super.dispatchEvent(event);
        } finally {
            // After an event that ran a nested loop (a modal dialog) the outer event is no longer
            // timed, so waiting for a dialog is not taken for a hang.
            synchronized (this) {
                dispatchStart = -1;
            }
        }
    }
}
