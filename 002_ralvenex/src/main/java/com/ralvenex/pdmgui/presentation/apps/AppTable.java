package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.NaturalComparator;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.presentation.PdmTable;

import java.awt.Color;
import java.awt.im.InputContext;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.SwingConstants;

/**
 * A table for application management.
 * 
 *
 */
public class AppTable extends PdmTable<App> {

    private static final long serialVersionUID = 2412158389391554618L;

    /**
     * Builds a table based on the manager.
     * 
     * @param manager
     */
    public AppTable(PdmManager<App> manager) {
        
        super(new AppTableModel(manager));
            
        // The 40-pixel row height leaves room for the app icon cell.
        this.setRowHeight(40);
        this.disableGrayWhite();
        this.setShowVerticalLines(false);
        this.setShowHorizontalLines(true);
        this.setGridColor(new Color(224, 224, 224));

        this.buildTable();
        
    }
    
    /**
     * Returns a string representation of the selected cell.
     * 
     * @return a string representation of a selected cell 
     */
    public String getSelectedCellAsString() {
        AppTableModel model = (AppTableModel) getModel();
        
        // Both indexes are converted from view to model, because the converter indexes model rows
        // and columns. With no cell selected, getSelectedRow returns -1 and an empty string is returned.
        if (getSelectedRow() < 0) {
            return "";
        }
        return model.getStringConverter().toString(model, 
                convertRowIndexToModel(getSelectedRow()), convertColumnIndexToModel(getSelectedColumn()));
    }
    
    /**
     * Sets up the column renderers and sorting of the table.
     */
    private void buildTable() {
        
        // The icon column holds App objects with no natural order, so sorting on it is turned off.
        getTableSorter().setSortable(getColumn(AppTableModel.APP_ICON).getModelIndex(), false);

        AppIconRenderer iconRenderer = new AppIconRenderer();
        iconRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        getColumn(AppTableModel.APP_ICON).setCellRenderer(iconRenderer);
        getColumn(AppTableModel.APP_AVAILABILITY).setCellRenderer(new AppAvailabilityRenderer());
        
        // Name sorting uses a Collator for the current input locale, so accented and mixed-case
        // names sort the way users expect rather than by code point.
        setColumnComparator(getColumnModel().getColumnIndex(AppTableModel.APP_NAME),
                new Comparator<Object>() {
                    public int compare(Object o1, Object o2) {
                        
                        String uc1 = (String) o1;
                        String uc2 = (String) o2;

                        // The locale and collator are looked up on every comparison, so a locale
                        // change takes effect on the next sort.
                        Locale curLoc =
                                InputContext.getInstance().getLocale();
                        Collator coll =
                                Collator.getInstance(curLoc);
                        return coll.compare(uc1, uc2);
                    }
                });
        // Install counts sort as numbers, so 10 comes after 9.
        setColumnComparator(getColumnModel().getColumnIndex(AppTableModel.APP_COUNT), NaturalComparator.getNaturalComparator());
    }
}
