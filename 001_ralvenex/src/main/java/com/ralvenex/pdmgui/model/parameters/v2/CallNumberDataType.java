package com.ralvenex.pdmgui.model.parameters.v2;

/**
 * Represents the data type for call number parameters.
 *
 */
public enum CallNumberDataType {
    decimalArray(ParameterDataType.decimal),
    hexArray(ParameterDataType.hex),
    string(ParameterDataType.string);

    private ParameterDataType dataType;

    CallNumberDataType(ParameterDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Checks whether <i>value</i> is valid according to the data type.
     *
     * @param value
     * @return
     */
    public boolean isValid(String value) {
        return dataType.isValid(value);
    }

    /**
     * Returns a presentable String describing the data type.
     *
     * @return
     */
    public String toDisplayString() {
        return dataType.toDisplayString();
    }
}
