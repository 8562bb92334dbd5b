/*
 * Turns a contact XML element into a ContactV2. The symbolicName child supplies the name, and the
 * type is taken from whichever contact child element is present.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.Contact;
import com.ralvenex.util.DomUtils;

import org.w3c.dom.Node;

public class ContactsParserV2 {
    public Contact parseXml(Node node) {

        String symbolicName = DomUtils.getNodeValue(DomUtils.getFirstChildElementByName(node,"symbolicName"));

        Contact.ContactType type;

        // The checks run in a fixed order and the first element found wins, so a node with both
        // contactName and contactHomeNumber becomes NAME; a node with none of the six becomes
        // DEFAULT.
        if(DomUtils.getFirstChildElementByName(node,"contactName") != null) {
            type = Contact.ContactType.NAME;
        }
        else if(DomUtils.getFirstChildElementByName(node,"contactHomeNumber") != null) {
            type = Contact.ContactType.HOME_NUMBER;
        }
        else if(DomUtils.getFirstChildElementByName(node,"contactMobileNumber") != null) {
            type = Contact.ContactType.MOBILE_NUMBER;
        }
        else if(DomUtils.getFirstChildElementByName(node,"contactRingSignal") != null) {
            type = Contact.ContactType.RING_SIGNAL;
        }
        else if(DomUtils.getFirstChildElementByName(node,"contactWorkNumber") != null) {
            type = Contact.ContactType.WORK_NUMBER;
        }
        else if(DomUtils.getFirstChildElementByName(node,"contactOtherNumber") != null) {
            type = Contact.ContactType.OTHER_NUMBER;
        }
        else {
            type = Contact.ContactType.DEFAULT;
        }


        ContactV2 contactV2 = new ContactV2(symbolicName, type);


        return contactV2;
    }
}
