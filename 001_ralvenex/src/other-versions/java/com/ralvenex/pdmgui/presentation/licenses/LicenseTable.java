/*
 * A main table of device licenses backed by a LicenseTableModel over the given manager. The third
 * column gets an image renderer that draws a connected icon for the value "Yes" and no icon for
 * "No".
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.presentation.ImageRenderer;
import com.ralvenex.pdmgui.presentation.PdmMainTable;

import javax.swing.ImageIcon;

public class LicenseTable extends PdmMainTable<DeviceLicense>
{
	private static final long serialVersionUID = 7659240998149062777L;

	public LicenseTable(PdmManager<DeviceLicense> pdmManager)
	{
		super(new LicenseTableModel(pdmManager));

		//Add a renderer which shows a connected icon in the third column
		ImageRenderer imageRenderer = new ImageRenderer();
		imageRenderer.add("Yes", new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/connected.gif")), "");
		imageRenderer.add("No", null, "");
		// The column is found by the name the model gives index 2, so reordering the model's
		// columns moves the renderer with them.
		getColumn(getModel().getColumnName(2)).setCellRenderer(imageRenderer);
	}
}
