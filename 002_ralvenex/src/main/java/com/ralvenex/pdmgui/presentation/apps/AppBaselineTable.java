package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.presentation.PdmTable;

import java.awt.Color;
import java.awt.im.InputContext;
import java.text.Collator;
import java.util.Comparator;

/**
 * The App Selection Table is shown in the <code>AppsPanel</code>.
 * It shows the apps that can be selected in a baseline.
 * It also shows the icons of the apps and provides selection input to the user.
 */
public class AppBaselineTable extends PdmTable<App> {

    private static final long serialVersionUID = -8327727524169510308L;

    /**
     * Default constructor. Creates the table model and renderers
     * @param appManager The <code>AppManager</code> which is the manager of the <code>App</code> data.
     */
    public AppBaselineTable(PdmManager<App> appManager) {
        super(new AppBaselineTableModel(appManager));
        // The 40 pixel rows leave room for the icons, which AppIconRenderer scales to at most 32
        // pixels.
        setRowHeight(40);
        disableGrayWhite();
        setShowVerticalLines(false);
        setShowHorizontalLines(true);
        setGridColor(new Color(224,224,224)); // we are going for a very light grey
        buildTable();
    }
    
    /**
     * Retrieves the value in the selected cell as a string
     * @return the value in the selected cell as a string
     */
    public String getSelectedCellAsString() {
        AppBaselineTableModel model = (AppBaselineTableModel)getModel();
        // If nothing is selected, getSelectedRow returns -1 and an empty string is returned.
        if (getSelectedRow() < 0) {
            return "";
        }
        return model.getStringConverter().toString(model, convertRowIndexToModel(getSelectedRow()), convertColumnIndexToModel(getSelectedColumn()));
    }
    
    /**
     * Justifies the table columns, adds renderers and sets comparators
     */
    private void buildTable() {
        // The icon column holds App objects and not text, so sorting on it is turned off.
        getTableSorter().setSortable(getColumn(AppBaselineTableModel.APP_ICON).getModelIndex(), false);
        
        // With row selection off, a click selects a single cell, which is what
        // getSelectedCellAsString reads.
        setRowSelectionAllowed(false);
        
        // Set renderers for all the columns
        AppIconRenderer iconRenderer = new AppIconRenderer();
        iconRenderer.setHorizontalAlignment(AppIconRenderer.CENTER);
        getColumn(AppBaselineTableModel.APP_ICON).setCellRenderer(iconRenderer);
        setColumnComparator(getColumnModel().getColumnIndex(AppBaselineTableModel.APP_NAME), new Comparator<Object>() {
            @Override
            public int compare(Object arg0, Object arg1) {
                String s0 = (String)arg0;
                String s1 = (String)arg1;
                // Names are compared with a Collator for the current input locale, so accents and
                // case sort the way the user's language expects and not by raw char codes.
                return Collator.getInstance(InputContext.getInstance().getLocale()).compare(s0, s1);
            }
        });
     
        // Update sort and selection filters
        getTableSorter().setSortable(getColumn(AppBaselineTableModel.APP_SELECT).getModelIndex(), false);
        // The sort is run only after the comparator and the sortable flags are set, so the first
        // order on screen already uses them.
        getTableSorter().sort();
    }
}
