/*
 * Abstract V1 parameter definition holding the attributes of one V1 entry. The constructor derives
 * two values: booleans without an enumeration get a shared "Disabled/Enabled" one, and an
 * encryption type is chosen from secureDataType. export writes the parameter in V2 form by
 * building an equivalent ParameterV2 and delegating to it. The copy constructor copies the
 * attributes but leaves listIndex and removed at their defaults.
 */
package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.pdmgui.model.parameters.EncryptionDefinition;
import com.ralvenex.pdmgui.model.parameters.EncryptionType;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.v2.LengthBoundedValue;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterDataType;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterPresentationType;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterV2;
import com.ralvenex.pdmgui.model.parameters.v2.ParameterValue;
import com.ralvenex.pdmgui.model.parameters.v2.ValueBoundedValue;

import java.io.Serializable;

abstract class ParameterDefinition implements Serializable, Parameter
{
	/**
	 * Type of the stored value. INTEGER and WORD are both treated as numeric by export.
	 */
	static public enum DataType {
		STRING,
		WORD,
		HEX,
		BOOLEAN,
		INTEGER
	}
	
	//This encumeration definition is used for all BOOLEAN data types.
	private static final ParameterEnumerationV1 BOOLEAN_ENUM_DEF = new ParameterEnumerationV1("Disabled = 00, Enabled = 01");
	
	private static final long serialVersionUID = -214115202146588735L;
	
	// Attributes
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
	private EncryptionType encryptionType;
	private boolean initFromCallNo;
	private boolean isEditable;
	private boolean isNontransferable;
	/**
	 * Neither constructor sets this or removed, so a new or copied definition starts at index 0
	 * and not removed.
	 */
	private int listIndex;
	private boolean removed;
	
	
	// Basic Parameter Definition Constructor
	public ParameterDefinition(
			String symbolicName, 
			String name, 
			String groupType,
			DataType dataType, 
			String minInclusive, 
			String maxInclusive, 
			String defaultValue, 
			String shortHelpText, 
			String fullHelpText,
			ParameterEnumerationV1 enumDef,
			String secureDataType, 
			boolean initFromCallNo,
			boolean isEditable,
			boolean isNontransferable)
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
		this.isEditable = isEditable;
		this.isNontransferable = isNontransferable;
		
		// Every BOOLEAN definition therefore has an enumeration, and all of those share the one
		// static instance.
		if((dataType == DataType.BOOLEAN) && (enumDef == null))
		{
			this.enumDef = BOOLEAN_ENUM_DEF;
		}
		else
		{
			this.enumDef = enumDef;
		}
		
		this.secureDataType = secureDataType;
		// Mapping: null or "" gives None, "0" gives Null, and any other value such as "1" or "abc"
		// gives RSA.
		if(!hasSecureDataType())
		{
			this.encryptionType = EncryptionType.None;
		}
		//A secureDataType of 0 implies plain text.
		else if(secureDataType.equals("0"))
		{
			this.encryptionType = EncryptionType.Null;
		}
		//Otherwise we assume RSA encryption.
		else
		{
			this.encryptionType = EncryptionType.RSA;
		}
	}

	/**
	 * The enumeration reference is shared with the source rather than rebuilt, and the encryption
	 * type is copied rather than re-derived from secureDataType.
	 */
	public ParameterDefinition(ParameterDefinition pDef)
	{
		this.symbolicName = pDef.getSymbolicName();
		this.name = pDef.getName();
		this.groupType = pDef.getGroupType();
		this.dataType = pDef.getDataType();
		this.minInclusive = pDef.getMinValue();
		this.maxInclusive = pDef.getMaxValue();
		this.defaultValue = pDef.getDefaultValue();
		this.shortHelpText = pDef.getShortHelpText();
		this.fullHelpText = pDef.getFullHelpText();
		this.enumDef = pDef.getEnumeration();
		this.secureDataType = pDef.getSecureDataType();
		this.encryptionType = pDef.getEncryptionType();
		this.initFromCallNo = pDef.isInitFromCallNo();;
		this.isEditable = pDef.isEditable();;
		this.isNontransferable = pDef.isNontransferable();;
	}

	// Getters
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
	
	@Override
	public String getSymbolicNameWithoutIndex()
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

	/**
	 * Example: initFromCallNo false and isNontransferable false gives true, while either flag
	 * being true excludes the parameter.
	 */
	public boolean isIncludeInTemplate()
	{
		return !initFromCallNo && !isNontransferable;
	}
	
	@Override
	public boolean isEditable() 
	{
		return isEditable;
	}

	/**
	 * Editing can only be switched off here; no method in this class sets isEditable back to true.
	 */
	@Override
	public void setReadOnly()
	{
		this.isEditable = false;
	}
	
	public String toString()
	{
		return getSymbolicName();
	}

	@Override
	public int getListIndex()
	{
		return listIndex;
	}

	@Override
	public void setListIndex(int listIndex)
	{
		this.listIndex = listIndex;
	}

	@Override
	public boolean isRemoved()
	{
		return removed;
	}

	@Override
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	/**
	 * Writes the parameter in the version 2 format by converting it to a version 2 parameter:
	 * integers stay stored as hex and are shown as decimal, strings and hex keep their length
	 * bounds, and an enumeration (booleans always have one) is kept. Encryption is not converted.
	 */
	@Override
	public String export(int spaces)
	{
		boolean integer = dataType == DataType.INTEGER || dataType == DataType.WORD;
		// Bounds are parsed as decimal longs. A missing or non-decimal min becomes 0 and max
		// becomes 0xFFFFFFFF, so for example min "10", max "FF" gives 10 to 4294967295.
		long min = toLong(minInclusive, 0), max = toLong(maxInclusive, 0xFFFFFFFFL);
		// The enumeration takes precedence: BOOLEAN always gets enumPresentation, INTEGER or WORD
		// without one gets decimalPresentation, HEX gets hexArrayPresentation and STRING gets
		// stringPresentation.
		String presentation = enumDef != null ? "enumPresentation" : integer ? "decimalPresentation"
				: dataType == DataType.HEX ? "hexArrayPresentation" : "stringPresentation";
		// Only STRING maps to the string data type; every other type, BOOLEAN included, is stored
		// as hex. Numeric types are bounded by value, and all others are bounded by length.
		ParameterValue value = new ParameterValue(dataType == DataType.STRING ? ParameterDataType.string : ParameterDataType.hex,
				new ParameterPresentationType(presentation), integer ? new ValueBoundedValue(min, max) : new LengthBoundedValue(min, max),
				defaultValue, null);
		// The converted parameter always uses EncryptionDefinition.NONE, whatever encryptionType
		// this definition holds.
		ParameterV2 converted = new ParameterV2(getDisplayName(), symbolicName, shortHelpText, fullHelpText, value, EncryptionDefinition.NONE,
				initFromCallNo, isEditable, isNontransferable, true);
		converted.setEnumeration(enumDef);
		return converted.export(spaces);
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for text like "0x10", so
	 * both cases fall back to defaultValue.
	 */
	private static long toLong(String value, long defaultValue)
	{
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
