/*
 * Bounds a string's length, inclusive at both ends: min 2 and max 4 accept "ab" and "abcd" but
 * reject "a". The presentation values ignore the type and print the raw limits.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

public class LengthBoundedValue extends BoundedValue {
    private static final long serialVersionUID = -7949382283856280661L;

    public LengthBoundedValue(long min, long max) {
        super(min,max);
    }

    @Override
    public boolean isValid(String value) {
        return value.length() >= getMin() && value.length() <= getMax();
    }

    @Override
    String getMinPresentationValue(ParameterPresentationType presentationType) {
        return Long.toString(getMin());
    }

    @Override
    String getMaxPresentationValue(ParameterPresentationType presentationType) {
        return Long.toString(getMax());
    }
}
