/*
 * Turns a list reply into Site records. parseXml needs exactly one sites element and builds a Site
 * from each of its child nodes by matching grandchildren named siteid, sitedescription and prefix.
 * getSiteList returns the results as an array.
 */
package com.ralvenex.pdmgui.remote.sites;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiteListResponse extends AbstractResponse {
	public class Site {
		public String siteId;
		public String description;
		public String prefix;
	};

	private ArrayList<Site> _sites;

	public SiteListResponse(Element responseElement) {
		super(responseElement);
	}

	@Override
	public void parseXml(Element xmlDataElem) {
		_sites = new ArrayList<Site>();

		if (xmlDataElem.getElementsByTagName("sites").getLength() > 0) {
			NodeList sitesNodes =  xmlDataElem.getElementsByTagName("sites");

			// With several sites elements, none is read and the list stays empty.
			if (sitesNodes.getLength() == 1) {
				NodeList siteNodes = sitesNodes.item(0).getChildNodes();

				// One Site is added per child node of any type, tag names match without regard to
				// case, and a missing field stays null. For example, two site children with three
				// fields each give a two-entry array.
				for (int i = 0; i < siteNodes.getLength(); ++i) {
					NodeList siteNode = siteNodes.item(i).getChildNodes();

					Site site = new Site();

					for (int j = 0; j < siteNode.getLength(); ++j) {
						if (siteNode.item(j).getNodeName().equalsIgnoreCase("siteid"))
							site.siteId = DomUtils.getNodeValue(siteNode.item(j));
						else if (siteNode.item(j).getNodeName().equalsIgnoreCase("sitedescription"))
							site.description = DomUtils.getNodeValue(siteNode.item(j));
						else if (siteNode.item(j).getNodeName().equalsIgnoreCase("prefix"))
							site.prefix = DomUtils.getNodeValue(siteNode.item(j));
					}

					_sites.add(site);
				}
			}
		}
	}

	public Site[] getSiteList() {
		// The array is sized to the list, so an empty list yields a zero-length array.
		return _sites.toArray(new Site[_sites.size()]);
	}
}
