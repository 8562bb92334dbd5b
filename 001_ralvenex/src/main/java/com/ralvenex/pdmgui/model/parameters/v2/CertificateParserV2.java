/*
 * Builds a Certificate from an XML element and picks the access-rights element that applies to the
 * given user type. The rights decide the edit and visibility flags. Disabled or unusable rights
 * produce null instead of a Certificate, so callers must handle a null result.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.ParameterRights;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.util.DomUtils;

import java.util.logging.Logger;

import org.w3c.dom.Node;

public class CertificateParserV2 {
    private static final Logger logger = Logger.getLogger(CertificateParserV2.class.getName());

    public static Certificate parseXml(Node node, UserType userType) {
        String name = DomUtils.getAttribute(node, "name");

        String symbolicName = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(node, "symbolicName"));
        String servicePRights = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(node,"serviceUserAccess"));
        String adminPRights = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(node,"adminUserAccess"));
        String commonPRights = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(node, "commonUserAccess"));

        // An empty access value is treated as ReadWrite, and the same default is applied to each
        // of the three access elements below.
        if(servicePRights.equals("")) {
            servicePRights = "ReadWrite";
        }

        if(adminPRights.equals("")) {
            adminPRights = "ReadWrite";
        }

        if(commonPRights.equals("")) {
            commonPRights = "ReadWrite";
        }

        ParameterRights rights;
        // SYSADMIN reads serviceUserAccess, ADMIN reads adminUserAccess and NORMAL reads
        // commonUserAccess; any other user type gets UNKNOWN, which reaches the default branch
        // below and returns null.
        switch(userType){
            case SYSADMIN:
                rights = ParameterRights.getRights(servicePRights);
                break;
            case ADMIN:
                rights = ParameterRights.getRights(adminPRights);
                break;
            case NORMAL:
                rights = (ParameterRights.getRights(commonPRights));
                break;
            default:
                rights = ParameterRights.UNKNOWN;
        }

        boolean isEditable;
        boolean isVisible;

        // READWRITE gives an editable, visible certificate; READ gives a visible one that cannot
        // be edited; HIDDEN still creates the certificate but with both flags false.
        switch(rights) {
            case READWRITE:
                isEditable = true;
                isVisible = true;
                break;
            case READ:
                isEditable = false;
                isVisible = true;
                break;
            case HIDDEN:
                isEditable = false;
                isVisible = false;
                break;
            case DISABLED:
                logger.finer("Certificate '" + symbolicName + "' is disabled");
                return null;
            default:
                logger.finer("Parameter '" + symbolicName + "' is not usable according to parameter rights: " + rights);
                return null;
        }


        // The name attribute becomes the display name and the symbolicName element text becomes
        // the id.
        Certificate certificate = new Certificate(symbolicName, name, isEditable, isVisible);

        return certificate;
    }
}
