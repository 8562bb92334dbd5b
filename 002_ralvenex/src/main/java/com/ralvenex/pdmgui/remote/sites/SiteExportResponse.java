package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.filehandling.FileExportResponse;
import com.ralvenex.util.Base64;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * response for export site xml document
 */
public class SiteExportResponse extends FileExportResponse {

	/**
	 * identifier of the requested Site
	 */
	private String siteId;

	/**
	 * the config document as byte array
	 */
	private byte[] siteData;

	public SiteExportResponse(Element src) {
		super(src);
	}

	public String getSiteId() {
		return siteId;
	}

	/**
	 * Returns null until parseData has found a sitedata element.
	 */
	public byte[] getFileData() {
		return siteData;
	}

	/**
	 * Parsing site specific data, located in the data element in the XML
	 * response.
	 * 
	 * @param node
	 *            the data element node.
	 */
	@Override
	public void parseData(Node node) {
		Node siteIdNode = DomUtils.getFirstChildElementByName(
				node, "siteid");
		Node siteDataNode = DomUtils.getFirstChildElementByName(
				node, "sitedata");

		if (siteIdNode != null) {
			siteId = siteIdNode.getTextContent();
		}
		if (siteDataNode != null) {
			// sitedata is Base64 text holding the site document bytes.
			siteData = Base64.decode(siteDataNode.getTextContent());
		}
	}

}
