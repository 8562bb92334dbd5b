/*
 * Ties a parameter's availability to the current data value of another ParameterV2. It holds a set
 * of rule values, each combining an equals or differs comparison with a disable or hide display
 * mode. The dependency is valid if any rule matches the other parameter's value, and visible if
 * any rule allows display while the other parameter is editable. Both checks read that value at
 * the time of the call, so they follow later changes to it.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.Serializable;
import java.util.HashSet;

class ParameterDependency implements Serializable {
    private static final long serialVersionUID = -8082218325357797213L;
    private HashSet<ParameterDependencyValue> validValues;
    private ParameterV2 dependantUpon;

    public enum ParameterDependencyType {
        equals,
        differs
    }

    public enum ParameterDependencyDisplay {
        disable,
        hide
    }

    /**
     * One rule value: equals matches only an identical string and differs matches anything else,
     * so differs "0" against a current value of "1" is valid.
     */
    static class ParameterDependencyValue implements Serializable {
        private static final long serialVersionUID = -9002852563313796924L;
        private final ParameterDependencyType type;
        private final ParameterDependencyDisplay display;
        private final String value;

        public ParameterDependencyValue(String type, String display, String value) {
            // valueOf accepts only the exact names "equals"/"differs" and "disable"/"hide" and
            // throws IllegalArgumentException for anything else.
            this(ParameterDependencyType.valueOf(type), ParameterDependencyDisplay.valueOf(display), value);
        }

        public ParameterDependencyValue(ParameterDependencyType type, ParameterDependencyDisplay display, String value) {
            this.type = type;
            this.value = value;
            this.display = display;
        }

        public boolean isValid(String value) {
            switch(type) {
                case equals:
                    return this.value.equals(value);
                case differs:
                    return !this.value.equals(value);
                default:
                    return false;
            }
        }

        /**
         * A disable rule always counts as visible, because the parameter is shown but greyed out;
         * a hide rule is visible only when its value comparison matches.
         */
        public boolean isVisible(String value) {
            switch(display) {
                case hide:
                    return isValid(value);
                case disable:
                    return true;
                default:
                    return false;
            }
        }

        public String getValue() {
            return value;
        }
    }

    public ParameterDependency(ParameterV2 dependantUpon) {
        this.dependantUpon = dependantUpon;
        validValues = new HashSet<ParameterDependencyValue>();
    }

    /**
     * The given set is stored as-is, so later changes by the caller show through; an empty set
     * makes both isValid and isVisible return false.
     */
    public void setValidValues(HashSet<ParameterDependencyValue> validValues) {
        this.validValues = validValues;
    }

    /**
     * The check succeeds if any one rule matches, and it returns false when the set is empty.
     */
    public boolean isValid() {
        for(ParameterDependencyValue dependantValue : validValues) {
            if(dependantValue.isValid(dependantUpon.getDataValue())) {
                return true;
            }
        }

        return false;
    }

    public boolean isVisible() {
        for(ParameterDependencyValue dependantValue : validValues) {
            // Visibility also needs the other parameter to be editable; if it is not, the result
            // is false whatever the rules say.
            if(dependantValue.isVisible(dependantUpon.getDataValue()) && this.isEditable()) {
                return true;
            }
        }

        return false;
    }

    public String getSymbolicName() {
        return dependantUpon.getSymbolicName();
    }

    public String toString() {
        return Translator.translate(TranslationId.PARAM_V2_DEP_DEPENDANT) + " " + dependantUpon + ". " + Translator.translate(TranslationId.PARAM_V2_DEP_VALID_VALUES) + " " +validValues.toString();
    }

    /**
     * With an enumeration, raw rule values are turned into display text and values with empty
     * display text are skipped; without one, the raw values are used. The set removes duplicates.
     */
    public HashSet<String> getValidPresentationValues() {
        HashSet<String> validValueStrings = new HashSet<String>(validValues.size());

        for(ParameterDependencyValue value : validValues) {
            String valueDisplay;
            if(dependantUpon.hasEnumeration()) {
                valueDisplay = dependantUpon.getEnumeration().getDisplayValue(value.getValue());

                if(valueDisplay.equals("")) {
                    continue;
                }
            }
            else {
                valueDisplay = value.getValue();
            }

            validValueStrings.add(valueDisplay);
        }

        return validValueStrings;
    }

    public boolean isEditable() {
        return dependantUpon.isEditable();
    }
}
