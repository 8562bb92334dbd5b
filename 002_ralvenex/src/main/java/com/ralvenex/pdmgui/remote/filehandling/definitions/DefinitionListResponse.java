/*
 * Turns a response that lists device definitions into Definition objects, one for each definition
 * element found anywhere in the response's document. parseXml reads each element's basic fields,
 * device information, capabilities, license options, call id format and download targets through
 * XPath queries. It stores the results in a vector that getDefinitionList returns. A query that
 * finds nothing yields an empty string rather than null, so absent values show up as empty
 * strings.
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

/**
 * Response from PDM containing a list of definitions.
 * 
 * 
 */
public class DefinitionListResponse extends AbstractResponse {

	/**
	 * One parsed definition: each String field is empty, not null, when its XML node is missing,
	 * and each map is empty when its parent element has no children.
	 */
	public class Definition {
		/**
		 * Limits read from the idformat element's attributes and from its prefix and body
		 * children, kept as raw strings with no numeric check.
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
		/**
		 * suffixes holds the text of each suffix child in document order; a target with no suffix
		 * children gets a zero-length array.
		 */
		public class DownloadTarget {
			public String name;
			public String description;
			public String[] suffixes;
		}

		public String deviceType;
		public String version;
		public String parameterVersion;
		public String filename;
		/**
		 * Maps each capability element's name to its own map of attribute name to attribute value.
		 */
		public HashMap<String, HashMap<String, String>> capabilities;
		public HashMap<String, String> licenseOptions;
		public CallIdFormat callIdFormat;
		public HashMap<String, DownloadTarget> downloadTargets;
		/**
		 * Zero when the deviceIdType attribute is absent or is not an integer.
		 */
		public int deviceIdFormat;
		public String product;
		public String variant;
	}

	/**
	 * List of definitions
	 */
	private Vector<Definition> definitions;

	/**
	 * Constructor.
	 * 
	 * @param responseXmlElement
	 *            the response document
	 */
	public DefinitionListResponse(final Element responseXmlElement) {
		super(responseXmlElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvenex.pdmgui.remote.AbstractResponse#parseXml()
	 */
	@Override
	public void parseXml(final Element responseXmlElement) {
		// A new vector on each call, so parsing again replaces the earlier list instead of
		// appending to it.
		definitions = new Vector<>();
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {
		    // The leading // searches the whole document that owns responseXmlElement, not only
		    // that element's subtree.
		    NodeList defNodes = (NodeList) xpath
		            .evaluate("//definition", responseXmlElement, XPathConstants.NODESET);
		    for (int i = 0; i < defNodes.getLength(); i++) {
		        Node defNode = defNodes.item(i);
		        Definition def = new Definition();
		        
		        def.version = xpath.evaluate("version/text()",defNode);
		        def.deviceType = xpath.evaluate("devicetype/text()",defNode);
		        def.parameterVersion = xpath.evaluate("parameterversion/text()",defNode);
		        def.filename = xpath.evaluate("filename/text()",defNode);
		        try {
		        	// Example: deviceIdType="3" gives 3, while a missing attribute evaluates to
		        	// "", which Integer.valueOf rejects, so the catch below sets 0.
		        	def.deviceIdFormat = Integer.valueOf(xpath.evaluate("deviceinformation/@deviceIdType", defNode)).intValue();
		        } catch (NumberFormatException ex) {
		        	def.deviceIdFormat = 0;
		        }
		        def.product = xpath.evaluate("deviceinformation/product/text()", defNode);
		        def.variant = xpath.evaluate("deviceinformation/variant/text()", defNode);
		        
		        def.capabilities = new HashMap<>();
		        NodeList capabilityNodes = (NodeList) xpath
		        		.evaluate("capabilities/*", defNode, XPathConstants.NODESET);
		        for (int j = 0; j < capabilityNodes.getLength(); j++) {
		        	Node capability = capabilityNodes.item(j);
		        	if (capability.getNodeType() == Node.ELEMENT_NODE) {
		        		HashMap<String, String> node = new HashMap<>();
		        		if (capability.hasAttributes()) {
		        			NamedNodeMap attrList = capability.getAttributes();
		        			for (int k = 0; k < attrList.getLength(); k++) {
		        				Node attribute = attrList.item(k);
		        				node.put(attribute.getNodeName(), attribute.getNodeValue());
		        			}
		        		}
		        		// Keyed by element name, so a later capability with the same name replaces
		        		// the earlier one; for example, an element x with attributes a="1" and
		        		// b="2" becomes x -> {a=1, b=2}.
		        		def.capabilities.put(capability.getNodeName(), node);
		        	}
		        }
		        
		        def.licenseOptions = new HashMap<>();
		        NodeList licenseNodes = (NodeList) xpath.evaluate("licenseoptions/*", defNode, XPathConstants.NODESET);
		        for (int j = 0; j < licenseNodes.getLength(); j++) {
		        	Node licenseNode = licenseNodes.item(j);
		        	// A license option with no name attribute is stored under the empty-string
		        	// key, and options with equal names overwrite each other.
		        	String name = xpath.evaluate("@name", licenseNode);
		        	String description = xpath.evaluate("description/text()", licenseNode);
		        	def.licenseOptions.put(name, description);
		        }
		        
		        def.callIdFormat = def.new CallIdFormat();
		        def.callIdFormat.minValue = xpath.evaluate("idformat/@min", defNode);
		        def.callIdFormat.maxValue = xpath.evaluate("idformat/@max", defNode);
		        def.callIdFormat.prefixDataType = xpath.evaluate("idformat/prefix/@type", defNode);
		        def.callIdFormat.prefixMinValue = xpath.evaluate("idformat/prefix/@min", defNode);
		        def.callIdFormat.prefixMaxValue = xpath.evaluate("idformat/prefix/@max", defNode);
		        def.callIdFormat.bodyDataType = xpath.evaluate("idformat/body/@type", defNode);
		        def.callIdFormat.bodyMinValue = xpath.evaluate("idformat/body/@min", defNode);
		        def.callIdFormat.bodyMaxValue = xpath.evaluate("idformat/body/@max", defNode);
		        
		        def.downloadTargets = new HashMap<>();
		        NodeList downloadTargetNodes = (NodeList) xpath
		        		.evaluate("downloadTargets/*", defNode, XPathConstants.NODESET);
		        for (int j = 0; j < downloadTargetNodes.getLength(); j++) {
		        	Node downloadTargetNode = downloadTargetNodes.item(j);
		        	if (downloadTargetNode.getNodeType() == Node.ELEMENT_NODE) {
		        		Definition.DownloadTarget downloadTarget = def.new DownloadTarget();
			        	downloadTarget.name = xpath.evaluate("@name", downloadTargetNode);
			        	downloadTarget.description = xpath.evaluate("@description", downloadTargetNode);
			        	NodeList suffixNodes = (NodeList) xpath.evaluate("suffix", downloadTargetNode, XPathConstants.NODESET);
			        	// get all suffixes
			        	downloadTarget.suffixes = new String[suffixNodes.getLength()];
			        	for (int k = 0; k < suffixNodes.getLength(); k++)
			        		downloadTarget.suffixes[k] = suffixNodes.item(k).getTextContent();

			        	// Targets are keyed by their name attribute, so duplicate names or unnamed
			        	// targets overwrite each other.
			        	def.downloadTargets.put(downloadTarget.name, downloadTarget);
		        	}
		        }
		        
		        definitions.add(def);
		    }
		}
		catch (XPathExpressionException e) {
		    // Rethrown unchecked; definitions parsed before the failure stay in the vector.
		    throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the vector from the last parseXml call itself, not a copy; it is null if parseXml
	 * has not run.
	 */
	public Vector<Definition> getDefinitionList() {
		return definitions;
	}

}
