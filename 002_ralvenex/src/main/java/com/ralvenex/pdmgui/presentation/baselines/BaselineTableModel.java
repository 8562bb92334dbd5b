/*
 * Table model showing one baseline row per device type that has a definition file, with columns
 * for firmware, boot software, default template, language, two compatibility percentages and a
 * configured flag. An edit in setValueAt rebuilds a Baseline from the row's current values plus
 * the edited field and passes it to the inner handler. The handler swaps it into its row list and
 * fires a change. The handler seeds its rows from the definition files, adds and drops rows when
 * the definition manager changes, and keeps edits to itself. getModifiedBaselines reports each row
 * that differs from what the baseline manager currently returns for its device type.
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
import com.ralvenex.pdmgui.model.software.SoftwareType;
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

/**
 * Column numbers 0 to 7 follow the order of COLUMNS; every switch below and the get...ColumnNumber
 * accessors rely on that order.
 */
public class BaselineTableModel extends PdmTableModel<Baseline> {

    private static final long      serialVersionUID = -1241085136855762130L;

    /**
     * getValueAt returns these texts in place of a file or name: NOT_AVAILABLE when the manager
     * has no item of that kind for the device type, NOT_SELECTED when the baseline field is empty
     * or names an unknown item, and NOT_SUPPORTED only in the template and language columns.
     */
    public static final String     NOT_SELECTED     = Translator.translate(TranslationId.BL_TBMDL_NOT_SELECTED);
    public static final String     NOT_AVAILABLE    = Translator.translate(TranslationId.BL_TBMDL_NOT_AVAILABLE);
    public static final String     NOT_SUPPORTED    = Translator.translate(TranslationId.BL_TBMDL_NOT_SUPPORTED);

    /**
     * The array index is the column number; reordering or inserting entries means changing every
     * switch in this class and the column accessors.
     */
    private String[]               COLUMNS          = { Translator.translate(TranslationId.BL_TBMDL_COL_DEVICE_TYPE),                // 0
            Translator.translate(TranslationId.BL_TBMDL_COL_SOFTWARE),                  // 1
            Translator.translate(TranslationId.BL_TBMDL_COL_BOOT),                      // 2
            Translator.translate(TranslationId.BL_TBMDL_COL_TEMPLATE),                  // 3
            Translator.translate(TranslationId.BL_TBMDL_COL_TEMPLATE_COMPAT),           // 4
            Translator.translate(TranslationId.BL_TBMDL_COL_LANGUAGE),                  // 5
            Translator.translate(TranslationId.BL_TBMDL_COL_LANGUAGE_COMPAT),           // 6
            Translator.translate(TranslationId.BL_TBMDL_COL_CONFIGURED) };              // 7

    /**
     * Owns the row list; every edit and every read of the modified rows goes through it.
     */
    private BaselineHandler        baselineHandler;

    private DefinitionManager      definitionManager;
    private SoftwareManager        softwareManager;
    private TemplateManager        templateManager;
    private LanguageManager        languageManager;
    private VsimManager            vsimManager;
    private DeviceManager          deviceManager;

    public BaselineTableModel(BaselineManager baselineManager, DefinitionManager definitionManager,
            SoftwareManager softwareManager, TemplateManager templateManager, LanguageManager languageManager,
            VsimManager vsimManager, DeviceManager deviceManager) {
        // The handler reads the definition files when it is built, so the rows already exist when
        // it is set as this model's manager.
        baselineHandler = new BaselineHandler(definitionManager, baselineManager);
        setManager(baselineHandler);

        this.definitionManager = definitionManager;
        this.softwareManager = softwareManager;
        this.templateManager = templateManager;
        this.languageManager = languageManager;
        this.vsimManager = vsimManager;
        this.deviceManager = deviceManager;

        // A single listener serves all three managers and refreshes the whole table, because both
        // the display text and the editability of every row depend on what those managers hold;
        // the definition manager is not registered here, since the handler listens to it itself.
        ModelObjectListener listener = new ModelObjectListener() {

            @Override
            public void modelObjectChanged(ModelObject modelObject, Object oldState, Object argument) {
                fireTableDataChanged();
            }
        };
        softwareManager.addListener(listener);
        templateManager.addListener(listener);
        languageManager.addListener(listener);

    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Each class matches what getValueAt returns: an Integer percentage or null for columns 4
        // and 6, a Boolean for column 7; the row sorter picks its comparator by this class.
        switch (column) {
        case 4:
        case 6:
            return Integer.class;
        case 7:
            return Boolean.class;
        default:
            return String.class;
        }
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0 and the derived columns 4, 6 and 7 are never editable; the software columns
        // need at least one item of that kind for the row's device type, and the template and
        // language columns also need the matching support check to pass.
        Baseline baseline = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0:
            return false;
        case 1:
            return (softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(), SoftwareType.FIRMWARE).length > 0);
        case 2:
            return (softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(), SoftwareType.BOOT).length > 0);
        case 3:
            return (isTemplateSupported(baseline) && (templateManager.getTemplatesForDeviceType(baseline.getDeviceType()).length > 0));
        case 5:
            return (isLanguageSupported(baseline) && (languageManager.getLanguagesForDeviceType(baseline.getDeviceType()).length > 0));
        default:
            return false;
        }

    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // All five current fields are read first so that only the edited column changes in the
        // rebuilt Baseline.
        Baseline baseline = getObjectAtRow(rowIndex);
        String deviceType = baseline.getDeviceType();
        String softwareFile = baseline.getSoftwareFile();
        String bootSoftwareFile = baseline.getBootSoftwareFile();
        String templateName = baseline.getTemplateName();
        String languageFile = baseline.getLanguageFile();
        switch (columnIndex) {
        case 1:
            // Any value that is not a Software, such as null or a placeholder entry, clears the
            // field to an empty string, which getValueAt then shows as NOT_SELECTED.
            if (value instanceof Software) {
                Software software = (Software) value;
                softwareFile = software.getFilename();
                // A new firmware can make the chosen template unusable: it is kept only if the
                // template still exists, is compatible with the device type and the new software's
                // short parameter version, and parameter management is allowed for that version;
                // otherwise the template is cleared. The language is not rechecked here.
                if ((templateName != null) && !templateName.isEmpty()) {
                    Template template = templateManager.getTemplate(templateName);
                    String shortParameterVersion = software.getShortParameterVersion();
                    if ((template == null) || !(template.isCompatibleWith(deviceType, shortParameterVersion) &&
                    		definitionManager.isParameterManagementAllowed(deviceType, shortParameterVersion))) {
                        templateName = "";
                    }
                }
            }
            else {
                softwareFile = "";
            }
            break;
        case 2:
            if (value instanceof Software) {
                bootSoftwareFile = ((Software) value).getFilename();
            }
            else {
                bootSoftwareFile = "";
            }
            break;
        case 3:
            if (value instanceof Template) {
                templateName = ((Template) value).getName();
            }
            else {
                templateName = "";
            }
            break;
        case 5:
            // Language choices arrive wrapped in a ComboBoxItem whose data must be a Language;
            // anything else clears the language.
            if (value instanceof ComboBoxItem) {
                languageFile = ((Language) ((ComboBoxItem) value).getData()).getFilename();
            }
            else {
                languageFile = "";
            }
            break;

        // For the other columns every field stays the same, yet a rebuilt baseline is still passed
        // to setBaseline and a change event is fired.
        default:
            break;

        }
        // setBaseline replaces the list entry that indexOf matches; when none matches, nothing is
        // added and a NEW change is fired instead.
        baselineHandler.setBaseline(new Baseline(deviceType, softwareFile, languageFile, templateName, bootSoftwareFile));
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Baseline baseline = getObjectAtRow(rowIndex);
        switch (columnIndex) {
        case 0:
            // Device type column
            return baseline.getDeviceType();
        case 1:
            // Software column
            if (getSoftwareCount(baseline) == 0) {
                return NOT_AVAILABLE;
            } else if (baseline.getSoftwareFile().isEmpty()) {
                return NOT_SELECTED;
            } else {
                return baseline.getSoftwareFile();
            }
        case 2:
            // Boot Software column
            if (getBootSoftwareCount(baseline) == 0) {
                return NOT_AVAILABLE;
            } else if (baseline.getBootSoftwareFile().isEmpty()) {
                return NOT_SELECTED;
            } else {
                return baseline.getBootSoftwareFile();
            }
        case 3:
            // Default template column
        {
            // Checks run in this order: support, then availability, then selection; a template
            // name that the template manager no longer knows is shown as NOT_SELECTED.
            if (!isTemplateSupported(baseline)) {
                return NOT_SUPPORTED;
            } else if (getTemplateCount(baseline) == 0) {
                return NOT_AVAILABLE;
            } else if (baseline.getTemplateName().isEmpty()) {
                return NOT_SELECTED;
            } else {
                Template template = templateManager.getTemplate(baseline.getTemplateName());
                if (null == template)
                    return NOT_SELECTED;
                else
                    return template.getName();
            }
        }
        case 4:
            // Template compatibility column
            // How much of the VSIMs can the template be applied to.
            if ((baseline.hasTemplate()) && (templateManager.getTemplate(baseline.getTemplateName()) != null)) {
                if (baseline.hasSoftware()) {
                    return 100;
                } else {
                    return (int) calculateTemplateCompatibility(baseline.getTemplateName());
                }
            } else {
                return null;
            }
        case 5:
            // Language column
            if (!isLanguageSupported(baseline)) {
                return NOT_SUPPORTED;
            } else if (getLanguageCount(baseline) == 0) {
                return NOT_AVAILABLE;
            } else if (baseline.getLanguageFile().isEmpty()) {
                return NOT_SELECTED;
            } else {
                Language language = languageManager.getLanguageFromFilename(baseline.getLanguageFile());
                if (language == null)
                    return NOT_SELECTED;
                else
                    return language.getLanguage();
            }
        case 6:
            // Language compatibility column
            // How much of the devices of the type support languages.
            if (baseline.hasLanguage()) {
                if (baseline.hasSoftware()) {
                    return 100;
                } else {
                    return (int) calculateLanguageCompatibility(baseline.getDeviceType());
                }
            } else {
                return null;
            }
        case 7:
            //Configured column
            return baseline.hasSoftware() || baseline.hasTemplate() || baseline.hasLanguage() || baseline.hasBootSoftware();
        default:
            return "";
        }
    }

    /**
     * Fixed indices matching COLUMNS; the derived columns 4, 6 and 7 have no accessor.
     */
    public int getDeviceTypeColumnNumber() {
        return 0;
    }

    public int getSoftwareColumnNumber() {
        return 1;
    }

    public int getBootSoftwareColumnNumber() {
        return 2;
    }

    public int getTemplateColumnNumber() {
        return 3;
    }

    public int getLanguageColumnNumber() {
        return 5;
    }

    /**
     * A device type without parameter management never supports templates. With no software
     * selected, or a file the software manager does not know, the answer is true. Otherwise it
     * depends on whether management is allowed for that software's device type and short parameter
     * version.
     */
    private boolean isTemplateSupported(Baseline baseline) {
        if (!definitionManager.isParameterManagementAllowed(baseline.getDeviceType())) {
        	return false;
        }
        
        if (baseline.getSoftwareFile().isEmpty()) {
            return true;
        }
        Software software = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
        if (software == null) {
            return true;
        }
        if (!definitionManager.isParameterManagementAllowed(software.getDeviceType(), software.getShortParameterVersion())) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the template check, the device type alone is not tested. No software, or unknown
     * software, counts as supported; otherwise a compatible definition must exist and have the
     * translatable capability, and a missing definition means not supported.
     */
    private boolean isLanguageSupported(Baseline baseline) {
        if (baseline.getSoftwareFile().isEmpty()) {
            return true;
        }
        Software software = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
        if (software == null) {
            return true;
        }
        DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(software.getDeviceType(),
                software.getShortParameterVersion());
        if (definitionFile == null) {
            return false;
        }
        if (definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)) {
            return true;
        }
        return false;
    }

    /**
     * Get number of available software for device type.
     */
    private int getSoftwareCount(Baseline baseline) {
        return softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(), SoftwareType.FIRMWARE).length;
    }

    /**
     * Get number of available boot software for device type.
     */
    private int getBootSoftwareCount(Baseline baseline) {
        return softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(), SoftwareType.BOOT).length;
    }

    /**
     * Get number of available templates for device type.
     */
    private int getTemplateCount(Baseline baseline) {
        return templateManager.getTemplatesForDeviceType(baseline.getDeviceType()).length;
    }

    /**
     * Get number of available languages for device type.
     */
    private int getLanguageCount(Baseline baseline) {
        return languageManager.getLanguagesForDeviceType(baseline.getDeviceType()).length;
    }

    /**
     * Calculate how many devices of a type that support language
     * as a percentage of how many devices of that type are known.
     */
    protected double calculateLanguageCompatibility(String deviceType) {
        // Every known device is scanned on each call. The counters are doubles so the division
        // below is not integer division. A device of the type with no compatible definition counts
        // in the total but not as supporting, which lowers the percentage. If there are no devices
        // of the type, the result is 100.
        Device[] devices = deviceManager.getItems();
        double totalDevicesOfGivenDeviceType = 0;
        double devicesSupportingLanguage = 0;
        for (Device device : devices) {
            if (device.getDeviceType().equals(deviceType)) {
                totalDevicesOfGivenDeviceType++;
                DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(device.getDeviceType(),
                        device.getParameterVersion());
                if (definitionFile != null) {
                    if (definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)) {
                        devicesSupportingLanguage++;
                    }
                }
            }
        }
        // Calculate percentage
        if (totalDevicesOfGivenDeviceType == 0) {
            return 100;
        } else {
            return ((devicesSupportingLanguage / totalDevicesOfGivenDeviceType) * 100);
        }
    }

    /**
     * Return all modified baselines.
     */
    public Baseline[] getModifiedBaselines() {
        // The array keeps the handler's list order.
        return baselineHandler.getModifiedBaselines().toArray(new Baseline[] {});
    }

    /**
     * Calculate how many VSIMs that a given template is applicable for
     * as a percentage of how many VSIMs are of the same device type
     * as defined in the template.
     */
    protected double calculateTemplateCompatibility(String templateName) {
        // An unknown template gives 0, yet a known template with no VSIMs of its device type gives
        // 100. VSIMs are matched against the template's own device type, not the table row's.
        Template template = templateManager.getTemplate(templateName);
        if (template == null) {
            return 0;
        }
        Vsim[] vsims = vsimManager.getItems();
        double totalVsimsOfGivenDeviceType = 0;
        double vsimsSupportingGivenTemplate = 0;
        for (Vsim vsim : vsims) {
            if (vsim.getDeviceType().equals(template.getDeviceType())) {
                totalVsimsOfGivenDeviceType++;
                if (vsim.isCompatibleWithTemplate(template)) {
                    vsimsSupportingGivenTemplate++;
                }
            }
        }
        // Calculate percentage
        if (totalVsimsOfGivenDeviceType == 0) {
            return 100;
        } else {
            return ((vsimsSupportingGivenTemplate / totalVsimsOfGivenDeviceType) * 100);
        }
    }

    /**
     * Keeps the rows as a plain list in insertion order; duplicate checks and lookups use
     * Baseline's equals through contains and indexOf.
     */
    private static class BaselineHandler extends PdmManager<Baseline> {
        /**
         * Edited baselines replace entries here only; nothing in this class writes them back to
         * the baseline manager.
         */
        List<Baseline>  baselines = new ArrayList<>();
        private BaselineManager baselineManager;

        public BaselineHandler(DefinitionManager definitionManager, BaselineManager baselineManager) {
            this.baselineManager = baselineManager;
            // Several definition files may share a device type, so the contains check keeps one
            // row per distinct baseline.
            for (DefinitionFile definitionFile : definitionManager.getItems()) {
                Baseline baseline = this.baselineManager.getBaseline(definitionFile.getDeviceType());
                if (!baselines.contains(baseline)) {
                    baselines.add(baseline);
                }
            }
            // Later definition changes go through this listener, which adds rows for new device
            // types and drops rows whose type has no definition left.
            definitionManager.addListener(new DefinitionManagerListener());
        }

        public void setBaseline(Baseline baseline) {
            // The index is computed once; when it is -1 the list stays unchanged and listeners
            // receive NEW for a baseline the list does not hold.
            int index = baselines.indexOf(baseline);
            if (index >= 0) {
                baselines.set(index, baseline);
            }

            if (index >= 0) {
                fireModelObjectChanged(baseline, Change.MODIFIED);
            } else {
                fireModelObjectChanged(baseline, Change.NEW);
            }
        }

        @Override
        public Baseline[] getItems() {
            return baselines.toArray(new Baseline[baselines.size()]);
        }

        /**
         * Return all modified baselines.
         */
        public List<Baseline> getModifiedBaselines() {
            // A row counts as modified when any of its five fields differs from the baseline
            // manager's current one. Since edits are never written back, a row stays in this list
            // until the manager's stored baseline matches it.
            List<Baseline> modifiedBaselines = new ArrayList<>();
            for (Baseline baseline : baselines) {
                if (!isBaselinesEqual(baseline, baselineManager.getBaseline(baseline.getDeviceType()))) {
                    modifiedBaselines.add(baseline);
                }
            }
            return modifiedBaselines;
        }

        /**
         * Compares the five string fields with equals, so the comparison is case-sensitive, and an
         * empty string differs from any other value.
         */
        private static boolean isBaselinesEqual(Baseline baseline1, Baseline baseline2) {
            return (baseline1.getDeviceType().equals(baseline2.getDeviceType())
                && baseline1.getSoftwareFile().equals(baseline2.getSoftwareFile())
                && baseline1.getBootSoftwareFile().equals(baseline2.getBootSoftwareFile())
                && baseline1.getLanguageFile().equals(baseline2.getLanguageFile())
                && baseline1.getTemplateName().equals(baseline2.getTemplateName()));
        }

        private class DefinitionManagerListener implements ModelObjectListener {

            @Override
            public void modelObjectChanged(ModelObject modelObject, Object oldState, Object argument) {
                // The cast assumes this listener is registered only on a DefinitionManager, as in
                // the handler constructor.
                DefinitionFile[] definitionFiles = ((DefinitionManager) modelObject).getItems();
                for (DefinitionFile definitionFile : definitionFiles) {
                    Baseline baseline = baselineManager.getBaseline(definitionFile.getDeviceType());
                    if (!baselines.contains(baseline)) {
                        baselines.add(baseline);
                    }
                }
                //Collect all baselines to remove
                List<Baseline> toRemove = new ArrayList<>();
                for (Baseline baseline : baselines) {
                    boolean found = false;
                    for (DefinitionFile definitionFile : definitionFiles) {
                        if (baseline.getDeviceType().equals(definitionFile.getDeviceType())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        toRemove.add(baseline);
                    }
                }
                //Remove baselines whose device type has no definition file
                baselines.removeAll(toRemove);
                // One change event is fired after both additions and removals, with no argument,
                // so listeners see the final row set once.
                fireModelObjectChanged();
            }
        }

    }
}
