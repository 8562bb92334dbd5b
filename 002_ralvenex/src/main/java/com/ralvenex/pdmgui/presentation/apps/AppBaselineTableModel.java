package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.baselines.BaselineAppManager;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * This is the table model for application selection table.
 */
public class AppBaselineTableModel extends PdmTableModel<App> {
    private static final long serialVersionUID = 3606495802427170204L;
    /** Icon column name. Public static because needs to be accessed by other classes for rendering. */
    public static String APP_ICON = Translator.translate(TranslationId.APP_TBL_MOD_COL_ICON);
    /** Name column name. Public static because needs to be accessed by other classes for rendering. */
    public static String APP_NAME = Translator.translate(TranslationId.APP_TBL_MOD_COL_NAME);
    /** Version column name. Public static because needs to be accessed by other classes for rendering.*/
    public static String APP_VERSION = Translator.translate(TranslationId.APP_TBL_MOD_COL_VERSION);
    /** Selection column name. Public static because needs to be accessed by other classes for rendering.*/ 
    public static String APP_SELECT = Translator.translate(TranslationId.APP_TBL_MOD_COL_SELECT);
    
    private BaselineAppManager baselineAppManager;
    
    /**
     * The column indexes 0 to 3 used in the switches below follow this order; a reorder here must
     * be matched in every switch.
     */
    private static final String[] COLUMN_NAMES = new String[] { APP_ICON, APP_NAME, APP_VERSION, APP_SELECT };

    /**
     * Default constructor.
     * @param appManager The <code>AppManager</code> handling all the application model classes.
     */
    public AppBaselineTableModel(PdmManager<App> appManager) {
        super(appManager);
        // The cast means only a BaselineAppManager can be passed; any other PdmManager throws
        // ClassCastException here.
        baselineAppManager = (BaselineAppManager)appManager;
    }
    
    /**			
     * {@inheritDoc}
     */
    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            // Column 0 is typed App so that AppIconRenderer receives the whole App object and not
            // text.
            return App.class;
        case 1:
            return String.class;
        case 2:
            return String.class;
        case 3:
            // Boolean.class makes JTable draw the column as a checkbox and edit it as one.
            return Boolean.class;
        default:
            return String.class;
        }
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        App app = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0: 
            // Icon
            return app;
        case 1: 
            // Application Name
            return app.getPresentationName();
        case 2: 
            // Version
            return app.getVersion();
        case 3:
            // Selected?
            return app.isSelected();
        }

        // This is reached only for an index outside 0 to 3.
        return "";
    }
    
    /**
     * Only the selected column can be edited.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 3:
            // Selected?
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets the value an object that should be set after the field has been edited.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        App app = getObjectAtRow(rowIndex);
        switch(columnIndex){
        case 3:
            // Selected?
            boolean selected = (Boolean)aValue;
            // The model changes only if the baseline accepts the new state; if it refuses, the
            // checkbox goes back to the value from app.isSelected().
            if (baselineAppManager.setAppSelected(app.getFilename(), app.getPresentationName(), selected)) {
                // Only update the value if it could be set in the baseline.
                app.setSelected(selected);
                // A full data change is fired, not a single-cell update, so sorting and filtering
                // on every row are redone.
                fireTableDataChanged();
            }
            break;
        }
    }

    /**
     * Returns a string that is used by the table sorter to sort the table by.
     * @return the string as in the list for the row and column
     */
    public TableStringConverter getStringConverter() {
        return new TableStringConverter() {
            @Override
            public String toString(TableModel model, int row, int column) {
                App app = getObjectAtRow(row);
                
                switch (column) {
                // The icon column sorts and filters by presentation name, because an image has no
                // text.
                case 0:
                    // Icon
                    return app.getPresentationName();
                case 1:
                    // Application name
                    return app.getPresentationName();
                case 2:
                    // Version
                    return app.getVersion();
                }
                
                // The selection column gets no text, so filtering does not match on it.
                return "";
            }
        };
    }
}
