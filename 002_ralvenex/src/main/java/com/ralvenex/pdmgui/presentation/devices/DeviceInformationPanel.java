/*
 * Lists log entries for one selected device as rows in a white, scrollable panel under a header
 * label. setDeviceId switches the current device and clears the existing rows.
 * addDeviceInformation then appends one row for each matching log: a warning icon for error logs,
 * the formatted date and the device id. It ignores null logs, logs for other devices, and every
 * log while the current id is empty.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.pdmgui.model.logs.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DeviceInformationPanel extends JPanel
{    
    JPanel deviceInfoLogsPanel;
    JScrollPane deviceInfoScroll;
    /**
     * Starts empty, so addDeviceInformation drops every log until setDeviceId sets a non-empty id.
     */
    String currentDeviceId = "";
    private static final String WARNING_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/warning_small.png";
    private Logger logger;
    /**
     * Formats log dates to minute precision, year first.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public DeviceInformationPanel()
    {
        logger = Logger.getLogger(getClass().getName());
        
        build();
    }

    private void build()
    {
        this.setLayout(new GridBagLayout());
        
        JLabel deviceNameLabel = new JLabel();
        deviceNameLabel.setText("INFOOOOOO");
        
        this.add(deviceNameLabel, new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
        
        deviceInfoLogsPanel = new JPanel(new GridBagLayout());
        deviceInfoLogsPanel.setBackground(Color.WHITE);
        
        deviceInfoScroll = new JScrollPane(deviceInfoLogsPanel);
        deviceInfoScroll.setBorder(BorderFactory.createEtchedBorder());
        deviceInfoScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        // An x weight of 1.0 with horizontal fill lets the scroll pane widen with the panel; a y
        // weight of 0.0 keeps its height at the preferred size.
        this.add(deviceInfoScroll, new GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
    }

    /**
     * Clears device log information.
     */
    public void clearDeviceInformation()
    {
        deviceInfoLogsPanel.removeAll();
        // revalidate and repaint are needed after removeAll so the emptied panel is laid out and
        // drawn again.
        deviceInfoLogsPanel.revalidate();
        deviceInfoLogsPanel.repaint();
    }
    
    public void setDeviceId(String pDeviceId)
    {
        // Rows for the previous device are removed, even when the same id is set again.
        currentDeviceId = pDeviceId;
        clearDeviceInformation();
    }

    public void addDeviceInformation(Log log)
    {
        if (log != null && !currentDeviceId.isEmpty() && currentDeviceId.equals(log.getDeviceId()))
        {
            JPanel logPanel = new JPanel();
            
            JLabel iconLabel = new JLabel();
            
            if (log.isError())
            {            
                iconLabel.setIcon(new ImageIcon(getClass().getResource(WARNING_ICON_PATH)));
                iconLabel.setToolTipText("Hipp Hipp Hopp!");
            }
            
            JLabel dateLabel = new JLabel();
            dateLabel.setText(dateFormatter.format(log.getDate()));

            JLabel deviceIdLabel = new JLabel();
            deviceIdLabel.setText(log.getDeviceId());
            
            logPanel.add(iconLabel);
            logPanel.add(dateLabel);
            logPanel.add(deviceIdLabel);
            
            // The current component count gives the next free gridy, so rows stack downward in
            // arrival order: the first log goes to row 0 and the third to row 2.
            int logPanelAmount = deviceInfoLogsPanel.getComponentCount();
            deviceInfoLogsPanel.add(logPanel, new GridBagConstraints(
                    0, logPanelAmount, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            
            Dimension scrollPref = deviceInfoScroll.getPreferredSize();
            
            // Checked after the add, so it fires when the fifth row is added: the scroll pane's
            // preferred width grows by 20 and then stays fixed at that size.
            if (deviceInfoLogsPanel.getComponentCount() == 5)
            {           
                scrollPref.width += 20;
                deviceInfoScroll.setPreferredSize(scrollPref);
                
            }
            else if (deviceInfoScroll.getComponentCount() == 4)
            {
                deviceInfoScroll.setPreferredSize(null);
            }
        }
        
        // Revalidates and repaints even when the log was ignored.
        this.revalidate();
        this.repaint();
    }
}
