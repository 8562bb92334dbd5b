package com.ralvenex.pdmgui.model;

/**
 * A listener interface that listens to changes to the model objects
 */
public interface ModelObjectListener
{
    /**
     * Called when the model object has been changed by the model.
     * @param source the ModelObject that changed
     * @param obj source object
     * @param info some more information about the change
     */
    void modelObjectChanged(ModelObject source, Object obj, Object info);
}
