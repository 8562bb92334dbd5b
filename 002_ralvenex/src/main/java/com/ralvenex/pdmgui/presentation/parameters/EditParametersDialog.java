/*
 * Shows a dialog for editing the parameters of one VSIM or device. The dialog loads its data in an
 * asynchronous chain of transactions, where each step's listener starts the next step. An
 * unallocated VSIM with a hash parameter version loads the minimum definition tree and then the
 * parameters. Any other object loads the definition file data, then the certificates if the
 * compatible definition supports user certificates, and then the parameters. OK stays disabled
 * until the parameter values arrive. Saving sends the changed and removed parameters and closes
 * the dialog only when the save transaction reports DONE.
 */
package com.ralvenex.pdmgui.presentation.parameters;

import static com.ralvenex.pdmgui.model.parameters.ParameterVersion.isHash;
import static com.ralvenex.pdmgui.settings.SystemSetting.MODAL_EDIT_WINDOWS;
import static com.ralvenex.pdmgui.settings.SystemSetting.MULTIPLE_EDIT_WINDOWS;
import static com.ralvenex.util.translation.TranslationId.*;
import static com.ralvenex.util.translation.Translator.translate;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.WEST;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.HasParameters;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionFileData;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.parameters.ParameterManager;
import com.ralvenex.pdmgui.model.parameters.ParameterTreeBranch;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability.DefinitionCapabilityType;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.translation.TranslationId;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Implements the 'edit parameters' dialog.
 */
public class EditParametersDialog<T extends HasParameters> extends PdmDialog {
    private static final long   serialVersionUID = -3695982250188687185L;
    
    /**
     * The object whose parameters are edited: the Vsim or Device from the constructor, cast
     * unchecked to T and handed as-is to the parameter manager for loading and saving.
     */
    private T                   device;
    private ParameterManager<T> parameterManager;
    private DefinitionManager   definitionManager;
    
    /**
     * Ends with a space so that the constructors can append the VSIM call number or the device id
     * directly.
     */
    private static final String TITLE = translate (TranslationId.EDIT_PARM_DLG_TITLE) + " ";
    private ParametersPanel     parameterPanel;
    
    private JPanel              panel;
    
    /**
     * Kept as a field so that init can hide it together with versionField when the version is a
     * hash.
     */
    private JLabel              versionLabel;
    private JTextField          deviceTypeField;
    private JTextField          versionField;
    
    /**
     * Besides setting the Cancel button state, this flag decides whether canClose refuses to close
     * while invalid values exist. It is re-applied each time the buttons are re-enabled after a
     * load or a failed save.
     */
    private boolean             enableCancel = true;
    /**
     * Stays null for dialogs built from a Device, so in those dialogs init never takes the
     * hash-definition path.
     */
    private Vsim                vsim;
    
    /**
     * Taken from the parameters panel in build, so it is null until getPanel has built the dialog
     * contents.
     */
    private FocusTraversal      focusTraversal;

    /**
     * Constructor
     * 
     * @param parent Dialog parent component
     * @param vsim VSIM
     * @param parameterManager Parameter manager
     * @param definitionManager Definition manager
     */
    public EditParametersDialog (JPanel parent,
                                 Vsim vsim,
                                 ParameterManager<T> parameterManager,
                                 DefinitionManager definitionManager) {
        // Passes a null parent instead of the given one when MULTIPLE_EDIT_WINDOWS is set, and
        // requests a modal dialog only when MODAL_EDIT_WINDOWS is set.
        super (Config.isSet (MULTIPLE_EDIT_WINDOWS) ? null : parent,
               TITLE + vsim.getCallNo (),
               Config.isSet (MODAL_EDIT_WINDOWS));
        
        this.vsim = vsim;
        enableCancel = true;
        // The cast to T is unchecked, so nothing here verifies that T fits a Vsim.
        this.init ((T) vsim, parameterManager, definitionManager);
    }

    /**
     * Constructor
     * 
     * @param parent Dialog parent component
     * @param vsim VSIM
     * @param parameterManager Parameter manager
     * @param definitionManager Definition manager
     * @param disableCancel True to disable the 'Cancel' button
     */
    public EditParametersDialog (JPanel parent,
                                 Vsim vsim,
                                 ParameterManager<T> parameterManager,
                                 DefinitionManager definitionManager,
                                 boolean disableCancel) {
        super (Config.isSet (MULTIPLE_EDIT_WINDOWS) ? null : parent,
               TITLE + vsim.getCallNo (),
               Config.isSet (MODAL_EDIT_WINDOWS));
        
        this.vsim = vsim;
        // The flag is inverted because the parameter names the disabled state while the field
        // stores the enabled state.
        enableCancel = !disableCancel;
        this.init ((T) vsim, parameterManager, definitionManager);
    }
    
    /**
     * Constructor
     * 
     * @param parent Dialog parent component
     * @param device Device
     * @param parameterManager Parameter manager
     * @param definitionManager Definition manager
     */
    public EditParametersDialog (JPanel parent,
                                 Device device,
                                 ParameterManager<T> parameterManager,
                                 DefinitionManager definitionManager) {
        super (Config.isSet (MULTIPLE_EDIT_WINDOWS) ? null : parent,
               TITLE + device.getDeviceId (),
               Config.isSet (MODAL_EDIT_WINDOWS));
        
        // With vsim null, init always loads definitions through getDefinitions, even for a hash
        // parameter version.
        this.vsim = null;
        enableCancel = true;
        this.init ((T) device, parameterManager, definitionManager);
    }
    
    /**
     * Initialize the dialog.
     * 
     * @param device Device
     * @param parameterManager Parameter manager
     * @param definitionManager Definition manager
     */
    private void init (T device,
                       ParameterManager<T> parameterManager,
                       DefinitionManager definitionManager) {
        this.device = device;
        this.parameterManager = parameterManager;
        this.definitionManager = definitionManager;
        
        // deviceTypeField, versionLabel and versionField are created in build, so build must
        // already have run through getPanel before init, or these calls fail with a
        // NullPointerException.
        deviceTypeField.setText (device.getDeviceType ());
        // Outside debug mode a hash version is not shown at all. A plain version, or any version
        // in debug mode, is written into the read-only field.
        if (!Config.isDebug () && isHash (device.getParameterVersion ())) {
            versionLabel.setVisible (false);
            versionField.setVisible (false);
        } else {
            versionField.setText (device.getParameterVersion ());
        }
        
        // Takes the hash path only when all three conditions hold: the version is a hash, the
        // dialog was built for a VSIM, and that VSIM has an empty device id. Any other combination
        // goes through getDefinitions.
        if (isHash (device.getParameterVersion ()) && (vsim != null) && vsim.getDeviceId ().isEmpty ()) {
            getAllHashDefinitions (device.getDeviceType ());
        } else {
            getDefinitions ();
        }
    }
    
    /**
     * Get all hash parameter definition file (for an unallocated VSIM)
     * 
     * @param deviceType Device type
     * @return Transaction for threaded operation
     */
    private Transaction<Object> getAllHashDefinitions (final String deviceType) {
    	final Transaction<Object> transaction = new Transaction<Object> ();
    	// Only the device type is passed, because on this path the hash version is not used to
    	// choose a definition.
    	final Transaction<ParameterTreeBranch> treeTransaction = definitionManager.getParameterDefinitionMinimum (deviceType);
    	
    	treeTransaction.addListener (
    			new ModelObjectListener () {
					@Override
					public void modelObjectChanged (ModelObject object,
										  Object arg1,
										  Object arg2) {
						// On DONE the tree is installed before getParameters starts, so the values
						// arrive into a panel that already has its definition. The listener stays
						// attached in this case.
						switch (treeTransaction.getStatus ()) {
							case DONE:
								parameterPanel.setParameterDefinition (treeTransaction.getData ());
								getParameters ();
								break;
					
			                case ERROR:
			                case TIMEOUT:
			                    // On error or timeout the listener is detached, and this method
			                    // shows no message itself.
			                    treeTransaction.removeListener (this);
				                break;
			                    
			                default:
			                    break;
			            }
					
			            // Runs for every status change, so the returned transaction always ends
			            // with the same status as the tree transaction.
			            transaction.setStatus (treeTransaction.getStatus ());
					}
			    }
    	);
    	
    	return transaction;
    }
    
    /**
     * Get the parameter definitions for this device and parameter version.
     */
    private void getDefinitions () {
        final Transaction<DefinitionFileData> parameterTransaction = definitionManager.getDefinitionFileData (device.getDeviceType (),
                                                                                                              device.getParameterVersion ());
        parameterTransaction.addListener (new ModelObjectListener () {
            @Override
            public void modelObjectChanged (ModelObject object,
                                            Object arg1,
                                            Object arg2) {
                switch (parameterTransaction.getStatus ()) {
                    case DONE:
                        // Installs both the parameter tree and the certificate tree from one
                        // definition file before any values load. The listener is removed before
                        // chaining, so a later notification from this transaction cannot start the
                        // certificate load a second time.
                        parameterPanel.setParameterDefinition (parameterTransaction.getData ().getParameterTree ());
                        parameterPanel.setCertificateDefinition (parameterTransaction.getData ().getCertificateTree ());
                    	parameterTransaction.removeListener (this);
                        getCertificates ();
                        break;
                        
                    case ERROR:
                    case TIMEOUT:
                        parameterTransaction.removeListener (this);
                        // Shows a message and closes the dialog, but only if the dialog is
                        // visible.
                        showNoDefinitionFileError ();
                        break;
                        
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * Get certificates for 'edit'.
     */
    private void getCertificates () {
    	// Certificate support is decided by the compatible definition, which is not necessarily
    	// the exact version. A null result means no usable definition exists, so the dialog
    	// reports that and stops the load chain.
    	DefinitionFile file = definitionManager.getCompatibleDefinition (device.getDeviceType (),
                																		 device.getParameterVersion ());
    	if (file == null) {
            showNoDefinitionFileError ();
            return;
        }
        
    	if (file.hasCapability (DefinitionCapabilityType.userCertificates)) {
            final Transaction<Map<String, String>> certificateTransaction = parameterManager.getCertificates (device);
            
            certificateTransaction.addListener (new ModelObjectListener () {
                @Override
                public void modelObjectChanged (ModelObject object,
                                                Object arg1,
                                                Object arg2) {
                    switch (certificateTransaction.getStatus ()) {
                        case DONE:
                        	parameterPanel.setCertificateValues (certificateTransaction.getData ());
                            // Parameters load only after the certificate values are set, so OK can
                            // never be enabled while certificates are still missing.
                            getParameters ();
                            break;
                            
                        case ERROR:
                            showLoadError ();
                            break;
                            
                        case TIMEOUT:
                            showTimeoutError ();
                            break;
                            
                        default:
                            break;
                    }
                }
            });
        } else {
        	// Without the userCertificates capability, the certificate step is skipped and
        	// parameters load at once.
        	getParameters ();
        }
    }    
    
    /**
     * Get the device parameters
     */
    private void getParameters () {
        final Transaction<Map<String, String>> parameterTransaction = parameterManager.getParameters (device);
        
        parameterTransaction.addListener (new ModelObjectListener () {
            @Override
            public void modelObjectChanged (ModelObject object,
                                            Object arg1,
                                            Object arg2) {
                switch (parameterTransaction.getStatus ()) {
                    case DONE:
                        parameterPanel.setParameterValues (parameterTransaction.getData ());
                        // This is the only place where OK becomes enabled, since build adds it
                        // disabled. Cancel follows enableCancel, so a dialog built with
                        // disableCancel keeps Cancel off.
                        enableDialogButton (DialogButton.OK, true);
                        enableDialogButton (DialogButton.CANCEL, enableCancel);
                        break;
                        
                    case ERROR:
                        showLoadError ();
                        break;
                        
                    case TIMEOUT:
                        showTimeoutError ();
                        break;
                        
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * Show 'no definition file' error message
     */
    private void showNoDefinitionFileError () {
        // All three error helpers act only while the dialog is visible. Otherwise they neither
        // show a message nor close the dialog, and OK stays disabled.
        if (isVisible ()) {
            String message = translate (EDIT_PARM_DLG_NO_DEF_MESSAGE);
            String title = translate (EDIT_PARM_DLG_NO_DEF_TITLE);
            JOptionPane.showMessageDialog (panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            
            closeDialog ();
        }
    }
    
    /**
     * Show 'parameter load' error message
     */
    private void showLoadError () {
        if (isVisible ()) {
            String message = translate (EDIT_PARM_DLG_PARM_ERR_MESSAGE);
            String title = translate (EDIT_PARM_DLG_PARM_ERR_TITLE);
            JOptionPane.showMessageDialog (panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            
            closeDialog ();
        }
    }
    
    /**
     * Show 'parameter timeout' error message
     */
    private void showTimeoutError () {
        if (isVisible ()) {
            String message = translate (EDIT_PARM_DLG_PARM_TIME_MSG);
            String title = translate (EDIT_PARM_DLG_PARM_TIME_TITLE);
            JOptionPane.showMessageDialog (panel, message, title, JOptionPane.INFORMATION_MESSAGE);
            
            closeDialog ();
        }
    }
    
    /**
     * Build the panel that contains the parameter panel.
     */
    private void build () {
        // Builds a BorderLayout panel: a two-row grid with the device type and version sits on
        // top, and the parameters panel fills the centre.
        panel = new JPanel (new BorderLayout ());
        JPanel top = new JPanel (new GridBagLayout ());
        
        String deviceTypeText = translate (EDIT_PARM_DLG_DEVICE_TYPE);
        // Labels go in grid column 0. They have no weight, so they keep their natural width.
        top.add (new JLabel (deviceTypeText),
                 new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                                         WEST, NONE, new Insets (8, 8, 10, 0), 0, 0));
        String versionText = translate (EDIT_PARM_DLG_PARAMETER_VER);
        versionLabel = new JLabel (versionText) ;
        top.add (versionLabel,
                 new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0,
                                         WEST, HORIZONTAL, new Insets (0, 8, 10, 0), 0, 0));
        
        deviceTypeField = new JTextField (26);
        deviceTypeField.setPreferredSize (new Dimension (200, deviceTypeField.getMinimumSize ().height));
        deviceTypeField.setEditable (false);
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the field ends its row. The 1.0
        // x-weight gives the column the extra width, while fill NONE keeps the field at its
        // 200-pixel preferred width.
        top.add (deviceTypeField,
                 new GridBagConstraints (1, 0, 0, 1, 1.0, 0.0,
                                         WEST, NONE, new Insets (8, 5, 10, 8), 0, 0));
        
        versionField = new JTextField (26);
        // Uses deviceTypeField's minimum height so that both read-only fields get the same row
        // height.
        versionField.setPreferredSize (new Dimension (200, deviceTypeField.getMinimumSize ().height));
        versionField.setEditable (false);
        top.add (versionField,
                 new GridBagConstraints (1, 1, 0, 1, 1.0, 0.0,
                                         WEST, NONE, new Insets (0, 5, 10, 8), 0, 0));
        
        panel.add (top, BorderLayout.PAGE_START);
        
        parameterPanel = new ParametersPanel (false);
        parameterPanel.addHelpRequestListener (new HelpRequestListener (this));
        panel.add (parameterPanel, BorderLayout.CENTER);
        
        // The dialog's focus order is delegated entirely to the parameters panel.
        focusTraversal = parameterPanel.getFocusTraversal ();
        
        // OK starts disabled and is enabled only after getParameters completes, so a save cannot
        // run against a half-loaded panel.
        this.addDialogButton (DialogButton.OK, false);
        this.addDialogButton (DialogButton.CANCEL, enableCancel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doApply () {
        // Changed and removed parameters are passed as separate collections, both read from the
        // panel at the moment of saving.
        final Transaction<?> transaction = parameterManager.saveParameters (device,
                                                                                 parameterPanel.getChangedParameters (),
                                                                                 parameterPanel.getRemovedParameters ());
        
        // Both buttons are disabled before the listener is attached, so no second save or cancel
        // can start while this save is pending.
        enableDialogButton (DialogButton.OK, false);
        enableDialogButton (DialogButton.CANCEL, false);
        
        // When the manager returns no transaction, no listener is attached and both buttons stay
        // disabled.
        if (transaction != null) {
            transaction.addListener (new ModelObjectListener () {
                @Override
                public void modelObjectChanged (ModelObject object,
                                                Object arg1,
                                                Object arg2) {
                    switch (transaction.getStatus ()) {
                        case DONE:
                            // Save was successful: remove listener and close dialog
                            object.removeListener (this);
                            closeDialog ();
                            break;
                            
                        case ERROR:
                        case TIMEOUT:
                            // Save failed: inform user and re-enable buttons to allow user to correct and retry
                            String message = translate (EDIT_PARM_DLG_SAVE_ERR_MESSAGE);
                            String title = translate (EDIT_PARM_DLG_SAVE_ERR_TITLE);
                            JOptionPane.showMessageDialog (panel,
                                                           message,
                                                           title,
                                                           JOptionPane.ERROR_MESSAGE);
                            
                            // Re-enabling follows the same rule as after loading: OK always, and
                            // Cancel only when enableCancel is true.
                            enableDialogButton (DialogButton.OK, true);
                            enableDialogButton (DialogButton.CANCEL, enableCancel);
                            break;
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canClose () {
    	// Before build has created the panel there is nothing to validate or lose, so closing is
    	// allowed.
    	if (parameterPanel == null) {
    		return true;
    	}
    	
        // Show an error if the user attempts to close the panel when there are invalid values (No 'Cancel' button available)
    	if (! enableCancel && parameterPanel.hasInvalidParameters ()) {
        	String message = translate (EDIT_PARM_DLG_INVALID_PARM_1) + "\n" +
                             translate (EDIT_PARM_DLG_INVALID_PARM_2);
            JOptionPane.showMessageDialog (panel, message);
            return false;
    	}

        // Ask the user for confirmation to close the dialog and discard the changes
        if (parameterPanel.hasModifiedParameters ()) {
            String message = translate (EDIT_PARM_DLG_UNSAVED_MESSAGE);
            String title = translate (EDIT_PARM_DLG_UNSAVED_TITLE);
            // Any answer other than Yes, including dismissing the prompt, keeps the dialog open.
            if (JOptionPane.showConfirmDialog (panel,
                                               message,
                                               title,
                                               JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }
        }
            
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doClose () {
    	// Nothing to do
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected FocusTraversal getFocusTraversal () {
        return focusTraversal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel getPanel () {
        // Builds the contents lazily on the first call and returns the same panel on every later
        // call.
        if (panel == null) {
            build ();
        }
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasValidInput () {
        // Shows the same two-line message that canClose uses, then returns false so that the
        // caller does not proceed.
        if (parameterPanel.hasInvalidParameters ()) {
        	String message = translate (EDIT_PARM_DLG_INVALID_PARM_1) + "\n" +
                             translate (EDIT_PARM_DLG_INVALID_PARM_2);
            JOptionPane.showMessageDialog (panel, message);
            return false;
        }
    
        return true;
    }
}
