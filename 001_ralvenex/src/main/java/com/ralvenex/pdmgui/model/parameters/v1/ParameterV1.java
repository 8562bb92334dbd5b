package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.pdmgui.model.parameters.EncryptionType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Base64;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

public abstract class ParameterV1 extends ParameterDefinition
{
	private static final long	serialVersionUID	= 2856302985663970481L;
	/**
	 * Translated once when the class loads, with a trailing space so the value can be appended
	 * directly.
	 */
	protected static String		HELP_MIN			= Translator.translate( TranslationId.PARAM_V1_MIN ) + " ";
	protected static String		HELP_MAX			= Translator.translate( TranslationId.PARAM_V1_MAX ) + " ";
	protected static String		HELP_DEFAULT		= Translator.translate( TranslationId.PARAM_V1_DEFAULT ) + " ";

	private boolean				selected			= false;
	private String				currentValue;
	private String				startValue;

	/**
	 * Copies a definition and starts unmodified at its default value.
	 */
	ParameterV1( ParameterDefinition def )
	{
		super( def );
		startValue = currentValue = getDefaultValue();
	}

	/**
	 * Starts unmodified at the given value, so isModified stays false until the value changes.
	 */
	ParameterV1( ParameterDefinition def, String currentValue )
	{
		super( def );
		this.currentValue = currentValue;
		this.startValue = currentValue;
	}

	public ParameterV1( String symbolicName, String name, String groupType, DataType dataType, String minValue, String maxValue, String defaultValue, String shortHelptext, String fullHelptext, ParameterEnumerationV1 enumeration, String secureDataType, boolean initFromCallNo, boolean editable, boolean isNontransferable )
	{
		super( symbolicName, name, groupType, dataType, minValue, maxValue, defaultValue, shortHelptext, fullHelptext, enumeration, secureDataType, initFromCallNo, editable, isNontransferable );
		startValue = currentValue = getDefaultValue();
	}

	/**
	 * Also resets the current value, so the parameter reads as unmodified afterwards.
	 */
	@Override
	public void setStartValue( String startValue )
	{
		this.startValue = startValue;
		this.currentValue = startValue;
	}

	@Override
	public void setDataValue( String value )
	{
		currentValue = value;
	}

	@Override
	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	/**
	 * Get if the parameters is selected
	 * 
	 * @return true if selected, false if not
	 */
	@Override
	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public String getDataValue()
	{
		// Only a value with encryption type Null is Base64-encoded, and only after it has been
		// changed; an unchanged value is passed on as stored.
		switch (getEncryptionType()) {
		case Null:
			return isModified() ? Base64.encodeString( currentValue ) : currentValue;
		default:
			return currentValue;
		}
	}

	// ============================================================================================================
	// METHODS FOR HANDLING DISPLAY VALUES AND HELP TEXTS
	// ============================================================================================================

	/**
	 * Makes a text bold and surrounded with <b/> tags.
	 * 
	 * @param text The text to make bold.
	 * @return The text surrounded with <b/> tags.
	 */
	protected String bold( String text )
	{
		return "<b>" + text + "</b>";
	}

	/**
	 * Adds a break line tag to the text.
	 * 
	 * @param text The text to add a break line tag to.
	 * @return The text with an added <br/> tag.
	 */
	protected String br( String text )
	{
		return text + "<br/>";
	}

	protected String getEnumHelpText()
	{
		return "";
	}

	/**
	 * Builds HTML help: name, full help text, then data type with either the enumeration default
	 * or min, max and default. The default is hidden for secure data types. Debug builds add
	 * internal flags.
	 */
	@Override
	public String getHelpText()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "<font face=\"sans-serif\">" );

		sb.append( br( bold( getDisplayName() ) ) );

		sb.append( br( "" ) );

		sb.append( getFullHelpText() );

		sb.append( br( "" ) );
		
		sb.append( "</font>" );

		sb.append( br( "" ) );
		sb.append( "<hr/>" );
		sb.append( br( "" ) );

		sb.append( "<font face=\"sans-serif\">" );

		sb.append( "Data type: " );
		if( hasEnumeration() )
		{
			sb.append( br( "ENUMERATION" ) );
			if (!hasSecureDataType()) {
				sb.append( br( HELP_DEFAULT + getEnumeration().getDisplayValue( getDefaultValue() ) ) );
			}
		}
		else
		{
			sb.append( br( getDataType().toString() ) );
			sb.append( getNativeHelp() );
		}
		
		sb.append( "</font>" );

		// add debugging info.
		if( Config.isDebug() )
		{
			sb.append( br( "" ) );
			sb.append( "<hr/>" );
			sb.append( br( "" ) );
			sb.append( "<font face=\"sans-serif\">" );

			sb.append( br( "Symbolic name: " + getSymbolicName() ) );
			sb.append( br( "Editable: " + isEditable() ) );
			sb.append( br( "Init from call no: " + isInitFromCallNo() ) );
			sb.append( br( "Nontransferable: " + isNontransferable() ) );
			sb.append( br( "Encryption: " + getEncryptionType().toString() ) );
			
			sb.append( "</font>" );
		}

		return sb.toString();
	}

	@Override
	public String getInputHelpText()
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "Enter " );
		
		// When min equals max, a single required count is shown, for example "Enter 8 hexadecimal
		// characters".
		if( getMinValue().equals( getMaxValue() ) )
		{
			sb.append( getMinValue() );
		}
		else
		{
			sb.append( "a value between " );
			sb.append( getMinValue() );
			sb.append( " and " );
			sb.append( getMaxValue() );
		}
		
		sb.append( " " );
		switch( getDataType() )
		{
		case HEX:
			sb.append( "hexadecimal characters" );
			break;

		case STRING:
			sb.append( "characters" );
			break;

		default:
			// dont prin anything
			break;
		}
		return sb.toString();
	}

	@Override
	public String getDisplayName()
	{
		return getName().replace( '_', ' ' );
	}

	@Override
	public String getDisplayValue()
	{
		// Any encryption type other than None hides the value behind a fixed mask.
		if (getEncryptionType() != EncryptionType.None) {
			return "***********";
		}
		if( getEnumeration() != null )
		{
			return getEnumeration().getDisplayValue( getDataValue() );
		}
		
		return getNativeDisplayValue();
	}

	/**
	 * Should set the current value of the parameter according to what the user wants.
	 * 
	 * @param displayValue The value as entered by the user.
	 */
	@Override
	public void setFromDisplayValue( String displayValue )
	{
		// Input to a non-editable parameter is silently ignored.
		if( !isEditable() ) return;
		
		if( getEnumeration() != null )
		{
			setDataValue( getEnumeration().getKey( displayValue ) );
		}
		else
		{
			setNativeFromDisplayValue( displayValue );
		}
	}

	@Override
	public boolean isModified()
	{
		// startValue must not be null, or this throws.
		return !startValue.equals( currentValue );
	}

	@Override
	public boolean isDefault()
	{
		return currentValue.equals( getDefaultValue() );
	}
	
	@Override
	public boolean isValid()
	{
		// Enumerated values, read-only parameters and unchanged secure values are accepted without
		// checking range or format.
		if( hasEnumeration() )
			return true;
		
		// if not editable, always vaild
		if( !isEditable() )
			return true;
				
		// if user has not changed the value, assume it is valid.
		if( hasSecureDataType() && !isModified() )
			return true;
		
		try
		{
			switch( getDataType() )
			{
				case BOOLEAN :
				{
					return true;
				}
				case HEX :
				{
					// HEX is valid when its length is within min..max, even and made of hex
					// digits. For example "0A1F" passes with min 2, max 8; "0A1" fails because its
					// length is odd.
					return ( ( currentValue.length() >= Integer.parseInt( getMinValue() ) ) && ( currentValue.length() <= Integer.parseInt( getMaxValue() ) ) ) ?
					(currentValue.length() % 2 == 0) ? currentValue.matches( "[0-9a-fA-F]*" ) : false : false;
				}
				case STRING :
				{
					return ( currentValue.length() >= Integer.parseInt( getMinValue() ) ) && ( currentValue.length() <= Integer.parseInt( getMaxValue() ) );
				}
				case WORD :
				case INTEGER :
				{
					// The current value is read as hexadecimal, but the limits are decimal. For
					// example a value of "1F" is 31 and passes with max "31". Text that fails to
					// parse falls to the catch and is invalid.
					return ( ( Integer.parseInt( currentValue, 16 ) >= Integer.parseInt( getMinValue(), 10 ) ) && ( Integer.parseInt( currentValue, 16 ) <= Integer.parseInt( getMaxValue(), 10 ) ) );
				}
			}
		}
		catch( NumberFormatException e )
		{
			return false;
		}

		// Reached for data types not listed above, which are never treated as valid.
		return false;
	}
	
	@Override
	public boolean isValidValue( String value )
	{
		// Applies the candidate only for the duration of the check, then restores the previous
		// value. It goes through setFromDisplayValue, so a non-editable parameter checks its
		// existing value instead.
		String temp = currentValue;
		setFromDisplayValue( value );
		boolean ret = isValid();
		setDataValue( temp );
		
		return ret;
	}
	
	/**
	 * Pdmgui native method for setting the value of the parameter from user input. 
	 * @param value The value currently inputed from user.
	 */
	protected abstract void setNativeFromDisplayValue( String value );

	/**
	 * Pdmgui native method for getting the value of the parameter to display to user.
	 * @return A string representing the current parameter value to user.
	 */
	protected abstract String getNativeDisplayValue();
	
	protected String getNativeHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( br( HELP_MIN + getMinValue() ) );
		sb.append( br( HELP_MAX + getMaxValue() ) );
		if (!hasSecureDataType()) {
			sb.append( br( HELP_DEFAULT + getDefaultValue() ) );
		}
		return sb.toString();
	}
	
	// ============================================================================================================

	@Override
	public boolean equals( Object obj )
	{
		// Matches by symbolic name against either a plain String or another definition.
		if( obj instanceof String )
		{
			return getSymbolicName().equals( obj );
		}
		else if( obj instanceof ParameterDefinition )
		{
			return equals( ( (ParameterDefinition)obj ).getSymbolicName() );
		}
		else
		{
			return super.equals( obj );
		}
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}
}
