package com.ralvenex.pdmgui.model.parameters.v2;

import java.io.Serializable;

/**
 * Base for values limited by an inclusive min/max pair. Subclasses decide what is measured against
 * the bounds and how the bounds are presented. No check keeps min at or below max.
 */
public abstract class BoundedValue implements Serializable {
    private static final long serialVersionUID = 1737811823030616004L;

    private long min;
    private long max;

    BoundedValue(long min, long max) {
        this.min = min;
        this.max = max;
    }

    protected long getMin() {
        return min;
    }

    protected long getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "Min: " + min + ", Max: " + max;
    }

    /**
     * Checks whether <value> is valid according to the bounding parameters.
     *
     * @param value
     * @return
     */
    abstract boolean isValid(String value);

    /**
     * Returns a presentable minimum value based on the boundries of the bounded value.
     *
     * @param presentationType
     * @return
     */
    abstract String getMinPresentationValue(ParameterPresentationType presentationType);

    /**
     * Returns a presentable maximum value based on the boundries of the bounded value.
     *
     * @param presentationType
     * @return
     */
    abstract String getMaxPresentationValue(ParameterPresentationType presentationType);

}
