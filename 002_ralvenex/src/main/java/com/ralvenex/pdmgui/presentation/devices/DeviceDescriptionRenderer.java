package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceCapability;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Defines how cell w/ a device description is rendered.
 * 
 */
public class DeviceDescriptionRenderer extends DefaultTableCellRenderer
{
    /**
     * The serialVersionUID is used by java to decide 
     * whether or not an object of this class can be serialized.
     */
    private static final long serialVersionUID = -7836210865234085235L;

    /**
     * value must be a Device; any other type fails the cast, and null throws. Tooltip and colour
     * are set in both branches because this one renderer instance is reused for every cell.
     * Otherwise gray would carry over to unlocked rows. isSelected and hasFocus are ignored.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
        Device device = (Device) value;
        setText(device.getDescription());
        
        if (device.hasCapability(DeviceCapability.DESCRIPTION_LOCKED))
        {
            setToolTipText(Translator.translate(TranslationId.DEV_DESC_REND_DISABLED));
            setForeground(Color.GRAY);
        }
        else
        {
            setToolTipText(null);
            setForeground(Color.BLACK);
        }
        
        return this;
    }
}
