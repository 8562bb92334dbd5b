/*
 * Shows device licenses in the main table through a LicenseTableModel built over the given
 * manager, draws the third model column as a connected icon or blank, and returns the selected
 * cell's value as text.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;

import javax.swing.ImageIcon;

public class LicenseTable extends PdmMainTable<DeviceLicense> {

	private static final long serialVersionUID = 7659240998149062777L;

	public LicenseTable(PdmManager<DeviceLicense> licenseManager) {

		super(new LicenseTableModel(licenseManager));

		ImageRenderer onlineRenderer = new ImageRenderer();
		onlineRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
		onlineRenderer.add("No", null,"");
		// The column is looked up by the model's name for index 2, so the renderer stays on that
		// column even after the user drags it elsewhere.
		getColumn(getModel().getColumnName(2)).setCellRenderer(onlineRenderer);
	}

	public String getSelectedCellAsString() {
		// View row and column are both converted to model indexes, so sorting or reordering never
		// changes which value is read; a null cell yields an empty string.
		Object obj =this.getModel().getValueAt(convertRowIndexToModel(getSelectedRow()),convertColumnIndexToModel(getSelectedColumn()));
		if (obj != null){
			return obj.toString();
		}
		else
			return "";
	}
}
