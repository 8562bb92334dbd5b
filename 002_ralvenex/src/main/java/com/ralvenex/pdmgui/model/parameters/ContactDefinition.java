/*
 * Declares a serializable contact entry that pairs a symbolic name with one of a fixed set of
 * contact types.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;

public interface ContactDefinition extends Serializable {
    enum ContactType {
        DEFAULT, NAME, HOME_NUMBER, MOBILE_NUMBER, RING_SIGNAL, WORK_NUMBER, OTHER_NUMBER
    }

    String getSymbolicName();

    ContactType getContactType();
}
