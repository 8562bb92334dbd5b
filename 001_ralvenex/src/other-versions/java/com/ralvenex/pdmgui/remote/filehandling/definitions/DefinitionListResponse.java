/*
 * Turns a definition list reply into Definition records using XPath. For each definition element
 * it reads version, device type, parameter version, file name, a numeric device id format, product
 * and variant. It also builds a capabilities map, a license option map and the idformat bounds.
 * The list is recreated on each parseXml call and getDefinitionList returns that same Vector.
 * XPath string evaluation yields "" when a path matches nothing, so absent text fields become
 * empty strings rather than null.
 */
package com.ralvenex.pdmgui.remote.filehandling.definitions;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import java.util.HashMap;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefinitionListResponse extends AbstractResponse {

	private Vector<Definition> definitions;

	public class Definition {

		public String version;

		public String deviceType;

		public String parameterVersion;

		public String filename;

		public String variant;

		public String product;

		public int deviceIdFormat;
		
		/**
		 * Keyed by capability element name; each value maps that element's attribute names to
		 * their values and is empty when the element has no attributes.
		 */
		public HashMap<String, HashMap<String, String>> capabilities;
		
		/**
		 * Maps each license option's name attribute to its description text.
		 */
		public HashMap<String, String> licenseOptions;

		public CallIdFormat callIdFormat;

		/**
		 * Raw attribute strings of the idformat element: overall min and max, plus type, min and
		 * max of its prefix and body children, each "" when absent.
		 */
		public class CallIdFormat {

			public String minValue;
			public String maxValue;
			public String prefixDataType;
			public String prefixMinValue;
			public String prefixMaxValue;
			public String bodyDataType;
			public String bodyMinValue;
			public String bodyMaxValue;

		}
	}

	public DefinitionListResponse(Element parent) {
		super(parent);
	}

	@Override
	public void parseXml(Element parent) {
		definitions = new Vector<Definition>();
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// A path starting with // is evaluated from the document root. It therefore selects
			// every definition element in parent's owner document, not only those below parent.
			NodeList children = (NodeList) xpath.evaluate("//definition", parent, XPathConstants.NODESET);
			for (int i = 0; i < children.getLength(); i++) {
				Node child = (Node) children.item(i);
				Definition definition = new Definition();
				definition.version = xpath.evaluate("version/text()", child);
				definition.deviceType = xpath.evaluate("devicetype/text()", child);
				definition.parameterVersion = xpath.evaluate("parameterversion/text()", child);
				definition.filename = xpath.evaluate("filename/text()", child);

				try {
					// A missing or non-numeric attribute throws NumberFormatException and falls
					// back to 0. For example, deviceIdType="2" gives 2, while an absent attribute
					// evaluates to "" and gives 0.
					definition.deviceIdFormat = Integer.valueOf(xpath.evaluate("deviceinformation/@deviceIdType", child));
				} catch (NumberFormatException e) {
					definition.deviceIdFormat = 0;
				}

				definition.product = xpath.evaluate("deviceinformation/product/text()", child);
				definition.variant = xpath.evaluate("deviceinformation/variant/text()", child);

				definition.capabilities = new HashMap<String, HashMap<String, String>>();
				NodeList capabilityList = (NodeList) xpath.evaluate("capabilities/*", child, XPathConstants.NODESET);
				for (int j = 0; j < capabilityList.getLength(); j++) {
					Node capability = (Node) capabilityList.item(j);
					if(capability.getNodeType() == Node.ELEMENT_NODE){
						HashMap<String,String> capabilityMap = new HashMap<String,String>();
						if(capability.hasAttributes()){
							NamedNodeMap attributes = capability.getAttributes();
							for(int k = 0; k < attributes.getLength(); k++){
								Node attribute = attributes.item(k);
								capabilityMap.put(attribute.getNodeName(), attribute.getNodeValue());
							}
						}
						// A repeated capability name replaces the earlier entry, so only the
						// attributes of the last one survive.
						definition.capabilities.put(capability.getNodeName(), capabilityMap);
					}
				}
				definition.licenseOptions = new HashMap<String, String>();
				NodeList licenseOptionList = (NodeList) xpath.evaluate("licenseoptions/*", child, XPathConstants.NODESET);
				for (int j = 0; j < licenseOptionList.getLength(); j++) {
					Node licenseOption = (Node) licenseOptionList.item(j);
					// A missing name attribute gives the key "", and duplicate names keep only the
					// last description.
					String licenseKey = xpath.evaluate("@name", licenseOption);
					String licenseValue = xpath.evaluate("description/text()", licenseOption);
					definition.licenseOptions.put(licenseKey, licenseValue);			
				}

				// CallIdFormat is an inner class of Definition, so it has to be created through
				// this definition instance.
				definition.callIdFormat = definition.new CallIdFormat();
				definition.callIdFormat.minValue = xpath.evaluate("idformat/@min", child);
				definition.callIdFormat.maxValue = xpath.evaluate("idformat/@max", child);
				definition.callIdFormat.prefixDataType = xpath.evaluate("idformat/prefix/@type", child);
				definition.callIdFormat.prefixMinValue = xpath.evaluate("idformat/prefix/@min", child);
				definition.callIdFormat.prefixMaxValue = xpath.evaluate("idformat/prefix/@max", child);
				definition.callIdFormat.bodyDataType = xpath.evaluate("idformat/body/@type", child);
				definition.callIdFormat.bodyMinValue = xpath.evaluate("idformat/body/@min", child);
				definition.callIdFormat.bodyMaxValue = xpath.evaluate("idformat/body/@max", child);


				definitions.add(definition);
			}
		} catch (XPathExpressionException e) {
			// Wrapped unchecked so parseXml keeps its inherited signature. definitions then holds
			// only the entries added before the failure.
			throw new RuntimeException(e);
		}
	}

	public Vector<Definition> getDefinitionList() {
		return definitions;
	}

}
