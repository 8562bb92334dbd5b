/*
 * Builds a request that creates vsims from a call-number range. Setters store the start and end
 * numbers, prefix, device type, parameter version and template id, and dataToXml writes them as
 * children of an add element inside data. Every child element is emitted even when its field is
 * null, and is then simply left empty.
 */
package com.ralvenex.pdmgui.remote.vsims;

import com.ralvenex.pdmgui.constants.ActivityConstants;
import com.ralvenex.pdmgui.remote.AbstractRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VsimCreateRequest extends AbstractRequest {

    private String startNo;
    private String stopNo;
    private String prefix;
    private String deviceType;
    private String parameterVersion;
    private String template;

    @Override
    protected void dataToXml(Node node) {
        Document doc = node.getOwnerDocument();
        Element add = doc.createElement("add");
        Element callno = doc.createElement("startcallno");
        Element endCallNo = doc.createElement("endcallno");
        // The locals deviceType, parameterVersion and prefix shadow the fields of the same names,
        // which is why the field values below are read through this.
        Element deviceType = doc.createElement("devicetype");
        Element parameterVersion = doc.createElement("parameterversion");
        // unitid and sync have no setter, so they are always sent as empty elements.
        Element unitid = doc.createElement("unitid");
        Element templateid = doc.createElement("templateid");
        Element prefix = doc.createElement("prefix");
        Element sync = doc.createElement("sync");
        // The start number is written without a null check, unlike every other field, so
        // setStartCallNo is expected before serializing.
        callno.appendChild(doc.createTextNode(startNo));
        // Without an end number the endcallno element is still sent, only empty; the remaining
        // optional fields follow the same pattern.
        if (stopNo != null) {
            endCallNo.appendChild(doc.createTextNode(stopNo));
        }
        if (this.deviceType != null) {
            deviceType.appendChild(doc.createTextNode(this.deviceType));
        }
        if (this.parameterVersion != null) {
            parameterVersion.appendChild(doc.createTextNode(this.parameterVersion));
        }
        if (template != null) {
            templateid.appendChild(doc.createTextNode(this.template));
        }
        if (this.prefix != null) {
            prefix.appendChild(doc.createTextNode(this.prefix));
        }
        // Children go out in a fixed order: start, end, prefix, device type, parameter version,
        // unit id, template id, sync.
        add.appendChild(callno);
        add.appendChild(endCallNo);
        add.appendChild(prefix);
        add.appendChild(deviceType);
        add.appendChild(parameterVersion);
        add.appendChild(unitid);
        add.appendChild(templateid);
        add.appendChild(sync);
        Element data = doc.createElement("data");
        data.appendChild(add);
        node.appendChild(data);
    }

	@Override
	protected ActivityConstants getActivityId() {
		return ActivityConstants.VSIM_CREATE;
	}
	
	public void setPrefix(String prefix) {
	    this.prefix = prefix;
	}
	
	public void setStartCallNo(String callno) {
	    this.startNo = callno;
	}
	
	public void setEndCallNo(String callno) {
        this.stopNo = callno;
    }
	
	public void setDeviceType(String deviceType) {
	    this.deviceType = deviceType;
	}
	
	public void setParameterVersion(String parameterVersion) {
	    this.parameterVersion = parameterVersion;
	}
	
	public void setTemplateId(String templateId) {
	    this.template = templateId;
	}

}
