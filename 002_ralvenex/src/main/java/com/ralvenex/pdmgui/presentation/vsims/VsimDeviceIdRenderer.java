/*
 * Draws the device ID column of the vSIM table by scanning the device manager for the device with
 * the same ID as the row's vSIM. No match, or no device manager, shows the ID in black. A disabled
 * device shows it in red with a tooltip. A vSIM parameter version newer than the device's shows it
 * in dark red with a compatibility-mode tooltip. The renderer returns itself for every cell, so
 * every branch sets both the tooltip and the colour; otherwise styles from an earlier cell would
 * carry over.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class VsimDeviceIdRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -3310285790370518070L;

    private PdmManager<Device> deviceManager;

    public VsimDeviceIdRenderer(PdmManager<Device> deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        // The cell value is the whole Vsim, not a string.
        Vsim vsim = (Vsim) value;

        Device match = null;
        if (deviceManager != null) {
            for (Device dev : deviceManager.getItems()) {
                if (dev.getDeviceId().equals(vsim.getDeviceId())) {
                    match = dev;
                    break;
                }
            }
        }

        ParameterVersion vsimVersion = ParameterVersion.parse(vsim.getParameterVersion());
        ParameterVersion deviceVersion = ParameterVersion.UNKNOWN;
        if (match != null) {
            deviceVersion = ParameterVersion.parse(match.getParameterVersion());
        }

        setText(vsim.getDeviceId());
        if (match == null) {
            setToolTipText(null);
            setForeground(Color.BLACK);
        } else if (!match.isEnabled()) {
            setToolTipText(Translator.translate(TranslationId.VSIM_DEV_ID_REND_DISABLED));
            setForeground(Color.RED);
        } else if (vsimVersion.isGreaterThan(deviceVersion)) {
            setToolTipText(Translator.translate(TranslationId.VSIM_DEV_ID_REND_COMPAT_MODE));
            setForeground(new Color(160, 0, 0));
        } else {
            setToolTipText(null);
            setForeground(Color.BLACK);
        }

        return this;
    }
}
