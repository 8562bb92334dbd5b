/*
 * Renders a device table cell as its device id, in black for enabled devices and in red with a
 * tooltip for disabled ones.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for rendering device id.
 *
 */
public class DeviceIdRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -7836210865234085235L;


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The cell value must be a Device; any other type fails this cast.
		Device device = (Device) value;
		setText(device.getDeviceId());
		if(device.isEnabled()) {
			// Tooltip and colour are set on both branches because this one renderer instance is
			// reused for every cell.
			setToolTipText(null);
			setForeground(Color.BLACK);
		} else {
			setToolTipText(Translator.translate(TranslationId.DEV_ID_REND_DISABLED));
			setForeground(Color.RED);
		}
		return this;
	}
}
