/*
 * Builds a contacts tree from an XML parameter specification using XPath. The public entry reads
 * the protocolVersion attribute of the parameter_def child. When that attribute is empty, it moves
 * the start node to parameter_def/parameters, or to the first child if that element is missing,
 * and names the root branch after the resulting node. Only when the parsed version is at least
 * VERSION_2 does the private pass look for parameter_def/personalPhonebookParameters under that
 * node and add each parameter child, as parsed by ContactsParserV2, as a leaf. Otherwise the root
 * comes back with no contacts.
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

    private ContactsTreeBuilder() {
    }

    public static ContactsTreeBranch createContactsTree(Node spec) {
        Node root;
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        String protocolVersion = "";
        try {
            // An absent attribute evaluates to an empty string, which selects the fallback below;
            // an XPath failure leaves protocolVersion empty and spec at its last value.
            protocolVersion = (String) xpath.evaluate("parameter_def/@protocolVersion", spec);
            if (protocolVersion.equals("")) {
                root = (Node) xpath.evaluate("parameter_def/parameters", spec, XPathConstants.NODE);
                if (root != null) {
                    spec = root;
                } else {
                    spec = spec.getFirstChild();
                }
            }
        } catch (XPathExpressionException e) {
            // nop
        }
        ContactsTreeBranch contactsTreeBranch = new ContactsTreeBranch(spec.getNodeName());
        ParameterVersion version = ParameterVersion.parse(protocolVersion);
        if (version.compareTo(ParameterVersion.VERSION_2) >= 0) {
            createContactsTree(spec, contactsTreeBranch);
            logger.info("Finished parsing contacts definition tree");
        }
        return contactsTreeBranch;
    }

    private static void createContactsTree(Node spec, ContactsTreeBranch branch) {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        ContactsParserV2 parser = new ContactsParserV2();
        try {
            // Resolved relative to the node chosen by the public entry, so a spec without this
            // element yields a root with no contacts rather than an error.
            Node prPhoneNode = (Node) (xpath.evaluate("parameter_def/personalPhonebookParameters", spec, XPathConstants.NODE));
            if (prPhoneNode != null) {
                logger.finest("Parsing contacts");
                createContacts(prPhoneNode, parser, branch);
                logger.finest("Contact parse complete");
            }

        } catch (XPathExpressionException e) {
            return;
        }
        return;
    }

    private static void createContacts(Node node, ContactsParserV2 parser, ContactsTreeBranch branch) {
        Node[] contactSpecs = DomUtils.getChildElementsByName(node, "parameter");
        for (Node contactSpec : contactSpecs) {
            ContactDefinition contactDef = parser.parseXml(contactSpec);
            // Null results from the parser are dropped, so rejected parameter elements add no
            // leaf.
            if (contactDef != null) {
                branch.addContact(contactDef);
            }
        }
    }
}
