package com.ralvenex.gui;

import com.ralvenex.pdmgui.model.ModelObject;

/**
 * Wrapper for a list of PDM objects.
 * 
 */
abstract public class PdmManager<T> extends ModelObject {

    public abstract T[] getItems();

    /**
     * Does nothing here, so subclasses hold or fetch their own data.
     */
    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
    }
}
