/*
 * Adapts App objects from a PdmManager into five table columns: icon, name, version, install count
 * and imported status. getValueAt gives the values the table shows, and getStringConverter gives
 * plain text for the same column indexes. The order of COLUMN_NAMES must match the index cases in
 * both switches.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * A table model for application management.
 * 
 *
 */
public class AppTableModel extends PdmTableModel<App> {

    private static final long serialVersionUID = 4938694648072687148L;
    
    // column names
    public static String APP_ICON = Translator.translate(TranslationId.APP_TBL_MOD_COL_ICON);
    /**
     * Each name is translated once, when the class loads. AppTable finds columns by these strings,
     * so they must match the entries in COLUMN_NAMES.
     */
    public static String APP_NAME = Translator.translate(TranslationId.APP_TBL_MOD_COL_NAME);
    public static String APP_VERSION = Translator.translate(TranslationId.APP_TBL_MOD_COL_VERSION);
    public static String APP_COUNT = Translator.translate(TranslationId.APP_TBL_MOD_COL_COUNT);
    public static String APP_AVAILABILITY = Translator.translate(TranslationId.APP_TBL_MOD_COL_AVAILAB);
    
    // an array of column names
    private static final String[] COLUMN_NAMES = new String[] { APP_ICON, APP_NAME, APP_VERSION, APP_COUNT, APP_AVAILABILITY };

    /**
     * Builds an application table model based on the manager.
     * 
     * @param manager
     */
    public AppTableModel(PdmManager<App> manager) {
        super(manager);
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        
        switch (columnIndex) {
            // The icon column holds the whole App, so its cell renderer gets the object rather
            // than text.
            case 0:
                return App.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
            case 4:
                return String.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // rowIndex is a model index, not a view index.
        App app = getObjectAtRow(rowIndex);

        switch (columnIndex) {
            case 0:
                return app;
            case 1:
                return app.getPresentationName();
            case 2:
                return app.getVersion();
            case 3:
                // For example, an install count of 3 gives "3 " followed by the translated in-use
                // label. Being a String, it sorts as text unless a numeric comparator is set on
                // the column.
                return Integer.toString(app.getInstallCount()) + ' ' + Translator.translate(TranslationId.APP_TBL_MOD_COL_COUNT_IN_USE);
            case 4:
                // These Yes/No values are fixed literals, while the converter below returns
                // translated status text.
                return (app.getImported() ? "Yes" : "No");
            default:
                return "";
        }
    }
    
    /**
     * Returns a table string converter.  Used to convert values inside application objects
     * into strings that are readable to the user.
     * 
     * @return a table string converter
     */
    public TableStringConverter getStringConverter() {
        // A new converter is built on each call. Its toString ignores the model argument and reads
        // this model's rows, so row must be a model index.
        TableStringConverter stringConverter = new TableStringConverter() {

            public String toString(TableModel model, int row, int column) {
                
                App app = getObjectAtRow(row);

                switch (column) {
                    case 0:
                        // The icon cell converts to the app name, so it yields readable text.
                        return app.getPresentationName();
                    case 1:
                        return app.getPresentationName();
                    case 2:
                        return app.getVersion();
                    case 3:
                        // Only the number is returned here, without the in-use label shown in the
                        // cell.
                        return Integer.toString(app.getInstallCount());
                    case 4:
                        return (app.getImported() ? Translator.translate(TranslationId.APP_STATUS_IMPORTED) : Translator.translate(TranslationId.APP_STATUS_NOT_IMPORTED));
                    default:
                        return "";
                }

            }
            
        };
        return stringConverter;
    }

}
