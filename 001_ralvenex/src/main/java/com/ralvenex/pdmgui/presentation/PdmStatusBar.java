/*
 * Builds a one-row status bar panel whose GridBagLayout holds, from left to right, an optional log
 * indicator, a selection count, a stretching message label, a hidden indeterminate progress bar
 * and a corner grip. Callers drive it through setText, setSelectionCount, enableProgressBar and
 * clear. In debug mode a LogBuffer listener updates the indicator on the Swing event thread, and
 * clicks on the indicator open the log viewer or a log menu. Dragging the grip resizes the
 * enclosing window by the mouse movement, and the drag listener keeps the last mouse position
 * between events.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.gui.LogPresenterDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.logging.LogBuffer;
import com.ralvenex.util.logging.LogBufferListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The status bar has the following features:
 * <li>
 * <ol>
 * Display transitory information in the bottom of the tool
 * </ol>
 * <ol>
 * Display the number of selected items
 * </ol>
 * <ol>
 * There is a progress bar showing that an operation is running
 * </ol>
 * <ol>
 * In debug mode, an indicator shows errors or warnings in the log
 * </ol>
 * <ol>
 * The corner icon can be dragged to resize the window
 * </ol>
 * </li>
 * 
 */
public class PdmStatusBar extends JPanel {

    private static final long serialVersionUID = -5068701663475296981L;

    /**
     * Text shown at start and restored by clear; it is a single space, not empty text.
     */
    private static String DEFAULT_STATUS_MESSAGE = " ";

    private JProgressBar statusProgressBar;

    private JLabel statusLabel;

    private JLabel iconLabel;

    private JLabel selectionCountLabel;

    public PdmStatusBar() {
        this.setLayout(new GridBagLayout());
        // Minimum and maximum share this size, so layouts that honour them keep the bar 20 pixels
        // tall.
        Dimension d = new Dimension(0, 20);
        this.setMinimumSize(d);
        this.setMaximumSize(d);

        statusProgressBar = new JProgressBar();
        // Hidden until enableProgressBar(true); indeterminate because it shows only that work is
        // running, not how far it has got.
        statusProgressBar.setVisible(false);
        statusProgressBar.setIndeterminate(true);
        statusProgressBar.setPreferredSize(new Dimension(200, 15));

        selectionCountLabel = new JLabel();
        // Hidden until setSelectionCount gets a count of one or more.
        selectionCountLabel.setVisible(false);

        statusLabel = new JLabel(DEFAULT_STATUS_MESSAGE);

        iconLabel = new JLabel(new AngledLinesWindowsCornerIcon());
        // The grip needs two listeners, a mouse listener for the cursor change on hover and a
        // motion listener for drag-to-resize.
        iconLabel.addMouseListener(new StatusBarIconMouseAdapter());
        iconLabel.addMouseMotionListener(new StatusBarIconMouseListener());

        // Next free grid column, incremented on each add; when the debug indicator takes column 0,
        // every later component moves one column to the right.
        int componentIndex = 0;
        if (Config.isDebug()) {
            final JLabel logIndicitorIcon = new JLabel();

            this.add(logIndicitorIcon, new GridBagConstraints(componentIndex++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 4, 0));

            // Registered only in debug mode, so the indicator and this listener exist only then.
            LogBuffer.getInstance().addListener(new LogBufferListener() {

                @Override
                public void bufferChanged() {
                    // Posts the label changes to the Swing event thread, where Swing components
                    // must be changed, whatever thread reports the buffer change.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {

                            // Errors take precedence: when the log has both errors and warnings,
                            // only the error text and icon show, and with neither the indicator is
                            // hidden.
                            if (LogBuffer.getInstance().hasErrors()) {
                                logIndicitorIcon.setText("There are errors in the log");
                                URL iconURL = getClass().getResource(
                                        "/com/ralvenex/pdmgui/presentation/images/error-alpha.png");
                                // A missing image resource leaves the previous icon, or none, but
                                // the text is still set and shown.
                                if (iconURL != null) {
                                    logIndicitorIcon.setIcon(new ImageIcon(iconURL));
                                }
                                logIndicitorIcon.setVisible(true);
                            } else if (LogBuffer.getInstance().hasWarnings()) {
                                logIndicitorIcon.setText("There are warnings in the log");
                                URL iconURL = getClass().getResource(
                                        "/com/ralvenex/pdmgui/presentation/images/warning-alpha.png");
                                if (iconURL != null) {
                                    logIndicitorIcon.setIcon(new ImageIcon(iconURL));
                                }
                                logIndicitorIcon.setVisible(true);
                            } else {
                                logIndicitorIcon.setVisible(false);

                            }
                            PdmStatusBar.this.repaint();
                        }
                    });
                }

            });

            // Double-click and popup handling for the indicator; see StatusBarMouseListener.
            logIndicitorIcon.addMouseListener(new StatusBarMouseListener());

        }

        this.add(selectionCountLabel, new GridBagConstraints(componentIndex++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
        // The label and the progress bar both have weightx 1.0, so spare width is split between
        // their cells; the label fills its cell, while the bar keeps its preferred 200x15 size at
        // the east edge of its cell.
        this.add(statusLabel, new GridBagConstraints(componentIndex++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 0, 0));
        this.add(statusProgressBar, new GridBagConstraints(componentIndex++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(3, 3, 2, 3), 0, 0));
        // Zero weight and an east anchor keep the grip in the last column at the far right.
        this.add(iconLabel,
                new GridBagConstraints(componentIndex++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(1, 0, 1, 2), 0, 0));

        this.setBackground(java.awt.SystemColor.control);

    }

    /**
     * The text stays until the next setText or clear.
     */
    public void setText(String text) {
        statusLabel.setText(text);
    }

    /**
     * Example: 1 gives "1 item selected" and 3 gives "3 items selected", while 0 or any negative
     * count empties and hides the label.
     */
    public void setSelectionCount(int count) {
        if (count == 1) {
            selectionCountLabel.setText(count + " item selected");
            selectionCountLabel.setVisible(true);
        } else if (count > 1) {
            selectionCountLabel.setText(count + " items selected");
            selectionCountLabel.setVisible(true);
        } else {
            selectionCountLabel.setText("");
            selectionCountLabel.setVisible(false);
        }
    }

    /**
     * Restores the default message and hides the progress bar, which also removes its tooltip.
     */
    public void clear() {
        statusLabel.setText(DEFAULT_STATUS_MESSAGE);
        enableProgressBar(false);
    }

    public void enableProgressBar(boolean enabled) {
        enableProgressBar(enabled, "");
    }

    /**
     * An empty tooltip is set as null, which removes the tooltip instead of leaving an empty one;
     * the tooltip is updated even when the bar is being hidden.
     */
    public void enableProgressBar(boolean enabled, String toolTip) {
        if (toolTip.length() > 0) {
            statusProgressBar.setToolTipText(toolTip);
        } else {
            statusProgressBar.setToolTipText(null);
        }
        statusProgressBar.setVisible(enabled);
    }

    /**
     * Paints the normal background first, then draws full-width horizontal lines over it: four
     * graded shades on rows 0 to 3 at the top, and three lines on the bottom rows from height-3 to
     * height-1.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int h1 = 0;
        g.setColor(new Color(156, 154, 140));
        g.drawLine(0, h1, this.getWidth(), h1);
        h1++;

        g.setColor(new Color(196, 194, 183));
        g.drawLine(0, h1, this.getWidth(), h1);
        h1++;

        g.setColor(new Color(218, 215, 201));
        g.drawLine(0, h1, this.getWidth(), h1);
        h1++;

        g.setColor(new Color(233, 231, 217));
        g.drawLine(0, h1, this.getWidth(), h1);

        int h2 = this.getHeight() - 3;
        g.setColor(new Color(233, 232, 218));
        g.drawLine(0, h2, this.getWidth(), h2);
        h2++;

        g.setColor(new Color(233, 231, 216));
        g.drawLine(0, h2, this.getWidth(), h2);

        h2 = this.getHeight() - 1;
        g.setColor(new Color(221, 221, 220));
        g.drawLine(0, h2, this.getWidth(), h2);

    }

    /**
     * Resizes the enclosing window while the corner grip is dragged. Positions are measured from
     * the window's top-left corner, which stays put while the window grows at the bottom-right, so
     * the change between two drag events equals the size change.
     */
    private class StatusBarIconMouseListener implements MouseMotionListener {

        private int lastMouseX = 0;

        private int lastMouseY = 0;

        public void mouseDragged(MouseEvent event) {
            Window window = SwingUtilities.getWindowAncestor(PdmStatusBar.this);
            int x = event.getXOnScreen() - window.getX();
            int y = event.getYOnScreen() - window.getY();

            // A stored position of (0,0) means there is no anchor yet: the first drag event only
            // records the position, and later events resize.
            if (lastMouseX > 0 || lastMouseY > 0) {
                
                // Example: an anchor x of 500, a current x of 510 and a window width of 800 give
                // dx 10 and a requested width of 810.
                int dx = x - lastMouseX;
                int dy = y - lastMouseY;

                int maxW = window.getWidth();
                int maxH = window.getHeight();
                int newWidth = maxW + dx;
                int newHeight = maxH + dy;
                Dimension dim = new Dimension(newWidth, newHeight);
                window.setSize(dim);

                // If the window did not take exactly the requested size, for example because it
                // limits its size, the anchor is cleared so the next event re-anchors instead of
                // building on a size the window never reached.
                if (window.getSize().equals(dim)) {
                    lastMouseX = x;
                    lastMouseY = y;
                } else {
                    lastMouseX = 0;
                    lastMouseY = 0;
                }

            } else {
                lastMouseX = x;
                lastMouseY = y;
            }

        }

        /**
         * Any plain mouse movement ends a drag, so each new drag starts by re-anchoring.
         */
        public void mouseMoved(MouseEvent event) {
            lastMouseX = 0;
            lastMouseY = 0;
        }

    }

    private class StatusBarIconMouseAdapter extends MouseAdapter {

        /**
         * The diagonal resize cursor shows that the grip can be dragged.
         */
        public void mouseEntered(MouseEvent event) {
            iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        }

        public void mouseExited(MouseEvent event) {
            iconLabel.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Mouse handling for the debug log indicator: a left double-click opens the log viewer at
     * WARNING level, and the platform's popup gesture opens a log menu.
     */
    private class StatusBarMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {

            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() == 2) {
                    LogPresenterDialog.displayDialog(Level.WARNING);
                    // Returning here keeps the double-click from also being checked as a popup
                    // trigger.
                    return;
                }
            }
            maybeShowPopup(e);

        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The popup gesture is checked on both press and release because platforms report
            // isPopupTrigger on different events.
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // A new menu is built on each trigger and shown at the click point, in the clicked
                // component's coordinates.
                JPopupMenu popupMenu = new JPopupMenu();

                JMenuItem openLogViewer = new JMenuItem("Open log viewer");
                openLogViewer.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        LogPresenterDialog.displayDialog();
                    }
                });
                popupMenu.add(openLogViewer);

                JMenuItem acknowledgeErrors = new JMenuItem("Acknowledge errors");
                acknowledgeErrors.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        // Clears only the error flags in the LogBuffer, unlike "Clear log" below,
                        // which calls clear.
                        LogBuffer.getInstance().clearErrorFlags();
                    }
                });
                popupMenu.add(acknowledgeErrors);

                JMenuItem clearLog = new JMenuItem("Clear log");
                clearLog.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        LogBuffer.getInstance().clear();
                    }
                });
                popupMenu.add(clearLog);

                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }

        }

    }

}
