package com.ralvenex.pdmgui.presentation.tracing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Debug aid: a repaint manager that logs a warning, with the calling stack, whenever a Swing
 * component is repainted from a thread other than the event dispatch thread. At FINEST level
 * every repaint request is traced.
 */
public class TracingRepaintManager extends RepaintManager {

    /**
     * Either check only logs. The repaint still goes ahead, so the warning does not change
     * behaviour.
     */
    private static final Logger logger = Logger.getLogger(TracingRepaintManager.class.getName());

    @Override
    public synchronized void addInvalidComponent(JComponent component) {
        checkThread(component);
        super.addInvalidComponent(component);
    }

    @Override
    public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
        checkThread(component);
        logger.log(Level.FINEST, "Repaint of {0} at {1},{2} size {3}x{4}",
                new Object[] { component.getClass().getName(), x, y, w, h });
        super.addDirtyRegion(component, x, y, w, h);
    }

    private void checkThread(JComponent component) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // The exception is never thrown; it only carries the stack of the thread that asked
            // for the repaint.
            logger.log(Level.WARNING, "Swing component " + component.getClass().getName() + " changed outside the event dispatch thread",
                    new Exception("Calling stack"));
        }
    }
}
