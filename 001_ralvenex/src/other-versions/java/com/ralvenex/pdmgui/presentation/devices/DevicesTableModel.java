/*
 * A table model that shows each detected Device as one row with seven columns. getValueAt returns
 * the Device itself for the id, parameter-version and upgrade-status columns, so cell renderers
 * get the whole object. The string converter supplies plain text for every column, such as the id,
 * parameter version and download status, which a TableRowSorter uses when filtering. Column
 * positions must agree across COLUMN_NAMES, getColumnClass, getValueAt, the converter and the two
 * column-index getters.
 */
package com.ralvenex.pdmgui.presentation.devices;

import static com.ralvenex.util.translation.TranslationId.*;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * {@link TableModel} implementation for the table showing detected devices.
 */
public final class DevicesTableModel extends ParameterDefinitionTableModel<Device> {

	private static final long serialVersionUID = 7356520564767416753L;

	/**
	 * The order of these names fixes the column indexes 0 to 6 that every switch in this class
	 * relies on.
	 */
	private String[] COLUMN_NAMES = {
			Translator.translate(DEV_TBL_MODEL_ID),
			Translator.translate(DEV_TBL_MODEL_TYPE),
			Translator.translate(DEV_TBL_MODEL_SOFTWARE_VER),
			Translator.translate(DEV_TBL_MODEL_PARAMETER_VER),
			Translator.translate(DEV_TBL_MODEL_UPGRADE_STATUS),
			Translator.translate(DEV_TBL_MODEL_ONLINE),
			Translator.translate(DEV_TBL_MODEL_LATEST_NUMBER)
	};

	public DevicesTableModel(PdmManager<Device> deviceManager) {
		super(deviceManager);
	}

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Columns 0 and 4 are declared as Device and column 3 as HasParameters, matching the
		// Device objects that getValueAt returns for them.
		switch (column) {
		case 0:
			return Device.class;
		case 1:
			return String.class;
		case 2:
			return String.class;
		case 3:
			return HasParameters.class;
		case 4:
			return Device.class;
		case 5:
			return String.class;
		case 6:
			return String.class;
		default:
			return String.class;
		}
	}

	/**
	 * Method required by {@link TableModel}.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		Device device = getObjectAtRow(rowIndex);

		switch (columnIndex) {
		case 0:
			return device;
		case 1:
			return device.getDeviceType();
		case 2:
			return device.getSoftwareVersion();
		case 3:
			return device;
		case 4:
			return device;
		case 5:
			// "Yes" and "No" are literals here, unlike the translated column headers.
			return device.isOnline() ? "Yes" : "No";
		case 6:
			return device.getVsimId();
		}

		// An index outside 0 to 6 yields an empty string instead of failing.
		return "";
	}

	/**
	 * The column of the table that shows the parameter version.
	 */
	@Override
	public int getParameterVersionColumn() {
		// This must stay 3, the position of the parameter-version header in COLUMN_NAMES.
		return 3;
	}

	@Override
	public int getDeviceTypeColumn() {
		// This must stay 1, the position of the device-type header.
		return 1;
	}

	@Override
	public TableStringConverter getStringConverter() {
		return new TableStringConverter() {

			@Override
			public String toString(TableModel model, int row, int column) {

				Device device = getObjectAtRow(row);

				switch (column) {
				case 0:
					return device.getDeviceId();
				case 1:
					return device.getDeviceType();
				case 2:
					return device.getSoftwareVersion();
				case 3:
					return device.getParameterVersion();
				case 4:
					DownloadInformation download = device.getActiveDownload();
					// A device with no active download reports the IDLE status text.
					return download != null ? download.getDownloadStatus().toString() : DownloadStatus.IDLE.toString();
				case 5:
					return device.isOnline() ? "Yes" : "No";
				case 6:
					return device.getVsimId();
				default:
					return "";
				}
			}
		};
	}

}
