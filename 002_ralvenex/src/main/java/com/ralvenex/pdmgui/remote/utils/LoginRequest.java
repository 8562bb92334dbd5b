/*
 * Serialises login values into the request XML. Each setter stores one string. dataToXml writes
 * all ten as text children of a data element, from userid first to session last, and appends that
 * element to the activity node. The values are written exactly as set: nothing here hashes,
 * encodes or checks them, so the response value must already be computed by the caller.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LoginRequest extends AbstractRequest {

	private String username;
	private String password;
	private String realm;
	private String nonce;
	private String uri;
	private String response;
	private String qop;
	private String nc;
	private String cnonce;
	private String session;

	/**
	 * Every element is created and filled before any is attached, so only the order of the
	 * appendChild calls further down fixes the child order in the output.
	 */
	@Override
	protected void dataToXml( Node activityNode ) {

		Document doc = activityNode.getOwnerDocument();

		Element data = doc.createElement("data");

		Element userid = doc.createElement("userid");
		Element password = doc.createElement("password");
		Element realm = doc.createElement("realm");
		Element nonce = doc.createElement("nonce");
		Element uri = doc.createElement("uri");
		Element response = doc.createElement("response");
		Element qop = doc.createElement("qop");
		Element nc = doc.createElement("nc");
		Element cnonce = doc.createElement("cnonce");
		Element session = doc.createElement("session");

		userid.appendChild( doc.createTextNode( username ) );
		password.appendChild( doc.createTextNode( this.password ) );
		realm.appendChild( doc.createTextNode( this.realm ) );
		nonce.appendChild( doc.createTextNode( this.nonce ) );
		uri.appendChild( doc.createTextNode( this.uri ) );
		response.appendChild( doc.createTextNode( this.response ) );
		qop.appendChild( doc.createTextNode( this.qop ) );
		nc.appendChild( doc.createTextNode( this.nc ) );
		cnonce.appendChild( doc.createTextNode( this.cnonce ) );
		session.appendChild( doc.createTextNode( this.session ) );

		data.appendChild( userid );
		data.appendChild( password );
		data.appendChild( realm );
		data.appendChild( nonce );
		data.appendChild( uri );
		data.appendChild( response );
		data.appendChild( qop );
		data.appendChild( nc );
		data.appendChild( cnonce );
		data.appendChild( session );

		activityNode.appendChild( data );
	}

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.LOGIN;
	}

	/**
	 * The value is stored in the field username but written under the userid tag.
	 */
	public void setLoginUser( String loginUser ) {
		this.username = loginUser;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	public void setRealm( String realm ) {
		this.realm = realm;
	}

	public void setNonce( String nonce ) {
		this.nonce = nonce;
	}

	public void setUri( String digestUri ) {
		this.uri = digestUri;
	}

	public void setResponse( String digestResponse ) {
		this.response = digestResponse;
	}

	public void setQop( String qop ) {
		this.qop = qop;
	}

	public void setNc( String nc ) {
		this.nc = nc;
	}

	public void setCnonce( String cnonce ) {
		this.cnonce = cnonce;
	}

	/**
	 * The session id given here is kept in this class's own field and written as the last child,
	 * session, of data.
	 */
	@Override
	public void setSessionId( String sessionId ) {
		this.session = sessionId;
	}

}
