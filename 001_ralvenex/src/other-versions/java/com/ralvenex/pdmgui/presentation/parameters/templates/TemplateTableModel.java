/*
 * A table model for templates with three columns (name, device type and parameter version), built
 * on ParameterDefinitionTableModel, which supplies rows through getObjectAtRow. Column 2's cell
 * value is the Template itself, reported with the HasParameters column class. The string converter
 * instead gives that column the template's version string for text-based sorting and filtering.
 * getParameterVersionColumn and getDeviceTypeColumn report column indices to the base class, so
 * they must change together with the column order.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * The table model for a Template table.
 * <p>Template objects are displayed using the following columns: Name, Device
 * Type, and Parameter Version.</p>
 */
public class TemplateTableModel extends ParameterDefinitionTableModel<Template> {
    
    private static final long serialVersionUID = 4938694648072687148L;
    
    /**
     * Display columns for the table.
     */
    private static final String COLUMN_NAMES[] = new String[] {
        Translator.translate(TranslationId.TMPL_TBL_MODEL_NAME),
        Translator.translate(TranslationId.TMPL_TBL_MODEL_DEVICE_TYPE),
        Translator.translate(TranslationId.TMPL_TBL_MODEL_PARAMETER_VER)};

    /**
     * Constructor.
     * 
     * @param manager The template manager.
     */
    public TemplateTableModel(PdmManager<Template> manager) {
        super(manager);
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
    public Class<?> getColumnClass(int column) {
        // Column indices outside 0 to 2 are reported as String.class.
        switch (column) {
        case 0:
            // Name
            return String.class;
            
        case 1:
            // Type
            return String.class;
            
        case 2:
            // Parameter Version
            return HasParameters.class;

        default:
            return String.class;
        }
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Template template = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0:
            // Name
            return template.getName();
            
        case 1:
            // Type
            return template.getDeviceType();
            
        // Returns the whole Template, matching the HasParameters class reported for column 2.
        case 2:
            // Parameter version
            return template;
            
        default:
            break;
        }
        
        // Reached only for out-of-range columns, which show as an empty cell.
        return "";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getParameterVersionColumn() {
        return 2;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeviceTypeColumn() {
        return 1;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TableStringConverter getStringConverter() {
        // A new converter is returned on each call. It looks rows up through getObjectAtRow and
        // ignores the model argument.
        return new TableStringConverter() {

            @Override
            public String toString(TableModel model, int row, int column) {
                Template template = getObjectAtRow(row);
                switch (column) {
                case 0:
                    // Name
                    return template.getName();
                    
                case 1:
                    // Type
                    return template.getDeviceType();
                    
                // Unlike getValueAt, this gives the plain version string, so text filters on
                // column 2 match version text.
                case 2:
                    // Parameter version
                    return template.getParameterVersion();
                    
                default:
                    break;
                }
                
                return "";
            }
        };
    }
}
