/*
 * Gathers the file handling panels into a tabbed dialog with a single close button. getPanel()
 * builds everything on its first call. Each panel receives its managers and is added as a tab, and
 * its focus traversal is appended after the tab pane's own entry. Definitions, software, languages
 * and phone books tabs are always added, while generic files, parameter conversions and user files
 * depend on Config. The selected tab's title is stored in UserSettings when the dialog closes and
 * is used to reselect that tab on the next build.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.genericfiles.GenericFileManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.filehandling.definitions.DefinitionsPanel;
import com.ralvenex.pdmgui.presentation.filehandling.genericfiles.GenericFilesPanel;
import com.ralvenex.pdmgui.presentation.filehandling.languages.LanguagesPanel;
import com.ralvenex.pdmgui.presentation.filehandling.parameterconversions.ParameterConversionsPanel;
import com.ralvenex.pdmgui.presentation.filehandling.phonebook.PhoneBooksPanel;
import com.ralvenex.pdmgui.presentation.filehandling.softwares.FirmwaresPanel;
import com.ralvenex.pdmgui.presentation.filehandling.userfiles.UserFilesPanel;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog used to maintain the file handling functionality of the PDM GUI.
 *
 * The parameter definitions, phone books, software, user files, parameter 
 * conversions and language tables can be maintained in this dialog. 
 */
public class FileHandlerDialog extends PdmDialog {
    
	private static final long serialVersionUID = 2997178871505497193L;
	/**
	 * UserSettings key holding the title of the selected tab; doClose() writes it and build()
	 * reads it.
	 */
	private static final String LAST_USED_TAB = "com.ralvenex.pdmgui.presentation.filehandler.lastActiveTab";
    private static final String SOFTWARE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_SOFTWARE);
    private static final String PARAMETER_DEFINITION_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_PARM_DEF);
    private static final String LANGUAGE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_LANGUAGE);
    private static final String PHONEBOOK_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_PHONEBOOK);
    private static final String USERFILE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_USERFILE);
    private static final String CONVERSION_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_CONVERSION);
    /**
     * A fixed literal rather than a Translator result, so this title is the same under every
     * language.
     */
    private static final String GENERIC_FILES_TAB = "Files";
    
    private FocusTraversal focusTraversal;
    private JPanel panel;
    
    private JTabbedPane tabbedPane;
  
    private GenericFileManager genericFileManager;
    private DefinitionManager definitionManager;
    private SoftwareManager softwareManager;
	private LanguageManager languageManager;
	private PhoneBookManager phoneBookManager;
	private PackageManager packageManager;
    private UserFileManager userFileManager;
    /**
     * Shared by the generic files, software and languages panels.
     */
    private BaselineManager baselineManager;
    private ParameterConversionManager parameterConversionManager;
    
     
    /**
     * Creates a new instance of FileHandler.
     *  
     * @param parent The parent of the dialog.
     * @param definitionManager Manager for parameter definitions
     * @param softwareManager Manager for software
     * @param languageManager Manager for languages
     * @param phoneBookManager Manager for phone books
     * @param packageManager Manager for packages
     * @param userFileManager Manager for user files
     * @param baselineManager Manager for baselines
     * @param parameterConversionManager Manager for parameter conversions 
     * @param genericFileManager Manager for generic files
     */   
    public FileHandlerDialog(Component parent, DefinitionManager definitionManager, SoftwareManager softwareManager, LanguageManager languageManager,
    		PhoneBookManager phoneBookManager, PackageManager packageManager, UserFileManager userFileManager, 
    		BaselineManager baselineManager, ParameterConversionManager parameterConversionManager, GenericFileManager genericFileManager) {
        super(parent, Translator.translate(TranslationId.FILE_HNDL_DLG_TITLE), true, true );
        this.definitionManager = definitionManager;
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.languageManager = languageManager;
        this.phoneBookManager = phoneBookManager;
        this.userFileManager = userFileManager;
        this.baselineManager = baselineManager;
        this.parameterConversionManager = parameterConversionManager;
        this.genericFileManager = genericFileManager;
        
        initDialog();
    }
    
    
    /**
     * Instantiates all the different tabs
     */ 
    private void build() {
    	
    	// CREATE THE MAIN PANEL 
    	tabbedPane = new JTabbedPane();

        // Traversal starts at the tab pane, then each panel's own traversal is appended in the
        // order its tab is added.
        focusTraversal = new FocusTraversal();

        panel = new JPanel(new GridBagLayout());

        panel.add(tabbedPane, new GridBagConstraints(0,0,1,1,1,1,
                GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(8,8,8,8),0,0) );
         
        focusTraversal.addNextComponent(tabbedPane);
        
        final GenericFilesPanel genericFilesPanel = new GenericFilesPanel(genericFileManager, baselineManager);
        final DefinitionsPanel definitionsPanel = new DefinitionsPanel(definitionManager, packageManager);
        FirmwaresPanel firmwaresPanel = new FirmwaresPanel(softwareManager, packageManager, baselineManager);
        LanguagesPanel languagesPanel = new LanguagesPanel(languageManager, baselineManager);
        PhoneBooksPanel phoneBooksPanel = new PhoneBooksPanel(phoneBookManager);
        
        
        // The generic files tab needs both debug mode and the SYSPDM setting; when present it
        // becomes tab 0, ahead of the definitions tab.
        if ( Config.isDebug() && Config.isSet(SystemSetting.SYSPDM) ) {
	        focusTraversal.append(genericFilesPanel.getFocusTraversal());	        
	        tabbedPane.add(genericFilesPanel, GENERIC_FILES_TAB);
        }
        
        focusTraversal.append(definitionsPanel.getFocusTraversal());
        focusTraversal.append(firmwaresPanel.getFocusTraversal());
        focusTraversal.append(languagesPanel.getFocusTraversal());
        focusTraversal.append(phoneBooksPanel.getFocusTraversal());
        
        tabbedPane.add(definitionsPanel, PARAMETER_DEFINITION_TAB);
        tabbedPane.add(firmwaresPanel, SOFTWARE_TAB);
        tabbedPane.add(languagesPanel, LANGUAGE_TAB);
        tabbedPane.add(phoneBooksPanel, PHONEBOOK_TAB);
        
        
        // The conversions tab only exists in debug mode and follows the phone books tab.
        if(Config.isDebug()) {
            final ParameterConversionsPanel parameterConversionsPanel = new ParameterConversionsPanel(parameterConversionManager);
            
            focusTraversal.append(parameterConversionsPanel.getFocusTraversal());
            tabbedPane.add(parameterConversionsPanel, CONVERSION_TAB);
        }
        
        // Is list of user files supported?
        if(Config.isSet(SystemSetting.ENABLE_USERFILES)) {
            final UserFilesPanel userFilesPanel = new UserFilesPanel(userFileManager);
            
            tabbedPane.add(userFilesPanel, USERFILE_TAB);
            focusTraversal.append(userFilesPanel.getFocusTraversal());
        }
        
        // Tabs are matched by their translated title, so a stored title that no longer matches
        // leaves the default selection in place. For example, a saved conversions title finds no
        // tab once debug mode is off, and so does a title saved under another language. A missing
        // setting also matches nothing, since equals(null) is false.
        String lastActive = UserSettings.getInstance().getString(LAST_USED_TAB); 
        
        for (int i = 0; i < tabbedPane.getTabCount(); i++){ 
	        if (tabbedPane.getTitleAt(i).equals(lastActive)){ 
	        	tabbedPane.setSelectedIndex(i); 
	        	break; 
	        }
	    }
        
        // Add the close button  
        addDialogButton(DialogButton.CLOSE);
                
        // Sizes the dialog to the preferred sizes of the tab pane and its panels.
        pack();
    }
    
    /**
     * Only a close button is added, so there is no apply step to perform.
     */
    protected void doApply() {
        // Not used       
    }

    
    protected void doClose() {
    	// build() always adds at least four tabs, so once it has run getSelectedIndex is not -1
    	// here. The title saved here is the value matched against tab titles on the next build.
    	UserSettings.getInstance().setString(LAST_USED_TAB, tabbedPane.getTitleAt(tabbedPane.getSelectedIndex())); 
    }
    
    /**
     * This stays null until getPanel() has triggered build().
     */
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }
    
    /**
     * The first call builds the whole dialog; later calls return the same panel, so the tabs and
     * the restored selection are set up only once.
     */
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }
        return panel;
    }

    /**
     * This override has nothing to do as everything in the dialog 
     * is done in the smaller panels.
     */
    protected boolean hasValidInput() {
        // Not used
        return true;
    }

}
