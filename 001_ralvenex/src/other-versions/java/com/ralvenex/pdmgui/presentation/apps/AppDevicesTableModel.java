/*
 * Table model that lists devices from a manager next to the version of one app installed on each,
 * taken from a device-to-version map that setAppDevices can replace. Columns use fixed indexes 0
 * to 5 in COLUMN_NAMES order, and getValueAt, setValueAt, getColumnClass and the string converter
 * all switch on the same indexes, so reordering COLUMN_NAMES means changing every switch. Only the
 * select column is editable, and its value lives on the Device object itself.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.HashMap;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

public class AppDevicesTableModel extends ParameterDefinitionTableModel<Device> {
	private static final long serialVersionUID = 1L;
	
	HashMap<Device, String> appDevices;
	
	/**
	 * Column names are translated when the class loads, and other classes look columns up by these
	 * same strings.
	 */
	public static String DEVICE_ID = Translator.translate(TranslationId.APP_DEV_TBL_ID);
	public static String DEVICE_TYPE = Translator.translate(TranslationId.APP_DEV_TBL_TYPE);
	public static String NUMBER = Translator.translate(TranslationId.APP_DEV_TBL_NUMBER);
	public static String APP_VERSION = Translator.translate(TranslationId.APP_DEV_TBL_APP_VER);
	public static String ONLINE = Translator.translate(TranslationId.APP_DEV_TBL_APP_ONLINE);
	public static String SELECT = Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL);
	private String[] COLUMN_NAMES = { DEVICE_ID,DEVICE_TYPE,NUMBER,APP_VERSION,ONLINE,SELECT };
	
	public AppDevicesTableModel(PdmManager<Device> manager,HashMap<Device, String> apps) {
		super(manager);
		this.appDevices = apps;
	}
	
	public void setAppDevices(HashMap<Device, String> apps) {
		this.appDevices = apps;
		// Notifying listeners lets the table redraw the version column for the new map.
		fireTableDataChanged();
	}
	
	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Column 0 returns the Device itself so a device renderer can draw it, and column 5 is
			// Boolean so Swing shows a check box.
			return Device.class;
		case 5:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	@Override
	public int getParameterVersionColumn() {
		// -1 tells the base class that this table has no parameter version column.
		return -1;
	}
	
	@Override
	public int getDeviceTypeColumn() {
		return getColumnIndex(DEVICE_TYPE);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object result = null;
		Device device = getObjectAtRow(rowIndex);

		switch (columnIndex) {
		case 0:
			result = device;
			break;
		case 1:
			result = device.getDeviceType();
			break;
		case 2:
			result = device.getCallNo();
			break;
		case 3:
			String version = appDevices.get(device);
			// A device missing from the map has no installed copy and shows an empty version.
			if (version == null) { version = ""; }
			result = version;
			break;
		case 4:
			result = (device.isOnline() ? "Yes" : "No");
			break;
		case 5:
			result = device.isSelected();
			break;
		default:
			result = "";
		}
		return result;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 5:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void setValueAt(Object object, int rowIndex, int columnIndex) {
		Device device = getObjectAtRow(rowIndex);
		switch (columnIndex) {
		case 5:
			device.setSelected((Boolean) object);
			fireTableDataChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public TableStringConverter getStringConverter() {
		return new TableStringConverter() {
			@Override
			public String toString(TableModel tableModel, int row, int column) {
				String appVersion = "";
				// The converter ignores its tableModel argument and reads the device straight from
				// this model; column 0 gives the device ID text and column 5 gives Yes or No.
				Device device = getObjectAtRow(row);
				
				switch (column) {
				case 0:
					appVersion = device.getDeviceId();
					break;
				case 1:
					appVersion = device.getDeviceType();
					break;
				case 2:
					appVersion = device.getCallNo();
					break;
				case 3:
					String version = appDevices.get(device);
					if (version == null) { version = ""; }
					appVersion = version;
					break;
				case 4:
					appVersion = (device.isOnline() ? "Yes" : "No");
					break;
				case 5:
					appVersion = (device.isSelected() ? "Yes" : "No");
					break;
				default:
					appVersion = "";
				}
				
				return appVersion;
			}
		};
	}
}
