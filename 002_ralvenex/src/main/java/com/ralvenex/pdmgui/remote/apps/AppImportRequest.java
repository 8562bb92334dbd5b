/*
 * Extends the file import request with application metadata. The constructor passes the file and
 * parent id to the superclass and stores package name, presentation name, version, type and icon
 * bytes. addRequestData later writes these as child elements of the request's data node.
 */
package com.ralvenex.pdmgui.remote.apps;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.FileData;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;
import com.ralvenex.util.Base64;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppImportRequest extends FileImportRequest
{
	private String packageName;
	private String presentationName;
	private String version;
	private String type;
	private byte[] icondata;

	/**
	 * Constructor
	 * @param file file data
	 * @param packageName package name
	 * @param presentationName presentation name
	 * 
	 */
	public AppImportRequest(FileData file, String parentId, String packageName, String presentationName, String version, String type, byte[] icondata)
	{
		super(file, parentId);
		this.packageName = packageName;
		this.presentationName = presentationName;
		this.version = version;
		this.type = type;
		this.icondata = icondata;
	}

	@Override
	protected void addRequestData(Element dataNode)
	{
		Document doc = dataNode.getOwnerDocument();
		DomUtils.createElement(doc, dataNode, "packagename", packageName);
		// The presentation name goes under the tag presname, not presentationname, so the
		// server-side tag must match this spelling.
		DomUtils.createElement(doc, dataNode, "presname", presentationName);
		DomUtils.createElement(doc, dataNode, "version", version);
		DomUtils.createElement(doc, dataNode, "type", type);
		// The icondata element is written only when icon bytes are present. Its content is the
		// bytes as Base64 text, with the option value 8 passed to Base64.encodeBytes.
		if(icondata != null)
		{
			DomUtils.createElement(doc, dataNode, "icondata", Base64.encodeBytes(icondata, 8));
		}
	}	
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.APP_IMPORT;
	}
}
