/*
 * Table model for error logs: it admits only Log objects whose isError is true and shows six
 * columns in a fixed order: date, device id, event, info, online state and a tick box. The event
 * and info columns hand the whole Log to their renderers, and the online column asks the device
 * manager for the device's state each time it is read. Only the tick column is editable; a tick is
 * stored on the Log and announced as a full data change, which the dialog uses to rebuild its set
 * of ticked logs.
 */
package com.ralvenex.pdmgui.presentation.logs;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.logs.Log;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.text.SimpleDateFormat;

public class LogErrorsTableModel extends PdmTableModel<Log> {
	
	private static final long serialVersionUID = 4938694648072687148L;
	public static String LOG_DATE = Translator.translate(TranslationId.LOG_TBL_MOD_COL_DATE);
	public static String LOG_DEVICE_ID = Translator.translate(TranslationId.LOG_TBL_MOD_COL_DEVICE_ID);
	public static String LOG_EVENT = Translator.translate(TranslationId.LOG_TBL_MOD_COL_EVENT);
	public static String LOG_INFO = Translator.translate(TranslationId.LOG_TBL_MOD_COL_INFO);
	public static String LOG_ONLINE = Translator.translate(TranslationId.LOG_TBL_MOD_COL_ONLINE);
	/**
	 * The tick column is named with the select all text; the dialog renames its header to select
	 * none and back when it toggles.
	 */
	public static String LOG_SELECT = Translator.translate(TranslationId.LOG_TBL_MOD_COL_SELECT_ALL);
	
	private DeviceManager deviceManager;

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    		
    /**
     * The order here fixes the indexes used in getColumnClass, getValueAt, setValueAt and
     * isCellEditable, so all of them must change together.
     */
    private static final String[] COLUMN_NAMES = { 
    	                    LOG_DATE, 
    	                    LOG_DEVICE_ID,
    	                    LOG_EVENT,
    	                    LOG_INFO,
    	                    LOG_ONLINE,
    	                    LOG_SELECT
    	};
    
    public LogErrorsTableModel(PdmManager<Log> logManager, DeviceManager deviceManager) {

        super(logManager);
        
        this.deviceManager = deviceManager;
    }
    
	@Override
	public boolean itemAllowed(Object obj) {
		// Filters rows: any object that is not a Log, or a Log whose isError is false, is
		// rejected.
		if (obj instanceof Log && ((Log) obj).isError())
			return true;
		return false;
	}
    
    @Override
    public String[] getColumnNames() {
    	return COLUMN_NAMES;
    }
    
    /**
     * Get the column class.
     */
    @Override
    public Class<?> getColumnClass(int c) {
       // Boolean for column 5 makes JTable use its default tick box renderer and editor.
       switch(c){
       case 0:
    	   return String.class;
       case 1:
    	   return String.class;
       case 2:
    	   return Log.class;
       case 3:
    	   return Log.class;
       case 4: 
    	   return String.class;
       case 5:
    	   return Boolean.class;
       }
       return String.class;
    }
    
    /**
     * Get the value of a cell in the table.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Log log = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0:
            // Dates are shown to the minute as year-month-day hours:minutes on a 24-hour clock.
            return dateFormatter.format(log.getDate());
        case 1:
        	return log.getDeviceId();
        case 2:
        	// The whole Log is returned for both columns so each renderer can test its status and
        	// choose its own field.
        	return log;
        case 3:
        	return log;
        case 4:
        	// A device the manager does not know shows as offline, the same as one that reports
        	// not online.
        	Device d = deviceManager.getDevice(log.getDeviceId());
        	if (d != null)
        		return d.isOnline() ? "Yes" : "No";
        	else
        		return "No";
        case 5:
        	return log.getSelected();
        default:
            return "";
        }
    }
    /**
     * Set the value of a cell in the table.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        
        Log log = getObjectAtRow(rowIndex);

        switch (columnIndex) {
        case 5:
             // A full data change, not a single cell update, is fired, and the dialog's listener
             // treats it as an update of every row.
             log.setSelected((Boolean) aValue);
             fireTableDataChanged();
        }
    }
    /**
     * Check if a column or row is editable.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {

        // Only the tick column accepts edits.
        switch (columnIndex) {
      
        case 5:
            return true;
        default:
        	return false;
        }
    }
}
