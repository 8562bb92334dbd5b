/*
 * Abstract base holding the fixed description of a V1 parameter: names, group, data type,
 * inclusive limits, default, help texts, optional enumeration, secure data type and flags. The
 * full constructor derives two values from its arguments: a Disabled/Enabled enumeration for
 * booleans that have none, and an EncryptionType from the secure data type. The copy constructor
 * takes every field from another definition, including its already derived encryption type.
 */
package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.pdmgui.model.parameters.EncryptionType;
import com.ralvenex.pdmgui.model.parameters.Parameter;

import java.io.Serializable;

public abstract class ParameterDefinition implements Serializable, Parameter
{
    private static final long serialVersionUID = -214115202146588735L;
    /**
     * One instance is shared by every boolean definition built without its own enumeration; it
     * maps keys 00 and 01 to Disabled and Enabled.
     */
    private static final ParameterEnumerationV1 BOOLEAN_ENUM_DEF = new ParameterEnumerationV1(
            "Disabled = 00, Enabled = 01");

    public enum DataType
    {
        STRING, WORD, HEX, BOOLEAN, INTEGER
    }

    private String symbolicName;
    private String name;
    private String groupType;
    private DataType dataType;
    private String minInclusive;
    private String maxInclusive;
    private String defaultValue;
    private String shortHelpText;
    private String fullHelpText;
    private ParameterEnumerationV1 enumDef;
    private String secureDataType;
    /**
     * Derived in the full constructor from secureDataType and never set from an argument; the copy
     * constructor takes it over as it is.
     */
    private EncryptionType encryptionType;
    private boolean initFromCallNo;
    private boolean isEditable;
    private boolean isNontransferable;

    /**
     * Fields are assigned, not cloned, so the copy shares its enumeration object with the source.
     */
    public ParameterDefinition(ParameterDefinition parameterDefinition)
    {
        symbolicName = parameterDefinition.getSymbolicName();
        name = parameterDefinition.getName();
        groupType = parameterDefinition.getGroupType();
        dataType = parameterDefinition.getDataType();
        minInclusive = parameterDefinition.getMinValue();
        maxInclusive = parameterDefinition.getMaxValue();
        defaultValue = parameterDefinition.getDefaultValue();
        shortHelpText = parameterDefinition.getShortHelpText();
        fullHelpText = parameterDefinition.getFullHelpText();
        enumDef = parameterDefinition.getEnumeration();
        secureDataType = parameterDefinition.getSecureDataType();
        encryptionType = parameterDefinition.getEncryptionType();
        initFromCallNo = parameterDefinition.isInitFromCallNo();
        isEditable = parameterDefinition.isEditable();
        isNontransferable = parameterDefinition.isNontransferable();
    }

    public ParameterDefinition(String symbolicName, String name, String groupType, DataType dataType,
            String minInclusive, String maxInclusive, String defaultValue, String shortHelpText, String fullHelpText,
            ParameterEnumerationV1 enumerationValues, String secureDataType, boolean initFromCallNo, boolean isReadOnly,
            boolean isNontransferableFlag)
    {
        this.symbolicName = symbolicName;
        this.name = name;
        this.groupType = groupType;
        this.dataType = dataType;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.defaultValue = defaultValue;
        this.shortHelpText = shortHelpText;
        this.fullHelpText = fullHelpText;
        this.initFromCallNo = initFromCallNo;
        // The argument passed as isReadOnly is stored unchanged and is what isEditable() returns.
        this.isEditable = isReadOnly;
        this.isNontransferable = isNontransferableFlag;

        // Only BOOLEAN gets a fallback; other types with a null enumeration keep null, so
        // hasEnumeration() is false for them.
        if (dataType == DataType.BOOLEAN && enumerationValues == null)
        {
            this.enumDef = BOOLEAN_ENUM_DEF;
        }
        else
        {
            this.enumDef = enumerationValues;
        }

        this.secureDataType = secureDataType;
        // Mapping from the secure data type: null or empty gives None, exactly "0" gives Null, and
        // any other text, such as "1", gives RSA.
        if (!hasSecureDataType())
        {
            encryptionType = EncryptionType.None;
        }
        else if (secureDataType.equals("0"))
        {
            encryptionType = EncryptionType.Null;
        }
        else
        {
            encryptionType = EncryptionType.RSA;
        }
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getFullHelpText()
    {
        return fullHelpText;
    }

    public String getGroupType()
    {
        return groupType;
    }

    public String getMaxValue()
    {
        return maxInclusive;
    }

    public String getMinValue()
    {
        return minInclusive;
    }

    public String getName()
    {
        return name;
    }

    public String getShortHelpText()
    {
        return shortHelpText;
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public boolean hasEnumeration()
    {
        return enumDef != null;
    }

    public ParameterEnumerationV1 getEnumeration()
    {
        return enumDef;
    }

    /**
     * Both null and the empty string count as having no secure type.
     */
    public boolean hasSecureDataType()
    {
        return secureDataType != null && !secureDataType.equals("");
    }

    public String getSecureDataType()
    {
        return secureDataType;
    }

    public EncryptionType getEncryptionType()
    {
        return encryptionType;
    }

    public boolean isInitFromCallNo()
    {
        return initFromCallNo;
    }

    public boolean isNontransferable()
    {
        return isNontransferable;
    }

    public boolean isIncludeInTemplate()
    {
        // not including init from callnum parameters
        // and not including parameters that have been marked as
        // nontransferable
        return !initFromCallNo && !isNontransferable;
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    /**
     * This is one-way: no method here sets isEditable back to true.
     */
    public void setReadOnly()
    {
        isEditable = false;
    }

    public String toString()
    {
        return getSymbolicName();
    }
}
