/*
 * Abstract modal base for baseline dialogs that keeps the seven managers passed in. initDialog
 * subscribes to five of them, and each change is forwarded to an abstract hook the subclass
 * implements. Definition, software, language and template changes call the matching *Updated
 * method with no detail, while baseline events reach baselineCertificateAdded only for an added
 * certificate. The two helpers read the device and vsim managers and return a 0.0 to 1.0
 * compatibility ratio. Notifications start only after initDialog has run.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.baselines.BaselineCertificate;
import com.ralvenex.pdmgui.model.baselines.BaselineManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.language.LanguageManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.model.software.SoftwareManager;
import com.ralvenex.pdmgui.model.templates.Template;
import com.ralvenex.pdmgui.model.templates.TemplateManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;

public abstract class BaselineDialog  extends PdmDialog {

	private static final long serialVersionUID = 3734837040433300058L;
	/**
	 * Held for subclasses; in this class only the definition, device and vsim managers are read,
	 * and the device and vsim managers get no listener.
	 */
	protected BaselineManager baselineManager;
	protected DefinitionManager definitionManager;
	protected DeviceManager deviceManager;
	protected VsimManager vsimManager;
	protected SoftwareManager softwareManager;
	protected LanguageManager languageManager;
	protected TemplateManager templateManager;

	public BaselineDialog(Component parent, BaselineManager baselineManager, DefinitionManager definitionManager, DeviceManager deviceManager,
			VsimManager vsimManager, SoftwareManager softwareManager, LanguageManager languageManager, TemplateManager templateManager) {
		super(parent, Translator.translate(TranslationId.BL_DLG_TITLE), true, true);
		this.baselineManager = baselineManager;
		this.definitionManager = definitionManager;
		this.deviceManager = deviceManager;
		this.vsimManager = vsimManager;
		this.softwareManager = softwareManager;
		this.languageManager = languageManager;
		this.templateManager = templateManager;
	}

	@Override
	public void initDialog() {
		super.initDialog();
		// Each listener ignores the event details and just calls its hook, so subclasses must
		// re-read the manager state themselves.
		definitionManager.addListener(new DefinitionManagerListener());
		softwareManager.addListener(new SoftwareManagerListener());
		languageManager.addListener(new LanguageManagerListener());
		templateManager.addListener(new TemplateManagerListener());
		baselineManager.addListener(new BaselineSaveCertificateteListener());
	}

	protected abstract void  definitionManagerUpdated();
	protected abstract void  softwareManagerUpdated();
	protected abstract void  languageManagerUpdated();
	protected abstract void  templateManagerUpdated();
	protected abstract void  baselineCertificateAdded(BaselineCertificate certificate);

	/**
	 * The default validation always passes; subclasses that need checks override it.
	 */
	protected boolean hasValidInput() {
		return true;
	}

	protected void doClose() {
		// Empty
	}

	private class DefinitionManagerListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject object, Object value, Object extra) {
			definitionManagerUpdated();
		}
	}

	private class SoftwareManagerListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject object, Object value, Object extra) {
			softwareManagerUpdated();
		}
	}

	private class LanguageManagerListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject object, Object value, Object extra) {
			languageManagerUpdated();
		}
	}

	private class TemplateManagerListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject object, Object value, Object extra) {
			templateManagerUpdated();
		}
	}

	private class BaselineSaveCertificateteListener implements ModelObjectListener {
		@Override
		public void modelObjectChanged(ModelObject object, Object certificate, Object eventName) {
			// Acts only when both a payload and an event name arrive; eventName must then be a
			// String and certificate a BaselineCertificate, or the casts throw ClassCastException.
			// Any other event name is ignored.
			if (certificate != null && eventName != null) {
				if (((String) eventName).equals("AddedCertificate")) {
					baselineCertificateAdded((BaselineCertificate) certificate);
				}
			}
		}
	}

	/**
	 * Returns the share of registered devices of deviceType whose compatible definition file,
	 * looked up by type and parameter version, has the translatable capability. Example: 4
	 * matching devices, 3 with a translatable definition and one with no compatible definition
	 * give 3 / 4 = 0.75.
	 */
	protected double calculateLanguageCompatibility(String deviceType) {
		Device[] devices = deviceManager.getItems();
		int numberCompatible = 0;
		int numberTotal = 0;
		for (Device currentDevice : devices) {
			if (currentDevice.getDeviceType().equals(deviceType)) {
				numberTotal+=1.0;
				DefinitionFile compatibleFile = definitionManager.getCompatibleDefinition(currentDevice.getDeviceType(), currentDevice.getParameterVersion());
				// A device with no compatible definition counts in the total but never as
				// compatible.
				if (compatibleFile != null) {
					if (compatibleFile.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable))
						numberCompatible+=1.0;
				}
			}
		}
		// No device of that type gives 0.0 instead of dividing by zero, so 0.0 means either none
		// compatible or none present.
		if (numberTotal == 0)
			return 0.0;
		return numberCompatible / (double) numberTotal;
	}

	/**
	 * Check if the template is supported by all devices where it should be used.
	 * @param template a Template object
	 * @return a double value between 0.0 and 1.0, 0.0 = not supported, 1.0 = supported by all devices,
	 * 		   values between 0.0 and 1.0 stands for the devices where supported.
	 * @see Vsim
	 */
	protected double calculateTemplateCompatibility(Template template) {
		if (template == null)
			return 0.0;
		Vsim[] vsims = vsimManager.getItems();
		int numberCompatible = 0;
		int numberTotal = 0;
		for (Vsim currentVsim : vsims) {
			// Only vsims of the template's device type are counted. Example: 5 matching vsims with
			// 2 compatible give 0.4.
			if (currentVsim.getDeviceType().equals(template.getDeviceType())) {
				numberTotal+=1;
				if (currentVsim.isCompatibleWithTemplate(template)) {
					numberCompatible+=1;
				}
			}
		}
		if (numberTotal == 0)
			return 0.0;
		// The cast to double keeps integer division from truncating every partial ratio to 0.
		return numberCompatible / (double) numberTotal;
	}

}
