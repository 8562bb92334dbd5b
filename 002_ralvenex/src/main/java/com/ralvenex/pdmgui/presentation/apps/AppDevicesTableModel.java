package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.HashMap;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * This is the table model for the devices of one app; the map of installed versions is keyed by
 * device ID.
 */
public class AppDevicesTableModel extends ParameterDefinitionTableModel<Device> {
    private static final long serialVersionUID = 1L;
    HashMap <String, String> appDevices;
    
    /** The first column name. Public static because needs to be accessed by other classes for rendering. */
    public static String DEVICE_ID = Translator.translate(TranslationId.APP_DEV_TBL_ID); 
    /** The second column name. Public static because needs to be accessed by other classes for rendering. */
    public static String DEVICE_TYPE = Translator.translate(TranslationId.APP_DEV_TBL_TYPE); 
    /** The third column name. Public static because needs to be accessed by other classes for rendering. */
    public static String NUMBER = Translator.translate(TranslationId.APP_DEV_TBL_NUMBER); 
    /** The fourth column name. Public static because needs to be accessed by other classes for rendering. */
    public static String APP_VERSION = Translator.translate(TranslationId.APP_DEV_TBL_APP_VER); 
    /** The fifth column name. Public static because needs to be accessed by other classes for rendering. */
    public static String ONLINE = Translator.translate(TranslationId.APP_DEV_TBL_APP_ONLINE); 
    /** The sixth column name. Public static because needs to be accessed by other classes for rendering. */
    public static String SELECT = Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL); 
    
    /**
     * This array is an instance field and holds the translated names as they stand when the model
     * is created.
     */
    private String[] COLUMN_NAMES = new String[] { DEVICE_ID, DEVICE_TYPE, NUMBER, APP_VERSION, ONLINE, SELECT };
    
    public AppDevicesTableModel(PdmManager<Device> appDeviceManager, HashMap<String, String> appDevices) {
        super(appDeviceManager);
        this.appDevices = appDevices;
    }

    public void setAppDevices(HashMap<String, String> appDevices) {
        this.appDevices = appDevices;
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
            /* ID */
            return Device.class;
        // The version column returns the Device itself so that AppVersionRenderer can look up that
        // device's version in the map.
        case 3:
            /* Version */
            return Device.class;
        case 5:
            /* Selected */
            return Boolean.class;
        }        
        return String.class;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Device device = getObjectAtRow(rowIndex);
        switch (columnIndex) {
            case 0:
                // ID
                return device;
            case 1:
                // Type
                return device.getDeviceType();
            case 2:
                // Call No
                return device.getCallNo();
            case 3:
                // Version
                    return device;
            // Online is given as the text "Yes" or "No", which are the keys the status
            // ImageRenderer is set up with.
            case 4:
                // Online?
                return device.isOnline() ? "Yes" : "No";
            case 5:
                // Selected?
                return device.isSelected();
        }
        return "";
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 5:
                // Selected?
                return true;
        }
        
        return false;
    }
    
    @SuppressWarnings("incomplete-switch")
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Device device = getObjectAtRow(rowIndex);
        switch (columnIndex) {
            case 5:
                // Selected?
                device.setSelected((Boolean)aValue);
                // There is no break after case 5; nothing follows it, so no other case runs.
                fireTableDataChanged();
        }
    }

    @Override
    public TableStringConverter getStringConverter() {
        return new TableStringConverter() {
            @Override
            public String toString(TableModel model, int row, int column) {
                Device device = getObjectAtRow(row);
                
                switch (column) {
                    case 0:
                        // ID
                        return device.getDeviceId();
                    case 1:
                        // Type
                        return device.getDeviceType();
                    case 2:
                        // Call No
                        return device.getCallNo();
                    // A device with no entry in the map gives empty text, so the installed filter
                    // never matches it and the not-installed filter keeps it.
                    case 3:
                        String s = appDevices.get(device.getDeviceId());
                        if(s == null){
                            return "";
                        } else {
                            return s;
                        }
                    case 4:
                        // Online
                        return device.isOnline() ? "Yes" : "No";
                    case 5:
                        // Selected
                        return device.isSelected() ? "Yes" : "No";
                }
                
                return "";
            }
        };
    }

    @Override
    public int getParameterVersionColumn() {
        // -1 means this table has no parameter version column.
        return -1;
    }

    @Override
    public int getDeviceTypeColumn() {
        return getColumnIndex(DEVICE_TYPE);
    }
}
