package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.presentation.PdmTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This class shows a simple filter.
 * The reason why this exists as it's own class, is because it's shown
 * as a pop-up when you click on a application icon in both the <code>AppsDevicesPanel</code> and
 * the <code>AppsStatusOverviewPanel</code>.
 */
public class AppDevicesFilterPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private JComboBox selectionBox;
    private PdmTable table;
    private App selectedApp;
    /**
     * These constants are indexes into the combo box and follow the order in which the items are
     * added in build.
     */
    private final static int ALL = 0;
    private final static int INSTALLED = 1;
    private final static int NOT_INSTALLED = 2;

    /**
     * Default constructor. Creates the filter selection and listens on events.
     * @param table the table which will be filtered.
     * @param selectedApp the app which is used for filtering the table.
     */
    public AppDevicesFilterPanel(PdmTable<?> table, App selectedApp) {
        this.table = table;
        this.selectedApp = selectedApp;
        build();
    }

    /**
     * Creates and lays out all the components.
     */
    private void build() {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.LEFT);
        layout.setHgap(0);
        setLayout(layout);
        selectionBox = new JComboBox();
        selectionBox.addItem(Translator.translate(TranslationId.APP_FILTER_ALL));
        selectionBox.addItem(Translator.translate(TranslationId.APP_FILTER_INSTALLED));
        selectionBox.addItem(Translator.translate(TranslationId.APP_FILTER_NOT_INST));
        // An app that has not been imported starts on the installed filter and an imported app
        // starts on showing all.
        if(!selectedApp.getImported()){
            selectionBox.setSelectedIndex(INSTALLED);
        } else
            selectionBox.setSelectedIndex(ALL);
        selectionBox.setPreferredSize(new Dimension(140, 25));
        selectionBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                doFind();
            }
        });
        add(selectionBox);
        
        // Remove the previous filter and filter by the most recently selected option.
        doFind();
    }
    
    /**
     * Adds a filter to the table based on the current selection of the combo box.
     */
    private void doFind() {
        if(selectionBox.getSelectedIndex() == ALL){
            // Remove filter
            table.clearColumnFilter();
        } else if (selectionBox.getSelectedIndex() == INSTALLED) {
            // Look for application with version equal to it's version.
            table.setColumnFilter(3, selectedApp.getVersion(), PdmTable.ColumnFilter.FilterType.matchWholeWord);
        } else if (selectionBox.getSelectedIndex() == NOT_INSTALLED){
            // Filter applications that are not equal to selected version or null.
            table.setColumnFilter(3, selectedApp.getVersion(), PdmTable.ColumnFilter.FilterType.negRegExp);
        }
    }
}
