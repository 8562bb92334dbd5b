/*
 * Turns the XML reply on device-type compatibility into a map from each source device type to its
 * list of (device type, parameter version) pairs. parseXml builds a new map on every call, and
 * getCompatibleTypesMap returns that map. Before any parse, the getter returns null.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompatibleTypesResponse extends AbstractResponse
{
    /**
     * These fields are scratch state that parseXml overwrites on each loop pass; only the map
     * holds the parsed result.
     */
    private String deviceTypeFrom;
    private Pair<String, String> CompatibleTypesPair;
    private List<Pair<String, String>> CompatibleTypesList;
    private Map<String, List<Pair<String, String>>> CompatibleTypesMap;

    private static final Logger logger = Logger.getLogger( CompatibleTypesResponse.class.getName() );
    
    public CompatibleTypesResponse( Element parentElement )
    {
        super( parentElement );
    }
    
    public class CompatibleTypes
    {
        public Map<String, List<Pair<String, String>>> CompatibleTypesMap;
    }

    @Override
    public void parseXml( Element parentElement )
    {
        // <data>
        //   <c><devicetypefrom>Node126</devicetypefrom><devicetotable>
        //     <d><devicetype>Node4</devicetype><parameterversion>P1</parameterversion></d>
        //     <d><devicetype>Node8</devicetype><parameterversion>P2</parameterversion></d></devicetotable></c>
        //   <c><devicetypefrom>Node4</devicetypefrom><devicetotable>
        //     <d><devicetype>Node8</devicetype><parameterversion>P2</parameterversion></d></devicetotable></c>
        // </data>
        CompatibleTypesMap = new HashMap<>();
        // getElementsByTagName matches every descendant named c in document order, not only direct
        // children.
        NodeList cList = parentElement.getElementsByTagName( "c" );
        for( int i = 0; i < cList.getLength(); i++)
        {
            deviceTypeFrom = DomUtils.getChildValueByName( cList.item( i ), "devicetypefrom" );
            Node devicetotable = DomUtils.getFirstChildElementByName( cList.item( i ), "devicetotable" );
            Node[] dList = DomUtils.getChildElementsByName( devicetotable, "d" );
            
    		// When dList is null, this c entry is skipped entirely, so its source type never
    		// appears in the map.
    		if( dList != null )
    		{
    			// Each entry gets a new list, so no two keys share a list. With the sample above,
    			// the map ends as Node126 -> [(Node4,P1),(Node8,P2)] and Node4 -> [(Node8,P2)]. A
    			// repeated devicetypefrom would replace the earlier list.
    			CompatibleTypesList = new ArrayList<>();
    		    
    		    for( Node elem : dList )
    		    {
    		    	// Add pairs of (devicetype,parameterversion)
    			    CompatibleTypesPair = new Pair<>( DomUtils.getChildValueByName( elem, "devicetype" ),
    			                                      DomUtils.getChildValueByName( elem, "parameterversion" ) );
    	            CompatibleTypesList.add( CompatibleTypesPair );
    			}

			    // Add list of pairs for each unique platform node (ex. Platform_1)
    			CompatibleTypesMap.put( deviceTypeFrom, CompatibleTypesList );
    		}

    	}
    }

    @SuppressWarnings("unused")
	public Map<String, List<Pair<String, String>>> getCompatibleTypesMap()
    {
        return CompatibleTypesMap;
    }
    
}
