/*
 * Builds a request to delete several vsims in one call. setVsims stores a vector of maps, each
 * naming one vsim by its callno and devicetype keys, and dataToXml turns each map into a portable
 * element under portables, wrapped in delete and then data.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimDeleteRequest extends AbstractRequest {

    /**
     * Only the callno and devicetype entries of each map are read; any other keys are ignored.
     */
    private Vector<HashMap<String,String>> vsims;
    
    public void setVsims(Vector<HashMap<String,String>> vsims) {
        this.vsims = vsims;
    }
    
    @Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element portables = doc.createElement("portables");
        Element portable;
        Element callNo;
        Element deviceType;
        // An empty vector still yields data, delete and an empty portables element. Two maps with
        // callno 1001 and 145632 give two portable elements, in vector order.
        for (HashMap<String,String> map : vsims) {
            callNo = doc.createElement("callno");
            callNo.appendChild(doc.createTextNode(map.get("callno")));
            deviceType = doc.createElement("devicetype");
            deviceType.appendChild(doc.createTextNode(map.get("devicetype")));
            portable = doc.createElement("portable");
            portable.appendChild(callNo);
            portable.appendChild(deviceType);
            portables.appendChild((portable));
        }
        Element delete = doc.createElement("delete");
        delete.appendChild(portables);
        Element data = doc.createElement("data");
        data.appendChild(delete);
        node.appendChild(data);
        
    }

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_DELETE;
	}

}






// sample code:
//
//  <data> 
//    <delete> 
//     <portables>
//      <portable>
//       <callno>1001</callno>
//       <devicetype>SSMI</devicetype>
//      </portable>
//      <portable>
//       <callno>145632</callno>
//       <devicetype>SSMI</devicetype>
//      </portable>
//<snip/>
//     </portables>
//    </delete> 
//  </data>
