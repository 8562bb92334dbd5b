/*
 * Builds a certificate import request for the VSIM_SAVE_CERTIFICATE activity. The file bytes go to
 * the file-import parent constructor. addRequestData adds a portable element whose callno,
 * devicetype and symbolic_name children hold the three constructor strings as text.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.filehandling.FileImportRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsimSaveCertificateRequest extends FileImportRequest
{
	private final String vsimId;
	private final String deviceType;
	private final String symbolicName;

	/**
	 * All three identifying strings are fixed at construction. The byte array is handed straight
	 * to the parent constructor.
	 */
	public VsimSaveCertificateRequest(String vsimId, String deviceType, String symbolicName, byte[] csvFile)
	{
		super(csvFile);
		this.vsimId = vsimId;
		this.deviceType = deviceType;
		this.symbolicName = symbolicName;
	}

	@Override
	protected void addRequestData(Element data)
	{
		Document document = data.getOwnerDocument();

		Element portable = document.createElement("portable");
		Element callno = document.createElement("callno");
		Element devicetype = document.createElement("devicetype");
		Element symbolicNameElm = document.createElement("symbolic_name");
	
		// Each value is written as a text node, so characters such as < are escaped when the DOM
		// is serialized instead of forming markup.
		callno.appendChild(document.createTextNode(this.vsimId));
		devicetype.appendChild(document.createTextNode(this.deviceType));
		symbolicNameElm.appendChild(document.createTextNode(this.symbolicName));

		portable.appendChild(callno);
		portable.appendChild(devicetype);
		portable.appendChild(symbolicNameElm);

		data.appendChild(portable);
	}
	
	@Override
	protected ActivityConstants getActivityId()
	{
		return ActivityConstants.VSIM_SAVE_CERTIFICATE;
	}
}
