/*
 * Parses a vsim list reply into a set of Vsim records plus a maximum portables count. parseXml
 * requires a data child and reads an optional maxportables number. It then takes each p element
 * from a portables child or, if that is missing, directly from data. Within each p, children named
 * cs supply capabilities from their c children, and every other child node goes into xmlData by
 * name, along with its attributes.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.util.DomUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsimListResponse extends AbstractResponse {

	private Set< Vsim > vsims;
	private int maxPortables;

	public VsimListResponse( Element activityElement ) {
		super( activityElement );
	}

	@Override
	public void parseXml( Element activityElement ) {

		Node dataTag = DomUtils.getFirstChildElementByName( activityElement, "data" );
		// A reply without data stops parsing with IllegalArgumentException, unlike the optional
		// elements that follow.
		if( dataTag == null ) {
			throw new IllegalArgumentException( "Data element is missing" );
		}

		Node maxPortablesTag = DomUtils.getFirstChildElementByName( dataTag, "maxportables" );
		if( maxPortablesTag != null ) {
			// Stays 0 when the element is absent; text that is not a number throws
			// NumberFormatException.
			maxPortables = Integer.parseInt( DomUtils.getNodeValue( maxPortablesTag ) );
		}

		Node portables = DomUtils.getFirstChildElementByName( dataTag, "portables" );

		vsims = new HashSet< Vsim >();

		Vsim vsim;

		Node[] l;
		if( portables != null ) {
			l = DomUtils.getChildElementsByName( portables, "p" );
		} else {
			l = DomUtils.getChildElementsByName( dataTag, "p" );
		}
		for( int i = 0; i < l.length; i++ ) {

			vsim = new Vsim();
			NodeList inner = l[ i ].getChildNodes();
			vsim.xmlData = new HashMap< String, String >();
			vsim.capabilities = new HashSet< String >();

			for( int j = 0; j < inner.getLength(); j++ ) {

				Node portaleAttrib = inner.item( j );

				if( portaleAttrib.getNodeName().equals( "cs" ) ) {
					Node[] capabilities = DomUtils.getChildElementsByName( portaleAttrib, "c" );
					if( capabilities != null ) {
						for( Node capability : capabilities ) {
							vsim.capabilities.add( DomUtils.getNodeValue( capability ) );
						}
					}
				} else {
					// Attributes share this map with child names, so an attribute named like an
					// element, or the same attribute on two children, overwrites the earlier value
					// and the later entry wins.
					vsim.xmlData.put( portaleAttrib.getNodeName(), DomUtils.getNodeValue( portaleAttrib ) );

					// Check the attributes of these; non-element nodes have none
					if( portaleAttrib.getAttributes() != null ) {
						for( int k = 0; k < portaleAttrib.getAttributes().getLength(); k++ ) {
							Node e = portaleAttrib.getAttributes().item( k );
							vsim.xmlData.put( e.getNodeName(), e.getNodeValue() );
						}
					}
				}

			}

			vsims.add( vsim );
		}
	}

	public Set< Vsim > getVsimList() {
		return vsims;
	}

	public int getMaxPortables() {
		return this.maxPortables;
	}

	public class Vsim {

		public HashMap< String, String > xmlData;
		public HashSet< String > capabilities;
	}
}
