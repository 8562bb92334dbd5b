/*
 * Builds a CertificateTreeBranch from a parsed parameter-definition DOM for a given user type. The
 * public entry reads the protocolVersion attribute of parameter_def and walks the certificates
 * section only when that version is at least VERSION_2; otherwise it returns an empty branch. The
 * walk visits parameter_def > certificates > root|client > certificate elements. It hands each
 * certificate element, with the user type, to CertificateParserV2 and adds the non-null results as
 * root or client entries.
 */
package com.ralvenex.pdmgui.model.parameters;

import com.ralvenex.pdmgui.model.parameters.v2.Certificate;
import com.ralvenex.pdmgui.model.parameters.v2.CertificateParserV2;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.util.DomUtils;

import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class CertificateTreeBuilder {

    private static Logger logger = Logger.getLogger(CertificateTreeBuilder.class.getName());
    
    private CertificateTreeBuilder() {}
    
    /**
     * Create a certificate tree containing all found definitions
     */
    public static CertificateTreeBranch createCertificateTree(Node xmlDoc, UserType userType) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        
        String version = "";
        // An XPath failure is swallowed, which leaves version as the empty string for
        // ParameterVersion.parse.
        try {
            version = xPath.evaluate("parameter_def/@protocolVersion", xmlDoc);
        } catch (XPathExpressionException e) {
        }
        
        CertificateTreeBranch treeRoot = new CertificateTreeBranch();
        if (ParameterVersion.parse(version).compareTo(ParameterVersion.VERSION_2) >= 0) {
            createCertificateTree(xmlDoc, treeRoot, userType);
            logger.info("Finished parsing certificates definition tree");
        }
        
        return treeRoot;
    }
    
    private static void createCertificateTree(Node xmlDoc,
            CertificateTreeBranch parameterTreeRootBranch, UserType userType) {
        Node parameterDef = DomUtils.getFirstChildElementByName(xmlDoc, "parameter_def");
        // A missing parameter_def or certificates element leaves the branch empty.
        if (parameterDef == null) {
            return;
        }
            
        Node root = DomUtils.getFirstChildElementByName(parameterDef, "certificates");
        if (root == null) {
            return;
        }
        
        Node[] rootCerts = DomUtils.getChildElementsByName(root, "root");
        // All root groups are read before any client group, so each list keeps document order
        // within its kind.
        for (Node rootCert : rootCerts) {
            Node[] certificates = DomUtils.getChildElementsByName(rootCert, "certificate");
            for (Node node : certificates) {
                Certificate rootCertificate = CertificateParserV2.parseXml(node, userType);
                // Elements that the parser turns into null are dropped, and the walk goes on.
                if (rootCertificate != null) {
                    parameterTreeRootBranch.addRootCertificate(rootCertificate);
                }
            }
        }
        
        Node[] clientCerts = DomUtils.getChildElementsByName(root, "client");
        for (Node clientCert : clientCerts) {
            Node[] certificates = DomUtils.getChildElementsByName(clientCert, "certificate");
            for (Node node : certificates) {
                Certificate clientCertificate = CertificateParserV2.parseXml(node, userType);
                if (clientCertificate != null) {
                    parameterTreeRootBranch.addClientCertificate(clientCertificate);
                }
            }
        }
    }
}
