/*
 * A contact entry reduced to its symbolic name and contact type, both set once in the constructor
 * and afterwards only read through the Contact interface.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.Contact;

public class ContactV2 implements Contact {

    private static final long serialVersionUID = 8815454621386566858L;

    private String symbolicName;
    private ContactType type;

    public ContactV2(String symbolicName, ContactType type) {
        this.symbolicName = symbolicName;
        this.type = type;
    }

    @Override
    public String getSymbolicName() {
        return symbolicName;
    }

    @Override
    public ContactType getContactType() {
        return type;
    }
}
