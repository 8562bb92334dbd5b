/*
 * Turns the in-memory baselines (one per device type with a definition file) into seven table
 * columns and applies cell edits back to them. BaselineHandler holds the row list, refreshes it
 * when definitions change, and replaces a row's immutable Baseline with a new one on each
 * setValueAt. getValueAt maps empty or unknown selections to the NOT_SELECTED, NOT_AVAILABLE and
 * NOT_SUPPORTED strings and computes compatibility percentages from the known devices and vsims.
 * Changes in the software, template and language managers refresh the whole table.
 * getModifiedBaselines compares the held rows with BaselineManager to find edits that are not yet
 * stored.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.baselines.Baseline;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.language.Language;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.software.Software;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.ComboBoxItem;
import com.ralvenex.pdmgui.presentation.PdmTableModel;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.ArrayList;
import java.util.List;

public class BaselineTableModel extends PdmTableModel<Baseline>
{
	
	private static final long serialVersionUID = -1241085136855762130L;
	/**
	 * These strings are shown in cells and also placed first in the editors' combo boxes;
	 * setValueAt spots a cleared choice by the value's type, not by this text.
	 */
	public static final String NOT_SELECTED = Translator.translate(TranslationId.BL_TBMDL_NOT_SELECTED);
	public static final String NOT_AVAILABLE = Translator.translate(TranslationId.BL_TBMDL_NOT_AVAILABLE);
	public static final String NOT_SUPPORTED = Translator.translate(TranslationId.BL_TBMDL_NOT_SUPPORTED);
	
	//column headers
    private String[] COLUMNS = {
            Translator.translate(TranslationId.BL_TBMDL_COL_DEVICE_TYPE), 
            Translator.translate(TranslationId.BL_TBMDL_COL_SOFTWARE), 
            Translator.translate(TranslationId.BL_TBMDL_COL_TEMPLATE),
            Translator.translate(TranslationId.BL_TBMDL_COL_TEMPLATE_COMPAT),
            Translator.translate(TranslationId.BL_TBMDL_COL_LANGUAGE),
            Translator.translate(TranslationId.BL_TBMDL_COL_LANGUAGE_COMPAT),
            Translator.translate(TranslationId.BL_TBMDL_COL_CONFIGURED)};
       
    //column numbers
    private static final int DEVICE_TYPE_COLUMN = 0;
    private static final int SOFTWARE_COLUMN = 1;
    private static final int TEMPLATE_COLUMN = 2;
    /**
     * Package-visible so BaselineTable can attach its renderers to these columns.
     */
    static final int TEMPLATE_COMPATIBILITY_COLUMN = 3;
    private static final int LANGUAGE_COLUMN = 4;
    static final int LANGUAGE_COMPATIBILITY_COLUMN = 5;
    static final int CONFIGURATION_ICON_COLUMN=6;
    
    private BaselineHandler baselineHandler;
    private DefinitionManager definitionManager;
    private SoftwareManager softwareManager;
    private TemplateManager templateManager;
    private LanguageManager languageManager;
    private VsimManager vsimManager;
    
    private DeviceManager deviceManager;
    

    public BaselineTableModel(BaselineManager baselineManager,DefinitionManager definitionManager,SoftwareManager softwareManager,TemplateManager templateManager,LanguageManager languageManager,VsimManager vsimManager, DeviceManager deviceManager)
    {
        // The handler is built first because it fills the row list from the definition files and
        // is handed to the superclass through setManager.
        baselineHandler = new BaselineHandler(definitionManager,baselineManager);
    
        setManager(baselineHandler);
        
        this.definitionManager = definitionManager;
        this.softwareManager = softwareManager;
        this.templateManager = templateManager;
        this.languageManager = languageManager;
        this.vsimManager = vsimManager;
        
        
        this.deviceManager = deviceManager;

        // One listener refreshes every row on any change, because counts, names and compatibility
        // in all rows depend on these managers' contents.
        ModelObjectListener objectListener = new ModelObjectListener(){
        	@Override
			public void modelObjectChanged(ModelObject source, Object addedObjects, Object removedObjects){
				fireTableDataChanged();
			}
        };
        
        softwareManager.addListener(objectListener);
        templateManager.addListener(objectListener);
        languageManager.addListener(objectListener);

    }
    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int column)
    {
        switch(column)
    	{
        	case CONFIGURATION_ICON_COLUMN:
        		// Boolean lets the icon column's renderer receive true or false directly.
        		return Boolean.class;
     
    		default: 
    			return String.class;
    	}
    }

	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.presentation.PdmTableModel#getColumnNames()
	 */
	public String[] getColumnNames()
	{
		return COLUMNS;
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.presentation.PdmTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column)
	{
		Baseline obj = getObjectAtRow(row);
		
		switch(column)
		{
			case DEVICE_TYPE_COLUMN:
				return false;
			case SOFTWARE_COLUMN:
				// Software, template and language cells are editable only when at least one item
				// exists for the row's device type; the device type, compatibility and configured
				// columns never are.
				Software[] software = softwareManager.getSoftwaresForDeviceType(obj.getDeviceType());
				return software.length > 0;
			case TEMPLATE_COLUMN:
				Template[] templates = templateManager.getTemplatesForDeviceType(obj.getDeviceType());
				return templates.length>0;
			case LANGUAGE_COLUMN:
				Language[] languages = languageManager.getLanguagesForDeviceType(obj.getDeviceType());
				return languages.length>0;
			case TEMPLATE_COMPATIBILITY_COLUMN:
				break;
			case LANGUAGE_COMPATIBILITY_COLUMN:
				break;
		}
		return false;
	}
	
	public void setValueAt(Object aValue,int row, int column)
	{
		// The current four fields are copied first, and only the edited one is overwritten before
		// a new Baseline is built.
		Baseline baseline = getObjectAtRow(row);
	
		String deviceType = baseline.getDeviceType();
		String softwareFilename = baseline.getSoftwareFile();
		String templateName = baseline.getTemplateName();
		String languageFilename = baseline.getLanguageFile();
		
		switch(column){
			case DEVICE_TYPE_COLUMN:
				break;
			case SOFTWARE_COLUMN:
				// Any value that is not a Software, such as the NOT_SELECTED string, clears the
				// software to "".
				if(aValue instanceof Software){
				
					Software software = (Software)aValue;
					softwareFilename = software.getFilename();

					if(templateName == null || templateName.isEmpty()){
						break;
					}
					
					// Clear the template if it does not fit the newly selected software
					Template template = templateManager.getTemplate(templateName);
  
					// The template is cleared if its name no longer resolves, or if it is not
					// compatible with the new software's device type and short parameter version.
					// The language is left as it was.
					if(template==null ||!template.isCompatibleWith(software.getDeviceType(), software.getShortParameterVersion())){
						templateName = ""; //$NON-NLS-1$
					}					
				}else{
					softwareFilename = ""; //$NON-NLS-1$
				}
				
				break;
			case TEMPLATE_COLUMN:
				if(aValue instanceof Template){
					Template template = (Template)aValue;
					templateName = template.getName();
				}else{
					templateName = ""; //$NON-NLS-1$
				}
				break;
			case TEMPLATE_COMPATIBILITY_COLUMN:
				break;
			case LANGUAGE_COLUMN:
				// Language combo items are ComboBoxItem wrappers built by BaselineTable, so the
				// Language is recovered from getData.
				if(aValue instanceof ComboBoxItem<?>){		
					ComboBoxItem<?> item = (ComboBoxItem<?>)aValue;
					Language language = (Language)item.getData();
					languageFilename = language.getFilename();
				}else{
					languageFilename = ""; //$NON-NLS-1$
				}
				break;
			case LANGUAGE_COMPATIBILITY_COLUMN:
				break;
		}
		
		// Rows are replaced rather than mutated; the handler finds the slot to overwrite with
		// indexOf on the new Baseline.
		baseline = new Baseline(deviceType,softwareFilename,languageFilename,templateName);	
		
		baselineHandler.setBaseline(baseline);
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.pdmgui.presentation.PdmTableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column)
	{
		Baseline baseline = getObjectAtRow(row);
			
		switch(column){
			case DEVICE_TYPE_COLUMN:
				return baseline.getDeviceType();
			case SOFTWARE_COLUMN:
				// The checks run in order: no software for the device type gives NOT_AVAILABLE
				// even if a file is stored, then an empty file gives NOT_SELECTED.
				int softwareCount = getSoftwareCount(baseline);
				if(softwareCount == 0){
					return NOT_AVAILABLE;
				}
				if(baseline.getSoftwareFile().isEmpty()){
					return NOT_SELECTED;
				}
				return baseline.getSoftwareFile();
				
			case TEMPLATE_COLUMN:
				int templateCount = getTemplateCount(baseline);
				if(templateCount == 0){
					return NOT_AVAILABLE;
				}
				
				if(baseline.getTemplateName().isEmpty()){
					return NOT_SELECTED;
				}
				// A stored name that no longer resolves to a template is shown as NOT_SELECTED.
				Template template = templateManager.getTemplate(baseline.getTemplateName());
				if(template==null){
					return NOT_SELECTED;
				}
				return template.getName();
		
			case LANGUAGE_COLUMN:
				
				// Support is checked first, so software whose definition is not translatable shows
				// NOT_SUPPORTED even when a language file is stored.
				if(!isLanguageSupported(baseline)){
					return NOT_SUPPORTED;
				}
				
				int languageCount = getLanguageCount(baseline);
				if(languageCount ==0 ){
					return NOT_AVAILABLE;
				}
				
				if(baseline.getLanguageFile().isEmpty()){
					return NOT_SELECTED;
				}
				
				Language language = languageManager.getLanguageFromFilename(baseline.getLanguageFile());
				if(language == null){
					return NOT_SELECTED;
				}
				return language.getLanguage();
			case TEMPLATE_COMPATIBILITY_COLUMN:
				// null tells the compatibility renderer to draw a blank cell.
				if(!baseline.hasTemplate()||(templateManager.getTemplate(baseline.getTemplateName())==null)){
					return null;
				}
				// With software chosen the column shows 100; otherwise the share of vsims
				// compatible with the template is shown.
				if(baseline.hasSoftware()){
					return (int)100;
				}
				return (int)calculateTemplateCompatibility(baseline.getTemplateName());
			case LANGUAGE_COMPATIBILITY_COLUMN:
				if(!baseline.hasLanguage()){
					return null;
				}
				if(baseline.hasSoftware()){
					return (int)100;
				}
				return (int)calculateLanguageCompatibility(baseline.getDeviceType());
			case CONFIGURATION_ICON_COLUMN:
				// The configured icon appears when any one of software, template or language is
				// set.
				if(baseline.hasSoftware()||baseline.hasTemplate()||baseline.hasLanguage())
				{
					return true;
				}else{
					return false;
				}
		}
		
		// Returned only for a column outside 0 to 6.
		return ""; //$NON-NLS-1$
		
	}
	
	public int getDeviceTypeColumnNumber(){
		return DEVICE_TYPE_COLUMN;
	}
	
	public int getSoftwareColumnNumber(){
		return SOFTWARE_COLUMN;
	}
	
	public int getTemplateColumnNumber(){
		return TEMPLATE_COLUMN;
	}
	public int getLanguageColumnNumber(){
		return LANGUAGE_COLUMN;
	}
	
	/**
	 * A baseline with no software file, or one that does not resolve, counts as supporting
	 * languages; otherwise it needs a compatible definition with the translatable capability.
	 */
	private boolean isLanguageSupported(Baseline baseline){
		
		if(baseline.getSoftwareFile().isEmpty()){
			return true;
		}
		Software software = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
		if(software==null){
			return true;
		}else{
			DefinitionFile definition = this.definitionManager.getCompatibleDefinition(software.getDeviceType(),software.getShortParameterVersion());
				if(definition == null){
					return false;
				}else if(definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)){
					return true;
				}else{
					return false;
				}
		}

	}
	
	private int getSoftwareCount(Baseline baseline){
		return softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType()).length;
	}
	
	private int getTemplateCount(Baseline baseline){
		return templateManager.getTemplatesForDeviceType(baseline.getDeviceType()).length;
	}
	
	private int getLanguageCount(Baseline baseline){
		return languageManager.getLanguagesForDeviceType(baseline.getDeviceType()).length;
	}
	
	/**
	 * Gives the percentage of known devices of this type whose compatible definition is
	 * translatable; example: 3 of 4 gives 75.0, and a type with no devices gives 100.
	 */
	protected double calculateLanguageCompatibility(String deviceType)
	{
		double deviceCount = 0;
		double deviceListCount = 0;
		Device[] devices = deviceManager.getItems();

		for(Device d:devices)
		{
			if(d.getDeviceType().equals(deviceType))
			{
				deviceCount++;
				DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
            	if(definition!=null&&definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable))
            	{
            		deviceListCount++;
            	}
			}
		}
		
		if(deviceCount==0)
		{
			return 100;			
		}else
		{
			return (deviceListCount/deviceCount) * 100;
		}
	}
	
	public Baseline[] getModifiedBaselines(){
		return this.baselineHandler.getModifiedBaselines().toArray(new Baseline[0]);
	}
	
	/**
	 * Gives the percentage of vsims with the template's device type that are compatible with it;
	 * example: 2 of 3 gives 66.66…, shown as 66. An unknown template gives 0, and no matching
	 * vsims gives 100.
	 */
	protected double calculateTemplateCompatibility(String templateName)
	{
		Template template = templateManager.getTemplate(templateName);
		if(template==null){
			return 0;
		}
		double vsimCount = 0;
		double vsimListCount = 0;
		Vsim[] vsims = vsimManager.getItems();

		for(Vsim v:vsims)
		{
			if(v.getDeviceType().equals(template.getDeviceType()))
			{
				vsimCount++;
				
				if(v.isCompatibleWithTemplate(template))
				{
					vsimListCount++;
				}
			}
		}
		
		if(vsimCount==0)
		{
			return 100;			
		}else
		{
			return (vsimListCount/vsimCount) * 100;
		}		
		
	}
	
	private static class BaselineHandler extends PdmManager<Baseline>{
		
		/**
		 * Seeds the rows with the stored baseline for each definition's device type; the contains
		 * check keeps a baseline that is already listed from being added twice.
		 */
		public BaselineHandler(DefinitionManager definitionManager,BaselineManager baselineManager){
			
			this.baselineManager = baselineManager;
			
			for(DefinitionFile f : definitionManager.getItems()){
				Baseline baseline = this.baselineManager.getBaseline(f.getDeviceType());
				if(!baselines.contains(baseline)){
					baselines.add(baseline);
				}
			}
			
			definitionManager.addListener(new DefinitionManagerListener());
		}
		
		private class DefinitionManagerListener implements ModelObjectListener{
 
			/**
			 * Adds rows for newly defined device types and then drops rows whose device type has
			 * no definition left. Rows already present, including edited ones, are kept as they
			 * are.
			 */
			public void modelObjectChanged(ModelObject source, Object addedObjects, Object removedObjects){
				
				DefinitionManager definitionManager = (DefinitionManager)source;
				
				DefinitionFile[] definitions = definitionManager.getItems();
				Baseline baseline;
				
				for(DefinitionFile def : definitions){
					baseline = baselineManager.getBaseline(def.getDeviceType());
					if(!baselines.contains(baseline)){
						baselines.add(baseline);
					}
				}
				
				// Drop baselines whose device type no longer has a definition
				List<Baseline> toBeDeleted = new ArrayList<Baseline>();
				for(Baseline b : baselines){
					boolean found = false;
					for(DefinitionFile f : definitions){
						if(b.getDeviceType().equals(f.getDeviceType())){
							found = true;
							break;
						}
					}
					if(!found){
						toBeDeleted.add(b);
					}
				}

				baselines.removeAll(toBeDeleted);
				
				fireModelObjectChanged();

			}
		}
		
		private BaselineManager baselineManager;
		
		/**
		 * Edits live only in this list; BaselineManager still holds the stored versions that
		 * getModifiedBaselines compares against.
		 */
		List<Baseline> baselines = new ArrayList<Baseline>();		
		public void setBaseline(Baseline baseline){
		
			// The entry found by equality is overwritten in place. When none is found the list is
			// left as it is and a NEW change is fired.
			int index = baselines.indexOf(baseline);
			if(index >= 0){
				baselines.set(index, baseline);
			}
			
			if(index>=0){
				fireModelObjectChanged(baseline,Change.MODIFIED);
			}else{
				fireModelObjectChanged(baseline,Change.NEW);
			}
		}
		
		public Baseline[] getItems() {

			return baselines.toArray(new Baseline[baselines.size()]);
		}
		
		public List<Baseline> getModifiedBaselines(){
			List<Baseline> modifiedBaselines = new ArrayList<Baseline>();
			
			for(Baseline baseline:baselines){
				// A row counts as modified when any of its four fields differs from the stored
				// baseline for its device type.
				if (!isBaselinesEqual(baseline, baselineManager.getBaseline(baseline.getDeviceType()))){
					modifiedBaselines.add(baseline);
				}
			}
			
			return modifiedBaselines;
			
		}
		
		private static boolean isBaselinesEqual(Baseline baseline1, Baseline baseline2){			
			
			// Each field is compared with equals, so all four getters must return non-null strings
			// here.
			return baseline1.getDeviceType().equals(baseline2.getDeviceType()) &&
				   baseline1.getSoftwareFile().equals(baseline2.getSoftwareFile()) &&
				   baseline1.getLanguageFile().equals(baseline2.getLanguageFile()) &&
				   baseline1.getTemplateName().equals(baseline2.getTemplateName());
		}
		
	}

}
