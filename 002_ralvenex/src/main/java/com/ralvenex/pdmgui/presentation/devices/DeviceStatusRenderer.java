/*
 * Renders a device status table cell as a row of small indicators. A warning icon appears when the
 * device has error log entries, and a lock icon when it reports DEVICE_LOCKED. A progress bar
 * shows a running download, and a status icon shows any other active download. Each call builds a
 * fresh JPanel with a SpringLayout, gathers the indicators in a shared list, then chains them left
 * to right with 4-pixel gaps. The icons, the progress bar and the empty label are created once in
 * the constructor and reused for every cell.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceCapability;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.model.devices.DownloadType;
import com.ralvenex.pdmgui.model.logs.LogManager;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableCellRenderer;

public class DeviceStatusRenderer extends DefaultTableCellRenderer
{

    private static final long serialVersionUID = -7474282464036647632L;
    private static final String PENDING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadPending.png";
    private static final String SCHEDULED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadScheduled.png";
    private static final String STARTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadStarted.png";
    private static final String FAILED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadFailed.png";
    private static final String LOCKED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/deviceLocked.png";
    private static final String WARNING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/warning_small.png";

    /**
     * Maps each DownloadStatus to its icon; several statuses share one image, for example every
     * abort, cancel and failure status uses the failed icon except FAILURE_RETRY, which shows the
     * scheduled icon.
     */
    private ImageRenderer imageRenderer;
    /**
     * One shared bar reused for every cell; its value, colour and tooltip are rewritten each time
     * a downloading row is drawn.
     */
    private JProgressBar progressBar;
    /**
     * May be null, in which case no warning icon is ever shown.
     */
    private LogManager logManager;

    private ImageIcon warningIcon;
    private ImageIcon lockedIcon;
    private JLabel emptyLabel;

    /**
     * Scratch list of the indicators for the cell being rendered; it is cleared at the start of
     * each call.
     */
    private ArrayList<Component> components;

    public DeviceStatusRenderer(LogManager logManager)
    {
        this.logManager = logManager;
        components = new ArrayList<Component>();
        // The range of 0 to 100 lets the download progress map directly onto the bar, and the
        // painted string shows it as a percentage.
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(true);
        imageRenderer = new ImageRenderer();
        // IDLE and COMPLETE are registered without an icon.
        imageRenderer.add(DownloadStatus.IDLE);
        imageRenderer.add(DownloadStatus.COMPLETE);
        imageRenderer.add(DownloadStatus.SCHEDULED, new ImageIcon(getClass().getResource(SCHEDULED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_RETRY, new ImageIcon(getClass().getResource(SCHEDULED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.DOWNLOADING, new ImageIcon(getClass().getResource(STARTED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.REQUEST_SENT, new ImageIcon(getClass().getResource(PENDING_ICON_PATH)));
        imageRenderer.add(DownloadStatus.ACCEPTED, new ImageIcon(getClass().getResource(PENDING_ICON_PATH)));
        imageRenderer.add(DownloadStatus.PENDING, new ImageIcon(getClass().getResource(PENDING_ICON_PATH)));
        imageRenderer.add(DownloadStatus.ABORTING, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.CANCELLING, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.CANCELLED, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_REJECTED, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_TRANSPORT, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_TIMEOUT, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_ABORTED, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_DEVICE, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_BUSY, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));
        imageRenderer.add(DownloadStatus.FAILURE_STOPPED, new ImageIcon(getClass().getResource(FAILED_ICON_PATH)));

        lockedIcon = new ImageIcon(getClass().getResource(LOCKED_ICON_PATH));
        warningIcon = new ImageIcon(getClass().getResource(WARNING_ICON_PATH));
        // Placeholder shown when there is nothing else to display
        emptyLabel = new JLabel();

        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The column value must be a non-null Device; any other value fails on the cast or on the
        // next call.
        Device device = (Device) value;

        // Empty components list
        components.clear();

        // Decide what to display
        DownloadInformation activeDownload = device.getActiveDownload();

        // a single layout manager positions all components side by side
        SpringLayout layout = new SpringLayout();
        // A new panel per call, so nothing from the previous cell carries over except the shared
        // bar, icons and empty label.
        JPanel panel = new JPanel(layout);

        // add warning icon
        Integer warningCount = null;
        // Without a log manager, warningCount stays null and the check below skips the warning
        // icon.
        if (logManager != null)
        {
            warningCount = logManager.getDeviceErrorLogCount(device.getDeviceId());
        }
        if ((warningCount != null) && (warningCount > 0))
        {
            JLabel warningLabel = new JLabel();
            warningLabel.setIcon(warningIcon);
            if (warningCount > 1)
            {
                // multiple warnings
                warningLabel.setToolTipText((Translator.translate(TranslationId.DEV_STATUS_REND_WARN_MULTI_1ST) + " " + warningCount.toString() + " " + Translator
                        .translate(TranslationId.DEV_STATUS_REND_WARN_MULTI_2ND)).trim());
            }
            else
            {
                // single warning
                warningLabel.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_WARN));
            }
            components.add(warningLabel);
        }

        // add locked icon
        if (device.hasCapability(DeviceCapability.DEVICE_LOCKED))
        {
            JLabel lockedLabel = new JLabel();
            lockedLabel.setIcon(lockedIcon);
            lockedLabel.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_LOCKED));
            components.add(lockedLabel);
        }

        // The bar is used only while downloading with a known, non-negative progress; a
        // DOWNLOADING status with negative progress goes to the icon branch instead.
        if ((activeDownload != null) &&
            (activeDownload.getDownloadStatus() == DownloadStatus.DOWNLOADING) &&
            (activeDownload.getProgress() >= 0))
        {
            progressBar.setVisible(true);
            switch (activeDownload.getDownloadType())
            {
                case LANGUAGE:
                    progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_LANG_UPLOAD));
                    progressBar.setForeground(new Color(51, 153, 255));
                    break;
                case PHONEBOOK:
                    progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_PB_UPLOAD));
                    progressBar.setForeground(new Color(0, 51, 102));
                    break;
                case SOFTWARE:
                    progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_SW_UPLOAD));
                    progressBar.setForeground(new Color(0, 160, 0));
                    break;
                // Other download types keep the tooltip and colour the shared bar last had.
                default:
                    break;
            }
            progressBar.setValue(activeDownload.getProgress());
            components.add(progressBar);
        }
        else if (activeDownload != null)
        {
            // The prefix depends on type and status: delete downloads get the delete label, other
            // non-downloading states get the download label, and a DOWNLOADING status with
            // negative progress gets none, so its tooltip is a space followed by the status text.
            String toolTip = new String();
            if (activeDownload.getDownloadType() == DownloadType.GENERICFILE_DELETE)
            {
                toolTip = Translator.translate(TranslationId.DOWNLOAD_TYPE_DELETE);
            }
            else if (activeDownload.getDownloadStatus() != DownloadStatus.DOWNLOADING)
            {
                toolTip = Translator.translate(TranslationId.DOWNLOAD_TYPE_DOWNLOAD);
            }
            toolTip = toolTip + " " + activeDownload.getDownloadStatus().toString();

            components.add(imageRenderer.getTableCellRendererComponent(table, activeDownload.getDownloadStatus(), isSelected, hasFocus, row, column, toolTip));
        }

        // Gives the panel at least one child, so a device with no warning, no lock and no download
        // renders as a blank cell.
        if (components.isEmpty())
        {
            components.add(emptyLabel);
        }

        // iterate over collected components and add as children
        Component previousComponent = null;
        // Example with warning, lock and bar: the warning's west edge sits 4 px from the panel,
        // the lock 4 px after the warning, the bar 4 px after the lock, and the panel's east edge
        // 4 px past the bar.
        for (Component component : components)
        {
            panel.add(component);

            if (previousComponent == null)
            {
                layout.putConstraint(SpringLayout.WEST, component, 4, SpringLayout.WEST, panel);
            }
            else
            {
                // Only the last of two or more components pins the panel's east edge; a single
                // component has no previous one, so that edge is left unconstrained.
                if (components.indexOf(component) == components.size() - 1)
                {
                    layout.putConstraint(SpringLayout.WEST, component, 4, SpringLayout.EAST, previousComponent);
                    layout.putConstraint(SpringLayout.EAST, panel, 4, SpringLayout.EAST, component);

                }
                else
                {
                    layout.putConstraint(SpringLayout.WEST, component, 4, SpringLayout.EAST, previousComponent);
                }
            }

            previousComponent = component;
        }

        // The table paints this freshly built panel, not the renderer label itself.
        return panel;
    }

}
