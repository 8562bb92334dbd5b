/*
 * Lets the user pick one template compatible with the device type and parameter version of the
 * targets, and runs it on those targets. The targets come from one of three constructors (a single
 * Device, a Device array or a Vsim array), and the type and version are read from the first
 * element. The table lists templates from TemplateManager.getCompatibleTemplates, OK is enabled
 * only while exactly one row is selected, and the last run template is remembered in UserSettings
 * and selected again next time. Applying sends the run request, and when its Transaction finishes,
 * partial success or an error is reported in a message box.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * RunTemplateDialog provides a dialog for selecting a template that needs to be run for one or more
 * physical devices or virtual simulators.
 */
public class RunTemplateDialog extends PdmDialog
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -3695982250188686185L;

    /**
     * Translated dialog title.
     */
    private static final String TITLE = Translator.translate(TranslationId.RUN_TMPL_DLG_TITLE);

    /**
     * Identifier to store the last selected template to the user settings.
     */
    private static final String LAST_USED_TEMPLATE = "com.ralvenex.pdmgui.presentation.parameters.template.lastUsedTemplate";

    /**
     * Device type and version of the targets; together they select the compatible templates and
     * fill the read-only fields.
     */
    private String deviceType;

    private String parameterVersion;

    /**
     * Created in build(); its rows come from the anonymous PdmManager defined there.
     */
    private TemplateTable table;

    private TemplateManager templateManager;

    private DefinitionManager definitionManager;

    /**
     * Only one of vsims, devices and device is set, by the matching constructor; sendRequest()
     * checks them in that order.
     */
    private Vsim[] vsims = null;

    private Device device = null;

    private Device[] devices = null;


    private JPanel panel;

    private FocusTraversal focusTraversal;

    private JTextField deviceTypeField;

    private JTextField parameterVersionField;

    public RunTemplateDialog(final JPanel parent,
                             final Device device,
                             final TemplateManager templateManager,
                             final DefinitionManager definitionManager)
    {
        super(parent, TITLE, true, true);

        this.device = device;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;

        // The single device's type and version decide which templates are compatible.
        this.parameterVersion = device.getParameterVersion();
        this.deviceType = device.getDeviceType();

        initDialog();
        // initFields() writes to the fields and the table that build() creates, so the panel must
        // already exist at this point.
        initFields();
    }

    public RunTemplateDialog(final JPanel parent,
                             final Device[] devices,
                             final TemplateManager templateManager,
                             final DefinitionManager definitionManager)
    {
        super(parent, TITLE, true, true);

        this.devices = devices;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;

        // Only the first device is read, so the array must not be empty (index 0 would throw
        // ArrayIndexOutOfBoundsException), and the other devices are not checked against its type
        // and version.
        this.parameterVersion = devices[0].getParameterVersion();
        this.deviceType = devices[0].getDeviceType();

        initDialog();
        initFields();
    }

    public RunTemplateDialog(final JPanel parent,
                             final Vsim[] vsims,
                             final TemplateManager templateManager,
                             final DefinitionManager definitionManager)
    {
        super(parent, TITLE, true, true);

        this.vsims = vsims;
        this.templateManager = templateManager;
        this.definitionManager = definitionManager;

        // As for devices: element 0 alone sets the type and version, so the array must not be
        // empty.
        this.parameterVersion = vsims[0].getParameterVersion();
        this.deviceType = vsims[0].getDeviceType();

        initDialog();
        initFields();
    }

    private void initFields()
    {
        parameterVersionField.setText(this.parameterVersion);
        deviceTypeField.setText(this.deviceType);
        // Restores from the same compatible list the table shows, so a stored template is selected
        // only when it fits this type and version.
        restoreLastSelectedTemplate(templateManager.getCompatibleTemplates(deviceType, parameterVersion));
    }

    private void restoreLastSelectedTemplate(final Template[] templates)
    {
        final UserSettings userSettings = UserSettings.getInstance();
        // The stored value is compared with equals(), and a name that matches no template leaves
        // the table without a selection and OK disabled.
        String lastSelectedTemplateName = userSettings.getString(LAST_USED_TEMPLATE);

        for (Template oneTemplate : templates)
        {
            if (oneTemplate.getName().equals(lastSelectedTemplateName))
            {
                // Only the first template with that name is selected.
                table.addSelectedObject(oneTemplate);
                break;
            }
        }
    }

    private void saveLastSelectedTemplate(Template template)
    {
        final UserSettings userSettings = UserSettings.getInstance();
        // Stored by name only, since restoreLastSelectedTemplate() matches on getName().
        userSettings.setString(LAST_USED_TEMPLATE, template.getName());
    }

    private void build()
    {
        // Create main dialog panel
        final GridBagLayout gbLayout = new GridBagLayout();
        this.panel = new JPanel(gbLayout);

        // Create 'Device Type' cell
        final String deviceTypeText = Translator.translate(TranslationId.RUN_TMPL_DLG_DEVICE_TYPE);
        final JLabel deviceTypeLabel = new JLabel(deviceTypeText);
        this.panel.add(deviceTypeLabel,
                       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));

        // Create 'Parameter Version' cell
        final String parameterVersionText =
                Translator.translate(TranslationId.RUN_TMPL_DLG_PARAMETER_VERSION);
        final JLabel parameterVersionLabel = new JLabel(parameterVersionText);
        this.panel.add(parameterVersionLabel,
                       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));

        // Field for the device name
        deviceTypeField = new JTextField(20);
        deviceTypeField.setEditable(false);
        // Labels sit in column 0 and the read-only fields in column 1; a gridwidth of 0 is
        // REMAINDER, so each field spans the rest of its row.
        this.panel.add(deviceTypeField,
                       new GridBagConstraints(1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.NONE, new Insets(8, 5, 0, 8), 0, 0));

        // Field for the current parameter version name
        parameterVersionField = new JTextField(20);
        parameterVersionField.setEditable(false);
        this.panel.add(parameterVersionField,
                       new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                           GridBagConstraints.NONE, new Insets(10, 5, 0, 8), 0, 0));

        // Create the table
        // The table manager 
        final PdmManager<Template> manager = new PdmManager<Template>()
        {
            // Called when the table loads its rows; it runs the same query as initFields() with
            // the current type and version.
            public Template[] getItems()
            {
                return templateManager.getCompatibleTemplates(deviceType, parameterVersion);
            }
        };
        table = new TemplateTable(manager, definitionManager);
        // Trigger a run template when a template is double-clicked.
        table.addMouseListener(new MouseListener()
        {
            public void mouseClicked(final MouseEvent event)
            {
                // A double-click runs the template through doApply() without going through the OK
                // button's enabled state; sendRequest() does nothing when no row is selected.
                if (event.getClickCount() == 2)
                {
                    doApply();
                }
            }

            public void mouseEntered(final MouseEvent event)
            {
            }

            public void mouseExited(final MouseEvent event)
            {
            }

            public void mousePressed(final MouseEvent e)
            {
            }

            public void mouseReleased(final MouseEvent e)
            {
            }
        });
        // Update enabled state when the selection changes.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(final ListSelectionEvent event)
            {
                updateFromSelection();
            }
        });

        // Add table to panel
        this.panel.add(new PdmTableScrollPane(table),
                       new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0, GridBagConstraints.WEST,
                           GridBagConstraints.BOTH, new Insets(10, 8, 0, 8), 0, 0));

        // Set focus traversal order
        this.focusTraversal = new FocusTraversal();
        // Only the table takes part in the focus order; the type and version fields are read-only.
        this.focusTraversal.addNextComponent(table);

        // Add 'OK' button as default button.
        this.addDefaultDialogButton(DialogButton.OK);
        // Add 'Cancel' button.
        this.addDialogButton(DialogButton.CANCEL);

        // Set enabled state for the OK button.
        updateFromSelection();
        this.setResizable(false);
    }

    /**
     * Updates the enabled state of the 'OK' button when the selection has changed.
     */
    private void updateFromSelection()
    {
        // OK is enabled only for exactly one selected row; no selection, as right after build(),
        // or a multi-row selection disables it.
        boolean isSingleSelected = (table.getSelectedRowCount() == 1);
        enableDialogButton(DialogButton.OK, isSingleSelected);
    }

    /**
     * Sends the run template request to the manager.
     */
    private void sendRequest()
    {
        // The first selected row, or -1 when nothing is selected, in which case nothing is sent.
        int index = table.getSelectedRow();
        if (index >= 0)
        {
            // Get the selected template.
            final Template template = table.getObjectAtRow(index);
            // Save the selected template to the settings for further sessions (usability).
            saveLastSelectedTemplate(template);
            // Run!
            Transaction transAct;
            // The template has already been remembered here, whatever the outcome of the run.
            // Dispatch follows the constructor used: vsims first, then the device array, otherwise
            // the single device wrapped in a one-element array.
            if (vsims != null)
            {
                transAct = templateManager.runTemplate(template, vsims);
            }
            else if (devices != null)
            {
                transAct = templateManager.runTemplate(template, devices);
            }
            else
            {
                transAct = templateManager.runTemplate(template, new Device[]{device});
            }
            // With a null transaction nothing is tracked and no result message is shown.
            if (transAct != null)
            {
                final Transaction transaction = transAct;
                // Set dialog ready when transaction is done
                transaction.addListener(new ModelObjectListener()
                {
                    public void modelObjectChanged(final ModelObject source,
                                                   final Object oldValue,
                                                   final Object newValue)
                    {
                        switch (transaction.getStatus())
                        {
                            case DONE:
                                // The listener is removed on DONE and ERROR only; any other status
                                // keeps it waiting.
                                source.removeListener(this);
                                // The transaction data is cast to Integer and compared with
                                // PARTIAL_SUCCESS; any other value closes without a message.
                                if (((Integer)transaction.getData()).equals(TemplateManager.UserDefinedStatusConstants.PARTIAL_SUCCESS))
                                {
                                    // Info box
                                    String info =
                                            Translator.translate(TranslationId.RUN_TMPL_DLG_PARTIAL_SUCCESS);
                                    JOptionPane.showMessageDialog(panel, info);
                                }
                                closeDialog();
                                break;
                            case ERROR:
                                source.removeListener(this);
                                // Example: template A failing with message m shows the translated
                                // prefix followed by "A": m.
                                String errorMsg =
                                        Translator.translate(TranslationId.RUN_TMPL_DLG_ERROR_MESSAGE) +
                                                " \"" + template.getName() + "\": " +
                                                transaction.getErrorMessage();
                                String errorTitle =
                                        Translator.translate(TranslationId.RUN_TMPL_DLG_ERROR_TITLE);
                                JOptionPane.showMessageDialog(panel, errorMsg, errorTitle,
                                    JOptionPane.ERROR_MESSAGE);
                                break;
                            default:
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void doApply()
    {
        // This only starts the request; the dialog closes at once, and the transaction listener
        // shows any result later, with panel as its parent.
        sendRequest();
        closeDialog();
    }

    /**
     * Nothing is stored on close; the template is remembered only when a run is sent.
     */
    @Override
    protected void doClose()
    {
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return this.focusTraversal;
    }

    @Override
    protected JPanel getPanel()
    {
        if (this.panel == null)
        {
            build();
        }
        return this.panel;
    }

    @Override
    protected boolean hasValidInput()
    {
        // No checks are made here; the OK button is enabled only when exactly one row is selected.
        return true;
    }
}
