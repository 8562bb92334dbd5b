package com.ralvenex.gui;

import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;

import java.util.ArrayList;
import java.util.Arrays;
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
        // The result array has the same runtime component type as the wrapped manager's items.
        return ret.toArray(Arrays.copyOf(items, 0));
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
