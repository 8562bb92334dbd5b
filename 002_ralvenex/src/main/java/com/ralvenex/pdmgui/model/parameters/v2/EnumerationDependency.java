package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.parameters.ParameterList;

import java.io.Serializable;

/**
 * Links an enumerated parameter to a parameter list whose items it chooses from (a "list" entry of
 * its enumPresentation); nullName is the entry shown for "no item".
 */
public class EnumerationDependency implements Serializable {
    private static final long serialVersionUID = -3405128741629372018L;

    /**
     * A non-transient field, so the list is written along with the dependency and must itself be
     * serializable when set.
     */
    private final ParameterList list;
    private final String nullName;

    public EnumerationDependency(final ParameterList list, final String nullName) {
        this.list = list;
        this.nullName = nullName;
    }
}
