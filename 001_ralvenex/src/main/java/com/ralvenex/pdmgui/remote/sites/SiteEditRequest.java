/*
 * Describes a site change for the SITE_EDIT activity. The setters record the new id, description
 * and prefix, plus the id the site has now. dataToXml writes all four as text elements inside one
 * data element.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiteEditRequest extends AbstractRequest {
	private String _siteId;
	private String _description;
	private String _prefix;
	/**
	 * Site id before the edit, sent as siteidcurrent next to the siteid element that carries
	 * _siteId.
	 */
	private String _currentSiteId;

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.SITE_EDIT;
	}

	public void setSiteId(String siteId) {
		_siteId = siteId;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setCurrentSiteId(String currentSiteId) {
		_currentSiteId = currentSiteId;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	@Override
	protected void dataToXml(Node node) {
		Document doc = node.getOwnerDocument();

		Element dataElem = doc.createElement("data");

		Element siteIdElem = doc.createElement("siteid");
		Element siteIdCurElem = doc.createElement("siteidcurrent");
		Element descElem = doc.createElement("sitedescription");
		Element prefixElem = doc.createElement("prefix");

		siteIdElem.appendChild(doc.createTextNode(_siteId));
		descElem.appendChild(doc.createTextNode(_description));
		prefixElem.appendChild(doc.createTextNode(_prefix));
		siteIdCurElem.appendChild(doc.createTextNode(_currentSiteId));

		// Append order, not creation order, sets document order. siteidcurrent is created second
		// but ends up last, after siteid, sitedescription and prefix.
		dataElem.appendChild(siteIdElem);
		dataElem.appendChild(descElem);
		dataElem.appendChild(prefixElem);
		dataElem.appendChild(siteIdCurElem);

		node.appendChild(dataElem);
	}
}
