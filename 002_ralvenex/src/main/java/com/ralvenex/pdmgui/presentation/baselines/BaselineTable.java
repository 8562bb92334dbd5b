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
import com.ralvenex.pdmgui.model.software.SoftwareType;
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

/**
 * A table for displaying and modifying baselines.
 * 
 */
public class BaselineTable extends GrayWhiteTable {

    private static final long serialVersionUID = 1452024946883872575L;

    /** The resource path to the connected icon file. */
    private static final String CONNECTED_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/connected.gif";

    private BaselineTableModel tableModel;
    private SoftwareManager softwareManager;
    private TemplateManager templateManager;
    private LanguageManager languageManager;
    private DefinitionManager definitionManager;

    /**
     * Constructs a new BaselineTable.
     * 
     * @param tableModel the table model
     * @param softwareManager the software manager
     * @param templateManager the template manager
     * @param languageManager the language manager
     * @param definitionManager the definition manager
     */
    public BaselineTable(BaselineTableModel tableModel, SoftwareManager softwareManager, TemplateManager templateManager,
            LanguageManager languageManager, DefinitionManager definitionManager) {

        super(tableModel);
        this.tableModel = tableModel;
        this.softwareManager = softwareManager;
        this.templateManager = templateManager;
        this.languageManager = languageManager;
        this.definitionManager = definitionManager;

        buildTable();
    }

    /**
     * Column indices 4, 6 and 7 are positions in BaselineTableModel; changing its column order
     * means changing these lines.
     */
    private void buildTable() {

        // Grid lines drawn in the background color, so they do not show.
        setGridColor(getBackground());
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        // Swing client property that ends cell editing when the table loses focus, so a chosen
        // combo value is not left pending when OK is pressed.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setFocusable(true);
        addMouseListener(new TableMouseListener());
        
        getColumn(getModel().getColumnName(4)).setCellRenderer(new CompatibilityRenderer());
        getColumn(getModel().getColumnName(6)).setCellRenderer(new CompatibilityRenderer());

        ImageRenderer imageRenderer = new ImageRenderer();
        // Column 7 holds Boolean values: true shows the connected icon, false shows nothing.
        // getResource returns null if the gif is absent from the classpath.
        imageRenderer.add(Boolean.valueOf(true), new ImageIcon(getClass().getResource(CONNECTED_ICON_PATH)), "");
        imageRenderer.add(Boolean.valueOf(false), null, "");
        
        getColumn(getModel().getColumnName(7)).setCellRenderer(imageRenderer);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {

        // The view row can differ from the model row when the table is sorted, so the baseline is
        // looked up by its model index.
        int modelRow = getTableSorter().convertRowIndexToModel(row);
        Baseline baseline = tableModel.getObjectAtRow(modelRow);
        
        if (column == tableModel.getSoftwareColumnNumber()) {
            
            JComboBox comboBox = createComboBox(softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(),
                    SoftwareType.FIRMWARE), softwareManager.getSoftwareFilename(baseline.getSoftwareFile()));
            
            return new DefaultCellEditor(comboBox);
        }

        if (column == tableModel.getBootSoftwareColumnNumber()) {
            
            JComboBox comboBox = createComboBox(softwareManager.getSoftwaresForDeviceType(baseline.getDeviceType(),
                    SoftwareType.BOOT), softwareManager.getSoftwareFilename(baseline.getBootSoftwareFile()));

            return new DefaultCellEditor(comboBox);
        }

        if (column == tableModel.getTemplateColumnNumber()) {
            
            return new DefaultCellEditor(createTemplatesComboBox(baseline));
        }

        if (column == tableModel.getLanguageColumnNumber()) {
            return new DefaultCellEditor(createLanguagesComboBox(baseline));
        }

        return null;
    }
    
    /**
     * Creates and returns a combo box from an array of items to be presented in
     * the combo box.  The item that equals {@code selectedItem} will be
     * selected by default.  At the top of the list will always be the
     * BaselineTableModel.NOT_SELECTED item.
     * 
     * @param items the items to be displayed in the combo box
     * @param selectedItem the item to be selected by default
     * @return the combo box
     */
    private JComboBox createComboBox(Object[] items, Object selectedItem) {

        // NOT_SELECTED is always the first entry, which lets the user clear the value. When no
        // item equals selectedItem, including when selectedItem is null, the first entry stays
        // selected.
        JComboBox box = new JComboBox();
        box.addItem(BaselineTableModel.NOT_SELECTED);

        for (Object item : items) {
            box.addItem(item);
            // items must not hold null entries, since equals is called on each one.
            if (item.equals(selectedItem)) {
                box.setSelectedItem(item);
            }
        }
        return box;
    }

    /**
     * Creates and returns a combo box containing the languages available for
     * the device type of the given baseline.  At the top of the list will
     * always be the BaselineTableModel.NOT_SELECTED item.
     * 
     * @param baseline the baseline to create the combo box for
     * @return a JComboBox
     */
    private JComboBox createLanguagesComboBox(Baseline baseline) {

        // When no known firmware matches the baseline, every language for the device type is
        // offered. With known firmware, languages are offered only if its compatible definition is
        // translatable; a null definition gives an empty list.
        Software software = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
        
        Language[] languages = new Language[0];
        
        if (software != null) {
            
            String deviceType = software.getDeviceType();
            String parameterVersion = software.getShortParameterVersion();
            DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(deviceType, parameterVersion);
            
            if (definitionFile != null 
                    && definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable)) {
                
                languages = languageManager.getLanguagesForDeviceType(baseline.getDeviceType());
            }
            
        }
        else {
            languages = languageManager.getLanguagesForDeviceType(baseline.getDeviceType());
        }
        
        JComboBox box = new JComboBox();
        box.addItem(BaselineTableModel.NOT_SELECTED);
        for (Language language : languages) {
            // Items are wrapped in ComboBoxItem with the language name as label; selection below
            // is matched by that name string.
            box.addItem(new ComboBoxItem<Language>(language, language.getLanguage()));
        }
        if (baseline.hasLanguage()) {
            Language selectedLanguage = languageManager.getLanguageFromFilename(baseline.getLanguageFile());
            if (selectedLanguage != null) {
                // The item at index i + 1 wraps languages[i], since NOT_SELECTED is at index 0.
                for (int i = 0; i < languages.length; i++) {
                    if (languages[i].getLanguage().equals(selectedLanguage.getLanguage())) {
                        box.setSelectedIndex(i + 1);
                    }
                }
            }
        }
        return box;
    }

    /**
     * Creates and returns a combo box containing the templates compatible with
     * the firmware that the given baseline contains.
     * 
     * @param baseline the baseline with the firmware
     * @return a combo box with the templates (at the top always the
     *         BaselineTableModel.NOT_SELECTED item)
     */
    private JComboBox createTemplatesComboBox(Baseline baseline) {

        // With known firmware, templates are offered unless its definition has
        // disableCentralizedManagement; a null definition still allows them. With no known
        // firmware, all templates for the device type are offered.
        Software software = softwareManager.getSoftwareFilename(baseline.getSoftwareFile());
        
        Template[] templates = new Template[0];

        if (software != null) {

            String deviceType = software.getDeviceType();
            String version = software.getShortParameterVersion();
            DefinitionFile definitionFile = definitionManager.getCompatibleDefinition(deviceType, version);
            
            if (definitionFile == null 
                    || !definitionFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.disableCentralizedManagement)) {
                
                templates = templateManager.getCompatibleTemplates(deviceType, version);
            }
        }
        else {
            templates = templateManager.getTemplatesForDeviceType(baseline.getDeviceType());
        }
        
        JComboBox box = new JComboBox();
        box.addItem(BaselineTableModel.NOT_SELECTED);
        
        for (Template template : templates) {
            
            box.addItem(template);
            
            // Matched by template name, so if two templates share the name the last one listed is
            // selected.
            if (baseline.hasTemplate() && template.getName().equals(baseline.getTemplateName()) ) { 
                box.setSelectedItem(template);
            }
        }
        
        return box;
    }

    /**
     * Cancels any cell editor that is open when a row of the table is clicked.
     */
    private class TableMouseListener implements MouseListener {
        
        /**
         * Clicks outside any row give row -1 and are ignored. Cancelling drops the edited value
         * instead of committing it.
         */
        public void mouseClicked(MouseEvent event) {
            
            int row = rowAtPoint(event.getPoint());
            if (row >= 0 && row < getRowCount()) {
                
                /* Row clicked - cancel cell editing */
                CellEditor editor = getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }
            }
        }

        public void mouseEntered(MouseEvent event) {
        }
        
        public void mouseExited(MouseEvent event) {
        }
        
        public void mousePressed(MouseEvent event) {
        }
        
        public void mouseReleased(MouseEvent event) {
        }
    }

    /**
     * Cell renderer that renders the compatibility information, if any, as a
     * progress bar.
     */
    private class CompatibilityRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = -513221720771517078L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            // A null value means no compatibility data for that row and renders as an empty plain
            // cell.
            if (value == null) {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            
            JPanel panel = new JPanel(new GridBagLayout());
            // Range 0 to 100, so the value is read as a percentage; for example 75 fills three
            // quarters and shows "75%". Non-Integer values cause a ClassCastException below.
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setForeground(new Color(0, 160, 0));
            progressBar.setStringPainted(true);
            progressBar.setValue(((Integer) value).intValue());
            panel.add(progressBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 4, 0, 4), 0, 0));
            
            return panel;
        }
    }
}
