/*
 * Collects a name, device type and parameter version for a new template, saves an empty template
 * through TemplateManager, and then opens EditTemplateDialog so the user can fill it in; if that
 * edit is not confirmed with OK, the saved template is removed again. The panel is built lazily by
 * getPanel(), and setupDefinitions() then fills the device box, so each device selection runs
 * DeviceTypeListener, which refills the version box and sets isHashParameterVersionSelected.
 * hasValidInput() reads that flag to choose its permission check, doApply() starts the save, and
 * doClose() stores the chosen device type and version in UserSettings so the next dialog can
 * preselect them.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTextFieldLimiter;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Provides a dialog for creating a new template.
 */
public class NewTemplateDialog extends PdmDialog
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -3695982250188686185L;

    /**
     * Translated dialog title.
     */
    private static final String TITLE = Translator.translate(TranslationId.NEW_TMPL_DLG_TITLE);

    /**
     * Identifier for the device type value of the latest added template.
     */
    private static final String SETTING_LAST_USED_DEVICE_TYPE = "com.ralvenex.pdmgui.presentation.templates.add.lastUsedDeviceType";

    /**
     * Identifier for the parameter version value of the latest added template.
     */
    private static final String SETTING_LAST_USED_PARAMETER_VERSION = "com.ralvenex.pdmgui.presentation.templates.add.lastUsedParameterVersion";

    /**
     * Saves the new empty template, finds duplicate names, and removes the template again when the
     * follow-up edit is not confirmed.
     */
    private TemplateManager templateManager;

    /**
     * Supplies the device types, their versions and the permission checks, and is passed on to
     * EditTemplateDialog.
     */
    private DefinitionManager definitionManager;

    /**
     * Only passed on to EditTemplateDialog.
     */
    private BaselineManager baselineManager;


    /**
     * Lists device types without the noParameters capability; its selection drives the version box
     * through DeviceTypeListener and becomes the template's device type.
     */
    private JComboBox deviceComboBox;

    /**
     * Lists the versions of the selected device; it is left empty and disabled when every version
     * of that device is a hash, and doApply() then falls back to the first version.
     */
    private JComboBox versionComboBox;

    /**
     * True while the selected device has only hash versions; DeviceTypeListener sets it and
     * hasValidInput() reads it to check permission for the device type alone.
     */
    private boolean isHashParameterVersionSelected;


    /**
     * Created once by build() through getPanel(); also the parent of every message box and of the
     * edit dialog.
     */
    private JPanel panel;

    private FocusTraversal focusTraversal;

    /**
     * Template name, which hasValidInput() requires to be non-empty and not already used.
     */
    private JTextField nameField;

    public NewTemplateDialog(final Component owner,
                             final TemplateManager templateManager,
                             final DefinitionManager definitionManager,
                             final BaselineManager baselineManager)
    {
        super(owner, TITLE, true);
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;
        this.baselineManager = baselineManager;
        // Reset before setupDefinitions(), because filling the device box fires
        // DeviceTypeListener, which sets the flag for the first selected device; a reset after
        // that call would overwrite it.
        this.isHashParameterVersionSelected = false;
        setupDefinitions();
        repack();
    }

    /**
     * Adds available device types for the actual parameter type
     */
    private void setupDefinitions()
    {
        // Needs deviceComboBox, which build() creates, so the panel must already exist when this
        // runs.
        final UserSettings settings = UserSettings.getInstance();
        // With no stored value the empty string is used; setSelectedItem on a non-editable
        // JComboBox ignores a value that is not in its list, so the first added device type then
        // stays selected.
        String lastDeviceType = settings.getString(SETTING_LAST_USED_DEVICE_TYPE, "");

        for (String oneDeviceType : definitionManager.getDeviceTypesWithOutCapability(DefinitionCapability.DefinitionCapabilityType.noParameters))
        {
            // Adding the first item to the empty box selects it, which fires DeviceTypeListener
            // before the remaining device types are added.
            deviceComboBox.addItem(oneDeviceType);
        }

        // Restores the device type from the last closed dialog if it is still offered; a change of
        // selection fires DeviceTypeListener again to reload the versions.
        deviceComboBox.setSelectedItem(lastDeviceType);
    }

    /**
     * Builds the panel for the dialog.
     */
    private void build()
    {
        final GridBagLayout gbLayout = new GridBagLayout();
        this.panel = new JPanel(gbLayout);
        this.panel.setLayout(gbLayout);

        // Device type
        final String deviceTypeText = Translator.translate(TranslationId.NEW_TMPL_DLG_DEVICE_TYPE);
        final JLabel deviceTypeLabel = new JLabel(deviceTypeText);
        // Labels sit in column 0 and the input controls in column 1; a gridwidth of 0 is
        // GridBagConstraints.REMAINDER, so each control fills the rest of its row.
        this.panel.add(deviceTypeLabel,
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));

        // Version
        final String parameterVersionText = Translator.translate(TranslationId.NEW_TMPL_DLG_PARAMETER_VERSION);
        final JLabel parameterVersionLabel = new JLabel(parameterVersionText);
        this.panel.add(parameterVersionLabel,
                       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));

        // Add device combo box
        deviceComboBox = new JComboBox();
        this.panel.add(deviceComboBox,
                       new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 8), 0, 0));
        // Registered before setupDefinitions() adds any items, so the version box is filled for
        // every device selection, including the first.
        deviceComboBox.addActionListener(new DeviceTypeListener());

        // Add parameterVersion combo box
        versionComboBox = new JComboBox();
        this.panel.add(versionComboBox,
                       new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 8), 0, 0));

        // Template name
        final String nameText = Translator.translate(TranslationId.NEW_TMPL_DLG_NAME);
        final JLabel nameLabel = new JLabel(nameText);
        this.panel.add(nameLabel,
                       new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.HORIZONTAL, new Insets(5, 8, 0, 0), 0, 0));

        // Add name field
        nameField = new JTextField(15);
        nameField.setDocument(new PdmTextFieldLimiter(50L));
        this.panel.add(nameField,
                       new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 8), 0, 0));

        // Set focus traversal order
        this.focusTraversal = new FocusTraversal();
        // Tab order runs device, version, name, while initial focus goes to the name field.
        this.focusTraversal.addNextComponent(deviceComboBox);
        this.focusTraversal.addNextComponent(versionComboBox);
        this.focusTraversal.addNextComponent(nameField);
        this.setInitialFocusComponent(nameField);

        // Add buttons
        this.addDialogButton(DialogButton.OK);
        this.addDialogButton(DialogButton.CANCEL);

        this.setResizable(false);
    }

    /**
     * Shows the dialog for the physical template.
     *
     * @param template physical template
     */
    private void showTemplateDialog(final Template template)
    {
        // Modal, so showDialog() returns only after the edit dialog has closed, and the pressed
        // button can then be read.
        EditTemplateDialog diag = new EditTemplateDialog(panel, template, templateManager, definitionManager, baselineManager);
        diag.setModal(true);
        diag.showDialog();
        // Any result other than OK undoes the creation by removing the template that doApply()
        // saved.
        if (diag.getLastPressedButton() != DialogButton.OK)
        {
            final Transaction transaction = templateManager.removeTemplate(template);
            transaction.addListener(new ModelObjectListener()
            {
                public void modelObjectChanged(final ModelObject source,
                                               final Object oldValue,
                                               final Object newValue)
                {
                    switch (transaction.getStatus())
                    {
                        case DONE:
                            // Once the removal is done the listener removes itself and closes this
                            // dialog.
                            transaction.removeListener(this);
                            closeDialog();
                            break;
                        case ERROR:
                        // On ERROR or TIMEOUT the listener stays registered and the dialog stays
                        // open after the message; other statuses are ignored.
                        case TIMEOUT:
                            // Error message
                            String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_DELETE_ERROR);
                            JOptionPane.showMessageDialog(panel, errorMsg);
                            break;
                        default:
                    }
                }
            });
        }
    }

    @Override
    protected void doApply()
    {
        // Null when the version box is empty, either because it was disabled for a hash-only
        // device or because the device has no versions.
        String version = (String) versionComboBox.getSelectedItem();

        if ( version == null ) {
            String deviceType = (String) deviceComboBox.getSelectedItem();
            // Example: for a device whose versions are two hashes the box is empty, so
            // versions[0], the first hash, becomes the template's version; with no versions at
            // all, version stays null.
            String [] versions = definitionManager.getVersionsForDevice(deviceType);

            if ( versions.length > 0 ) {
                // no version selected: use the first one available for the device type
                version = versions[0];
            }
        }

        final Template template = new Template(nameField.getText(), (String) deviceComboBox.getSelectedItem(), version);

        // Saves the template with an empty parameter map; the user edits it only after the save
        // has finished.
        final Transaction transaction = templateManager.saveParameters(template, new HashMap<>());
        transaction.addListener(new ModelObjectListener()
        {
            public void modelObjectChanged(final ModelObject source, final Object oldValue,
                                           final Object newValue)
            {
                switch (transaction.getStatus())
                {
                    case DONE:
                        // Opens the modal edit dialog first; closeDialog() runs only after that
                        // dialog has returned.
                        showTemplateDialog(template);
                        closeDialog();
                        break;
                    case ERROR:
                    // Errors leave this dialog open so the user can try again.
                    case TIMEOUT:
                        // Error message
                        String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_CREATING_ERROR);
                        JOptionPane.showMessageDialog(panel, errorMsg);
                        break;
                    default:
                }
            }
        });
    }

    @Override
    protected void doClose()
    {
        // Stores the current selections so that setupDefinitions() and DeviceTypeListener
        // preselect them next time; a null selection leaves the stored value unchanged.
        if (deviceComboBox.getSelectedItem() != null)
        {
            String lastDevice = deviceComboBox.getSelectedItem().toString();

            final UserSettings settings = UserSettings.getInstance();
            settings.setString(SETTING_LAST_USED_DEVICE_TYPE, lastDevice);
        }

        // The version box is empty for hash-only devices, so no version is stored for them and the
        // previous value remains.
        if (versionComboBox.getSelectedItem() != null)
        {
            String lastVersion = versionComboBox.getSelectedItem().toString();

            final UserSettings settings = UserSettings.getInstance();
            settings.setString(SETTING_LAST_USED_PARAMETER_VERSION, lastVersion);
        }
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return this.focusTraversal;
    }

    @Override
    protected JPanel getPanel()
    {
        // Builds the panel on the first request; later calls return the same panel.
        if (this.panel == null)
        {
            build();
        }
        return this.panel;
    }

    @Override
    protected boolean hasValidInput()
    {
        // Check name
        if (nameField.getText().length() == 0)
        {
            // Error message
            String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_NAME);
            // Only an empty text fails here; a name of two spaces has length 2 and goes on to the
            // duplicate check.
            JOptionPane.showMessageDialog(panel, errorMsg);
            return false;
        }

        // Check in template manager if there is a name already exist
        if (this.templateManager.getTemplate(nameField.getText()) != null)
        {
            // Error message
            String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_EXISTS);
            // Duplicates are matched by the exact name through getTemplate(), and any non-null
            // result counts as an existing template.
            JOptionPane.showMessageDialog(panel, errorMsg);
            return false;
        }

        // Check device
        if (deviceComboBox.getSelectedItem() == null)
        {
            // Error message
            String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_DEV);
            JOptionPane.showMessageDialog(panel, errorMsg);
            return false;
        }

        // Checks stop at the first failure and show one message each, in this order: empty name,
        // name already used, no device, then permission. Only a selected device reaches this line.
        String deviceType = deviceComboBox.getSelectedItem().toString();
        // Hash-only devices and devices without versions have no selectable version, so permission
        // is checked for the device type alone.
        if ( this.isHashParameterVersionSelected || versionComboBox.getSelectedItem() == null ) {

            if (!definitionManager.isParameterManagementAllowed(deviceType))
            {
                // Error message
                String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_ALLOW);
                JOptionPane.showMessageDialog(panel, errorMsg);
                return false;
            }
        }
        else {

            // A version is always selected here, since an enabled box without a selection is
            // handled above.
            String parameterVersion = versionComboBox.getSelectedItem().toString();
            // Check for parameter versions valid/active
            if ( ! definitionManager.isParameterManagementAllowed(deviceType, parameterVersion) )
            {
                // Error message
                String errorMsg = Translator.translate(TranslationId.NEW_TMPL_DLG_INPUT_ERR_ALLOW);
                JOptionPane.showMessageDialog(panel, errorMsg);
                return false;
            }
        }

        return true;
    }

    /**
     *  Action listener which selects all available parameter versions dependent on the actual selected value of the deviceCombobox
     */
    private final class DeviceTypeListener implements ActionListener
    {
        /**
         * Runs on every device selection, including the ones made while setupDefinitions() fills
         * the box, and rebuilds the version list from scratch.
         */
        public void actionPerformed(final ActionEvent event)
        {
            // Get last selected parameter version
            String lastVersion = UserSettings.getInstance().getString(SETTING_LAST_USED_PARAMETER_VERSION, "");

            // Update versions
            versionComboBox.removeAllItems();

            // Example: one plain version and one hash gives onlyHashes false, so both are listed;
            // two hashes give a disabled, empty box; no versions give an enabled, empty box with a
            // null selection.
            final String[] parameterVersions = definitionManager.getVersionsForDevice((String) deviceComboBox.getSelectedItem());

            boolean onlyHashes = true;
            for (final String versionOne : parameterVersions) {

                if ( ! ParameterVersion.isHash(versionOne)) {
                    onlyHashes = false;
                    break;
                }
            }

            // The length check keeps a device with no versions out of the hash branch, because the
            // loop leaves onlyHashes true for an empty array.
            if ( onlyHashes && parameterVersions.length > 0) {

                // only hash versions available: no version selection
                isHashParameterVersionSelected = true;
                // The box was emptied above and stays empty, so doApply() uses the first version
                // and doClose() stores none.
                versionComboBox.setEnabled(false);
            }
            else {

                isHashParameterVersionSelected = false;
                versionComboBox.setEnabled(true);

                for (String versionOne : parameterVersions)
                {
                    versionComboBox.addItem(versionOne);
                }
                // Restores the last stored version if this device offers it; otherwise the first
                // added version, which was selected when it was added, stays selected.
                versionComboBox.setSelectedItem(lastVersion);
            }
        }
    }
}
