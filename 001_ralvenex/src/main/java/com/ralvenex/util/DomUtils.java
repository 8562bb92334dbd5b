/*
 * Reads and builds DOM trees. The lookup methods walk only a node's direct children, in document
 * order, and keep only element nodes, so text, comment and whitespace nodes between tags are
 * skipped. For a null parent they return null, an empty array or an empty string rather than
 * throwing. The value getters build on these lookups: getChildValueByName finds a child element,
 * then reads its first child's value. The createElement overloads make an element, optionally with
 * one text child and optionally appended to a given parent, and validateDocument checks a whole
 * Document against an XML Schema read from a stream.
 */
package com.ralvenex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helper methods for accessing XML documents wuth DOM
 *
 */
public class DomUtils {


		/**
		 * Get the first child element of an element
		 *
		 *
		 */
		public static Node getFirstChildElement(Node parent) {
			// A null parent gives null, the same result as a parent with no element children.
			if(parent==null)
				return null;
	        Node child = parent.getFirstChild();
	        while (child != null) {
	            // The first element child wins even if text nodes come before it.
	            if (child.getNodeType() == Node.ELEMENT_NODE)
	                return child;
	            child = child.getNextSibling(); 
	        }
	        return null;
		}

		/**
		 * Get the first child element of an element with a certain name from an element. 
		 *
		 */
		public static Node getFirstChildElementByName(Node parent, String name) {
			if(parent==null)
				return null;
	        Node child = parent.getFirstChild();
	        while (child != null) {
	            // The name match is exact and case-sensitive on getNodeName, which for a
	            // namespaced element includes any prefix.
	            if ((child.getNodeType() == Node.ELEMENT_NODE) &&
	            	child.getNodeName().equals(name))
	                return child;
	            child = child.getNextSibling(); 
	        }
	        return null;
		}
		
		/**
		 * Get all child elements with a certain name from an element. 
		 *
		 */
		public static Node[] getChildElementsByName(Node parent, String name) {
	        ArrayList out = new ArrayList();
	        // Reuses getChildElements, so a null parent yields an empty array, never null, and
	        // matches keep document order.
	        Node[] children = getChildElements(parent);
	        for(int i = 0; i < children.length; i++)
	        	if(children[i].getNodeName().equals(name)) out.add(children[i]);
	        Node[] retval = new Node[out.size()];
	        retval = (Node[]) out.toArray(retval);
	        return retval;
		}

		/**
		 * Get all child elements of an element
		 *
		 */
		public static Node[] getChildElements(Node parent) {
	        ArrayList out = new ArrayList();
	        if(parent!=null) {
		        Node child = parent.getFirstChild();
		        while (child != null) {
		        	if(child.getNodeType() == Node.ELEMENT_NODE)
		        		out.add(child); 
		            child = child.getNextSibling(); 
		        }
	        }
	        Node[] outarr = new Node[out.size()];
	        outarr = (Node[])out.toArray(outarr);
	        return outarr;
		}

		/**
		 * Get the value of an attribute, or an empty string if it is missing
		 *
		 */
		public static String getAttribute(Node node, String name) {
			if(node==null)
				return "";
			NamedNodeMap attr = node.getAttributes();
			// A missing attribute gives "" just as a null node does, so callers can't tell an
			// empty attribute from an absent one.
			Node ret = attr.getNamedItem(name);
			if(ret==null)
				return "";
			else
				return ret.getNodeValue();
		}
		
		/**
		 * Return value of a child element
		 *
		 */
		public static String getChildValueByName(Node parent, String name) {
			Node child = getFirstChildElementByName(parent, name);
			if (child==null)
				return "";
			else
				return getNodeValue(child);
		}

		/**
		 * Return the value of the first child of an element
		 *
		 */
		public static String getNodeValue(Node n) {
			if(n==null)
				return "";
			// Only the first child is read, so <a>text</a> gives "text". A node that is not an
			// element, such as a text node, gives "" rather than its own value.
			if(n.getNodeType()==Node.ELEMENT_NODE) {
				Node val = n.getFirstChild();
				if (val==null)
					return "";
				else
					return val.getNodeValue();
			}
			return "";
		}
	 

		public static Element createElement(Document doc, String nodeName, String nodeValue) {
			Element node;
			node = doc.createElement(nodeName);
			// The value becomes the element's single text node child.
			node.appendChild(doc.createTextNode(nodeValue));
			return node;
		}
	 
	   
		public static Element createElement(Document doc, Element parent, String nodeName, String nodeValue) {
			Element node;
			node = doc.createElement(nodeName);
			node.appendChild(doc.createTextNode(nodeValue));
			// The new element is appended as the parent's last child.
			parent.appendChild(node);
			return node;
		}
	 
		public static Element createElement(Document doc, String nodeName) {
			return doc.createElement(nodeName);
		}
	   
		public static Element createElement(Document doc, Element parent, String nodeName) {
			Element node;
			node = doc.createElement(nodeName);
			parent.appendChild(node);
			return node;
		}


 
		public static boolean validateDocument(Document doc, InputStream xsd) 
 			throws SAXException, IOException {
			SchemaFactory factory = 
		            SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		        // The schema is compiled from the stream again on every call.
		        Schema schema = factory.newSchema(new StreamSource(xsd));
		        Validator validator = schema.newValidator();
                // An invalid document makes validate throw SAXException, so this method either
                // returns true or throws, and never returns false.
                validator.validate(new DOMSource(doc));
                return true;
		}

}
