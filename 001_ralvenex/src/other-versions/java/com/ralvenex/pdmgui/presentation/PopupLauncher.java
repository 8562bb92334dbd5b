/*
 * Turns model change notifications into Swing popups: a login dialog, a reconnect notice, a site
 * creation dialog, vsim and device wizards, a vsim conflict chooser and a definition import
 * prompt. The constructor registers one inner listener on each of four model managers, and each
 * listener acts in modelObjectChanged by checking the value and change type it receives. The vsim
 * and device listeners keep per-object maps of the dialogs on screen, guarded by synchronizing on
 * the map. A second request for the same object is logged and dropped, and a later LOGOFF (or, for
 * vsims, DELETED) change can close the open dialog.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.devices.DeviceWizard;
import com.ralvenex.pdmgui.presentation.filehandling.FileHandlerDialog;
import com.ralvenex.pdmgui.presentation.sites.EditCreateSiteDialog;
import com.ralvenex.pdmgui.presentation.vsims.VsimWizard;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Popup launcher
 *
 */
public class PopupLauncher
{
    /**
     * Receives a severe entry whenever a second popup is requested for a vsim, conflict or device
     * that already has one on screen.
     */
    private final static Logger logger = Logger.getLogger(PopupLauncher.class.getName());

    /**
     * Source of every manager that the listeners query and the dialogs are handed.
     */
    private Model model;

    /**
     * Parent component for every dialog and option pane opened here.
     */
    private Component owner;

    private boolean loginDialogEnabled;

    /**
     * Registers a new listener with the login, vsim, device and definition managers on every
     * construction, so two launchers on the same model would each react to the same change.
     */
    public PopupLauncher(Model model, Component owner) {
        this.model = model;
        this.owner = owner;
        this.loginDialogEnabled = true;
        
        model.getLoginManager().addListener(new LoginListener());
        model.getVsimManager().addListener(new VsimListener());
        model.getDeviceManager().addListener(new DeviceListener());
        model.getDefinitionManager().addListener(new DefinitionListener());
    }

    /**
     * Only consulted on PASSWORD_FAIL; turning it off stops further login dialogs but does not
     * close one already shown.
     */
    public void enableLoginDialog(boolean bln) {
        loginDialogEnabled = bln;
    }
    
    /**
     * Handles LoginManager.LoginStatus values only; other value types and statuses outside the
     * three cases are ignored.
     */
    private class LoginListener implements ModelObjectListener
    {
        /**
         * Held from a COMMUNICATION_ERROR until the next LOGGED_IN or PASSWORD_FAIL closes it;
         * while it is set, further communication errors open nothing new.
         */
        private NoConnectionDialog noConnectionDialog;
        
        /**
         * Non-null only during the showDialog call below, so a PASSWORD_FAIL arriving during that
         * call does not stack a second login dialog.
         */
        private LoginDialog loginDialog;
        
        @Override
        public void modelObjectChanged(ModelObject obj, Object value, Object type) 
        {            
            if (value instanceof LoginManager.LoginStatus) {
                switch ((LoginManager.LoginStatus) value) {
                    case LOGGED_IN:
                        // Remove connection dialog
                        if (noConnectionDialog != null) {
                            noConnectionDialog.closeDialog();
                            noConnectionDialog = null;
                        }
                        
                        // Create new site if none exists
                        if (!model.getSiteManager().hasSite()) {
                            // Opens only when hasSite is false, with the translated default site
                            // name; the DefinitionListener also checks hasSite, so the definition
                            // import prompt depends on a site existing.
                            new EditCreateSiteDialog(owner, model.getSiteManager(), Translator.translate(TranslationId.POPUP_NEW_SITE_DEFAULT_VALUE), true).showDialog();
                        }
                        break;
                    // A wrong password first clears any reconnect notice, then asks for
                    // credentials again through the login manager.
                    case PASSWORD_FAIL:
                        if (noConnectionDialog != null) {
                            noConnectionDialog.closeDialog();
                            noConnectionDialog = null;
                        }
                        
                        if (loginDialog == null && loginDialogEnabled) {
                            loginDialog = new LoginDialog(owner, model.getLoginManager());
                            loginDialog.showDialog();
                            loginDialog = null;
                        }
                        break;
                    case COMMUNICATION_ERROR:
                        // The reconnect notice also depends on the SHOW_RECONNECT_DIALOG setting;
                        // with it unset, communication errors produce no popup.
                        if (noConnectionDialog == null && Config.isSet(SystemSetting.SHOW_RECONNECT_DIALOG)) {
                            noConnectionDialog = new NoConnectionDialog(owner);
                            noConnectionDialog.showDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks a yes/no question first; only YES opens the file handler dialog with the definition,
     * software, language, phone book, package, user file, baseline and parameter conversion
     * managers, while NO or closing the question does nothing.
     */
    private void launchDefinitionImportDialog() {
        String header = Translator.translate(TranslationId.POPUP_DEF_IMPORT_DLG_HDR);
        String message = Translator.translate(TranslationId.POPUP_DEF_IMPORT_DLG_MSG);
        if (JOptionPane.showConfirmDialog(owner, message, header, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            (new FileHandlerDialog(owner, 
                                   model.getDefinitionManager(), 
                                   model.getSoftwareManager(), 
                                   model.getLanguageManager(), 
                                   model.getPhoneBookManager(),
                                   model.getPackageManager(),
                                   model.getUserFileManager(),
                                   model.getBaselineManager(),
                                   model.getParameterConversionManager())).showDialog();
        }
    }

    /**
     * Opens a wizard for a new vsim and a conflict chooser for a vsim conflict, and closes either
     * when that vsim logs off or is deleted.
     */
    private final class VsimListener implements ModelObjectListener
    {    
        /**
         * Vsims whose wizard is currently shown; HashMap is not thread safe, so every access sits
         * inside a block synchronized on this map.
         */
        private Map<Vsim, VsimWizard> currentlyDisplayedVsimWizards;
        /**
         * Vsims whose conflict dialog is currently shown, guarded the same way by synchronizing on
         * this map.
         */
        private Map<Vsim, ConflictDialog> currentlyDisplayedConflicts;

        public VsimListener() {
            currentlyDisplayedVsimWizards = new HashMap<Vsim, VsimWizard>();
            currentlyDisplayedConflicts = new HashMap<Vsim, ConflictDialog>();
        }
        
        @Override
        public void modelObjectChanged(ModelObject obj, Object value, Object type) 
        {
            // Evaluates as (A && B) ? true : false, so it is true only when SHOW_ONLINE_WIZARD is
            // set and the AutomaticVSimSave setting is disabled; it gates only the NEW branch, not
            // conflicts or closing.
            final boolean isWizardEnabled = Config.isSet(SystemSetting.SHOW_ONLINE_WIZARD) && 
                                            model.getSettingManager().isDisabled("AutomaticVSimSave") ? true : false;
            
            if (!(value instanceof Vsim)) {
                return;
            }
            
            Vsim vsim = (Vsim) value;
            
            if (isWizardEnabled && type == Change.NEW) {
                
                final VsimWizard wizard = new VsimWizard(owner,
                                                         vsim,
                                                         model.getVsimManager(),
                                                         model.getTemplateManager(),
                                                         model.getDefinitionManager(),
                                                         model.getPackageManager());
                
                // Check and insert happen under one lock, so two NEW notifications for the same
                // vsim cannot both pass; the second is logged and its wizard is never shown.
                synchronized(currentlyDisplayedVsimWizards) {
                    if (currentlyDisplayedVsimWizards.containsKey(vsim) == true) {
                        logger.severe("Multiple popup requests for vsim: " + vsim);
                        return;
                    }
                    currentlyDisplayedVsimWizards.put(vsim, wizard);
                }
                
                wizard.showDialog();
                
                // Removal after showDialog returns frees the vsim for a later wizard; until then,
                // LOGOFF or DELETED can find the wizard and close it.
                synchronized(currentlyDisplayedVsimWizards) {
                    currentlyDisplayedVsimWizards.remove(vsim);
                }
                
            } else if (type == Change.CONFLICT) {
                // Starting at CANCEL makes the loop run at least once, and each pass builds a
                // fresh dialog.
                ConflictDialog.Result selectedOption = ConflictDialog.Result.CANCEL;
                // Keeps asking until a real answer arrives. Example: the user closes the window,
                // getValue maps that to CANCEL and a new dialog appears; the user then clicks
                // Device, so refreshDatabase runs and the method returns.
                while (selectedOption == ConflictDialog.Result.CANCEL) {
                    ConflictDialog dialog = new ConflictDialog(owner, vsim);
                    
                    synchronized(currentlyDisplayedConflicts) {
                        // A duplicate request also leaves the loop by returning, without touching
                        // the model.
                        if (currentlyDisplayedConflicts.containsKey(vsim) == true) {
                            logger.severe("Multiple conflict requests for vsim: " + vsim);
                            return;
                        }
                        currentlyDisplayedConflicts.put(vsim, dialog);
                    }
                    
                    dialog.showDialog();
                    
                    synchronized(currentlyDisplayedConflicts) {
                        currentlyDisplayedConflicts.remove(vsim);
                    }
                    
                    selectedOption = dialog.getValue();
                    
                    switch (selectedOption) {
                        case PDM:
                            // Associates the vsim with the device id the vsim itself carries.
                            model.getVsimManager().associateVsimWithDevice(vsim, vsim.getDeviceId());
                            return;
                        case DEVICE:
                            model.getVsimManager().refreshDatabase(vsim);
                            return;
                        // CLOSE comes from the LOGOFF/DELETED branch below and ends without
                        // touching the model.
                        case CLOSE:
                            return;
                    }
                }
            }  else if (type == Change.LOGOFF || type == Change.DELETED) {
                // Close open dialogs for this vsim
                synchronized(currentlyDisplayedVsimWizards) {
                    if (currentlyDisplayedVsimWizards.containsKey(vsim) == true) {
                        currentlyDisplayedVsimWizards.get(vsim).closeDialog();
                    }
                }
                
                synchronized(currentlyDisplayedConflicts) {
                    if (currentlyDisplayedConflicts.containsKey(vsim) == true) {
                        // Setting CLOSE changes the pane value, which the dialog made by
                        // createDialog watches to hide itself; the waiting conflict loop then
                        // reads CLOSE and returns instead of reopening.
                        currentlyDisplayedConflicts.get(vsim).setValue(ConflictDialog.Result.CLOSE);
                        currentlyDisplayedConflicts.get(vsim).setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Option pane offering two buttons, PDM and Device, with CANCEL as the fallback for any way of
     * dismissing it without a button.
     */
    static class ConflictDialog extends JOptionPane {
        private static final long serialVersionUID = 7125464791658024152L;
        private JDialog pane;

        /**
         * Neither button produces CANCEL or CLOSE: CANCEL is the default value and CLOSE is set
         * only from the vsim listener.
         */
        public static enum Result {
            PDM, DEVICE, CANCEL, CLOSE;
        }

        /**
         * Builds the pane and its dialog at once, so the dialog exists before showDialog and can
         * be closed through setValue at any time.
         */
        ConflictDialog(Component owner, Vsim vsim) {
            // Set default value
            setValue(Result.CANCEL);

            // Configure option buttons
            JButton pdmButton = new JButton("PDM");
            pdmButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
            pdmButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Changing the value fires a property change that the dialog from createDialog
                    // uses to hide itself, which lets showDialog return.
                    setValue(Result.PDM);
                }
            });
            JButton deviceButton = new JButton("Device");
            deviceButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
            deviceButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setValue(Result.DEVICE);
                }
            });
            // Custom button components replace the standard option buttons, so a selection comes
            // only from the two listeners above.
            Object[] options = new Object[2];
            options[0] = pdmButton;
            options[1] = deviceButton;
            setOptions(options);
            
            // Set initial selection
            setInitialSelectionValue(Result.CANCEL);
            
            // Set message
            setMessageType(QUESTION_MESSAGE);
            setMessage(Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_MSG_1) + 
                       vsim.getVsimId() + 
                       Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_MSG_2));

            // Create dialog
            pane = createDialog(owner, Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_HDR));
        }

        /**
         * The dialog from createDialog is modal, so this call blocks until the dialog is hidden.
         */
        public void showDialog() {
            pane.setVisible(true);
        }

        /**
         * Narrows the pane value to Result so the vsim listener can switch on it.
         */
        @Override
        public Result getValue() {
            // No value selected is treated as cancel
            if (super.getValue() == null) {
                return Result.CANCEL;
            }

            // The x button shall return cancel
            if (super.getValue() instanceof Integer) {
                return Result.CANCEL;
            }
            
            // Anything reaching here is a Result set by a button, the constructor or the vsim
            // listener.
            return (Result) super.getValue();
        }
    }
    
    /**
     * Starts a wizard for a device that has no vsim and closes it when the device logs off;
     * nothing here runs unless SHOW_ONLINE_WIZARD is set, closing included.
     */
    private final class DeviceListener implements ModelObjectListener
    {    
        /**
         * Devices whose wizard is shown, synchronized on this map like the vsim maps.
         */
        private Map<Device, DeviceWizard> currentlyDisplayedDevices;
        
        public DeviceListener() {
            currentlyDisplayedDevices = new HashMap<Device, DeviceWizard>();
        }
        
        @Override
        public void modelObjectChanged(ModelObject obj, Object value, Object type) 
        {
            // Check if wizard shall start
            if (!Config.isSet(SystemSetting.SHOW_ONLINE_WIZARD)) {
                return;
            }
            if (!(value instanceof Device)) {
                return;
            }
            
            // Example: a device whose id and software version are the same string is ignored for
            // every change type.
            Device device = (Device) value;
            
            // Do nothing if the device id equals its software version
            if (device.getDeviceId().equals(device.getSoftwareVersion())) {
                return;
            }
            
            // If device does not have a connected vsim we start the device wizard
            if ((type == Change.NEW && device.getVsimId().isEmpty()) || (type == Change.LOGIN && device.getVsimId().isEmpty())) {
                // Reached for NEW or LOGIN with an empty vsim id; a device that already reports a
                // vsim gets no wizard.
                final DeviceWizard wizard = new DeviceWizard(owner, 
                                                             device, 
                                                             model.getVsimManager(), 
                                                             model.getTemplateManager(), 
                                                             model.getDefinitionManager(),
                                                             model.getDeviceManager());
                
                // Same check-and-insert under one lock as for vsims, with the entry removed after
                // showDialog returns.
                synchronized(currentlyDisplayedDevices) {
                    if (currentlyDisplayedDevices.containsKey(device) == true) {
                        logger.severe("Multiple wizard requests for device: " + device);
                        return;
                    }
                    currentlyDisplayedDevices.put(device, wizard);
                }
                
                wizard.showDialog();
                
                synchronized(currentlyDisplayedDevices) {
                    currentlyDisplayedDevices.remove(device);
                }
            } else if (type == Change.LOGOFF) {
                // Close open wizard for this device
                synchronized(currentlyDisplayedDevices) {
                    // Only LOGOFF closes the device wizard; a DELETED change is not handled here,
                    // unlike for vsims.
                    if (currentlyDisplayedDevices.containsKey(device) == true) {
                        currentlyDisplayedDevices.get(device).closeDialog();
                    }
                }
            }
        }
    }
    
    /**
     * Reacts only to the NO_DEFINITIONS_EXISTS marker, compared by reference.
     */
    private final class DefinitionListener implements ModelObjectListener {

        @Override
        public void modelObjectChanged(ModelObject modelObject, Object value, Object type) {
            // Launch definition import dialog if no definitions exist
            if (value == DefinitionManager.NO_DEFINITIONS_EXISTS) {
                // Without a site the notification is dropped, not stored; the prompt appears only
                // if the marker arrives again once a site exists.
                if (model.getSiteManager().hasSite()) {
                    launchDefinitionImportDialog();
                }
            }
        }
    }
}
