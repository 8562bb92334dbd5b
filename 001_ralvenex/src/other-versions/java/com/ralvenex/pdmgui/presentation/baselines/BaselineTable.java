/*
 * Shows one row per baseline in a Swing table, with per-row combo-box editors for the software,
 * template and language columns, percentage bars for the two compatibility columns and an icon for
 * the configured column. getCellEditor converts the view row to a model row, reads that Baseline
 * from BaselineTableModel and builds a fresh editor from the managers' current lists. The template
 * and language lists are narrowed to the baseline's software when its file resolves to a known
 * Software. The value picked in an editor goes back to the model's setValueAt through the standard
 * JTable editing path. A click on any row cancels an open edit.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.presentation.ImageRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class BaselineTable extends GrayWhiteTable
{
	private static final long serialVersionUID = 1452024946883872575L;
	/**
	 * Kept with its concrete type so getCellEditor can call getObjectAtRow and the column-number
	 * getters.
	 */
	private BaselineTableModel tableModel;
	/**
	 * Classpath resource for the icon shown in the configured column when a baseline has software,
	 * a template or a language set.
	 */
	private final static String CONNECTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/connected.gif"; //$NON-NLS-1$
	private SoftwareManager softwareManager;
	private TemplateManager templateManager;
	private LanguageManager languageManager;
	private DefinitionManager definitionManager;
	
	/**
	 * super(tableModel) must run before buildTable, which looks columns up by the model's header
	 * names; the managers are only read later, when an editor is built.
	 */
	public BaselineTable(BaselineTableModel tableModel,SoftwareManager softwareManager, TemplateManager templateManager, LanguageManager languageManager, DefinitionManager definitionManager)
	{
		super(tableModel);
		this.tableModel = tableModel;
		
		this.softwareManager = softwareManager;
		this.templateManager = templateManager;
		this.languageManager = languageManager;
		this.definitionManager = definitionManager;
		buildTable();
	}
	
	private void buildTable()
	{
		// A grid colour equal to the background hides the grid lines.
		setGridColor(getBackground());
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
       
        // Stop editing when the table loses focus.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); //$NON-NLS-1$
        setFocusable(true);
        
        // Clicks are watched so that a click on a row discards any open edit (see
        // TableMouseListener).
        addMouseListener(new TableMouseListener());

        // Add renderers
        getColumn(getModel().getColumnName(BaselineTableModel.TEMPLATE_COMPATIBILITY_COLUMN)).setCellRenderer(new CompatibilityRenderer());
        getColumn(getModel().getColumnName(BaselineTableModel.LANGUAGE_COMPATIBILITY_COLUMN)).setCellRenderer(new CompatibilityRenderer());
        // The configured column's value is a Boolean, so the renderer gets an entry for true (the
        // icon) and for false (no icon).
        ImageRenderer renderer = new ImageRenderer();
        // icon
        renderer.add(true, new ImageIcon(getClass().getResource(CONNECTED_ICON_PATH)), "");
        // no icon        
        renderer.add(false, null, ""); //$NON-NLS-1$
        getColumn(getModel().getColumnName(BaselineTableModel.CONFIGURATION_ICON_COLUMN)).setCellRenderer(renderer); 
	}
    
    /* (non-Javadoc)
     * @see javax.swing.JTable#getCellEditor(int, int)
     */
    public TableCellEditor getCellEditor(int row, int column)
    {
    	// Need to map the model row number (from the sorted order to the raw row number). 
    	int modelRow = getTableSorter().convertRowIndexToModel(row);
        // Rows are read through the converted model index; using the raw view row would open an
        // editor for the wrong baseline once the table is sorted.
        Baseline baseline = tableModel.getObjectAtRow(modelRow);
        
        // A new editor is built on each call, so the combo lists always reflect the managers'
        // contents at the moment editing starts.
        if(column == tableModel.getSoftwareColumnNumber()){
        	// Lists every software for the row's device type and preselects the entry matching the
        	// baseline's stored filename.
        	return new DefaultCellEditor(createComboBox(softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType()),softwareManager.getSoftwareFilename(baseline.getSoftwareFile())));
        }else if(column == tableModel.getTemplateColumnNumber()){
        	return new DefaultCellEditor(createTemplatesComboBox(baseline));
        }else if(column == tableModel.getLanguageColumnNumber()){
        	return new DefaultCellEditor(createLanguagesComboBox(baseline));
        }
        
        // For every other column no editor is returned, and JTable's editCellAt does not start an
        // edit without one.
        return null;
    }
    
    /**
     * NOT_SELECTED goes in first, so it is the default selection when current is null or matches
     * no item; picking it later hands setValueAt a String, which the model treats as clearing the
     * field.
     */
    private JComboBox createComboBox(Object[] items, Object current){
    	JComboBox comboBox = new JComboBox();
    	comboBox.addItem(BaselineTableModel.NOT_SELECTED);
    	
    	for(Object item:items){
    		comboBox.addItem(item);
    		if(item.equals(current)){
    			comboBox.setSelectedItem(item);
    		}
    	}
    	return comboBox;
    }

    private JComboBox createLanguagesComboBox(Baseline baseline){

    	// A software filename that does not resolve to a known Software makes deviceSoftware null,
    	// and the unfiltered list is used.
    	Software deviceSoftware = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
    	Language[] languages = new Language[0];
    	
    	if(deviceSoftware==null){
    		// With no resolvable software, every language for the baseline's device type is
    		// offered.
    		languages = languageManager.getLanguagesForDeviceType(baseline.getDeviceType());
    	}else{
    		String deviceType = deviceSoftware.getDeviceType();
    		String parameterVersion = deviceSoftware.getShortParameterVersion();
    		DefinitionFile definition = definitionManager.getCompatibleDefinition(deviceType, parameterVersion);
        	// With a resolved software, languages are offered only if the definition compatible
        	// with its device type and short parameter version is translatable; otherwise the
        	// array stays empty and the box holds only NOT_SELECTED.
        	if(definition!=null&&definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable))
        	{
        		languages = languageManager.getLanguagesForDeviceType(baseline.getDeviceType());
        	}
    	}
    	
    	JComboBox languageBox = new JComboBox();
    	languageBox.addItem(BaselineTableModel.NOT_SELECTED);
    	for(Language l:languages){    		
    		// Each Language is wrapped so the box shows its name while setValueAt can unwrap the
    		// Language itself.
    		languageBox.addItem(new ComboBoxItem<Language>(l,l.getLanguage()));
    	}
    	// The selection is set by language name, matched against the languages array; item i+1
    	// in the box wraps languages[i], since NOT_SELECTED comes first.
    	if(baseline.hasLanguage()){
    		Language language = languageManager.getLanguageFromFilename(baseline.getLanguageFile());
    		if(language!=null){
    			for(int i=0;i<languages.length;i++){
    				if(languages[i].getLanguage().equals(language.getLanguage())){
    					// Example: if the stored file resolves to the language at languages[2],
    					// index 3 is selected. If none matches, NOT_SELECTED stays selected.
    					languageBox.setSelectedIndex(i+1);
    				}
    			}
    		}
    	}
    	return languageBox;

    }
    
    private JComboBox createTemplatesComboBox(Baseline baseline){
    	Template[] templates;
    	Software deviceSoftware = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
   	
    	if(deviceSoftware==null){
    		// Without a resolvable software, every template for the device type is offered.
    		templates = templateManager.getTemplatesForDeviceType(baseline.getDeviceType());
    	}else{
    		String deviceType = deviceSoftware.getDeviceType();
    		String parameterVersion = deviceSoftware.getShortParameterVersion();
    		// With a known software, only templates compatible with that software's device type
    		// and short parameter version are listed.
    		templates = templateManager.getCompatibleTemplates(deviceType, parameterVersion);
    	}
    	
    	
    	JComboBox comboBox = new JComboBox();
    	comboBox.addItem(BaselineTableModel.NOT_SELECTED);
    	for(Template t: templates){
    		comboBox.addItem(t);
    		// The current template is matched by name, so an empty or unknown name leaves
    		// NOT_SELECTED selected.
    		if(baseline.hasTemplate() && t.getName().equals(baseline.getTemplateName())){
    			comboBox.setSelectedItem(t);
    		}
    	}
    	return comboBox;
    }
    
    /**
	 * Listens for clicks on the table. If a click is on the table, then cancel any edit cell session.
	 */
	private class TableMouseListener implements MouseListener 
	{
		public void mouseClicked(MouseEvent e) 
		{
			// rowAtPoint gives -1 outside the rows, so the range check limits cancelling to clicks
			// that land on a row.
			int row = rowAtPoint(e.getPoint());
			if(row>=0 && row < getRowCount())
			{
				CellEditor cellEditor = getCellEditor();
				if(cellEditor!=null)
				{
					// Cancelling discards the editor's value without calling setValueAt, so the
					// baseline stays unchanged.
					cellEditor.cancelCellEditing();
				}			
			}
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}

	}
	
    private class CompatibilityRenderer extends DefaultTableCellRenderer{
		private static final long serialVersionUID = -513221720771517078L;

		/* (non-Javadoc)
    	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
    	 */
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    	{

    	
    		// The model returns null when no template or language is set, and that cell is drawn
    		// as a plain blank cell instead of a bar.
    		if(value == null){
    			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    		}
    		
    		JPanel panel = new JPanel(new GridBagLayout());
    		JProgressBar progressBar = new JProgressBar(0,100); 
    		progressBar.setForeground(new Color(0,160,0));
    		progressBar.setStringPainted(true);
    		// The value must be an Integer from 0 to 100; example: 2 compatible out of 3 yields
    		// 66, painted as "66%".
    		progressBar.setValue((Integer)value);
    	
    	
    		// A new panel is built per call, with the bar filling the cell apart from 4-pixel left
    		// and right margins.
    		panel.add(progressBar,new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,4,0,4),0,0));
    	
    	
    		return panel;
    	
    	
    	}

    }
}
