/*
 * Uploads a site for the SITE_IMPORT activity. setSiteId and setData store the target id and the
 * raw file bytes. dataToXml writes the id, the byte count and the bytes as Base64 text inside one
 * data element.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiteImportRequest extends AbstractRequest {
	private String _siteId;
	private byte[] _fileData;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_IMPORT;
	}

	public void setSiteId(String siteId) {
		_siteId = siteId;
	}

	public void setData(byte[] fileData) {
		_fileData = fileData;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");
		Element siteNameElem = doc.createElement("siteid");
		Element fileSizeElem = doc.createElement("filesize");
		Element fileDataElem = doc.createElement("filedata");

		siteNameElem.appendChild(doc.createTextNode(_siteId));
		// filesize is the raw length before encoding: 3000 bytes gives "3000", while the encoded
		// text is longer. setData must be called first, or _fileData.length throws
		// NullPointerException.
		fileSizeElem.appendChild(doc.createTextNode(Integer.toString(_fileData.length)));
		fileDataElem.appendChild(doc.createTextNode(Base64.encodeBytes(_fileData, 10)));

		dataElem.appendChild(siteNameElem);
		dataElem.appendChild(fileSizeElem);
		dataElem.appendChild(fileDataElem);

		node.appendChild(dataElem);
	}
}
