/*
 * Holds a named, serializable node of a contacts tree, with child branches and contact definitions
 * as leaves. It looks up a contact's symbolic name by type, or its type by symbolic name. Both
 * lookups scan only this node's own leaves in insertion order and return the first match, or null
 * when none matches. Child branches are stored but are not searched.
 */
package com.ralvenex.pdmgui.model.parameters;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsTreeBranch implements Serializable {
    private static final long serialVersionUID = 5991621734759607312L;
    private ArrayList<ContactsTreeBranch> branches = new ArrayList<ContactsTreeBranch>();
    private ArrayList<ContactDefinition> leaves = new ArrayList<ContactDefinition>();
    private String name = null;

    public ContactsTreeBranch(String name) {
        this.name = name;
    }

    /**
     * Add a ContactsTreeBranch to this  ContactsTreeBranch
     *
     * @param branch The ContactsTreeBranch to be added
     */
    public void addBranch(ContactsTreeBranch branch) {
        branches.add(branch);
    }

    /**
     * Add a ContactDefinition to this  ContactsTreeBranch
     *
     * @param leaf The ContactDefinition to be added
     */
    public void addContact(ContactDefinition leaf) {
        leaves.add(leaf);
    }

    /**
     * Get the contacts for this branch
     *
     * @return The contacts in this branch
     */
    public ContactDefinition[] getContacts() {
        // Returns a new array on each call, so callers cannot change the leaf list through it; an
        // empty branch gives a zero-length array.
        return leaves.toArray(new ContactDefinition[leaves.size()]);
    }

    public String getSymbolicName(ContactDefinition.ContactType type) {
        ContactDefinition def = find(type, this);
        if (def == null) {
            return null;
        }
        return def.getSymbolicName();
    }

    public ContactDefinition.ContactType getContactType(String symbolicName) {
        ContactDefinition def = find(symbolicName, this);
        if (def != null) return def.getContactType();
        return null;
    }

    /**
     * Compares with equals on the leaf's type, so a leaf whose type is null throws
     * NullPointerException here.
     */
    private static ContactDefinition find(ContactDefinition.ContactType type, ContactsTreeBranch branch) {

        ContactDefinition[] defs = branch.getContacts();
        for (ContactDefinition def : defs) {
            if (def.getContactType().equals(type)) {
                return def;
            }
        }
        return null;
    }

    private static ContactDefinition find(String symbolicName, ContactsTreeBranch branch) {

        ContactDefinition[] defs = branch.getContacts();
        for (ContactDefinition def : defs) {
            if (def.getSymbolicName().equals(symbolicName)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Shows the name with underscores as spaces, so Home_Numbers becomes Home Numbers; a null name
     * throws NullPointerException.
     */
    @Override
    public String toString() { return name.replace("_", " "); }
}
