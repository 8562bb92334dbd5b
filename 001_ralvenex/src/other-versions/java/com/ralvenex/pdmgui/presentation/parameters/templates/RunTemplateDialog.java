/*
 * Modal dialog that lets the user pick one template compatible with a device, or with several Vsim
 * objects, and run it on them. Either constructor takes the device type and parameter version from
 * its target. initFields then shows them and preselects the template name remembered in
 * UserSettings. The table pulls its rows through an anonymous PdmManager that asks the
 * TemplateManager for compatible templates. OK is enabled only while exactly one row is selected,
 * and both OK and a double-click go through doApply to sendRequest, which stores the chosen name,
 * starts the run transaction and reports its outcome from a listener.
 */
package com.ralvenex.pdmgui.presentation.parameters.templates;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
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

public class RunTemplateDialog extends PdmDialog {
	private static final long serialVersionUID = -3695982250188686185L;
	private static final String TITLE = Translator.translate(TranslationId.RUN_TMPL_DLG_TITLE);
	/**
	 * This key holds the template name that saveLastSelectedTemplate stores on each run and that
	 * restoreLastSelectedTemplate matches against the compatible templates.
	 */
	private static final String LAST_USED_TEMPLATE = "com.ralvenex.pdmgui.presentation.parameters.template.lastUsedTemplate";
	private String deviceType;
	private String parameterVersion;
	private TemplateTable table;
	private TemplateManager templateManager;
	/**
	 * The constructors set exactly one of vsims and device; sendRequest tests vsims for null to
	 * pick the target.
	 */
	private Vsim[] vsims;
	private Device device;
	
	// GUI Components
    private JPanel panel;
    private FocusTraversal focusTraversal;
    private JTextField deviceTypeField;
    private JTextField parameterVersionField;
    
    public RunTemplateDialog(JPanel parent, Device device, TemplateManager templateManager) {
    	super(parent, TITLE, true, true);
    	this.device = device;
    	this.vsims = null;
    	this.templateManager = templateManager;
    	this.parameterVersion = device.getParameterVersion();
    	this.deviceType = device.getDeviceType();
    	initDialog();
    	initFields();
    }
    
    public RunTemplateDialog(JPanel parent, Vsim[] vsims, TemplateManager templateManager) {
    	super(parent, TITLE, true, true);
    	this.device = null;
    	this.vsims = vsims;
    	this.templateManager = templateManager;
    	// Type and version are read from the first Vsim only, so the array must hold at least one
    	// element; the others are not checked here.
    	this.parameterVersion = vsims[0].getParameterVersion();
    	this.deviceType = vsims[0].getDeviceType();
    	initDialog();
    	initFields();
    }
    
    /**
     * Uses parameterVersionField, deviceTypeField and table, all created in build, so the panel
     * must exist before the constructor gets here.
     */
    private void initFields() {
        parameterVersionField.setText(parameterVersion);
        deviceTypeField.setText(deviceType);
        // This is the same lookup the table's PdmManager runs; here it only serves to find the
        // template to preselect.
        Template[] templates = templateManager.getCompatibleTemplates(deviceType, parameterVersion);
        restoreLastSelectedTemplate(templates);
    }

    private void restoreLastSelectedTemplate(Template[] templates) {
        UserSettings settings = UserSettings.getInstance();
        String lastUsedName = settings.getString(LAST_USED_TEMPLATE);
        // Only the first template whose name equals the stored one is selected; without a match
        // nothing is preselected and OK stays disabled.
        for (Template t : templates) {
            if (t.getName().equals(lastUsedName)) {
                table.addSelectedObject(t);
                break;
            }
        }
    }
    
    private void saveLastSelectedTemplate(Template t) {
        UserSettings settings = UserSettings.getInstance();
        settings.setString(LAST_USED_TEMPLATE, t.getName());
    }
    
    private void build() {

        GridBagLayout layout = new GridBagLayout();
        panel = new JPanel(layout);
        
        // Label 'Device Type'
        String deviceTypeText = Translator.translate(TranslationId.RUN_TMPL_DLG_DEVICE_TYPE);
        panel.add(new JLabel(deviceTypeText),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));        
        // Label 'Parameter Version'
        String versionText = Translator.translate(TranslationId.RUN_TMPL_DLG_PARAMETER_VERSION);
        panel.add(new JLabel(versionText),
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));        
        // Textfield 'Device Type'
        deviceTypeField = new JTextField(20);
        deviceTypeField.setEditable(false);
        // The fields use gridwidth 0, which is GridBagConstraints.REMAINDER, so each fills the
        // rest of its row beside its label.
        panel.add(deviceTypeField,
                new GridBagConstraints(1, 0, 0, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(8, 5, 0, 8), 0, 0));        
        // Textfield 'Parameter Version'
        parameterVersionField = new JTextField(20);
        parameterVersionField.setEditable(false);
        panel.add(parameterVersionField,
                new GridBagConstraints(1, 1, 0, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(10, 5, 0, 8), 0, 0));
                
        // getItems asks the TemplateManager anew on each call, so the table gets whatever
        // templates are compatible with this device type and version at that moment.
        PdmManager<Template> manager = new PdmManager<Template>() {
        	public Template[] getItems() {
        		return templateManager.getCompatibleTemplates(deviceType, parameterVersion);
        	}
        };
        table = new TemplateTable(manager);
        table.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // A double-click calls doApply directly, bypassing the OK button and its one-row
                // rule; sendRequest then works from getSelectedRow.
                if (e.getClickCount() == 2) {
                    doApply();
                }
            }
            public void mouseEntered(MouseEvent e) {
            }
            public void mouseExited(MouseEvent e) {
            }
            public void mousePressed(MouseEvent e) {
            }
            public void mouseReleased(MouseEvent e) {
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateFromSelection();
            }
        });
        
        panel.add(new PdmTableScrollPane(table),
                new GridBagConstraints(0, 2, 0, 1, 1, 1, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(10, 8, 0, 8), 0, 0));
        
        focusTraversal = new FocusTraversal();
        focusTraversal.addNextComponent(table);
        
        addDefaultDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CANCEL);
        
        // Sets the OK state once before any selection exists, so OK starts disabled until a row is
        // selected.
        updateFromSelection();
        
        setResizable(false);
    }
    
    private void updateFromSelection() {
        // Zero or several selected rows disable OK; exactly one enables it.
        boolean oneSelected = table.getSelectedRowCount() == 1;
        enableDialogButton(DialogButton.OK, oneSelected);
    }
    
    private void sendRequest() {
        int row = table.getSelectedRow();
        // getSelectedRow gives -1 when no row is selected, in which case nothing is sent or saved.
        if (row >= 0) {
            final Template template = table.getObjectAtRow(row);
            // The name is remembered before the run starts, whether or not the run later succeeds.
            saveLastSelectedTemplate(template);
            Transaction transaction;
            if (vsims != null) {
            	transaction = templateManager.runTemplate(template, vsims);
            } else {
            	// A single device is wrapped into a one-element Device array for runTemplate.
            	transaction = templateManager.runTemplate(template, new Device[] {device});
            }
            // A null transaction leaves nothing to listen to; doApply closes the dialog either
            // way.
            if (transaction != null) {
                final Transaction t = transaction;
                transaction.addListener(new ModelObjectListener() {
                    public void modelObjectChanged(ModelObject source, Object arg, Object value) {
                        switch (t.getStatus()) {
                            case DONE:
                                source.removeListener(this);
                                // When the transaction's data equals 250, the
                                // RUN_TMPL_DLG_PARTIAL_SUCCESS notice is shown before closing.
                                if( ((Integer)t.getData()).equals(250) ) {
                                	String message = Translator.translate(TranslationId.RUN_TMPL_DLG_PARTIAL_SUCCESS);
                                	JOptionPane.showMessageDialog(panel, message);
                                }
                                closeDialog();
                                break;
                            // On ERROR the listener unregisters itself and shows the template name
                            // with the transaction's error message; TIMEOUT leaves it registered
                            // and shows nothing.
                            case ERROR:
                                source.removeListener(this);
                                String message = Translator.translate(TranslationId.RUN_TMPL_DLG_ERROR_MESSAGE) + " \"" + template.getName() + "\": " + t.getErrorMessage();
                                String title = Translator.translate(TranslationId.RUN_TMPL_DLG_ERROR_TITLE);
                                JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);
                                break;
                            case TIMEOUT:
                                break;
                        }
                    }
                });
            }
        }
    }
    
    @Override
    protected void doApply() {
    	 
        // The request is sent and the dialog closed at once; the result arrives later through the
        // transaction listener, which also calls closeDialog on DONE.
        sendRequest();
        closeDialog();
    }
    
    @Override
    protected void doClose() {
    }
    
    @Override
    protected FocusTraversal getFocusTraversal() {
        return focusTraversal;
    }
    
    @Override
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }
        return panel;
    }
    
    @Override
    protected boolean hasValidInput() {
        // Input is always accepted here; the one-row rule is enforced only by enabling or
        // disabling OK.
        return true;
    }
    
}
