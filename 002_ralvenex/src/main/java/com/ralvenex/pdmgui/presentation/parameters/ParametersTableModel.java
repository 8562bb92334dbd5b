/*
 * Adapts an array of parameters to a JTable. In template mode the table has four columns: select,
 * name, value and help. Otherwise the select column is dropped, and each method shifts the
 * incoming column index by one so that a single switch serves both layouts. Unless
 * SHOW_INVISIBLE_PARAMETERS is set, table rows count only the visible parameters, and getParameter
 * maps a row number onto that visible subset. Every data change passes through the overridden
 * fireTableDataChanged, which in template mode clears the selection of parameters that cannot be
 * selected.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import static com.ralvenex.pdmgui.settings.SystemSetting.SHOW_INVISIBLE_PARAMETERS;
import static com.ralvenex.util.translation.TranslationId.PARM_TBL_MODEL_NAME;
import static com.ralvenex.util.translation.TranslationId.PARM_TBL_MODEL_SELECTED;
import static com.ralvenex.util.translation.TranslationId.PARM_TBL_MODEL_VALUE;
import static com.ralvenex.util.translation.Translator.translate;

import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.settings.Config;

import javax.swing.table.AbstractTableModel;

/**
 * Specialization of TableModel for the parameters
 */
public class ParametersTableModel extends AbstractTableModel {
    private static final long   serialVersionUID = 5895629073408029732L;
    /**
     * Adds the leading selection column. It also makes editing a value tick that parameter's
     * selection.
     */
    private boolean             isTemplate;
    /**
     * Holds every parameter, including invisible ones. Row numbers refer to this array only when
     * invisible parameters are shown.
     */
    private Parameter           parameters[];
    
    /**
     * Constructor
     * 
     * @param isTemplate True if selectable
     */
    public ParametersTableModel (boolean isTemplate) {
        this.isTemplate = isTemplate;
        // Starts with an empty array so that row counting and change events work before
        // setParameters is called.
        parameters = new Parameter[0];
    }
    
    /**
     * Set the parameters to display
     * 
     * @param parameters Parameters
     */
    public void setParameters (Parameter parameters[]) {
        // Stores the given array reference itself. A null array would fail in getRowCount and in
        // the deselection loop.
        this.parameters = parameters;
        fireTableDataChanged ();
    }
    
    /**
     * Clear the table contents
     */
    public void clear () {
        parameters = new Parameter[0];
        fireTableDataChanged ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount () {
        // The template layout has select, name, value and help columns; the plain layout has name,
        // value and help.
        return isTemplate ? 4 :
                            3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount () {
        // Show the invisible parameters if the system property is set
        if (Config.isSet (SHOW_INVISIBLE_PARAMETERS)) {
            return parameters.length;
        } else {
            // Get table visible parameter count
            int count = 0;
            // Counts only visible parameters. For example, parameters [A visible, B hidden, C
            // visible] give 2 rows.
            for (Parameter p : parameters) {
                if (p.isVisible ()) {
                    count++;
                }
            }
            
            return count;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt (int rowIndex,
                              int columnIndex) {
        Parameter parameter = getParameter (rowIndex);
        if (! isTemplate) {
            // In plain mode, table column 0 becomes case 1 (the name), column 1 becomes the value
            // and column 2 becomes the help column.
            columnIndex += 1;
        }
        
        switch (columnIndex) {
            case 0:
                return parameter.isSelected ();
                
            case 1:
                return parameter.getDisplayName ();
                
            case 2:
                return parameter.getDisplayValue ();
                
            case 3:
                // The help column always shows a question mark, whatever the parameter.
                return "?";
        }

        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getColumnClass (int columnIndex) {
        if (! isTemplate) {
            columnIndex += 1;
        }
        
        switch (columnIndex) {
            case 0:
                return Boolean.class;
                
            case 1:
                return String.class;
                
            case 2:
                return String.class;
                
            case 3:
                return( String.class );
        }

        return String.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCellEditable (int rowIndex,
                                   int columnIndex) {
        Parameter parameter = getParameter (rowIndex);
        if (! isTemplate) {
            columnIndex += 1;
        }
        
        switch (columnIndex) {
            case 0:
                return parameter.isEditable ();
                
            case 1:
                return false;
                
            case 2:
                // In debug mode every value cell is editable, even for parameters marked as not
                // editable. The select checkbox still follows isEditable.
                return parameter.isEditable () || Config.isDebug ();
                
            case 3:
                return false;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName (int columnIndex) {
        if (! isTemplate) {
            columnIndex += 1;
        }
        
        switch (columnIndex) {
            case 0:
                return translate (PARM_TBL_MODEL_SELECTED);
                
            case 1:
                return translate (PARM_TBL_MODEL_NAME);
                
            case 2:
                return translate (PARM_TBL_MODEL_VALUE);
                
            case 3:
                return "";
        }

        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAt (Object aValue,
                            int rowIndex,
                            int columnIndex) {
        Parameter parameter = getParameter (rowIndex);
        if (! isTemplate) {
            columnIndex += 1;
        }
        
        switch (columnIndex) {
            case 0: // Checkbox
                // Requires a Boolean value, which matches the Boolean column class returned for
                // the select column.
                parameter.setSelected ((Boolean) aValue);
                fireTableDataChanged ();
                break;

            case 2: // Value
                // For an enumeration the editor supplies a ComboBoxItem, and its data is compared
                // with the stored data value. A null item or an unchanged choice leaves the
                // parameter as it was.
                if (parameter.hasEnumeration ()) {
                    ComboBoxItem item = (ComboBoxItem) aValue;
                    if ((item != null) && ! parameter.getDataValue ().equals (item.getData ())) {
                        parameter.setDataValue ((String) item.getData ());
                        // Choosing a different value ticks the parameter in a template. The
                        // fireTableDataChanged call below may clear that tick again if the
                        // parameter is not visible, not valid or not editable.
                        if (isTemplate) {
                            parameter.setSelected (true);
                        }
                    }
                } else {
                    String value = (String) aValue;
                    // Compares by display value, so committing the same text does not convert the
                    // value again or tick the parameter.
                    if (! parameter.getDisplayValue ().equals (value)) {
                        parameter.setFromDisplayValue (value);
                        if (isTemplate) {
                            parameter.setSelected (true);
                        }
                    }
                }
                
                fireTableDataChanged ();
                break;
        }
    }

    /**
     * Get the parameter name column no
     * 
     * @return Column no
     */
    public int getParameterNameColumnNo () {
        // Column numbers are given as the table sees them. For example, the value column is 2 in
        // template mode and 1 otherwise.
        return isTemplate ? 1 : 0;
    }

    /**
     * Get the parameter value column no
     * 
     * @return Column no
     */
    public int getParameterValueColumnNo () {
        return isTemplate ? 2 : 1;
    }

    /**
     * Get the help column no
     * 
     * @return Column no
     */
    public int getHelpColumnNo () {
        return isTemplate ? 3 : 2;
    }

    /**
     * Get the select column no
     * 
     * @return Column no
     */
    public int getSelectColumnNo () {
        // A select column exists only in template mode, so this number is meaningful only there.
        return 0;
    }
    
    /**
     * Notify listeners that the table has changed
     */
    @Override
    public void fireTableDataChanged () {
        // Deselect non-visible, invalid or non-editable parameters
        if (isTemplate) {
            for (Parameter parameter : parameters) {
                // Runs on every change, including those from setValueAt, so a parameter that is
                // hidden, invalid or not editable can never stay selected in a template.
                if (! parameter.isVisible () || ! parameter.isValid () || ! parameter.isEditable ()) {
                    parameter.setSelected (false);
                }
            }
        }
        
        super.fireTableDataChanged ();
    }
    
    /**
     * Get parameter by table row number
     * 
     * @param rowNumber Row number
     * 
     * @return Parameter at row number
     */
    public Parameter getParameter (int rowNumber) {
        // With invisible parameters shown, the row is the array index, and a row out of range
        // throws ArrayIndexOutOfBoundsException.
        if (Config.isSet (SHOW_INVISIBLE_PARAMETERS)) {
            return parameters[rowNumber];
        } else {
            int rowIndex = 0;
            
            // Walks the array and counts only visible entries. For [A visible, B hidden, C
            // visible], row 1 skips B and returns C. Each call is a linear scan.
            for (Parameter p : parameters) {
                if (p.isVisible ()) {
                    if (rowNumber == rowIndex) {
                        return p;
                    }
                    
                    rowIndex++;
                }
            }
        }
        
        // Reached when the row number is at or beyond the number of visible parameters.
        throw new IndexOutOfBoundsException ();
    }
}
