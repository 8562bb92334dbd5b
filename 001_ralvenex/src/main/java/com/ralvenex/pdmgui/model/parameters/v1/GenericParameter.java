/*
 * A parameter whose display text is exactly its stored data value, with no conversion in either
 * direction; its help text lists the minimum and maximum followed by a translated suffix and,
 * unless the parameter is secure, the quoted default.
 */
package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public class GenericParameter extends ParameterV1
{
    private static final long serialVersionUID = 5729107904289859884L;

    public GenericParameter(ParameterV1 params)
    {
        super(params);
    }

    public GenericParameter(ParameterV1 vdef, String dataValue)
    {
        super(vdef, dataValue);
    }

    public GenericParameter(String symbolicName, String name, String groupType, DataType dataType, 
            String minValue, String maxValue, String defaultValue, String shortHelpText, String fullHelpText,
            ParameterEnumerationV1 enumerationValues, String secureDataType,
            boolean initFromCallNo, boolean editable, boolean isNontransferableFlag)
    {
        super(symbolicName, name, groupType, dataType, minValue, maxValue, defaultValue, shortHelpText, fullHelpText,
                enumerationValues, secureDataType, initFromCallNo, editable, isNontransferableFlag);
    }

    /**
     * Display and stored values are identical, so setNativeFromDisplayValue followed by
     * getNativeDisplayValue gives back the same text.
     */
    @Override
    protected String getNativeDisplayValue()
    {
        return getDataValue();
    }

    @Override
    protected void setNativeFromDisplayValue(String value)
    {
        setDataValue(value);
    }

    /**
     * Translated once, when the class is initialised, so the suffix keeps the language that was
     * active at that moment; the leading space separates it from the number before it.
     */
    private static String HELP_CHARACTERS = " " + Translator.translate(TranslationId.PARAM_V1_CHARACTERS);

    @Override
    protected String getNativeHelp()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(br(HELP_MIN + getMinValue() + HELP_CHARACTERS));
        sb.append(br(HELP_MAX + getMaxValue() + HELP_CHARACTERS));

        if (!hasSecureDataType()) // default value is hidden for secure parameters
        {
            // The quotes make an empty or space-padded default visible; an empty default prints as
            // two quote marks.
            sb.append(br(HELP_DEFAULT + "\"" + getDefaultValue() + "\""));
        }
        return sb.toString();

    }
}
