/*
 * Table of Template rows whose TemplateTableModel reads its items from the given PdmManager.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.presentation.PdmMainTable;

public class TemplateTable extends PdmMainTable<Template> {
	private static final long serialVersionUID = 2412158389391444618L;
	
	public TemplateTable(PdmManager<Template> templateManager) {
		// The one-argument form passes a null DefinitionManager to the full constructor.
		this(templateManager, null);
	}
    
    public TemplateTable(PdmManager<Template> templateManager, DefinitionManager definitionManager) {
		super(new TemplateTableModel(templateManager), definitionManager);
    }
}
