/*
 * Opens modal dialogs when the model's login, vsim and device managers report changes. The
 * constructor registers one listener with each manager. The login listener reads a LoginStatus
 * from the value argument, while the vsim and device listeners read the object from value and its
 * Change kind from old. The vsim and device listeners keep maps of the dialogs now showing, so a
 * repeated request for the same object is logged and dropped, and a later LOGOFF notice (or
 * DELETED, for vsims) can close the open dialog. Every dialog gets owner as its parent, and
 * loginDialogEnabled gates only the login dialog.
 */
package com.ralvenex.pdmgui.presentation;

import com.ralvenex.pdmgui.model.Change;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.loginhandling.LoginManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.presentation.devices.DeviceWizard;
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

public class PopupLauncher {
    private final static Logger logger = Logger.getLogger(PopupLauncher.class.getName());

    private Model model;
    private Component owner;
    private boolean loginDialogEnabled;
    
    /**
     * Each field doubles as an "already showing" flag, so at most one reconnect dialog and one
     * login dialog exist at a time. loginDialog is non-null only while its showDialog call runs,
     * so a second PASSWORD_FAIL during that call opens nothing.
     */
    private class LoginListener implements ModelObjectListener {
        private NoConnectionDialog noConnectionDialog;
        private LoginDialog loginDialog;

        @Override
        public void modelObjectChanged(ModelObject source, Object value, Object old) {
            if (value instanceof LoginManager.LoginStatus) {
                LoginManager.LoginStatus loginStatus = (LoginManager.LoginStatus)value;
                switch (loginStatus) {
                // Any reconnect dialog is closed first, then credentials are asked for only if no
                // login dialog is open and enableLoginDialog has not switched them off.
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
                // Unlike the login dialog, the reconnect dialog stays in the field after
                // showDialog, so repeated errors do not stack dialogs and a later PASSWORD_FAIL or
                // LOGGED_IN can close it. If SHOW_RECONNECT_DIALOG is unset, the field stays null
                // and each later error checks the setting again.
                case COMMUNICATION_ERROR:
                    if (noConnectionDialog == null) {
                        if (Config.isSet(SystemSetting.SHOW_RECONNECT_DIALOG)) { 
                            noConnectionDialog = new NoConnectionDialog(owner);
                            noConnectionDialog.showDialog();
                        }
                    }
                    break;
                case LOGGED_IN:
                    if (noConnectionDialog != null) {
                        noConnectionDialog.closeDialog();
                        noConnectionDialog = null;
                    }
                    // After a successful login with no site defined, a site dialog is opened with
                    // a translated default value.
                    if (!model.getSiteManager().hasSite()) {
                        EditCreateSiteDialog siteDialog = new EditCreateSiteDialog(owner, model.getSiteManager(),Translator.translate(TranslationId.POPUP_NEW_SITE_DEFAULT_VALUE), true);
                        siteDialog.showDialog();
                    }
                    break;
                default:
                    // ignore other login status
                    break;
                }                
            }
        }
    }

    /**
     * The maps are keyed by vsim. Every access runs inside synchronized on the map, so the
     * check-then-put here and the closing branch below see a consistent map.
     */
    private final class VsimListener implements ModelObjectListener {
        private Map<Vsim, VsimWizard> currentlyDisplayedVsimWizards = new HashMap<Vsim, VsimWizard>();
        private Map<Vsim, ConflictDialog> currentlyDisplayedConflicts = new HashMap<Vsim, ConflictDialog>();

        @Override
        public void modelObjectChanged(ModelObject source, Object value, Object old) {
            // Wizards need both the SHOW_ONLINE_WIZARD setting and AutomaticVSimSave reported as
            // disabled. Conflict handling and closing do not depend on this flag.
            boolean popup = Config.isSet(SystemSetting.SHOW_ONLINE_WIZARD) 
                    && model.getSettingManager().isDisabled("AutomaticVSimSave");
            
            if (!(value instanceof Vsim)) { return; }
            Vsim vsim = (Vsim)value;
            if (popup && (old == Change.NEW)) {
                // The wizard is built before the duplicate check, so a duplicate request builds a
                // wizard and then discards it without showing it.
                VsimWizard wizard = new VsimWizard(owner, vsim, model.getVsimManager(), model.getTemplateManager(), model.getDefinitionManager(), model.getPackageManager());
                synchronized(currentlyDisplayedVsimWizards) {
                    if (currentlyDisplayedVsimWizards.containsKey(vsim)) {
                        logger.severe("Multiple popup requests for vsim: " + vsim);
                        return;
                    }
                    currentlyDisplayedVsimWizards.put(vsim, wizard);
                }
                // The dialog is shown outside the lock, so the LOGOFF/DELETED branch can take the
                // lock and close it meanwhile. The entry is removed once showDialog returns.
                wizard.showDialog();
                synchronized(currentlyDisplayedVsimWizards) {
                    currentlyDisplayedVsimWizards.remove(vsim);
                }
            } else if (old == Change.CONFLICT) {
                ConflictDialog.Result answer = ConflictDialog.Result.CANCEL;
                // A fresh dialog is shown for as long as the answer is CANCEL. PDM ties the vsim
                // to its own device id, DEVICE refreshes the database from the vsim, and any other
                // answer ends the loop.
                while (answer == ConflictDialog.Result.CANCEL) {
                    ConflictDialog dialog = new ConflictDialog(owner, vsim);
                    synchronized (currentlyDisplayedConflicts) {
                        if (currentlyDisplayedConflicts.containsKey(vsim)) {
                            logger.severe("Multiple conflict requests for vsim: " + vsim);
                            return;
                        }
                        currentlyDisplayedConflicts.put(vsim, dialog);
                    }
                    dialog.showDialog();
                    synchronized (currentlyDisplayedConflicts) {
                        currentlyDisplayedConflicts.remove(vsim);
                    }
                    answer = dialog.getValue();
                    switch (answer) {
                    case PDM: 
                        model.getVsimManager().associateVsimWithDevice(vsim, vsim.getDeviceId());
                        break;
                    case DEVICE: 
                        model.getVsimManager().refreshDatabase(vsim);
                        break;
                    case CANCEL:
                        break;
                    default:
                        break;
                    }
                    if (answer != ConflictDialog.Result.CANCEL) return;
                }
            } else if (old == Change.LOGOFF || old == Change.DELETED) {
                // For a conflict dialog, the value is set to CLOSE before the dialog is hidden.
                // The pending showDialog then returns, getValue yields CLOSE, no switch case acts
                // on it, and the loop stops instead of reopening.
                synchronized (currentlyDisplayedVsimWizards) {
                    if (currentlyDisplayedVsimWizards.containsKey(vsim))
                        currentlyDisplayedVsimWizards.get(vsim).closeDialog();
                }
                synchronized (currentlyDisplayedConflicts) {
                    if (currentlyDisplayedConflicts.containsKey(vsim)) {
                        currentlyDisplayedConflicts.get(vsim).setValue(ConflictDialog.Result.CLOSE);
                        currentlyDisplayedConflicts.get(vsim).setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * JOptionPane wrapper asking how to resolve a parameter conflict of a vsim
     */
	static class ConflictDialog extends JOptionPane {
		/**
		 * The value starts at CANCEL. Each button sets the value to PDM or DEVICE, and a value
		 * change is what makes JOptionPane close the dialog made by createDialog.
		 */
		private static final long serialVersionUID = 7125464791658024152L;

		public static enum Result {PDM, DEVICE, CANCEL, CLOSE};
		
		private JDialog dialog;
		
		ConflictDialog(Component parentComponent, Vsim vsim) {
			super();
			
			setValue(Result.CANCEL);
			
			JButton pdmButton = new JButton("PDM");
			pdmButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
			pdmButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ConflictDialog.this.setValue(Result.PDM);
				}
			});
			
			JButton deviceButton = new JButton("Device");
			deviceButton.setSize(PdmDialog.DEFAULT_BUTTON_DIMENSIONS);
			deviceButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ConflictDialog.this.setValue(Result.DEVICE);
				}
			});
			
			setOptions(new Object[] {pdmButton, deviceButton});
			setInitialSelectionValue(Result.CANCEL);
			
			setMessageType(JOptionPane.QUESTION_MESSAGE);
			
			setMessage(
					Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_MSG_1) +
					vsim.getCallNo() +
					Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_MSG_2)
					);
			
			// The modal dialog is built once here. showDialog only makes it visible and blocks
			// until the value changes or the dialog is hidden.
			dialog = createDialog(parentComponent, 
				Translator.translate(TranslationId.POPUP_PARAMETER_CONFLICT_HDR)
				);
		}
		
		public void showDialog() {
			dialog.setVisible(true);
		}
		
		/**
		 * A null or Integer value, which JOptionPane may leave when the window is closed without a
		 * button, is read as CANCEL, so the caller's loop shows the dialog again.
		 */
		@Override
		public Result getValue() {
			if (super.getValue() == null)
				return Result.CANCEL;
			if (super.getValue() instanceof Integer) 
				return Result.CANCEL;
			return (Result)super.getValue();
		}
	}
	
    /**
     * Unlike the vsim listener, the setting is checked first, and no DELETED handling exists. Map
     * access follows the same lock-on-map pattern.
     */
    private final class DeviceListener implements ModelObjectListener {
        private Map<Device, DeviceWizard> currentlyDisplayedDevices = new HashMap<Device, DeviceWizard>();
        @Override
        public void modelObjectChanged(ModelObject source, Object value, Object old) {
            if (!Config.isSet(SystemSetting.SHOW_ONLINE_WIZARD)) return;
            if (! (value instanceof Device)) return;
            Device device = (Device)value;
            // no wizard for devices whose id equals their software version
            if (device.getDeviceId().equals(device.getSoftwareVersion())) return;
            // Example: a device reported NEW or LOGIN with call number "" gets a wizard. The same
            // device with a non-empty call number gets none.
            if ((old == Change.NEW && device.getCallNo().isEmpty())
                    || (old == Change.LOGIN && device.getCallNo().isEmpty())) {
                DeviceWizard wizard = new DeviceWizard(owner, device, model.getVsimManager(), model.getTemplateManager(), model.getDefinitionManager(), model.getDeviceManager());
                synchronized (currentlyDisplayedDevices) {
                    if (currentlyDisplayedDevices.containsKey(device)) {
                        logger.severe("Multiple wizard requests for device: " + device);
                        return;
                    }
                    currentlyDisplayedDevices.put(device, wizard);
                }
                // The wizard is shown outside the lock so that LOGOFF can close it. The entry is
                // dropped after showDialog returns.
                wizard.showDialog();
                synchronized (currentlyDisplayedDevices) {
                    currentlyDisplayedDevices.remove(device);
                }
            } else if (old == Change.LOGOFF) {
                synchronized (currentlyDisplayedDevices) {
                    if (currentlyDisplayedDevices.containsKey(device))
                        currentlyDisplayedDevices.get(device).closeDialog();
                }
            }
        }
    }

    /**
     * The login dialog starts enabled. The three listeners are registered here, and this class
     * offers no way to unregister them.
     */
    public PopupLauncher(Model model, Component owner) {
        this.model = model;
        this.owner = owner;
        this.loginDialogEnabled = true;
        model.getLoginManager().addListener(new LoginListener());
        model.getVsimManager().addListener(new VsimListener());
        model.getDeviceManager().addListener(new DeviceListener());
    }   
    
    /**
     * This only affects later PASSWORD_FAIL notices. A login dialog already showing is not closed.
     */
    public void enableLoginDialog(boolean enabled) {
        loginDialogEnabled = enabled;
    }
}
