/*
 * Models one version 2 device parameter: display texts, a ParameterValue holding its data, an
 * encryption definition, an optional enumeration and a set of dependencies on other parameters.
 * isEditable and isVisible consult every dependency, so a parameter only takes input or shows when
 * its gating parameters allow it, and isVisible resets the value when a dependency hides it.
 * Values come in through setFromDisplayValue, setDataValue or setStartValue and are stored in the
 * ParameterValue. They go out through getDisplayValue for the user, getDataValue for storage
 * (base64 or RSA when modified), export for the XML definition and getHelpText for an HTML help
 * panel. Identity is the symbolic name with its list index appended.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.EncryptionDefinition;
import com.ralvenex.pdmgui.model.parameters.EncryptionType;
import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterEnumeration;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.util.Base64;
import com.ralvenex.util.RSA;
import com.ralvenex.util.Tools;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.util.HashSet;

public class ParameterV2 implements Parameter 
{
	static final private long serialVersionUID = 3777288811714614429L;
	
	/**
	 * Shown in place of any encrypted value; when this exact text comes back from the editor, the
	 * stored encrypted value is left untouched and the input passes isValidValue.
	 */
	static private final String PASSWORD_STRING = "**********";

	
    private       String                    name;
    private       String                    symbolicName;
    private       String                    shortHelpText;
    private       String                    fullHelpText;
    
    /**
     * Owns the current, start and default values; every read, write, validity and modified check
     * on this parameter goes through it.
     */
    private       ParameterValue            parameterValue;
    /**
     * Its type decides masking, validity shortcuts and how getDataValue encodes a modified value.
     */
    private       EncryptionDefinition		encryptionDefinition;
    
    /**
     * Parameters whose state gates this one; an empty set means no gating, so isEditable and
     * isVisible reduce to their own flags.
     */
    private       HashSet<ParameterDependency> dependencies;
    private       ParameterEnumeration      parameterEnumeration;
    
    /**
     * Together with isNontransferable, this keeps the parameter out of templates, and export
     * writes an initFromCallNo element for it.
     */
    private       boolean            		isInitFromCallNo;
    private       boolean                   editableByUser;
    private       boolean                   selected;
    private boolean isNontransferable;
    private boolean isVisible;
    private EnumerationDependency enumerationDependency;
    /** Position in a parameter list, 0 outside lists; the symbolic name then ends in "|index". */
    private int listIndex;
    /**
     * Only stored, copied and returned here; no logic in this class reads it.
     */
    private boolean removed;
    
    public ParameterV2( String name, String symbolicName, String shortHelpText, 
    					String fullHelpText, ParameterValue parameterValue, 
    					EncryptionDefinition encryptionDefinition, boolean isInitFromCallNo, 
    					boolean editableByUser, boolean isNontransferable, 
    					boolean isVisible)
    {
        super();
        
        this.name                 = name;
        this.symbolicName         = symbolicName;
        this.shortHelpText        = shortHelpText;
        this.fullHelpText         = fullHelpText;
        this.parameterValue       = parameterValue;
        this.encryptionDefinition = encryptionDefinition;
        this.isInitFromCallNo     = isInitFromCallNo;
        this.editableByUser       = editableByUser;
        this.isNontransferable    = isNontransferable;
        this.isVisible 			  = isVisible;
        selected                  = false;
        // Starts empty; dependencies are added later through addDependency or replaced by
        // setDependencies.
        dependencies              = new HashSet<ParameterDependency>();
    }
    
    /**
     * Copy with its own value and dependencies; the dependencies still point at the parameters the
     * original depends on.
     */
    public ParameterV2( ParameterV2 p )
    {
        // The value is deep-copied so edits on the copy do not reach the original, while the
        // encryption definition is shared by reference.
        this( p.name, p.symbolicName, p.shortHelpText, p.fullHelpText, Tools.deepCopy( p.parameterValue ), p.encryptionDefinition,
                p.isInitFromCallNo, p.editableByUser, p.isNontransferable, p.isVisible );
        for ( ParameterDependency dependency : p.dependencies )
            dependencies.add( new ParameterDependency( dependency ) );
        // Enumeration and enumeration dependency are shared by reference, not copied.
        parameterEnumeration  = p.parameterEnumeration;
        enumerationDependency = p.enumerationDependency;
        selected              = p.selected;
        listIndex             = p.listIndex;
        removed               = p.removed;
    }
    
    /**
     * A parameter is editable if editableByUser is true and ALL the dependent
     * parameters is valid. A dependency is valid, if it exist and the dependent 
     * parameter is editable. 
     * @return true if editableByUser is true and all dependencies is valid.
     */
    public boolean isEditable()
    {
    	if (!editableByUser) {
    		return false;
    	} else {
    		for (ParameterDependency dependency : dependencies) {
    			// A single dependency that is invalid or not editable makes the whole parameter
    			// read-only, even when editableByUser is true.
    			if (!(dependency.isValid() && dependency.isEditable())) return false;
    		}
    		return true;
    	}
    }
    
    /**
     * A parameter is visible if the parameter visible field is true and ALL the 
     * dependent parameters is visible. If the parameter becomes not visible,
     * the parameter value is reset to the read value. 
     * @return true if the parameter visible field is true and all dependencies is visible.
     */
    public boolean isVisible()
    {
    	if (!isVisible) {
    		return false;
    	} else {
    		for (ParameterDependency dependency : dependencies) {
    			if (!(dependency.isVisible())) {
    				// Asking for visibility has a side effect: the first hidden dependency resets
    				// the value to its start value, discarding unsaved edits, before false is
    				// returned.
    				parameterValue.reset();
    				return false;
    			}
    		}
    		return true;
    	}
    }
    
    /**
     * An encrypted parameter whose value is unchanged since the start value is reported valid
     * without checking it, because only the mask is shown; otherwise the ParameterValue rules
     * decide.
     */
    public boolean isValid()
    {
		// When unsaved password is selected, any value is fine
		if (isEncrypted() && !this.isModified()) {
			return true;
		}
		else {
	        return parameterValue.isValid();
		}
    }
    
    /**
     * value is presentation text as typed; for an encrypted parameter the mask itself, or any text
     * while the stored value is unmodified, is accepted without conversion.
     */
    public boolean isValidValue(String value) 
    {
		// When unsaved password is selected, any value is fine
    	if (isEncrypted() && (!isModified() || value.equals(PASSWORD_STRING))){
    		return true;
    	}    		
    	else {
    		return parameterValue.isValidValue(value);
    	}
    }
    
    private boolean isEncrypted() {
    	// Every encryption type other than None counts as encrypted, including Null.
    	return !(encryptionDefinition.getType()==EncryptionType.None);
	}
    
    

	public String getDefaultValue()
    {
        return parameterValue.getDefaultValue();
    }
    
    public String getSymbolicName()
    {
        // Example: symbolicName "port" with listIndex 3 gives "port|3"; index 0 gives plain
        // "port".
        return listIndex == 0 ? symbolicName : symbolicName + "|" + listIndex;
    }
    
    public String getSymbolicNameWithoutIndex()
    {
        return symbolicName;
    }
    
    public int getListIndex()
    {
        return listIndex;
    }
    
    public void setListIndex( final int listIndex )
    {
        this.listIndex = listIndex;
    }
    
    public boolean isRemoved()
    {
        return removed;
    }
    
    public void setRemoved( final boolean removed )
    {
        this.removed = removed;
    }
    
    /**
     * Determine if this parameter should be included in
     * a template file. Parameters initialized from call
     * number and non-transferable parameters are excluded.
     */
    public boolean isIncludeInTemplate()
    {
    	return !(
    		isInitFromCallNo ||
    		isNontransferable
    	);    	
    }
    
    public String getDisplayName()
    {
    	return name;
    }
    
    public String getDisplayValue()
    {
		// Encrypted values are never shown: the mask is returned whatever the stored value is.
		if ( encryptionDefinition.getType() != EncryptionType.None )
		{
			return PASSWORD_STRING;
		}
		else
		{
			if ( hasEnumeration() )
			{
				String displayValue = getEnumeration().getDisplayValue( parameterValue.getValue() );
				// A null or empty display text means the current value has no enumeration entry.
				if ( displayValue != null && !displayValue.isEmpty() )
				{
					return displayValue;		
				}
				else
				{
					// Falls back to the entry for the default value and, if one exists, writes it
					// back through setFromDisplayValue so the stored value becomes the default;
					// that write does nothing when the parameter is not editable. With no entry
					// for the default either, an empty string is shown and nothing changes.
					String defaultVal = getEnumeration().getDisplayValue( getDefaultValue() );
					if ( defaultVal == null )
					{
						return "";
					}
					else
					{
						setFromDisplayValue( defaultVal );
						return defaultVal;
					}
				}
			}
			else
			{
				return parameterValue.getPresentationValue();
			}
		}
    }
    
    protected String bold( String text )
    {
    	return "<b>"+text+"</b>";
    }
    
    protected String br( String text )
    {
    	return text+"<br/>";
    }
    
    @Override
	public String getHelpText()
	{
		// Builds HTML: bold name, full help, a rule, the data type, the default (left out for
		// encrypted parameters), min and max only when there is no enumeration, then each
		// dependency with its valid values joined by commas.
		StringBuilder res = new StringBuilder();
		res.append( "<font face=\"sans-serif\">" );
		res.append( br( bold( getDisplayName() ) ) );
		res.append( br( "" ) );
		res.append( fullHelpText );
		res.append( br( "" ) );
		res.append( "</font>" );
		res.append( br( "" ) );
		res.append( "<hr/>" );
		res.append( br( "" ) );
		res.append( "<font face=\"sans-serif\">" );
		res.append( Translator.translate(TranslationId.PARAM_V2_PARAM_HELP_DATATYPE) + " " );
		res.append( br( parameterValue.getPresentationType().toString() ) );
		res.append( br( "" ) );
		String DEFAULT_TRANSLATION = Translator.translate(TranslationId.PARAM_V2_DEFAULT);
		if ( hasEnumeration() )
		{
			if ( !isEncrypted() )
			{
				String defaultVal = getEnumeration().getDisplayValue( getDefaultValue() );
				res.append( br( DEFAULT_TRANSLATION + " " + defaultVal ) );
			}
		}
		else
		{
			res.append( br( Translator.translate(TranslationId.PARAM_V2_MIN) + " " + parameterValue.getMinPresentationValue() ) );
			res.append( br( Translator.translate(TranslationId.PARAM_V2_MAX) + " " + parameterValue.getMaxPresentationValue() ) );
			if ( !isEncrypted() )
			{
				res.append( br( DEFAULT_TRANSLATION + " " + parameterValue.getDefaultPresentationValue() ) );
			}
		}
		// Dependencies are listed by symbolic name; a HashSet gives no fixed order between them.
		if ( dependencies.size() > 0 )
		{
			res.append( br( "" ) );
			res.append( br( Translator.translate(TranslationId.PARAM_V2_PARAM_HELP_DEPEND) + " " ) );
			for ( ParameterDependency pd : dependencies )
			{
				res.append( br( pd.getSymbolicName() ) );
				res.append( Translator.translate(TranslationId.PARAM_V2_PARAM_HELP_VALID) + " " );
				boolean isFirst = true;
				for ( String validValue : pd.getValidPresentationValues() )
				{
					if ( isFirst )
					{
						res.append( validValue );
						isFirst = false;
					}
					else
					{
						res.append( ", "+validValue );
					}
				}
				res.append( br( "" ) );
				res.append( br( "" ) );
			}
		}
		res.append( "</font>" );
		
		// The debug section calls isEditable, which consults the dependencies like any other call.
		if ( Config.isDebug() )
		{
			res.append( br( "" ) );
			res.append( "<hr/>" );
			res.append( br( "" ) );
			res.append( "<font face=\"sans-serif\">" );
			res.append( br( "Symbolic name: "+getSymbolicName() ) );
			res.append( br( "Editable: "+isEditable() ) );
			res.append( br( "Init from call no: "+isInitFromCallNo ) );
			res.append( br( "Nontransferable: "+isNontransferable ) );
			res.append( br( "Encryption: "+encryptionDefinition.getType().toString() ) );
			res.append( "</font>" );
		}
		
		return res.toString();
	}

    
    public String getInputHelpText() 
    {
    	return parameterValue.getInputHelpText();
    }
    

	public String getShortHelpText()
    {
        return shortHelpText;
    }
    
    public String getDataValue()
    {
    	// Unmodified values are returned exactly as stored, so a value read from the device goes
    	// back unchanged even when encryption applies.
    	if ( isModified() )
    	{
	        switch ( encryptionDefinition.getType() )
	        {
	            case Null:
	            	// The Null type only base64-encodes the value bytes, taken in the platform
	            	// default charset.
	            	return Base64.encodeBytes(parameterValue.getValue().getBytes());
	            	
	            case RSA:
	            	// A new RSA instance is built from the definition key on every call.
	            	RSA rsa = new RSA(encryptionDefinition.getKey());
	                return rsa.encrypt( parameterValue.getValue().getBytes() );

	            default:
	            	break;
	        }
    	}
    	return parameterValue.getValue();
    }
    
    public boolean isDefault()
    {
    	return parameterValue.isDefault();
    }
    
    public boolean isModified()
    {
    	return parameterValue.isModified();
    }
    
    public boolean isSelected()
    {
    	return selected;
    }
    
    public void setFromDisplayValue( final String value)
    {
    	// Input is silently ignored on read-only parameters, including those made read-only by a
    	// dependency.
    	if ( !isEditable() ) return;
    	// The mask coming back means the user did not touch the password, so the stored value is
    	// kept.
    	if ( isEncrypted() && value.equals( PASSWORD_STRING ) ) return;
    	if ( getEnumeration() != null )
    	{
    		// With an enumeration the display text is mapped to its key and stored as is;
    		// otherwise ParameterValue converts the presentation text to the data type.
    		setDataValue( getEnumeration().getKey( value ) );
    	}
    	else
    	{
    		parameterValue.setPresentationValue( value );
    	}
    }
    
    public void setSelected( final boolean selected )
    {
    	this.selected = selected;
    }
    
    public void setEnumeration( final ParameterEnumeration parameterEnumeration )
    {
    	this.parameterEnumeration = parameterEnumeration;
    }
    
    public ParameterEnumeration getEnumeration()
    {
    	return parameterEnumeration;
    }
    
    public boolean hasEnumeration()
    {
    	return parameterEnumeration != null;
    }
    
    public void setDataValue( final String value )
    {
    	parameterValue.setValue( value );
    }

    /**
     * Sets both current and start value, so the parameter counts as unmodified afterwards and
     * reset returns to this value.
     */
    public void setStartValue( final String value )
    {
    	parameterValue.setStartValue( value );
    }
    
    public void setReadOnly()
    {
        editableByUser = false;
    }
    
    /**
     * Replaces the set by reference, so later addDependency calls write into the caller's set.
     */
    public void setDependencies( final HashSet<ParameterDependency> dependencies )
    {
        this.dependencies = dependencies;
    }
    
    public void addDependency( final ParameterDependency dependency )
    {
        this.dependencies.add( dependency );
    }
    
    public HashSet<ParameterDependency> getDependencies()
    {
        return dependencies;
    }
    
    public void setEnumerationDependency( final EnumerationDependency enumerationDependency )
    {
        this.enumerationDependency = enumerationDependency;
    }
    
    /**
     * Writes the parameter in the version 2 definition format that ParameterParserV2 reads. Every
     * user class gets the access this user has; dependencies and encryption are not written, and
     * enumeration entries are written as elements with their current display texts.
     */
    public String export( final int spaces )
    {
        // Indent prefix; each nesting level adds two more spaces.
        String in = " ".repeat( spaces );
        String type = parameterValue.getDataType().name();
        ParameterPresentationType presentation = parameterValue.getPresentationType();
        long min = parameterValue.getBounds().getMin(), max = parameterValue.getBounds().getMax();
        String bounds;
        switch ( presentation.getType() )
        {
            case decimalPresentation:
                bounds = " minValue=\"" + min + "\" maxValue=\"" + max + "\"";
                break;
            case hexPresentation:
                // Hex bounds are written without a prefix, for example 255 becomes "FF".
                bounds = " minValue=\"" + Long.toHexString( min ).toUpperCase() + "\" maxValue=\"" + Long.toHexString( max ).toUpperCase() + "\"";
                break;
            case ipAddressPresentation:
                bounds = "";
                break;
            case customPresentation:
                // Custom presentations write their pattern and treat the bounds as length limits.
                bounds = " pattern=\"" + escapeXml( presentation.getCustomPresentationValue() ) + "\" minLength=\"" + min + "\" maxLength=\"" + max + "\"";
                break;
            default:
                // All remaining presentations also treat the bounds as string lengths.
                bounds = " minLength=\"" + min + "\" maxLength=\"" + max + "\"";
        }
        // Hidden takes precedence, so a hidden but editable parameter is written as Hidden.
        String access = !isVisible ? "Hidden" : editableByUser ? "ReadWrite" : "ReadOnly";
        StringBuilder sb = new StringBuilder();
        sb.append( in + "<parameter name=\"" + escapeXml( name ) + "\">\n" );
        sb.append( in + "  <symbolicName>" + symbolicName + "</symbolicName>\n" );
        for ( String user : new String[] { "service", "admin", "common" } )
            sb.append( in + "  <" + user + "UserAccess>" + access + "</" + user + "UserAccess>\n" );
        sb.append( in + "  <shortHelpText>" + escapeXml( shortHelpText ) + "</shortHelpText>\n" );
        sb.append( in + "  <fullHelpText>" + escapeXml( fullHelpText ) + "</fullHelpText>\n" );
        if ( isInitFromCallNo ) sb.append( in + "  <initFromCallNo/>\n" );
        if ( isNontransferable ) sb.append( in + "  <nontransferable/>\n" );
        sb.append( in + "  <dataFormat>\n" );
        sb.append( in + "    <" + type + " defaultValue=\"" + escapeXml( getDefaultValue() ) + "\">\n" );
        // The presentation element stays open only when enumeration elements follow; otherwise it
        // is closed as an empty element.
        sb.append( in + "      <" + presentation.getType() + bounds );
        if ( hasEnumeration() )
        {
            sb.append( ">\n" );
            for ( Pair<String, String> value : getEnumeration().getValues() )
                sb.append( in + "        <element name=\"" + escapeXml( value.second() ) + "\">" + escapeXml( value.first() ) + "</element>\n" );
            sb.append( in + "      </" + presentation.getType() + ">\n" );
        }
        else
            sb.append( "/>\n" );
        sb.append( in + "    </" + type + ">\n" );
        sb.append( in + "  </dataFormat>\n" );
        sb.append( in + "</parameter>\n" );
        return sb.toString();
    }

    private static String escapeXml( final String text )
    {
        // Null is returned as it is instead of being passed to Tools.xmlEncode.
        if ( text == null ) return null;
        return Tools.xmlEncode( text );
    }

	@Override
	public boolean equals( Object o ) 
	{
		// Equality uses the symbolic name, and hashCode is derived from it to match.
		if ( o instanceof ParameterV2 )
		{
			// Compares the indexed names, so two entries of one list with different indexes
			// differ, and parameters with equal name and index are equal whatever their values.
			return ( (ParameterV2) o ).getSymbolicName().equals( getSymbolicName() );
		}
		else
		{
			return super.equals( o );
		}
	}

	@Override
	public int hashCode()
	{
		// Follows the indexed name, so the hash changes whenever setListIndex changes the index.
		return getSymbolicName().hashCode();
	}

	@Override
	public String toString() 
	{
		// Returns the name without the list index, unlike getSymbolicName.
		return symbolicName;
	}
}
