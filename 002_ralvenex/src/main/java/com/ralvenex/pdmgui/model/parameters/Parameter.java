/*
 * Extends a device variable with per-parameter editing state: validity checks, modified, default,
 * removed and selected flags, a list index for entries inside parameter lists, help and
 * enumeration data, and export in a format chosen by number.
 */
package com.ralvenex.pdmgui.model.parameters;

public interface Parameter extends DeviceVariable {
    boolean isValid();

    boolean isValidValue(String value);

    boolean isModified();

    boolean isDefault();

    void setRemoved(boolean removed);

    boolean isRemoved();

    int getListIndex();

    void setListIndex(int listIndex);

    String getSymbolicNameWithoutIndex();

    void setSelected(boolean selected);

    boolean isSelected();

    void setFromDisplayValue(String value);

    void setDataValue(String dataValue);

    String getDefaultValue();

    String getHelpText();

    String getShortHelpText();

    boolean hasEnumeration();

    ParameterEnumeration getEnumeration();

    void setStartValue(String startValue);

    String getInputHelpText();

    boolean isIncludeInTemplate();

    void setReadOnly();

    String export(int format);
}
