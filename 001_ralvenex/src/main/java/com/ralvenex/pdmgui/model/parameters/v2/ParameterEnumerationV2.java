/*
 * Maps enumeration keys to DeviceVariable display values in insertion order. Forward lookups
 * normalise both sides through the data type, so numbers written differently still match. Reverse
 * lookups and the value list work on display text.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.DeviceVariable;
import com.ralvenex.pdmgui.model.parameters.ParameterEnumeration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class ParameterEnumerationV2 implements ParameterEnumeration, Serializable {

    private static final long serialVersionUID = 6351449963560368016L;

    private ArrayList<EnumerationValue> enumerations;
    private ParameterDataType dataType;

    private class EnumerationValue implements Serializable {
        private static final long serialVersionUID = -2751332309374086525L;
        private String key;
        private DeviceVariable value;

        EnumerationValue(String key, DeviceVariable value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayValue() {
            return value.getDisplayValue();
        }

        public String toString() {
            return key + ": " + value;
        }
    }

    ParameterEnumerationV2(ParameterDataType dataType) {
        this.dataType = dataType;
        enumerations = new ArrayList<EnumerationValue>();
    }

    public void add(String key, DeviceVariable value) {
        enumerations.add(new EnumerationValue(key, value));
    }

    public String getDisplayValue(String dataValue) {

        // For hex, "0ff" and "FF" both normalise to "FF"; for decimal, "007" becomes "7".
        // Unparsable input becomes "", which then matches any key that is also unparsable, and the
        // method returns null when nothing matches.
        dataValue = dataType.toDataValue(dataValue);

        for (EnumerationValue enumerationValue : enumerations) {
            if (dataType.toDataValue(enumerationValue.getKey()).equals(dataValue)) {
                return enumerationValue.getDisplayValue();
            }
        }

        return null;
    }

    public String getKey(String displayValue) {
        // Requires an exact display-text match and takes the first match in insertion order; it
        // returns "" rather than null when nothing matches.
        for (EnumerationValue enumerationValue : enumerations) {
            if (enumerationValue.getDisplayValue().equals(displayValue)) {
                return enumerationValue.getKey();
            }
        }

        return "";
    }

    public List<Pair<String, String>> getValues() {
        ArrayList<Pair<String, String>> enumerationValuePairs;
        enumerationValuePairs = new ArrayList<Pair<String, String>>();

        for (EnumerationValue enumerationValue : enumerations) {
            // Entries with empty display text are left out of this list, although getKey("") can
            // still find them.
            if (!enumerationValue.getDisplayValue().isEmpty()) {
                enumerationValuePairs.add(new Pair<String, String>(enumerationValue.getKey(), enumerationValue.getDisplayValue()));
            }
        }

        return enumerationValuePairs;
    }

    public String toString() {
        return enumerations.toString();
    }

}
