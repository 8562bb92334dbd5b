package com.ralvenex.gui;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a model object.
 * 
 * @param <T>
 * 
 */
abstract public class PdmManagerFilter<T> extends PdmManager<T> {

    private PdmManager<T> pdmManager;

    /**
     * The listener is added for the whole life of the wrapped manager and is never removed.
     */
    public PdmManagerFilter(PdmManager<T> pdmManager) {
        this.pdmManager = pdmManager;
        pdmManager.addListener(new ManagerListener());
    }

    /**
     * Whether or not the provided item should be filtered through.
     */
    abstract protected boolean isFiltered(T t);

    @Override
    public T[] getItems() {
        T[] items = pdmManager.getItems();
        List<T> ret = new ArrayList<T>();
        for (T t : items) {
            if (isFiltered(t)) {
                ret.add(t);
            }
        }
        // toArray() returns an Object[], so the cast does not give an array of T. A caller that
        // stores it in a typed array gets a ClassCastException.
        return (T[]) ret.toArray();
    }

    private class ManagerListener implements ModelObjectListener {
        @SuppressWarnings("unchecked")
        public void modelObjectChanged(ModelObject source, Object key, Object value) {
            // A keyed change is passed on only when its key passes the filter. A change with no
            // key is always passed on.
            if (key != null) {
                T t = (T) key;
                if (isFiltered(t)) {
                    fireModelObjectChanged(key, value);
                }
            } else {
                fireModelObjectChanged();
            }
        }
    }
}
