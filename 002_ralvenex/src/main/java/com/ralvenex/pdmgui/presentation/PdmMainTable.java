/*
 * Base table for main-window lists of objects with parameters. Around PdmTable's filter array it
 * adds a device-type filter in slot 0 and refreshes all rows whenever the given DefinitionManager
 * reports a change. If the model's parameter-version column is on screen, it also gets a version
 * renderer and comparator.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersionComparator;
import com.ralvenex.pdmgui.presentation.parameters.ParameterVersionRenderer;

@SuppressWarnings("serial")
abstract public class PdmMainTable<T extends HasParameters> extends PdmTable<T> {
    private static final long serialVersionUID = 4839352486549645395L;

    private static int DEVICE_TYPE_FILTER_INDEX = 0;

    protected static final String CONNECTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/connected.gif";

    private ParameterDefinitionTableModel<T> tableModel;

    protected PdmMainTable(ParameterDefinitionTableModel<T> model) {
        this(model, null);
    }

    protected PdmMainTable(final ParameterDefinitionTableModel<T> tableModel, DefinitionManager dm) {
        super(tableModel);
        this.tableModel = tableModel;

        // Super may already have created the array. If not, two slots are made, and slot 0 is
        // reserved for the device type.
        if (filters == null) {
            filters = new PdmTable.ColumnFilter[2];
        }

        if (dm != null) {
            dm.addListener(new ModelObjectListener() {

                @Override
                public void modelObjectChanged(ModelObject source, Object event, Object obj) {
                    if (tableModel != null) {
                        tableModel.fireTableDataChanged();
                    }
                }
            });
        }

        getTableSorter().setStringConverter(tableModel.getStringConverter());

        // convertColumnIndexToView returns -1 when that model column is not on screen, so no
        // renderer or comparator is set.
        int pvc = convertColumnIndexToView(tableModel.getParameterVersionColumn());
        if (pvc >= 0) {
            getColumnModel().getColumn(pvc).setCellRenderer(new ParameterVersionRenderer(dm));
            setColumnComparator(pvc, new ParameterVersionComparator());
        }
    }

    public void clearDeviceTypeFilter() {
        // The whole array is reapplied through setFilters, so any other filter slots remain in
        // force.
        filters[DEVICE_TYPE_FILTER_INDEX] = null;
        setFilters(filters);
    }

    /**
     * Replaces any earlier device-type filter. The row's device-type cell must match the group
     * name as a whole word.
     */
    public void setDeviceTypeFilter(String deviceTypeGroupName) {
        filters[DEVICE_TYPE_FILTER_INDEX] = new ColumnFilter(tableModel.getDeviceTypeColumn(), deviceTypeGroupName,
                ColumnFilter.FilterType.matchWholeWord);
        setFilters(filters);
    }
}
