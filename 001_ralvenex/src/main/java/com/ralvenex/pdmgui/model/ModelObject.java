package com.ralvenex.pdmgui.model;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Base class for data in the model. Includes functionality for object listeners.
 */
public abstract class ModelObject
{
    /**
     * Guarded by synchronizing on the list itself rather than on this object.
     */
    private ArrayList<ModelObjectListener> listeners = new ArrayList<>(5);

    public abstract void refresh();

    public abstract void clear();

    /**
     * Add a listener to the model object.
     * @param listener the object listener to add
     */
    public void addListener(ModelObjectListener listener)
    {
        synchronized (listeners)
        {
            // Duplicates are ignored, so a listener added twice is notified once per event.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }

        // Making a callback to the new listener to tell that the object has changed.
        // This will happen each time an object tries to attach a listener and the listener
        // must handle this fact
        listener.modelObjectChanged(this, null, null);
    }

    /**
     * Removes a listener from the current model object
     * @param listener the ModelObjectListener to remove
     */
    public void removeListener(ModelObjectListener listener)
    {
        synchronized (listeners)
        {
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Notify all listeners of changes to this model object, regardless if there are changes or not.
     */
    protected void fireModelObjectChanged(Object sourceObject, Object info)
    {
        // Copy the current listeners under the lock so that concurrent adds and removes cannot corrupt the copy
        final ModelObjectListener[] currentListeners;
        synchronized (this.listeners)
        {
            // The snapshot fixes which listeners are notified; one removed after this point still
            // receives the pending event.
            currentListeners = this.listeners.toArray(new ModelObjectListener[0]);
        }
        // Delivery is always deferred to the Swing event thread, so listeners may update the UI
        // but must not expect the change to have been seen on return.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                notifyChange(currentListeners, sourceObject, info);

            }
        });
    }

    /**
     * Notify all listeners of changes to this model object, regardless if there are changes or not.
     */
    protected void fireModelObjectChanged()
    {
        fireModelObjectChanged(null, null);
    }

    /**
     * Notify all listeners of changes to this model object. Will call other listeners.
     * @param listeners the listeners
     * @param sourceObject the source of the change
     * @param info additional info of the change
     */
    private void notifyChange(ModelObjectListener[] listeners, Object sourceObject, Object info)
    {
        for (final ModelObjectListener li : listeners)
        {
            li.modelObjectChanged(this, sourceObject, info);
        }
    }
}
