/*
 * Shows a modal dialog with one tab per kind of managed file, each tab a panel built from the
 * manager objects passed to the constructor. The content is built lazily, the first time
 * getPanel() is called. That build step chains each panel's focus order after the tab strip. It
 * adds conversion and user-file tabs only when the debug or user-file setting is on. It also
 * reselects the tab whose title was saved in the user settings when the dialog last closed.
 */
package com.ralvenex.pdmgui.presentation.filehandling;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.conversions.ParameterConversionManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.model.phonebook.PhoneBookManager;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.userfiles.UserFileManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.filehandling.definitions.DefinitionsPanel;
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

public class FileHandlerDialog extends PdmDialog {
    private static final long serialVersionUID = 2997178871505497193L;

    /**
     * User-settings key under which the selected tab's title is stored. Storing the title rather
     * than the index keeps the choice valid when optional tabs shift positions. If the translation
     * changes, the saved title no longer matches and the default tab stays selected.
     */
    private static final String LAST_USED_TAB = "com.ralvenex.pdmgui.presentation.filehandler.lastActiveTab";

    /**
     * Titles are translated once, when the class loads. They are both the shown tab labels and the
     * values compared against the saved setting.
     */
    private static final String SOFTWARE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_SOFTWARE);
    private static final String PARAMETER_DEFINITION_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_PARM_DEF);
    private static final String LANGUAGE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_LANGUAGE);
    private static final String PHONEBOOK_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_PHONEBOOK);
    private static final String USERFILE_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_USERFILE);
    private static final String CONVERSION_TAB = Translator.translate(TranslationId.FILE_HNDL_DLG_TAB_CONVERSION);

    private FocusTraversal focusTraversal;
    private JPanel panel;
    private JTabbedPane tabbedPane;

    private DefinitionManager definitionManager;
    private SoftwareManager softwareManager;
    private LanguageManager languageManager;
    private PhoneBookManager phoneBookManager;
    private PackageManager packageManager;
    private UserFileManager userFileManager;
    private BaselineManager baselineManager;
    private ParameterConversionManager parameterConversionManager;

    public FileHandlerDialog(Component owner, DefinitionManager definitionManager, SoftwareManager softwareManager,
            LanguageManager languageManager, PhoneBookManager phoneBookManager, PackageManager packageManager,
            UserFileManager userFileManager, BaselineManager baselineManager,
            ParameterConversionManager parameterConversionManager) {
        // The managers are stored before initDialog() runs, so any call from it into build() finds
        // them set.
        super(owner, Translator.translate(TranslationId.FILE_HNDL_DLG_TITLE), true, true);
        this.definitionManager = definitionManager;
        this.softwareManager = softwareManager;
        this.packageManager = packageManager;
        this.languageManager = languageManager;
        this.phoneBookManager = phoneBookManager;
        this.userFileManager = userFileManager;
        this.baselineManager = baselineManager;
        this.parameterConversionManager = parameterConversionManager;
        initDialog();
    }

    private void build() {
        tabbedPane = new JTabbedPane();
        focusTraversal = new FocusTraversal();
        panel = new JPanel(new GridBagLayout());
        panel.add(tabbedPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8,
                8, 8, 8), 0, 0));
        // The tab strip comes first in keyboard order; each panel's own traversal is appended
        // after it in the same order as its tab.
        focusTraversal.addNextComponent(tabbedPane);

        DefinitionsPanel definitionPanel = new DefinitionsPanel(definitionManager, packageManager);
        FirmwaresPanel softwarePanel = new FirmwaresPanel(softwareManager, packageManager, baselineManager);
        LanguagesPanel languagePanel = new LanguagesPanel(languageManager, baselineManager);
        PhoneBooksPanel phoneBookPanel = new PhoneBooksPanel(phoneBookManager);

        focusTraversal.append(definitionPanel.getFocusTraversal());
        focusTraversal.append(softwarePanel.getFocusTraversal());
        focusTraversal.append(languagePanel.getFocusTraversal());
        focusTraversal.append(phoneBookPanel.getFocusTraversal());

        tabbedPane.add(definitionPanel, PARAMETER_DEFINITION_TAB);
        tabbedPane.add(softwarePanel, SOFTWARE_TAB);
        tabbedPane.add(languagePanel, LANGUAGE_TAB);
        tabbedPane.add(phoneBookPanel, PHONEBOOK_TAB);

        // The conversion tab exists only in debug mode and sits before the user-file tab. With
        // only user files enabled, for example, the user-file tab is at index 4 instead of 5.
        if (Config.isDebug()) {
            ParameterConversionsPanel conversionsPanel = new ParameterConversionsPanel(parameterConversionManager);
            focusTraversal.append(conversionsPanel.getFocusTraversal());
            tabbedPane.add(conversionsPanel, CONVERSION_TAB);
        }

        if (Config.isSet(SystemSetting.ENABLE_USERFILES)) {
            UserFilesPanel userFilesPanel = new UserFilesPanel(userFileManager);
            tabbedPane.add(userFilesPanel, USERFILE_TAB);
            focusTraversal.append(userFilesPanel.getFocusTraversal());
        }

        // Picks the first tab whose title equals the saved one. When nothing matches, for instance
        // because that tab is now hidden by configuration, the default selection is kept.
        String lastTabTitle = UserSettings.getInstance().getString(LAST_USED_TAB);
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).equals(lastTabTitle)) {
                tabbedPane.setSelectedIndex(i);
                break;
            }
        }

        addDialogButton(DialogButton.CLOSE);
        pack();
    }

    @Override
    protected void doApply() {
    }

    @Override
    protected void doClose() {
        // Saves the title of the selected tab so the next build() can restore it. At least four
        // tabs are always added, so the selected index is valid here.
        UserSettings.getInstance().setString(LAST_USED_TAB, tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()));
    }
    
    @Override
    protected FocusTraversal getFocusTraversal() {
        // Returns null until getPanel() has triggered build().
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        // A null panel means nothing is built yet, so the first call creates the tabs and every
        // later call reuses them.
        if (panel == null) {
            build();
        }

        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // The dialog has no input fields of its own, so there is nothing to validate.
        return true;
    }

}
