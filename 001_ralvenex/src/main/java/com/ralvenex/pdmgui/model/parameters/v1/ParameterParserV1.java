package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.pdmgui.model.parameters.Parameter;
import com.ralvenex.pdmgui.model.parameters.ParameterRights;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.DomUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParameterParserV1
{
	private static Logger    				logger							= Logger.getLogger(ParameterParserV1.class.getName());

	// Tag and attribute names of the v1 parameter format
	private static final String				SYMBOLIC_NAME						= "symbolic_name";
	private static final String				NAME								= "name";
	private static final String				GROUP_TYPE							= "grouptype";
	private static final String				DATA_TYPE							= "datatype";
	private static final String				SERVICE_USER						= "serviceuser";
	private static final String				ADMIN_USER							= "adminuser";
	private static final String				COMMON_USER							= "commonuser";
	private static final String				MIN_VALUE							= "minInclusive";
	private static final String				MAX_VALUE							= "maxInclusive";
	private static final String				DEFAULT_VALUE						= "default";
	private static final String				ENUM								= "enum";
	private static final String				SHORT_HELPTEXT						= "helptext_short";
	private static final String				FULL_HELPTEXT						= "helptext_full";
	private static final String				SECURE_DATA_TYPE					= "secure_data_type";
	private static final String				INIT_FROM_CALLNO					= "init_from_call_no";
	private static final String				ONLY_ONCE							= "only_once";
	private static final String				NONTRANSFERABLE						= "nontransferable";

	/**
	 * Builds one parameter from a v1 element as seen by the given user type. Returns null when
	 * that user may not see it or its rights text cannot be parsed. Missing child elements read as
	 * "", never null.
	 */
	public Parameter parseXml( Node parameterNode, UserType userType )
	{
		String symbolicName = getChildValue( SYMBOLIC_NAME, (Element)parameterNode );
		String name = getChildValue( NAME, (Element)parameterNode );
		String groupType = getChildValue( GROUP_TYPE, (Element)parameterNode );
		String serviceUser = getChildValue( SERVICE_USER, (Element)parameterNode );
		String adminUser = getChildValue( ADMIN_USER, (Element)parameterNode );
		String commonUser = getChildValue( COMMON_USER, (Element)parameterNode );
		String minValue = getChildValue( MIN_VALUE, (Element)parameterNode );
		String maxValue = getChildValue( MAX_VALUE, (Element)parameterNode );
		String defaultValue = getChildValue( DEFAULT_VALUE, (Element)parameterNode );
		String shortHelpText = getChildValue( SHORT_HELPTEXT, (Element)parameterNode );
		String fullHelpText = getChildValue( FULL_HELPTEXT, (Element)parameterNode );
		String secureDataType = getChildValue( SECURE_DATA_TYPE, (Element)parameterNode );
		
		boolean initFromCallNo = false;
		boolean onlyOnce = false;
		Node _init_from_call_no = DomUtils.getFirstChildElementByName( parameterNode, INIT_FROM_CALLNO );
		if( _init_from_call_no != null )
		{
			initFromCallNo = true;
			// Any other value of only_once, including a missing attribute, leaves onlyOnce false;
			// the attribute is read only when init_from_call_no is present.
			onlyOnce = DomUtils.getAttribute( _init_from_call_no, ONLY_ONCE ).equals( "true" );
		}
		// A parameter initialised only once from the call number is always treated as
		// nontransferable, even without its own nontransferable element.
		boolean nontransferable = ( DomUtils.getFirstChildElementByName( parameterNode, NONTRANSFERABLE ) != null ) || onlyOnce;



		// find the rights
		ParameterRights rights;
		// Only the rights column for the current user type counts; a user type outside these three
		// gets UNKNOWN and the parameter is dropped below.
		switch( userType )
		{
			case SYSADMIN:
			{
				rights = ParameterRights.getRights( serviceUser );
				break;
			}
			case ADMIN:
			{
				rights = ParameterRights.getRights( adminUser );
				break;
			}
			case NORMAL:
			{
				rights = ParameterRights.getRights( commonUser );
				break;
			}
			default:
			{
				rights = ParameterRights.UNKNOWN;
				break;
			}
		}
		
		boolean editable = false;
		
		// if the access right is DISABLED, the parameter is omitted!
		if( rights == ParameterRights.DISABLED )
			return null;
		
		// if access rights parsing was not made, return.
		if( rights == ParameterRights.UNKNOWN )
		{
			logger.fine( "Strange parameter rights syntax. " + symbolicName + "::" + adminUser + "::" + serviceUser + "::" + commonUser );
			return null;
		}

		// with read & write rights the parameter is editable, unless it is initialised from the call number and editing those is not enabled.
		if( rights == ParameterRights.READWRITE )
		{
			// Only READWRITE can make a parameter editable; every other accepted right leaves it
			// read-only.
			editable = !initFromCallNo || Config.isSet(SystemSetting.EDIT_INIT_FROM_CALL_NO);
		}

		/***************** DATA TYPE *****************/
		String dataTypeString = getChildValue( DATA_TYPE, (Element)parameterNode ).toUpperCase();

		// Data type text is upper-cased before valueOf, so "integer" and "INTEGER" both match; a
		// missing datatype element gives "" and falls back to STRING with a warning.
		ParameterDefinition.DataType dataType;
		try
		{
			dataType = ParameterDefinition.DataType.valueOf( dataTypeString );
		}
		catch( IllegalArgumentException e )
		{
			logger.log( Level.WARNING, "Could not create parameter: \'" + symbolicName + "\'. Unknown data type: \'" + dataTypeString + "\'", e );
			dataType = ParameterDefinition.DataType.STRING;
		}

		/***************** ENUMERATION *****************/
		ParameterEnumerationV1 enumeration = null;

		String enumerationString = getChildValue( ENUM, (Element)parameterNode );
		// An absent enum element yields "", so no enumeration object is made and the parameter is
		// checked by its data type.
		if( !"".equals( enumerationString ) )
			enumeration = new ParameterEnumerationV1( enumerationString );

		ParameterV1 parameter = null;
		
		switch( dataType )
		{
			// WORD and INTEGER share the integer implementation; every other data type uses the
			// generic one.
			case WORD :
			case INTEGER :
				parameter = new IntegerParameter( symbolicName, name, groupType, dataType, minValue, maxValue, defaultValue, shortHelpText, fullHelpText, enumeration, secureDataType, initFromCallNo, editable, nontransferable );
				break;
			default :
				parameter = new GenericParameter( symbolicName, name, groupType, dataType, minValue, maxValue, defaultValue, shortHelpText, fullHelpText, enumeration, secureDataType, initFromCallNo, editable, nontransferable );
				break;
		}
		
		return parameter;
	}

	/**
	* Checks if the current element has a child with name set as param.
	* 
	* @param tagName The name of the child to find.
	* @param root The element to check for the child.
	* @return true if the given element has a child as specified in the param tagName.
	*/
	private boolean hasChildValue( String tagName, Element root )
	{
		// getElementsByTagName searches all descendants, not just direct children, so a nested
		// element of the same name also counts.
		if( root.getElementsByTagName( tagName ).getLength() == 0 ) 
			return false;
		
		return true;
	}
	
	/**
	 * Gets the the value of the first child element with given name.
	 * @param tagName The name of the child to find.
	 * @param root The element to search in.
	 * @return The value of the first found element with given name, return empty string if not found.
	 */
	private String getChildValue( String tagName, Element root )
	{
		// The search is done twice, once here and once for the value; both take the first match in
		// document order.
		if( !hasChildValue( tagName, root ) ) 
			return "";
		else
			return DomUtils.getNodeValue( root.getElementsByTagName( tagName ).item( 0 ) );
	}
	
}
