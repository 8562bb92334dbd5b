package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.model.parameters.ParameterMapValue;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request to save parameters and push changes using PDMS down to portables.
 */
public class DeviceSaveParametersRequest extends AbstractRequest {
    private final String deviceId;  //< Id of the portable the parameter/s are being saved to.
    /**
     * Keys become "symbolic_name" values, and each value supplies both the value text and the
     * action text.
     */
    private final Map<String, ParameterMapValue> parameters;  //< Map of parameter name:{value-action}.
    
    public DeviceSaveParametersRequest(String deviceId, Map<String, ParameterMapValue> parameters) {
        this.deviceId = deviceId;
        this.parameters = parameters;
    }
    
    @Override
    protected void dataToXml(Node data) {
        Document doc = data.getOwnerDocument();
        
        // create "data"element for et_data
        Element etData = doc.createElement("data");
        
        // create "portable" element.
        Element etPortable = doc.createElement("portable");
        
        // create "deviceid" element.
        Element etDevice = doc.createElement("deviceid");
        
        // create parameters element.
        Element etParameters = doc.createElement("parameters");
        
        //set deviceId element value.
        etDevice.appendChild(doc.createTextNode(deviceId));
        
        // Iterate through entire parameters list.
        for(final String parameterName: parameters.keySet()){
            
            // create parameter element.
            Element etParameter = doc.createElement("parameter");

            // create symbolic name element.
            Element etSymbolicName = doc.createElement("symbolic_name");

            // create value element.
            Element etValue = doc.createElement("value");
            
            // create action element.
            Element etAction = doc.createElement("action");
                        
            // Each entry must be non-null, because its action text is read unconditionally.
            etAction.appendChild(doc.createTextNode(parameters.get(parameterName).GetActionAsString()));
            etSymbolicName.appendChild(doc.createTextNode(parameterName));
            
            String value = parameters.get(parameterName).GetValueAsString();
            
            // A null value still sends the "value" element, but empty, so every parameter always
            // has all three children.
            if (value != null) {
                etValue.appendChild(doc.createTextNode(value));
            }
            
            // Add structured elements to "etParameter".
            etParameter.appendChild(etSymbolicName);
            etParameter.appendChild(etValue);
            etParameter.appendChild(etAction);
            
            //Add parameter to the parameters list.
            etParameters.appendChild(etParameter);
        }
        
        // Add all structured elements to "etPortable".
        etPortable.appendChild(etDevice);
        
        // Add to the xml structure.
        etData.appendChild(etPortable);
        // "parameters" is a sibling of "portable" under "data", not nested inside it.
        etData.appendChild(etParameters);
        data.appendChild(etData);
    }
    
    @Override
    protected ActivityConstants getActivityId() {
        return ActivityConstants.DEVICE_SAVE_PARAMETERS;
    }
}
