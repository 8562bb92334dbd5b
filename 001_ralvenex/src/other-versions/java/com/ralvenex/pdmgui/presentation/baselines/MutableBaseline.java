/*
 * An editable copy of a Baseline's four fields, with setters for software, language and template
 * while the device type stays fixed. getBaseline builds a new Baseline from the current values.
 * The has methods treat null and empty strings alike as unset. equals compares device type only.
 */
package com.ralvenex.pdmgui.presentation.baselines;

import com.ralvenex.pdmgui.model.baselines.Baseline;

public class MutableBaseline {
	
	private String deviceType;
	private String softwareFilename;
	private String languageFilename;
	private String templateName;
	
	public MutableBaseline(Baseline baseline){
		this.deviceType = baseline.getDeviceType();
		this.softwareFilename = baseline.getSoftwareFile();
		this.languageFilename = baseline.getLanguageFile();
		this.templateName = baseline.getTemplateName();
	}
	public String getDeviceType(){
		return this.deviceType;
	}
	
	public boolean hasSoftware(){
		return this.softwareFilename!=null&&!this.softwareFilename.isEmpty();
	}
	public boolean hasLanguage(){
		return this.languageFilename!=null&&!this.languageFilename.isEmpty();
	}
	public boolean hasTemplate(){
		return this.templateName!=null&&!this.templateName.isEmpty();
	}
	
	public String getSoftware(){
		return this.softwareFilename;
	}
	public String getLanguageFilename(){
		return this.languageFilename;
	}
	public String getTemplateName(){
		return this.templateName;
	}

	public void setSoftware(String softwareFilename){
		this.softwareFilename = softwareFilename;
	}
	public void setLanguage(String languageFilename){
		this.languageFilename = languageFilename;
	}
	public void setTemplate(String templateName){
		this.templateName = templateName;
	}
	
	public Baseline getBaseline(){
		return new Baseline(this.deviceType, this.softwareFilename, this.languageFilename, this.templateName);
	}
	
	/**
	 * Takes a MutableBaseline parameter, so it overloads rather than overrides Object.equals.
	 */
	public boolean equals(MutableBaseline baseline){
		return this.deviceType.equals(baseline.deviceType);
	}
	
}
