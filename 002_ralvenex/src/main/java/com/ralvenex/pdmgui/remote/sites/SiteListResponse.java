/*
 * Turns a response element into a list of sites: parseXml finds the single "sites" element, makes
 * one Site from each element child by matching its siteid, sitedescription and prefix children
 * without regard to case, and getSiteList returns them as an array, so parseXml must run before
 * getSiteList.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteListResponse extends AbstractResponse {
	private ArrayList<Site> sites;

	public SiteListResponse(Element element) {
		super(element);
	}
	
	public class Site {
		public String siteId;
		public String description;
		public String prefix;
	}

	@Override
	public void parseXml(Element parent) {
		sites = new ArrayList<Site>();
		if (parent.getElementsByTagName("sites").getLength() > 0) {
			Site siteread;
			NodeList tagsites = parent.getElementsByTagName("sites");
			// getElementsByTagName searches all descendants, so zero or several "sites" elements
			// leave the list empty.
			if (tagsites.getLength() == 1) {
				Node nodesites = tagsites.item(0);
				NodeList sitelist = nodesites.getChildNodes();
				for (int i = 0; i < sitelist.getLength(); i++) {
					// Only element children become a Site; whitespace text between them is skipped.
					if (sitelist.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					NodeList site = sitelist.item(i).getChildNodes();
					siteread = new Site();
					// A field whose tag is absent stays null; a repeated tag keeps its last value.
					for (int m = 0; m < site.getLength(); m++) {
						if (site.item(m).getNodeName().equalsIgnoreCase("siteid")) {
							siteread.siteId = DomUtils.getNodeValue(site.item(m));
						}
						else if (site.item(m).getNodeName().equalsIgnoreCase("sitedescription")) {
							siteread.description = DomUtils.getNodeValue(site.item(m));
						}
						else if (site.item(m).getNodeName().equalsIgnoreCase("prefix")) {
							siteread.prefix = DomUtils.getNodeValue(site.item(m));
						}
					}
					sites.add(siteread);
				}
			}
		}
	}

	public Site[] getSiteList() {
		return sites.toArray(new Site[sites.size()]);
	}
}
