/*
 * Builds a request for the parameters of one vsim. The constructor fixes the vsim id, and the two
 * setter methods fill a list of parameter names. dataToXml writes data with an operation element
 * holding the fixed text editparameter, followed by a portable element with the id and a
 * parameters list. If no names were added, parameters is written empty.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.keyvalue.ParameterGetRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimGetParametersRequest extends ParameterGetRequest {

	public final static String VSIMID = "id";
	public final static String PARAMETERS = "parameters";
	public final static String PARAMETER = "parameter";
	private final static String EDITPARAMETER = "editparameter";

	private long vsimId;
	private ArrayList< String > specificParameters;

	public VsimGetParametersRequest( long id ) {
		this.vsimId = id;
		this.specificParameters = new ArrayList<String>();
	}

	@Override
	protected void dataToXml( Node activityNode ) {
		Document doc = activityNode.getOwnerDocument();
		Element data, portable, operation, id, parameters, parameter;

		data = doc.createElement( "data" );
		portable = doc.createElement( "portable" );
		operation = doc.createElement( "operation" );
		id = doc.createElement( VSIMID );
		parameters = doc.createElement( PARAMETERS );

		operation.appendChild( doc.createTextNode( VsimGetParametersRequest.EDITPARAMETER ) );
		id.appendChild( doc.createTextNode( Long.toString( this.vsimId ) ) );

		// id is attached before the parameter loop and parameters after it, so id always comes
		// first in portable.
		portable.appendChild( id );

		for( String parameterName : this.specificParameters ) {
			parameter = doc.createElement( PARAMETER );
			parameter.appendChild( doc.createTextNode( parameterName ) );
			parameters.appendChild( parameter );
		}

		portable.appendChild( parameters );

		data.appendChild( operation );
		data.appendChild( portable );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_GET_PARAMETERS;
	}

	/**
	 * Replaces any names added before and keeps duplicates from the array in their order; a null
	 * array throws NullPointerException at length.
	 */
	public void setSpecificParameters( String[] parameterList ) {
		this.specificParameters = new ArrayList<String>( parameterList.length );
		for( String parameter : parameterList ) {
			specificParameters.add( parameter );
		}
	}

	/**
	 * Appends a name only if it is not already present, so adding "a" twice sends a single
	 * parameter, and insertion order is kept.
	 */
	public void addSpecificParameters( String parameterName ) {
		if( !specificParameters.contains( parameterName ) ) {
			specificParameters.add( parameterName );
		}
	}
}
