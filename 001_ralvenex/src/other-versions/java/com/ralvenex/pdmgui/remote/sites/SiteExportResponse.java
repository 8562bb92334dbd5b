/*
 * Reads an export reply. parseXml keeps the text of the first siteid element and Base64-decodes
 * the first sitedata element into bytes, which getSiteId and getFileData then return.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiteExportResponse extends AbstractResponse {
	private byte[] _fileData;
	private String _siteId;

	public SiteExportResponse(Element responseElement) {
		super(responseElement);
	}

	public byte[] getFileData() {
		return _fileData;
	}

	public String getSiteId() {
		return _siteId;
	}

	@Override
	public void parseXml(Element xmlDataElem) {
		NodeList siteIdNodes = xmlDataElem.getElementsByTagName("siteid");
		NodeList siteFileNodes = xmlDataElem.getElementsByTagName("sitedata");

		if (siteIdNodes.getLength() > 0)
			_siteId = siteIdNodes.item(0).getTextContent();

		// A field whose element is absent keeps its previous value, which is null unless an
		// earlier parse set it.
		if (siteFileNodes.getLength() > 0) {
			_fileData = Base64.decode(
					xmlDataElem.getElementsByTagName("sitedata")
							.item(0).getTextContent());
		}
	}
}
