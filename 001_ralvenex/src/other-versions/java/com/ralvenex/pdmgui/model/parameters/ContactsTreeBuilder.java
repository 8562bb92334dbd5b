/*
 * Builds a flat ContactsTreeBranch from a parameter-definition DOM. The entry point reads the
 * protocolVersion of parameter_def. When that is empty, the node that names the tree root becomes
 * the parameter_def/parameters node or, if there is none, the document's first child. Contacts are
 * read only when the version parses to VERSION_2 or later, from each parameter child of
 * parameter_def/personalPhonebookParameters, through ContactsParserV2.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v2.ContactsParserV2;
import com.ralvenex.util.DomUtils;

import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class ContactsTreeBuilder {
	
	private static Logger logger = Logger.getLogger(ContactsTreeBuilder.class.getName());

	private ContactsTreeBuilder() {}

	/**
	 * Create a contacts tree containing all found definitions
	 */
	public static ContactsTreeBranch createContactsTree(Node xmlDoc) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		String version = "";
		try {
			version = xPath.evaluate("parameter_def/@protocolVersion", xmlDoc);
			// The XPath string value of a missing attribute is empty, so this branch covers
			// documents that have no protocolVersion.
			if (version.equals("")) {
				// No protocol version: use the parameters node if present
				Node parameterTreeRoot = (Node) xPath.evaluate("parameter_def/parameters", xmlDoc, XPathConstants.NODE);
				if (parameterTreeRoot != null) {
					xmlDoc = parameterTreeRoot;
				} else {
					// otherwise fall back to the first child
					xmlDoc = xmlDoc.getFirstChild();
				}
			}
		} catch (XPathExpressionException e) {
		}
		
		// The root's name comes from whichever node xmlDoc now refers to, for example "parameters"
		// when that node was found.
		ContactsTreeBranch treeRoot = new ContactsTreeBranch(xmlDoc.getNodeName());
		if (ParameterVersion.parse(version).compareTo(ParameterVersion.VERSION_2) >= 0) {
			createContactsTree(xmlDoc, treeRoot);
			logger.info("Finished parsing contacts definition tree");
		}
		
		return treeRoot;
	}

	private static void createContactsTree(Node xmlDoc,
			ContactsTreeBranch parameterTreeRootBranch) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		ContactsParserV2 contactsParser = new ContactsParserV2();
		try {
			// The path is resolved against the node passed in; an expression error is swallowed
			// and the tree stays empty.
			Node phonebookNode = (Node) xPath.evaluate("parameter_def/personalPhonebookParameters", xmlDoc,
					XPathConstants.NODE);
			if (phonebookNode != null) {
				logger.finest("Parsing contacts");
				createContacts(phonebookNode, contactsParser, parameterTreeRootBranch);
				logger.finest("Contact parse complete");
			}
		} catch (XPathExpressionException e) {
		}
	}

	private static void createContacts(Node node,
			ContactsParserV2 contactsParser,
			ContactsTreeBranch contactTreeRootBranch) {
		Node[] personNodes = DomUtils.getChildElementsByName(node, "parameter");
		for (Node personNode : personNodes) {
			// Each direct parameter child yields one contact; null results from the parser are
			// skipped.
			Contact contact = contactsParser.parseXml(personNode);
			if (contact != null) {
				contactTreeRootBranch.addContact(contact);
			}
		}
	}
}
