/*
 * Draws one device's status cell, either as a status icon or as a percentage progress bar. The
 * constructor registers an icon for each DownloadStatus in one ImageRenderer, and several statuses
 * share the same icon. For each cell, the device's active download picks the path. With no active
 * download, the cell is drawn as IDLE. A DOWNLOADING download with non-negative progress is drawn
 * as the shared progress bar, with its tooltip and color chosen by download type. Every other
 * status goes to the image renderer. Because every downloading cell returns the same JProgressBar,
 * its value is set again on each call.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table renderer used for showing device status.
 * Normally shown as an icon, but the progress bar is 
 * shown with the progress of job progress for active download.
 */
public class DeviceStatusRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -7474282464036647632L;

    /**
     * These are absolute classpath paths, resolved through getClass().getResource in the
     * constructor.
     */
    private static final String PENDING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadPending.gif";
    private static final String SCHEDULED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadScheduled.png";
    private static final String STARTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadStarted.gif";
    private static final String FAILED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/downloadFailed.gif";

    /** The renderer used to show the download status */
    private ImageRenderer imageRenderer;
    
    /** The progressbar used for displaying the job progress */
    private JProgressBar progressBar;
    
    /* Constructor for Device Status Renderer */
    public DeviceStatusRenderer() {
        // @Todo should the maximum value be queried to get better granularity?
        progressBar = new JProgressBar(0, 100);
        // A range of 0 to 100 makes the progress value a percentage, and setStringPainted shows it
        // as text on the bar.
        progressBar.setValue(0);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(true);       
        imageRenderer = new ImageRenderer();
        
        // COMPLETE and IDLE are registered without an icon, unlike every other status listed here.
        imageRenderer.add(DownloadStatus.COMPLETE);
        imageRenderer.add(DownloadStatus.IDLE);

        ImageIcon icon;
        // One ImageIcon instance serves every status added until the variable is reassigned, so
        // SCHEDULED and FAILURE_RETRY look the same.
        icon = new ImageIcon(getClass().getResource(SCHEDULED_ICON_PATH));
        imageRenderer.add(DownloadStatus.SCHEDULED, icon);
        imageRenderer.add(DownloadStatus.FAILURE_RETRY, icon);

        icon = new ImageIcon(getClass().getResource(STARTED_ICON_PATH));
        imageRenderer.add(DownloadStatus.DOWNLOADING, icon);

        icon = new ImageIcon(getClass().getResource(PENDING_ICON_PATH));
        imageRenderer.add(DownloadStatus.REQUEST_SENT, icon);
        imageRenderer.add(DownloadStatus.ACCEPTED, icon);
        imageRenderer.add(DownloadStatus.PENDING, icon);
        
        // All aborting, cancelling, cancelled and failure statuses share the failed icon.
        icon = new ImageIcon(getClass().getResource(FAILED_ICON_PATH));
        imageRenderer.add(DownloadStatus.ABORTING, icon);
        imageRenderer.add(DownloadStatus.CANCELLING, icon);
        imageRenderer.add(DownloadStatus.CANCELLED, icon);
        imageRenderer.add(DownloadStatus.FAILURE_REJECTED, icon);
        imageRenderer.add(DownloadStatus.FAILURE_TRANSPORT, icon);
        imageRenderer.add(DownloadStatus.FAILURE_TIMEOUT, icon);
        imageRenderer.add(DownloadStatus.FAILURE_ABORTED, icon);
        imageRenderer.add(DownloadStatus.FAILURE_DEVICE, icon);
        imageRenderer.add(DownloadStatus.FAILURE_BUSY, icon);
        imageRenderer.add(DownloadStatus.FAILURE_STOPPED, icon);

        setOpaque(true);
    }
    
    /*
     * (non-Javadoc)
     * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // The column value must be the whole Device, not a status, since it is cast directly;
        // DeviceTable's comparator for this column also expects Device values.
        Device device = (Device) value;
        DownloadInformation info = device.getActiveDownload();
        Component component;
        
        // No active download -> image renderer
        if (info == null) {
            // IDLE stands in for "no active download" so the image renderer has a status to look
            // up.
            component = imageRenderer.getTableCellRendererComponent(
                table, DownloadStatus.IDLE, isSelected, hasFocus, row, column);
            return component;
        }
         
        // A negative progress, such as -1, skips the bar, and the DOWNLOADING icon is shown
        // instead.
        if (info.getDownloadStatus() == DownloadStatus.DOWNLOADING 
            &&  info.getProgress() >= 0) {
            
            // TODO do we need outgoing/incoming requests also here ?
            switch (info.getDownloadType()) {
                
            case SOFTWARE:
                progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_SW_UPLOAD));            
                progressBar.setForeground(new Color( 0, 160, 0));
                break;
            case LANGUAGE:
                progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_LANG_UPLOAD));
                progressBar.setForeground(new Color( 51, 153, 255));
                break;
            case PHONEBOOK:
                progressBar.setToolTipText(Translator.translate(TranslationId.DEV_STATUS_REND_PB_UPLOAD));
                progressBar.setForeground(new Color( 0, 51, 102));
                break;
            default:
                // nothing to do for other download types
                break;
            }
            
            // For example, progress 42 sets the bar to 42 of 100, which is painted as "42%".
            progressBar.setValue(info.getProgress());
            component = progressBar;
        
        } else { // still pending etc: image renderer
            
            // Only this path passes isSelected and hasFocus on; the progress bar path ignores
            // them.
            component = imageRenderer.getTableCellRendererComponent(
                table, info.getDownloadStatus(), isSelected, hasFocus, row, column);
        }

        return component;
    }
}
