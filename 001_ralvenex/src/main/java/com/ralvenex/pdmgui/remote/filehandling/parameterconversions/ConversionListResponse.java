/*
 * Parses a conversion list response into a vector of records. Each record holds a device type and
 * a from/to parameter version pair. The values are read with XPath from every parameterconversion
 * element in the response.
 */
package com.ralvenex.pdmgui.remote.filehandling.parameterconversions;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConversionListResponse extends AbstractResponse {

	/**
	 * This is a non-static inner class, so each record keeps a reference to the response that
	 * created it.
	 */
	public class Conversion {
		public String deviceType; 
		public int parameterVersionFrom;
		public int parameterVersionTo; 
	}

	private Vector<Conversion> conversions;

	public ConversionListResponse(Element xmlResponse) {
		super(xmlResponse);
	}

	@Override
	public void parseXml(Element xmlResponse) {
		// The vector is recreated on each parse, so a repeated call replaces the earlier list
		// instead of adding to it.
		this.conversions = new Vector<Conversion>();

		XPath xPath =  XPathFactory.newInstance().newXPath();

		try {
			// The leading // matches parameterconversion elements at any depth, not only direct
			// children.
			NodeList list = (NodeList) xPath.evaluate("//parameterconversion", xmlResponse, XPathConstants.NODESET);
			for (int i=0;i<list.getLength() ;i++ ) {
				Node conversion = list.item(i);

				Conversion d = new Conversion();
				d.deviceType = xPath.evaluate("devicetype/text()", conversion);
				// A missing or non-numeric version, such as "v2", throws NumberFormatException.
				// The whole entry is then skipped and the loop moves on to the next one.
				try {
				d.parameterVersionFrom = Integer.valueOf(xPath.evaluate("parameterversionfrom/text()", conversion));
				d.parameterVersionTo =  Integer.valueOf(xPath.evaluate("parameterversionto/text()", conversion));
				} catch (java.lang.NumberFormatException e) {
					// do not add to list
					continue;
				}

				this.conversions.add(d);
			}
		} catch (XPathExpressionException e) {
			// An XPath failure is rethrown unchecked, and the vector keeps whatever entries were
			// added before the failure.
			throw new RuntimeException(e);
		} 		
	}

	public Vector<Conversion> getConversionList() {
		return conversions;
	}
}
