/*
 * Supplies the device table's data, taking rows from a PdmManager through
 * ParameterDefinitionTableModel. The ten columns are named by translated headers in a fixed order.
 * getColumnClass, getValueAt and the string converter all switch on the same positional indexes 0
 * to 9. Several columns return the whole Device so that DeviceTable's renderers and comparators
 * can read more than one field. getStringConverter gives plain text for every column, including
 * the locked or download status. getParameterVersionColumn and getDeviceTypeColumn find their
 * columns by header name.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceCapability;
import com.ralvenex.pdmgui.model.devices.DownloadInformation;
import com.ralvenex.pdmgui.model.devices.DownloadStatus;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * Defines the table model for the device table
 */

final public class DevicesTableModel extends ParameterDefinitionTableModel<Device> {
	private static final long serialVersionUID = 7356520564767416753L;

	//Column naming
	public static String DESCRIPTION = Translator.translate(TranslationId.DEV_TBL_MODEL_DESCRIPTION);
	/**
	 * The headers are translated when the class loads, and DeviceTable uses these same strings as
	 * column identifiers.
	 */
	public static String DEVICE_ID   = Translator.translate(TranslationId.DEV_TBL_MODEL_ID);
	public static String DEVICE_TYPE = Translator.translate(TranslationId.DEV_TBL_MODEL_TYPE);
	public static String SOFTWARE_VER = Translator.translate(TranslationId.DEV_TBL_MODEL_SOFTWARE_VER);
	public static String PARAMETER_VER = Translator.translate(TranslationId.DEV_TBL_MODEL_PARAMETER_VER);
	public static String UPGRADE_STATUS = Translator.translate(TranslationId.DEV_TBL_MODEL_UPGRADE_STATUS);
    public static String ONLINE = Translator.translate(TranslationId.DEV_TBL_MODEL_ONLINE);
	public static String LATEST_NUMBER = Translator.translate(TranslationId.DEV_TBL_MODEL_LATEST_NUMBER);
	public static String IP_ADDRESS = Translator.translate(TranslationId.DEV_TBL_MODEL_IP_ADDRESS);
	public static String SERIAL_NUMBER = Translator.translate(TranslationId.DEV_TBL_MODEL_SERIAL_NUMBER);

	/**
	 * The array order fixes the column indexes used by the switches in getColumnClass, getValueAt
	 * and getStringConverter, so a reorder here must be repeated in all three.
	 */
	private String COLUMN_NAMES[] = {
	    DESCRIPTION,
	    DEVICE_ID,
	    DEVICE_TYPE,
	    SOFTWARE_VER,
	    PARAMETER_VER,
	    UPGRADE_STATUS,
	    ONLINE,
		LATEST_NUMBER,
		IP_ADDRESS,
		SERIAL_NUMBER
	};

	/**
	 * Constructs and sets table model for table of devices
	 **/
	public DevicesTableModel(PdmManager<Device> deviceManager) {
		super(deviceManager);
	}

	/**
	 * Specify character/string representation of table column headings.
	 * @return String Array with column headings
	 */
	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

    /**
     * Specify data type for each column in device table.
     * @return Returns class for column with index=columnNo
     */
	@Override
	public Class<?> getColumnClass(int columnNo) {
		// Description, ID and status report Device so their renderers receive the whole device.
		// The parameter version column reports HasParameters, and any index outside 0 to 9 falls
		// back to String.
		Class<?> dataType = String.class;
        switch (columnNo) {
        case 0: dataType = Device.class; 
            break;
        case 1: dataType = Device.class;
            break;
        case 2: dataType = String.class;
            break;
        case 3: dataType = String.class;
            break;
        case 4: dataType = HasParameters.class;
		    break;
        case 5: dataType = Device.class;
            break;
	    case 6: dataType = String.class;
		    break;
	    case 7: dataType = String.class;
		    break;
	    case 8: dataType = String.class;
		    break;
	    case 9: dataType = String.class;
		    break;
		default: dataType = String.class;
		}
		return dataType;
	}

    /**
     * Return object (String or Device) for device table.
     * Problem since some objects that are returned are not printable
     * @return Returns object stored at position rowNo and columnNo 
     */
	@Override
	public Object getValueAt(int rowNo, int columnNo) {
		// An unknown column index returns this empty string.
		Object o = "";

        // rowNo is a model index. Conversion from view rows happens in the table, as
        // getSelectedCellAsString shows.
        Device device = getObjectAtRow(rowNo);
        switch(columnNo) {
            case 0: o = device;
            	break;
            case 1: o = device;
                break;
            case 2: o = device.getDeviceType();
                break;
            case 3: o = device.getSoftwareVersion();
                break;
    	    // Gives the renderer the whole device, so the version can be shown together with
    	    // device data.
    	    case 4: o = device;
                break;
    	    case 5: o = device;
                break;
    	    // These fixed, untranslated values are the keys of the ONLINE image renderer in
    	    // DeviceTable.
    	    case 6: o = device.isOnline() ? "Yes" : "No";
                break;
    	    case 7: o = device.getCallNo();
                break;
            case 8: o = device.getIPAddress();
                break;
            case 9: o = device.getSerialNumber();
                break;
        }
		return o;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel#getParameterVersionColumn()
	 */
	@Override
	public int getParameterVersionColumn() {
		// The lookup is by header text, so the index follows COLUMN_NAMES even if the order
		// changes.
		return getColumnIndex(PARAMETER_VER);
	}

    /*
     * (non-Javadoc)
     * @see com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel#getDeviceTypeColumn()
     */
    @Override
    public int getDeviceTypeColumn() {
        // Like getParameterVersionColumn, this resolves the index from the header text and not
        // from a fixed number.
        return getColumnIndex(DEVICE_TYPE);
    }

    /**
     * Return a converter giving the text of each cell in the device table.
     * @return Returns the string converter
     */
    @Override
    public TableStringConverter getStringConverter() {
        // A new converter is created on every call. It ignores its model argument and reads the
        // Device of this model through getObjectAtRow.
        TableStringConverter converter = new TableStringConverter() {
            @Override
            public String toString(TableModel model, int row, int column) {
                String s = "";
                Device d = getObjectAtRow(row);
                switch(column) {
                    case 0: s = d.getDescription();
                        break;
                    case 1: s = d.getDeviceId();
                        break;
                    case 2: s = d.getDeviceType();
                        break;
                    case 3: s = d.getSoftwareVersion();
                        break;
                    case 4: s = d.getParameterVersion();
                        break;
                    case 5:
                        // A locked device shows the locked text even while a download is active,
                        // so a cell's text can disagree with the status comparator, which orders
                        // only by download code.
                        if (d.hasCapability(DeviceCapability.DEVICE_LOCKED)) {
                            s = DeviceCapability.DEVICE_LOCKED.toString();
                        } else {
                            final DownloadInformation activeDownload = d.getActiveDownload();
                            if (activeDownload != null) {
                                s = activeDownload.getDownloadStatus().toString();
                            } else {                    
                                // No active download is reported as IDLE, the same value the
                                // status comparator in DeviceTable assumes.
                                s = DownloadStatus.IDLE.toString();
                            }
                        }
                        break;
                    // This matches getValueAt, so the copied text equals the key the image
                    // renderer uses.
                    case 6: s = d.isOnline() ? "Yes" : "No";
                        break;
                    case 7: s = d.getCallNo();
                        break;
                    case 8: s = d.getIPAddress();
                        break;
                    case 9: s = d.getSerialNumber();
                        break;
                }
                return s;
            }
        };
        return converter;
    }

}
