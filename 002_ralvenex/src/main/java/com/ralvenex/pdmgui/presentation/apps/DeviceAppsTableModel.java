/*
 * Presents GenericFile rows in three columns: an App for the icon, the presentation name and the
 * version. The App is looked up in the AppManager by filename and version. When none is found, a
 * placeholder App is built from the file's own fields, so the icon column always has a value. A
 * separate string converter supplies the text the sorter uses, and there the first two columns
 * both give the filename.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFile;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.logging.Logger;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

public class DeviceAppsTableModel extends PdmTableModel<GenericFile> {
    private static final long serialVersionUID = 4938694648072687148L;
    /**
     * The logger is named after Connection, so its messages follow that logger's level and handler
     * settings.
     */
    private static Logger logger = Logger.getLogger(Connection.class.getName());
	
    /**
     * Headers are translated once, when the class loads. DeviceAppsPanel also uses these strings
     * to find columns by name.
     */
    public static String APP_ICON = Translator.translate(TranslationId.APP_TBL_MOD_COL_ICON);
	public static String APP_NAME = Translator.translate(TranslationId.APP_TBL_MOD_COL_NAME);
	public static String APP_VERSION = Translator.translate(TranslationId.APP_TBL_MOD_COL_VERSION);
	public static String APP_STATUS = Translator.translate(TranslationId.APP_TBL_MOD_COL_STATUS);
	
	private static final String[] COLUMN_NAMES = { APP_ICON,
												   APP_NAME,
												   APP_VERSION };
	
    private AppManager appManager;
	
	public DeviceAppsTableModel(PdmManager<GenericFile> genericFileManager, AppManager appManager) {
        super(genericFileManager);
        this.appManager = appManager;
	}
	
	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
	public Class<?> getColumnClass(int columnIndex) {
        // Column 0 reports App so the table treats its values as App objects. Every other index
        // reports String.
        switch (columnIndex) {
        case 0:
            return App.class;
        case 1:
            return String.class;
        case 2:
            return String.class;
       default:
            return String.class;
        }
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		GenericFile file = getObjectAtRow(rowIndex);

		switch (columnIndex) {
	        case 0:
                    // Apps are matched on the file's filename together with its version.
                    App app = appManager.getItem(file.getFilename(), file.getVersion());
                    if (app != null) {
                        return app;
                    }
                    else {
                        logger.fine("App object not found for " + file.getFilename() + " " + file.getVersion());
                        // The placeholder fills the fields the file cannot supply with "-".
                        return new App(file.getFilename(), "-", file.getPresName(), file.getVersion(), "-", false, "");
                    }
	        case 1:
	            return file.getPresName();
	        case 2:
	            return file.getVersion();
	        default:
	            return "";
		}
		
	}
    
    @SuppressWarnings("rawtypes")
    public TableStringConverter getStringConverter() {
        return new TableStringConverter() {

            @Override
            public String toString(TableModel model, int row, int column) {
                // The index passed in is used directly as a model row. Columns 0 and 1 both sort
                // by filename, not by the displayed presentation name.
                GenericFile file = getObjectAtRow(row);
                
                switch (column) {
                case 0:
                    return file.getFilename();
                case 1:
                    return file.getFilename();
                case 2:
                    return file.getVersion();
                default:
                    return "";
                }
            }
        };
    }
}
