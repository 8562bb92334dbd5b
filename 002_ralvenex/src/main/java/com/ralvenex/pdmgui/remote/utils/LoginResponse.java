/*
 * Reads a login reply. parseXml takes the first data, licenseoptions, options, config and
 * environment elements, each of them optional, and copies what it finds into fields that the
 * getters expose. Access permission and site id come from the text of data's children. The
 * license, option and config sets hold child node names, not their text. The COM port set holds
 * integers parsed from a comma-separated list.
 */
package com.ralvenex.pdmgui.remote.utils;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginResponse extends AbstractResponse {

	private String accessPermission;
	private String siteId;
	private Set< String > licenses;
	private Set< String > options;
	private Set< String > config;
	private long licensedOptionBits;
	private Set< Integer > availableComPorts;


	public LoginResponse( Element activityElement ) {
		super( activityElement );
	}

	@Override
	public void parseXml( Element activityElement ) {

		// The sets are created fresh on every parse, so they are empty rather than null when the
		// matching elements are absent.
		licenses = new HashSet< String >();
		options = new HashSet< String >();
		config = new HashSet< String >();
		availableComPorts = new HashSet< Integer >();

		// getElementsByTagName searches all descendants, so the first data element anywhere below
		// the activity element is used, not only a direct child.
		if( activityElement.getElementsByTagName( "data" ).getLength() > 0 ) {
			NodeList sessions = activityElement.getElementsByTagName( "data" ).item( 0 ).getChildNodes();
			for( int i = 0; i < sessions.getLength(); i++ ){
				Node session = sessions.item( i );
				String nodeName = session.getNodeName();

				if( nodeName.equals( "accesspermission" ) ){
					this.accessPermission = DomUtils.getNodeValue( session );
				} else if( nodeName.equals( "siteid" ) ){
					this.siteId = DomUtils.getNodeValue( session );
				}
			}
		}

		if( activityElement.getElementsByTagName( "licenseoptions" ).getLength() > 0 ) {
			Node licenseOptionParent = activityElement.getElementsByTagName( "licenseoptions" ).item( 0 );
			// Option bits that are not a valid long, such as "12a", set the bits to 0 instead of
			// failing the parse.
			String optionBits = DomUtils.getAttribute( licenseOptionParent, "optionbits" ).trim();
			try {
				this.licensedOptionBits = Long.parseLong( optionBits );
			}
			catch( NumberFormatException ex ) {
				licensedOptionBits = 0;
			}
			// The name of every child node is added, including DOM text-node names such as "#text"
			// where there is whitespace; the set drops duplicate names.
			NodeList licenseOptions = licenseOptionParent.getChildNodes();
			for( int i = 0; i < licenseOptions.getLength(); i++ ){
				Node option = licenseOptions.item( i );
				String nodeName = option.getNodeName();
				licenses.add( nodeName );
			}
		}

		if( activityElement.getElementsByTagName( "options" ).getLength() > 0 ) {
			NodeList optionParent = activityElement.getElementsByTagName( "options" ).item( 0 ).getChildNodes();
			for( int i = 0; i < optionParent.getLength(); i++ ){
				Node option = optionParent.item( i );
				String nodeName = option.getNodeName();
				this.options.add( nodeName );
			}
		}

		if( activityElement.getElementsByTagName( "config" ).getLength() > 0 ) {
			NodeList sessions = activityElement.getElementsByTagName( "config" ).item( 0 ).getChildNodes();
			for( int i = 0; i < sessions.getLength(); i++ ){
				Node session = sessions.item( i );
				String nodeName = session.getNodeName();
				this.config.add( nodeName );
			}
		}

		Node environment = null;
		if( ( activityElement.getElementsByTagName( "environment" ).getLength() > 0 ) &&
		    ( ( environment = activityElement.getElementsByTagName( "environment" ).item( 0 ) ) != null ) ) {

			NodeList environmentChildren = environment.getChildNodes();
			for( int i = 0; i < environmentChildren.getLength(); i++ ){
				Node e = environmentChildren.item( i );
				if( e.getNodeName().equals( "availablecomports" ) ) {
					// For "1, 3,x,5" the parts " 3" and "x" fail to parse and are skipped, which
					// leaves the ports {1, 5}.
					String[] ports = DomUtils.getNodeValue( e ).split( "," );
					for( String port : ports ) {
						try {
							Integer value = new Integer( port );
							availableComPorts.add( value );
						}
						catch( NumberFormatException nfe ) {
							continue;
						}
					}
				}
			}
		}
	}

	public String getAccessPermission() {
		return accessPermission;
	}

	public String getSiteId() {
		return siteId;
	}

	/**
	 * The primitive field is boxed on return, so this never returns null; it is 0 until a valid
	 * optionbits value has been parsed.
	 */
	public Long getLicensedOptionBits() {
		return licensedOptionBits;
	}

	public Set< String > getLicenses() {
		return licenses;
	}

	public Set< String > getOptions() {
		return options;
	}

	public Set< String > getConfig() {
		return config;
	}

	public Set< Integer > getAvailableComPorts() {
		return availableComPorts;
	}

}
