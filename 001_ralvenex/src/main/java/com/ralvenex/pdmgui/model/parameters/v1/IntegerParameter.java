/*
 * An integer parameter whose data value is held as a hexadecimal string while the user sees and
 * types decimal. The display conversions parse or format base 16 and fall back to the raw text
 * when parsing fails. The help text shows the default in decimal and the limits as stored.
 */
package com.ralvenex.pdmgui.model.parameters.v1;

public class IntegerParameter extends ParameterV1
{
    private static final long serialVersionUID = -5214629653903047354L;

    public IntegerParameter(ParameterV1 params)
    {
        super(params);
    }

    public IntegerParameter(ParameterV1 vdef, String dataValue)
    {
        super(vdef, dataValue);
    }

    public IntegerParameter(String symbolicName, String name, String groupType, DataType dataType, 
            String minValue, String maxValue, String defaultValue, String shortHelpText, String fullHelpText,
            ParameterEnumerationV1 enumerationValues, String secureDataType,
            boolean initFromCallNo, boolean editable, boolean isNontransferableFlag)
    {
        super(symbolicName, name, groupType, dataType, minValue, maxValue, defaultValue, shortHelpText, fullHelpText,
                enumerationValues, secureDataType, initFromCallNo, editable, isNontransferableFlag);
    }

    @Override
    protected String getNativeHelp()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(br(HELP_MIN + getMinValue()));
        sb.append(br(HELP_MAX + getMaxValue()));

        if (!hasSecureDataType()) // default value is hidden for secure parameters
        {

            try
            {
                // The default is stored in hex like the data value, so a default of "ff" is shown
                // as 255; a default that is not hex is shown unchanged.
                int iVal = Integer.parseInt(getDefaultValue(), 16);
                sb.append(br(HELP_DEFAULT + iVal));
            }
            catch (NumberFormatException nfe)
            {
                sb.append(br(HELP_DEFAULT + getDefaultValue()));
            }
        }

        return sb.toString();
    }

    @Override
    public String getNativeDisplayValue()
    {
        // Parsing base 16 turns a stored "1f" into 31; text that is not valid hex, including an
        // empty value, reaches the catch below.
        try
        {
            int intVal = Integer.parseInt(getDataValue(), 16);
            return String.valueOf(intVal);
        }
        catch (NumberFormatException nfe)
        {
            // non-hex (invalid) value to display, so just display what we've got
            return getDataValue();
        }
    }

    @Override
    public void setNativeFromDisplayValue(String value)
    {
        try
        {
            // This is the reverse step: a typed "31" is stored as "1f", in lowercase and without
            // leading zeros.
            int intVal = Integer.parseInt(value);
            setDataValue(Integer.toHexString(intVal));
        }
        catch (NumberFormatException nfe)
        {
            // parameter is invalid anyways, so just store the value as we were
            // given
            setDataValue(value);
        }

    }

}
