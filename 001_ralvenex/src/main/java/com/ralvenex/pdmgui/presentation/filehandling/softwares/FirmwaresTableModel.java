/*
 * Maps Software items to four text columns for a PdmTableModel: device type, software version,
 * short parameter version and filename. The column headers are translated once, when the class
 * loads. Rows come from getObjectAtRow. A column index outside 0 to 3 yields an empty string.
 */
package com.ralvenex.pdmgui.presentation.filehandling.softwares;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class FirmwaresTableModel extends PdmTableModel<Software> {

    private static final long serialVersionUID = 4938694643332687148L;
    /**
     * The header order must match the case numbers in getValueAt. The array is filled in a static
     * initializer, so it keeps the translations that were active when the class loaded.
     */
    private static final String[] COLUMN_NAMES = { Translator.translate(TranslationId.FIRMWARES_TBL_MODEL_DEV_TYPE),
            Translator.translate(TranslationId.FIRMWARES_TBL_MODEL_VERSION),
            Translator.translate(TranslationId.FIRMWARES_TBL_MODEL_PARAM_DEF),
            Translator.translate(TranslationId.FIRMWARES_TBL_MODEL_FILE) };

    /**
     * Create a new instance.
     * 
     * @param filesManager the {@link PdmManager} on which to base this model.
     */
    public FirmwaresTableModel(PdmManager<Software> filesManager) {
        super(filesManager);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final Software item = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0:
            return item.getDeviceType();
        case 1:
            return item.getSoftwareVersion();
        case 2:
            // A parameter version equal to the UNKNOWN short version is shown as a blank cell
            // instead of that marker. Because equals is called on the UNKNOWN value, a null item
            // version compares as unequal and is returned as it is.
            return ParameterVersion.UNKNOWN.getShortVersion().equals(item.getShortParameterVersion()) ? "" : item
                    .getShortParameterVersion();
        case 3:
            return item.getFilename();
        default:
            return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Every column, including any index past 3, reports String.class, which matches the text
        // values that getValueAt returns.
        switch (column) {
        case 0:
        case 1:
        case 2:
        case 3:
            return String.class;
        default:
            return String.class;
        }
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

}
