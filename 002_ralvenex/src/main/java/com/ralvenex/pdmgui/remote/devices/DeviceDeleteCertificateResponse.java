/*
 * Reply to a certificate deletion. parseXml reads nothing, so the object adds no fields of its
 * own.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.AbstractResponse;

import org.w3c.dom.Element;

public class DeviceDeleteCertificateResponse extends AbstractResponse {

	
	public DeviceDeleteCertificateResponse(Element root) {
		super(root);
	}
	
	@Override
	public void parseXml(Element data) {
	}
}
