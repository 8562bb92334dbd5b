package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public enum ParameterDataType {
    decimal,
    string,
    hex;

    /**
     * Checks validity of <i>value</i> according to the data type.
     *
     * @param value
     * @return
     */
    public boolean isValid(String value) {
        // An empty string is valid for every type, because both patterns use "*".
        switch(this) {
            case hex:
                return value.matches("[0-9a-fA-F]*");
            case string:
                return true;
            case decimal:
                return value.matches("[0-9]*");
            default:
                return false;
        }
    }

    /**
     * Normalizes <i>value</i> to its data representation for this data type.
     * Returns an empty string if the value can't be parsed.
     *
     * @param value
     * @return
     */
    public String toDataValue(String value) {
        // Normalizes values so equal numbers compare equal. For example, hex "0a" and "A" both
        // become "A", and decimal "007" becomes "7". Values outside the long range, or an empty
        // value, give "".
        try {
            switch(this) {
                case hex:
                    // parseLong accepts a leading minus sign. A negative hex value therefore comes
                    // back as its two's-complement form, such as "-1" becoming "FFFFFFFFFFFFFFFF".
                    return Long.toHexString(Long.parseLong(value, 16)).toUpperCase();
                case string:
                    return value;
                case decimal:
                    return Long.toString(Long.parseLong(value));
                default:
                    return "";
            }
        }
        catch (NumberFormatException nfe) {
            return "";
        }

    }

    /**
     * Returns the presentable string representation of the data type.
     *
     * @return
     */
    public String toDisplayString() {
        switch(this) {
            case hex:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_HEX_DISP);
            case string:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_STRING_DISP);
            case decimal:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_DEC_DISP);
            default:
                return "";
        }
    }

    /**
     * Returns the internal string representation of the data type.
     *
     * @return
     */
    @Override
    public String toString() {
        // Unlike the enum constant names, the string returned here is translated. It can therefore
        // differ from name(), which valueOf needs.
        switch(this) {
            case hex:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_HEX);
            case string:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_STRING);
            case decimal:
                return Translator.translate(TranslationId.PARAM_V2_DATATYPE_DEC);
            default:
                return "";
        }
    }
}
