/*
 * Supplies three columns for templates (name, device type and parameter version) and reads each
 * row's Template from the PdmManager passed to the superclass. The positions in COLUMN_NAMES fix
 * the indexes 0 to 2 that getValueAt, getColumnClass and the string converter rely on. For the
 * version column, getValueAt hands over the whole Template while the converter gives its version
 * string, so rendering and text conversion see different values for that column.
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
 * TemplateTableModel provides a table model for templates.
 */
public class TemplateTableModel extends ParameterDefinitionTableModel<Template>
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 4938694648072687148L;

    /**
     * Translated column name for the template name.
     */
    public static String NAME = Translator.translate(TranslationId.TMPL_TBL_MODEL_NAME);
    
    /**
     * Translated column name for the device type.
     */
    public static String DEVICE_TYPE = Translator.translate(TranslationId.TMPL_TBL_MODEL_DEVICE_TYPE);
    
    /**
     * Translated column name for the parameter version.
     */
    public static String PARAMETER_VERSION = Translator.translate(TranslationId.TMPL_TBL_MODEL_PARAMETER_VER);

    /**
     * The order here defines the column indexes: 0 name, 1 device type, 2 parameter version.
     */
    private static final String[] COLUMN_NAMES = new String[] { NAME, DEVICE_TYPE, PARAMETER_VERSION};

    public TemplateTableModel(final PdmManager<Template> manager)
    {
        super(manager);
    }

    public String[] getColumnNames()
    {
        return COLUMN_NAMES;
    }

    public Class<?> getColumnClass(final int column)
    {
        // Column 2 reports HasParameters because getValueAt returns the Template itself there; any
        // index past 2 is treated as text.
        Class<?> columnClass = null;
        switch (column)
        {
            case 0:
                columnClass = String.class;
                break;
            case 1:
                columnClass = String.class;
                break;
            case 2:
                columnClass = HasParameters.class;
                break;
            default:
                columnClass = String.class;
        }
        return columnClass;
    }

    public Object getValueAt(final int row, final int column)
    {
        // Any unknown column yields an empty string.
        Object value = "";
        Template template = getObjectAtRow(row);

        switch (column)
        {
            case 0:
                value = template.getName();
                break;
            case 1:
                value = template.getDeviceType();
                break;
            case 2:
                // Renderers for this column receive the whole Template, not a string.
                value = template;
                break;
            default:
        }

        return value;
    }

    /*
     * @see
     * com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel#getParameterVersionColumn()
     */
    public int getParameterVersionColumn()
    {
        // Looks the column up by its translated name, so the result follows the order of
        // COLUMN_NAMES.
        return getColumnIndex(PARAMETER_VERSION);
    }

    @Override
    public int getDeviceTypeColumn()
    {
        return getColumnIndex(DEVICE_TYPE);
    }

    /**
     * @see javax.swing.table.TableStringConverter
     * @return a TableStringConverter for the model
     */
    public TableStringConverter getStringConverter()
    {
        // Each call builds a new converter, which ignores its model argument and reads rows from
        // this model.
        TableStringConverter converter = new TableStringConverter()
        {
            /**
             * {@inheritDoc}
             */
            public String toString(final TableModel model, final int row, final int column)
            {
                String value = "";

                Template template = getObjectAtRow(row);

                switch (column)
                {
                    case 0:
                        value = template.getName();
                        break;
                    case 1:
                        value = template.getDeviceType();
                        break;
                    case 2:
                        // The text form of column 2 is the version string, unlike getValueAt,
                        // which returns the Template.
                        value = template.getParameterVersion();
                        break;

                    default:
                }

                return value;
            }
        };
        return converter;
    }
}
