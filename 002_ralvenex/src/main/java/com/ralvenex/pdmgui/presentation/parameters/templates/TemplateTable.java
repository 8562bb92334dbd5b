package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.presentation.ParameterDefinitionTableModel;
import com.ralvenex.pdmgui.presentation.PdmMainTable;
import com.ralvenex.pdmgui.presentation.parameters.ParameterVersionRenderer;

import java.awt.im.InputContext;
import java.text.Collator;
import java.util.Comparator;

/**
 * TemplateTable provides a table with templates.
 */
public class TemplateTable extends PdmMainTable<Template>
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 2412158389391444618L;

    private DefinitionManager definitionManager;

    public TemplateTable(final PdmManager<Template> manager, DefinitionManager definitionManager)
    {
        // The definition manager goes to the superclass and is also kept here for the version
        // renderer.
        super(new TemplateTableModel(manager), definitionManager);
        this.definitionManager = definitionManager;
        buildTable();
    }

    public String getSelectedCellAsString()
    {
        // Row and column are converted to model indexes, so sorting or moved columns still resolve
        // to the right template; with no selection an empty string is returned.
        if (this.getSelectedRow() < 0)
        {
            return "";
        }
        ParameterDefinitionTableModel model = (ParameterDefinitionTableModel) this.getModel();
        return model.getStringConverter().toString(model,
            this.convertRowIndexToModel(this.getSelectedRow()),
            this.convertColumnIndexToModel(this.getSelectedColumn()));
    }

    /**
     * Builds the table.
     */
    private void buildTable()
    {
        // Set name column comparator
        this.setColumnComparator(this.getColumnModel().getColumnIndex(TemplateTableModel.NAME),
                new Comparator<Object>()
        {

            public int compare(final Object obj1, final Object obj2)
            {
                String s1 = (String) obj1;
                String s2 = (String) obj2;

                // Names are sorted with a Collator for the current input locale, so order follows
                // language rules, not raw character codes.
                return Collator.getInstance(InputContext.getInstance().getLocale()).compare(s1, s2);
            }
        });

        // Setup parameter version renderer
        this.getColumn(TemplateTableModel.PARAMETER_VERSION).setCellRenderer(
                new ParameterVersionRenderer(this.definitionManager));
    }

}
