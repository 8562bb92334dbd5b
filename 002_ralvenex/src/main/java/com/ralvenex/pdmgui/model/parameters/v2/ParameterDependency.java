/*
 * Models when a parameter is enabled or shown, based on the current data value of another
 * ParameterV2. A ParameterDependency holds that other parameter plus a set of
 * ParameterDependencyValue entries. Each entry compares the other parameter's value with its own
 * string using an equals or differs test, and says whether a failing test disables or hides.
 * Entries are OR-combined: isValid and isVisible succeed as soon as any one entry accepts the
 * current value, so an empty set gives false from both.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.Serializable;
import java.util.HashSet;

public class ParameterDependency implements Serializable {
    private static final long serialVersionUID = -8082218325357797213L;

    /**
     * Stored exactly as passed to setValidValues, with no copy, so the caller's set and this
     * dependency share it.
     */
    private HashSet<ParameterDependencyValue> validValues;
    private ParameterV2 dependantUpon;

    public enum ParameterDependencyType {
        equals, differs
    }

    public enum ParameterDependencyDisplay {
        disable, hide
    }

    /**
     * Copy constructor: the value set goes through Tools.deepCopy, while the referenced parameter
     * is shared with the source rather than duplicated.
     */
    public ParameterDependency(ParameterDependency dependency) {
        this.validValues = Tools.deepCopy(dependency.validValues);
        this.dependantUpon = dependency.dependantUpon;
    }

    public ParameterDependency(final ParameterV2 dependantUpon) {
        this.dependantUpon = dependantUpon;
        this.validValues = new HashSet<ParameterDependencyValue>();
    }

    public void setValidValues(final HashSet<ParameterDependencyValue> validValues) {
        this.validValues = validValues;
    }

    public void setDependantUpon(final ParameterV2 dependantUpon) {
        this.dependantUpon = dependantUpon;
    }

    /**
     * Returns whether the parameter depended upon is valid, editable and has one of the valid values.
     * @return Whether the parameter depended upon is valid, editable and has one of the valid values.
     */
    public boolean isValid() {
        // If the other parameter is invalid or not editable, the dependency fails whatever its
        // values are.
        if (dependantUpon.isValid() && dependantUpon.isEditable()) {
            for (ParameterDependencyValue value : validValues) {
                if (value.isValid(dependantUpon.getDataValue())) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Visibility first requires the other parameter to be visible itself. After that, any entry
     * with disable display counts as visible, and a hide entry counts only when its comparison
     * passes. Example: a single hide entry equals "1" with current value "0" gives false, while
     * the same entry with disable gives true.
     */
    public boolean isVisible() {
        if (!dependantUpon.isVisible()) {
            return false;
        }
        for (ParameterDependencyValue value : validValues) {
            if (value.isVisible(dependantUpon.getDataValue())) {
                return true;
            }
        }

        return false;
    }

    public String getSymbolicName() {
        return dependantUpon.getSymbolicName();
    }

    @Override
    public String toString() {
        return Translator.translate(TranslationId.PARAM_V2_DEP_DEPENDANT) + " "
                + dependantUpon
                + ". " + Translator.translate(TranslationId.PARAM_V2_DEP_VALID_VALUES) + " "
                + validValues.toString();
    }

    /**
     * Builds the accepted values as the user sees them. If the other parameter has an enumeration,
     * each raw value is mapped to its display text and values with empty display text are dropped;
     * otherwise raw values are used unchanged. The compared strings are returned whether the entry
     * is equals or differs.
     */
    public HashSet<String> getValidPresentationValues() {
        HashSet<String> result = new HashSet<String>(validValues.size());
        for (ParameterDependencyValue v : validValues) {
            String value = "";
            if (dependantUpon.hasEnumeration()) {
                value = dependantUpon.getEnumeration().getDisplayValue(v.getValue());
                if (value.equals("")) {
                    continue;
                }
            } else {
                value = v.getValue();
            }

            result.add(value);
        }

        return result;
    }

    public boolean isEditable() {
        return dependantUpon.isEditable();
    }

    /**
     * One comparison rule. All three fields are final, so an entry never changes after
     * construction.
     */
    static class ParameterDependencyValue implements Serializable {
        private static final  long serialVersionUID = -9002852563313796924L;
        private final ParameterDependencyType type;
        private final ParameterDependencyDisplay display;
        private final String value;

        /**
         * Note that the strings are case sensitive!
         * @param t "equals" or "differs"
         * @param d "disable" or "hide"
         * @param v the value to compare against
         */
        public ParameterDependencyValue(final String t, final String d, final String v) {
            // valueOf throws IllegalArgumentException for any string that does not exactly match a
            // constant, such as "Equals".
            this(ParameterDependencyType.valueOf(t), ParameterDependencyDisplay.valueOf(d), v);
        }

        public ParameterDependencyValue(final ParameterDependencyType type,
                final ParameterDependencyDisplay display,
                final String value) {
            this.type = type;
            this.value = value;
            this.display = display;
        }

        public boolean isValid(final String currentValue) {
            switch (type) {
                case equals : {
                    // The comparison is exact and case sensitive. A null currentValue makes equals
                    // false and differs true.
                    return value.equals(currentValue);
                }
                case differs : {
                    return !value.equals(currentValue);
                }
                default : return false;
            }
        }

        public boolean isVisible(final String currentValue) {
            switch (display) {
                case disable : {
                    return true;
                }
                case hide : {
                    return isValid(currentValue);
                }
                default : return false;
            }
        }

        public String getValue() {
            return value;
        }
    }
}
