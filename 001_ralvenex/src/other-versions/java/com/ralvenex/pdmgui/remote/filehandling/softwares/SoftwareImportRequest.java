/*
 * An import request that passes a software file stream to the base class together with its size,
 * zipfileIndex and filename. Under the file node it writes the software version, and the parameter
 * version when one is given, for the software-import activity.
 */
package com.ralvenex.pdmgui.remote.filehandling.softwares;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SoftwareImportRequest extends FileImportRequest {

	/**
	 * This value is written without any check and becomes the text of the version element.
	 */
	private String softwareVersion;
	private String parameterVersion;
	
	public SoftwareImportRequest(InputStream data,long fileSize,long zipfileIndex,String filename, String softwareVersion,String parameterVersion) {
		super(data, fileSize,zipfileIndex,filename);
		this.softwareVersion = softwareVersion;
		this.parameterVersion = parameterVersion;
	}
	
	/**
	 * The version element is always appended first. A parameterversion element follows only when
	 * parameterVersion is non-null and has at least one character.
	 */
	@Override
	protected void addRequestData(Element fileNode) {
		Document doc = fileNode.getOwnerDocument();
		Element version = doc.createElement("version");
		Text version_text = doc.createTextNode(this.softwareVersion);
		version.appendChild(version_text);
		fileNode.appendChild(version);
		
		if (this.parameterVersion !=null && this.parameterVersion.length() > 0) {
			Element pversion = doc.createElement("parameterversion");
			Text pversion_text = doc.createTextNode(this.parameterVersion);
			pversion.appendChild(pversion_text);
			fileNode.appendChild(pversion);
		}
	}
	
	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SOFTWARE_IMPORT;
	}

}
