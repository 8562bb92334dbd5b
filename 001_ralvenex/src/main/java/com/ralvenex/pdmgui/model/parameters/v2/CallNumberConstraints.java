package com.ralvenex.pdmgui.model.parameters.v2;

/**
 * Represents constraints for a call number prefix or body.
 *
 */
public class CallNumberConstraints {
    private CallNumberDataType dataType;
    private BoundedValue bounds;

    public CallNumberConstraints(CallNumberDataType dataType, LengthBoundedValue bounds) {
        this.dataType = dataType;
        this.bounds = bounds;
    }

    /**
     * Checks whether <value> is valid according to the min/max length parameters, as well as the data type.
     *
     * @param value
     * @return
     */
    public boolean isValid(String value) {

        // An empty value with a zero minimum skips the data type check, so an empty prefix or body
        // passes even for decimal or hex types.
        if (value.length() == 0 && bounds.getMin() == 0) {
            return bounds.isValid(value);
        }
        else {
            // Both the data type and the length must accept the value. The bounds are always a
            // LengthBoundedValue, as the constructor requires.
            return dataType.isValid(value) && bounds.isValid(value);
        }
    }

    public CallNumberDataType getDataType() {
        return dataType;
    }

    public long getMinLength() {
        return bounds.getMin();
    }

    public long getMaxLength() {
        return bounds.getMax();
    }

}
