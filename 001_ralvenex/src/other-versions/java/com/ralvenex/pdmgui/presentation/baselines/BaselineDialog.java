/*
 * Holds shared state and helpers for baseline dialogs. The constructor stores the managers and
 * registers a listener on each of the definition, software, language and template managers. Each
 * listener forwards change events to the matching abstract hook that subclasses implement. Two
 * helpers compute compatibility ratios between 0 and 1, one for a device type against known
 * devices and one for a template against known vsims. Closing needs no cleanup, and input is
 * always reported as valid.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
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

public abstract class BaselineDialog extends PdmDialog {

	private static final long serialVersionUID = 3734837040433300058L;
	
	protected BaselineManager baselineManager;
	protected DefinitionManager definitionManager;
	protected DeviceManager deviceManager;
	protected VsimManager vsimManager;
	protected SoftwareManager softwareManager;
	protected LanguageManager languageManager;
	protected TemplateManager templateManager;
	
	public BaselineDialog(Component parent, 
			BaselineManager baselineManager,
			DefinitionManager definitionManager,
			DeviceManager deviceManager,
			VsimManager vsimManager,
			SoftwareManager softwareManager,
			LanguageManager languageManager,
			TemplateManager templateManager
	) {
		super(parent, Translator.translate(TranslationId.BL_DLG_TITLE), true);
		
		this.baselineManager = baselineManager;
		this.definitionManager = definitionManager;
		this.deviceManager = deviceManager;
		this.vsimManager = vsimManager;
		this.softwareManager = softwareManager;
		this.languageManager = languageManager;
		this.templateManager = templateManager;
		
		// Registering here gives every subclass its hooks without extra wiring. A hook can run
		// whenever one of these managers notifies its listeners.
		definitionManager.addListener(new DefinitionManagerListener());
		softwareManager.addListener(new SoftwareManagerListener());
		languageManager.addListener(new LanguageManagerListener());
		templateManager.addListener(new TemplateManagerListener());
	}

	protected abstract void definitionManagerUpdated();
	protected abstract void softwareManagerUpdated();
	protected abstract void languageManagerUpdated();
	protected abstract void templateManagerUpdated();
	
	/**
	 * Returns the share of devices of the given type that have a compatible definition with the
	 * translatable capability. Devices without a compatible definition count toward the total but
	 * not as compatible. Example: three devices of the type, two of them with translatable
	 * definitions, give 2/3, about 0.67.
	 */
	protected double calculateLanguageCompatibility(String deviceType) {
		Device[] devices = deviceManager.getItems();
		
		// The counters are doubles so that the final division gives a fraction instead of integer
		// 0 or 1.
		double compatible = 0;
		double total = 0;
		for(Device d : devices) {
			if(!d.getDeviceType().equals(deviceType)) {
				continue;
			}
			total += 1;
			DefinitionFile definition = definitionManager.getCompatibleDefinition(d.getDeviceType(), d.getParameterVersion());
			if(definition == null) {
				continue;
			}
			if(!(definition.hasCapability(DefinitionCapability.DefinitionCapabilityType.translatable))) {
				continue;
			}
			
			compatible += 1;
		}

		// If no device has the type, the result is 0 instead of a division by zero.
		if(total == 0) {
			return 0;
		}
		
		return compatible / total;
	}

	/**
	 * Returns the share of vsims with the template's device type that report compatibility with
	 * the template. A null template or no matching vsims gives 0. Example: four matching vsims
	 * with one compatible give 0.25.
	 */
	protected double calculateTemplateCompatibility(Template template) {
		if(template == null) {
			return 0;
		}
		
		Vsim[] vsims = vsimManager.getItems();
		
		double compatible = 0;
		double total = 0;
		for(Vsim vsim : vsims) {
			if(!vsim.getDeviceType().equals(template.getDeviceType())) {
				continue;
			}
			total += 1;
			
			if(vsim.isCompatibleWithTemplate(template)) {
				compatible += 1;
			}
		}
		
		if(total == 0) {
			return 0;
		}
		
		return compatible / total;
	}
	
	@Override
	protected void doClose() {
		// nothing to do
	}

	@Override
	protected boolean hasValidInput() {
		return true;
	}
	
	/**
	 * Each listener ignores the event arguments and only calls its hook.
	 */
	private class DefinitionManagerListener implements ModelObjectListener {
		public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
			definitionManagerUpdated();
		}
	}
	
	private class SoftwareManagerListener implements ModelObjectListener {
		public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
			softwareManagerUpdated();
		}
	}
	
	private class LanguageManagerListener implements ModelObjectListener {
		public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
			languageManagerUpdated();
		}
	}
	
	private class TemplateManagerListener implements ModelObjectListener {
		public void modelObjectChanged(ModelObject affectedObject, Object eventData, Object eventMetaData) {
			templateManagerUpdated();
		}
	}

}
